/*
 * Opens a TLS socket to a gateway, sends one HTTP request carrying the session cookie, then reads
 * the HTTP reply and a binary resource message before entering a loop that reads server ping
 * messages. While the loop runs, two timers share the same socket and state: one sends client
 * keepalives, the other acts as a watchdog that calls tcp_exit if no valid server ping resets it
 * in time. The call order is lanrira_create_ctrl_channel, then ssl_connect, then
 * lanrira_ctrl_channel_init, then receiveReslist, then receivePing. The whole chain blocks for the
 * life of the channel. tcp_exit is the single teardown path: it clears isRead, sends the close
 * packet, closes the socket and cancels both timers. Failures surface as a false result with
 * err_ret set to Error_info.
 */
package lanrira.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * tcp资源建立控制连接Java类
 *
 */
public class TcpConnect{
	
	private String tag = "TcpConnect";
	//是否继续接收心跳报文（控制连接是否可用）
	public boolean isRead = false;
	//是否保活报文超时
	boolean istimeout =  false;
	
	//首个心跳报文标识
	int first = 1;
	
	/**
	 * These fields hold the header of the last message parsed by receiveReslist or receivePing.
	 * The header is 8 big-endian bytes: version and status one byte each, msg_type a short, flags
	 * and num one byte each, and msg_len a short giving the body length after the header.
	 */
	int version;
	int status;
	int msg_type;
	int flags;
	int num;
	int msg_len;
	//ping心跳类型
	int Type;
	//ping心跳数据长度
	int Length;
	//客户端探测间隔
	int Interval;
	//探测无应答次数阈值
	int Threshold;
	//设置空闲超时时间
	int IdleTimeout;
	//设置连接超时时间
	int ConnectTimeout;
	//客户端发送
	public int client_ping = 0x0101;
	//服务端发送
	public int server_ping = 0x0201;
	//客户端关闭客户发送，服务端接收
	public int client_close = 0x80;
	//服务端关闭，客户端接收
	public int server_close = 0x02;
	//用户被删除
	public int user_delete = 0x01;
	//tcp连接
	Socket socket;

    String user;
	
	String gatewayip;
	
	public String err_ret = null;
	
	public String Error_info = "安全应用接入失败,请尝试返回重新连接\n\t\t检查当前网络状态";
	
	//debug
	boolean debugMode = false;

	
	
	/**
	 * context is used only by clearUserInfo to open the database, and user with gatewayip select
	 * the rows it deletes.
	 */
	public TcpConnect(Context context, String user, String gatewayip ){
		this.context = context;
		this.user = user;
		this.gatewayip = gatewayip;
	}
	
	/**
	 * Writes only when debugMode is true, so with the default every log call in this class is
	 * silent.
	 */
	public void log(String res){
		if(debugMode){
			Log.d(tag,res);
		}
	}
	
	/**
	 * 设置是否建立控制连接成功（连接可用）
	 * @param isread
	 */
	public void setIsread(boolean isread){
		this.isRead = isread;
	}
	
	/**
	 * 获取是否连接可用（交互报文正常）
	 * @return
	 */
	public boolean getIsread(){
		return this.isRead;
	}
	
	/**
	 * 获取错误信息
	 * @return
	 */
	public String getErrorret(){
		return err_ret;
	}
	
	/**
	 * 设置错误信息
	 */
	public void setErrorret(String res){
		this.err_ret = res;
	}
	
	Context context;
	
	/**
	 * 建立tcp控制通道
	 * @param servername
	 * @param port
	 * @param ssoid
	 * @return
	 */
	public boolean lanrira_create_ctrl_channel(String servername ,String port ,String ssoid){
		// On success the connected socket is left in the socket field, which every later step and
		// both timers use.
		if(!ssl_connect(servername ,port)){
			log("创建tcp控制通道ssl连接网关失败!");
			err_ret = Error_info;
			return false;
		}else{
			return lanrira_ctrl_channel_init(socket , ssoid);
		}
	}
	

	/**
	 * tcp控制通道建立后,发送请求,接收解析清单,接收心跳报文并发送心跳报文.
	 * @param socket
	 * @param ssoid
	 * @return
	 */
	public boolean lanrira_ctrl_channel_init(Socket socket ,String ssoid){
		try {
			// A plain HTTP/1.0 GET is written over the TLS socket, with the session id placed raw
			// in the Cookie header and the blank line ending the request.
			String httprequest = "GET /tcpaccess/resource?clt_type=java&ver=1.0 HTTP/1.0\r\n"
					+ "Cookie:" + ssoid + "\r\n\r\n";
			
			log("the tcp ctrl request:GET /tcpaccess/resource?clt_type=java&ver=1.0");
			
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			bw.write(httprequest);

			bw.flush();
			
			
			// One stream serves both phases, and receiveReslist must succeed before receivePing
			// starts the timers and the read loop.
			DataInputStream ds = new DataInputStream(socket.getInputStream());
				
			/*
			 * 这里可能2次发送　，或者报文信息拆包  所以要循环
			 */
			if (!receiveReslist(ds ,socket)) {
				log("receive resouce failed...");
				
				if (ds != null) {
					ds.close();
				}
				//退出
				tcp_exit();
				err_ret = Error_info;
				return false;
			}else{
				//接收心跳报文并且后台发送心跳报文
				if (!receivePing(ds, socket)) {
					if (ds != null) {
						ds.close();
					}
					//退出
					tcp_exit();
					err_ret = Error_info;
					return false;
				}
			}
		} catch (IOException e) {
			log("创建ssl连接io异常");
			e.printStackTrace();
		}
		//退出
		tcp_exit();
		// Reached after receivePing returns, which it only does with false, and after an
		// IOException. So the method reports false whenever the channel ends; tcp_exit may already
		// have run from a timer and skips the close packet once the socket is closed.
		err_ret = Error_info;
		return false;
		
	}
	
	/**
	 * ser_timer drives the keepalive. tcp_timer is the watchdog, which receivePing recreates on
	 * each valid server ping.
	 */
	public Timer ser_timer;
	public Timer tcp_timer;
	
	/**
	 * 接收心跳报文
	 * @param ds
	 * @param socket
	 */
	public boolean receivePing(DataInputStream ds, Socket socket) throws SocketException{
		int offset = 0;
		int len = 4096;
		byte[] buff = new byte[len];
		// The 70 s initial watchdog delay applies until the first complete server ping supplies
		// Interval and Threshold.
		int period = 1000 * 70;
		
		ser_timer = new Timer();
		// The first keepalive goes out after 10 s and then every 15 s, on the timer's own thread.
		ser_timer.schedule(new MySerTask(), 10*1000, 15 * 1000);

		tcp_timer = new Timer();
		tcp_timer.schedule(new MyTask(), period, 1*1000);
		
		try{
		isRead = true;
		
         while(isRead){
        	 

 			log("the time period:" + period);
			
			log("start receive ping");
			
		
			
			// Reads append at offset, so a message split over several reads is reassembled; offset
			// returns to 0 only after a complete ping or a non-ping header.
			int ret = ds.read(buff, offset , len - offset );
			//读到流结束
			if (ret == -1) {
				log("the receive ping stream end!!!");
				break;
			}
			
			offset += ret;
			if (offset < (8)) {
				continue;
			}
			// The whole array is copied each pass, so header and body are always parsed from index
			// 0 of what has accumulated.
			ByteBuffer bytebuff = ByteBuffer.allocateDirect(buff.length);
			bytebuff.position(0);
			bytebuff.put(buff);
			bytebuff.position(0);
			
				version = bytebuff.get();
				status = bytebuff.get();
				msg_type = bytebuff.getShort();
				flags = bytebuff.get();
				num = bytebuff.get();
				msg_len = bytebuff.getShort();
			// Any type other than server_ping (0x0201) discards all buffered bytes, including any
			// that belong to a following message.
			if (msg_type != server_ping) {
				offset = 0;
				bytebuff.clear();
				continue;
			}
			
			log("the version:" + version + ";\n the status:" + status
					+ ";\n the msgtype:" + msg_type + ";\nthe flags:" + flags
					+ ";\nthe num:" + num + ";\n the msg_len:" + msg_len);
			
			
			//如果服删除了用户
			if (flags == user_delete) {
				// Flags are acted on from the header alone, before the body is complete. A value
				// of 0x01 removes the stored user rows before exiting.
				log("服务端删除用户消息!");
				err_ret = Error_info;
				clearUserInfo();
				//退出
				tcp_exit();
				bytebuff.clear();
				break;
			}
			//服务端关闭并清除客户在线信息
			if (flags == server_close) {
				// Flag 0x02 ends the channel the same way but keeps the stored rows.
				log("服务端清除在线用户消息!");
				err_ret = Error_info;
				//退出
				tcp_exit();
				bytebuff.clear();
				break;
			}
			//不正常ping报文，继续下一次
			if (offset < (msg_len + 8)) {
				bytebuff.clear();
				continue;
			}
			
			// The body is one byte Type followed by five big-endian shorts, 11 bytes in all.
			bytebuff.position(8);
			Type = bytebuff.get();
			Length = bytebuff.getShort();
			Interval = bytebuff.getShort();
			Threshold = bytebuff.getShort();
			IdleTimeout = bytebuff.getShort();
			ConnectTimeout = bytebuff.getShort();
			
			// 重新设置心跳检查时间
			period = Interval*Threshold*1000;
			// A cancelled Timer cannot be scheduled again, hence the new instance.
			tcp_timer.cancel();
			tcp_timer.purge();	
			tcp_timer = new Timer();
			
			tcp_timer.schedule(new MyTask(), period, 10000);
			
			bytebuff.clear();
			
		
			log("the ping type:" + Type + "; Length:" + Length + "; Interval:" + Interval 
					+ "; Threshold:" + Threshold + "; IdleTimeout:" + IdleTimeout + "; Connectiontimeout:" + ConnectTimeout );
			log("************************************");
			offset = 0;
        }
        ds.close();
				
		} catch (Exception e) {
			log("接收PING包失败io异常");
			e.printStackTrace();
			err_ret = Error_info;
		}
		return false;
		
	}
	
	/**
	 * 服务端删除客户信息，清除用户在线表rdpuser与网关信息表gateway中该网关下的该用户
	 */
	public void clearUserInfo(){
		// Runs on the read-loop thread just before tcp_exit, so the rows are gone before the
		// channel closes.
		DatabaseHelper dhelp = new DatabaseHelper(context, "sslvpnsql");
		SQLiteDatabase db = dhelp.getReadableDatabase();
		if(db != null){
			 /*删除用户在线表中服务端返回用户*/		
				db.execSQL("delete from rdpuser where gatewayip = ? and user = ?", new String[] { gatewayip ,user});
				
			/*清除网关信息表中该网关下该用户的信息*/
				db.execSQL("DELETE FROM gateway WHERE gatewayip = ? and username = ?", new String[] {gatewayip,user});
				
				db.close();
		}
	}
	
	/**
	 * tcp连接退出方法
	 */
	public void tcp_exit(){
		log("the tcp connect exit....");
		// Clearing isRead stops receivePing's loop at its next check. tcp_exit can run from the
		// read loop, the init path and the watchdog thread, so it may run more than once.
		isRead = false;
		try {
			//连接未关闭则发送下线的关闭报文
			if(socket != null && !socket.isClosed()) clientClose();
			//关闭tcp连接
			if(socket != null)
			if(socket.isConnected()) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cancelling also stops the keepalive task from writing to the closed socket. When called
		// from MyTask, cancelling its own timer lets the current run finish.
		if(tcp_timer != null)
		{
			tcp_timer.cancel();
			tcp_timer.purge();	
		}
		if( ser_timer != null ){
			ser_timer.cancel();
			ser_timer.purge();
		}
		
	}
	
	/**
	 * 成功解析报文头部信息法
	 * @param ds
	 * @param socket
	 * @return
	 */
	public boolean receiveReslist(DataInputStream ds, Socket socket){
		
		// set counts bytes received so far, and offset will hold the index of the blank line that
		// ends the HTTP header.
		int set = 0;
		int offset = 0;
		int len = 4096;
		
		int resid = 0;
		
		byte[] buffer = new byte[len];
		
		byte[] head = new byte[8];
		
		
		while (true) {
			try {
					// A full buffer is doubled, so a list longer than 4096 bytes is still read whole.
					if (set == len) {
						len = len * 2;
						buffer = Arrays.copyOf(buffer, len);
					}
	
					int read = ds.read(buffer, set , len - set);
					
					if (read == -1) {
						log("the stream end!!!");
						return false;
					} 
					
					// The whole buffer, unfilled zero bytes included, is decoded and searched from
					// the start on every pass.
					String text = new String(buffer);
					
					set += read;
					
					log("the receive resource list set:" + set);
					
					offset = text.indexOf("\r\n\r\n");
					
					if (offset == -1) {
						continue;
					}
					// Characters 9 to 11 are the status code in a line such as "HTTP/1.0 200 OK",
					// and any other code fails at once.
					String sub = text.substring(9, 12);
					
					log("the head response:" + sub);
					
					if (!sub.equals("200")) {
						return false;
					}
					// After the 4-byte blank line the 8-byte message header must be present before
					// msg_len can be read.
					if (set < (offset + 4 + 8) ) {
						continue;
					}
					ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length);
					bb.put(buffer);
					bb.position(offset + 4);
					
					version = bb.get();
					
					status = bb.get();
					
					msg_type = bb.getShort();
					
					flags = bb.get();
					
					num = bb.get();
					
					msg_len = bb.getShort();
					
					if (set < (offset + 4 + 8 + msg_len)) {
						continue;
					}
					
					bb.position(offset + 4);
					
					bb.get(head, 0, 8);
					
					bb.position(offset + 4 + 8);
					
					// The first four body bytes are read as a big-endian int resource id, which is
					// only logged.
					resid = bb.getInt();
					
					log("the resid:" + resid);
					log("the version:" + version + ";\n the status:" + status
							+ ";\n the msgtype:" + msg_type + ";\nthe flags:" + flags
							+ ";\nthe num:" + num + ";\n the msg_len:" + msg_len);
					log("--------------------------------");
					
					bb.clear();
					return true;
		
					
				} catch (IOException e) {
					
					e.printStackTrace();
					// On failure the caller closes the stream and calls tcp_exit.
					return false;
					
				}
			}

		
	}


	/**
	 * 客户保活心跳报文
	 * @return
	 */
	public boolean clientPing(Socket socket) throws SocketException {
			boolean res = false;
			log("-------start send keepalive ping------");
			if(socket != null){
				// This is a header-only message in the layout receivePing parses: bytes 2 and 3
				// form 0x0101, equal to client_ping, and msg_len is zero.
				byte[] send = new byte[]{1,0,1,1,0,0,0,0};
			      try {
				        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				        out.write(send);
				        out.flush();
				        res = true;
				        log("-------send keepalive ping success------");
			       }catch(IOException e){
				      log("客户端发送保活ping包io异常");
				      e.printStackTrace();
				      err_ret = Error_info;
				      log("-------send keepalive ping failed------");
			     }

			}
			// The result is false when socket is null or the write fails; MySerTask ignores it.
			return res;
		}
	
	/**
	 * 客户下线,发送关闭PING报文
	 * @return
	 */
	public boolean clientClose(){
		boolean res = false;
		if(socket != null){
			log("-------start send client close ping------");
			// Same as the keepalive header, except the flags byte at index 4 is set to 1.
			byte[] send = new byte[]{1,0,1,1,1,0,0,0};
		      try {
		        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		        out.write(send);
		        out.flush();
		        // Closing a socket's output stream closes the socket itself, so nothing more can
		        // be sent.
		        out.close();
		        res = true;
		        log("-------send client close ping success------");
		     }catch(IOException e){
		       log("发送客户端关闭PING报文io异常");
		       e.printStackTrace();
		       err_ret = Error_info;
		     }
		}
		return res;
	}
	
	/**
	 * 创建ssl连接网关
	 * @param server
	 * @param port
	 * @return
	 */
	public boolean ssl_connect(String server ,String port) {
		boolean res = true;
		  try {
		        SSLContext sc = SSLContext.getInstance("TLS");
		        // Null key and trust managers make the context use the platform defaults.
		        sc.init(null, null, new SecureRandom());
		        // This replaces the process-wide default factory for every HttpsURLConnection, not
		        // just this socket.
		        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		        socket = sc.getSocketFactory().createSocket();
	    		// A non-numeric port throws NumberFormatException, which the catch turns into
	    		// false; connect is called without a timeout.
	    		InetSocketAddress remoteAddress= new InetSocketAddress(server,Integer.parseInt(port));
	    		socket.connect(remoteAddress);
		        if (!socket.isConnected()) {
					socket.close();
					res = false;
				} else {
					SSLSocket sslSocket = (SSLSocket) socket;
					sslSocket.startHandshake();
					// Hostname verification needs the session from the completed handshake, and a
					// mismatch closes the socket.
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server, sslSocket.getSession())) {
						socket.close();
						res = false;
					}
				}
		  } catch (Exception e) {
			  e.printStackTrace();
			  res = false;
			  try {
				  if (socket != null) socket.close();
			  } catch (IOException e1) {
				  e1.printStackTrace();
			  }
		  }
		return res;
		
	}
	
	
	/**
	 * Sends a keepalive on the shared socket each time ser_timer fires, until tcp_exit cancels the
	 * timer.
	 */
	class MySerTask extends TimerTask {

		@Override
		public void run() {
				try {
					clientPing(socket);
				} catch (SocketException e) {
					isRead = false;
					e.printStackTrace();
				}
		}
	}
	
	 /**
	  * Runs only if receivePing has not replaced tcp_timer within the period, then marks the
	  * timeout and tears down through tcp_exit.
	  */
	 class MyTask extends TimerTask {

		 
		@Override
		public void run() {
				  /*保活报文超时，退出连接*/
				  log("保活报文超时退出!");
				  istimeout = true;
				  err_ret = Error_info;
				  tcp_exit();
				 }
		
	 }
}
