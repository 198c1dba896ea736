/*
 * Drives a VPN gateway login from a username, password and gateway address, then optionally a
 * device hardware-id check, and reports every outcome through two callbacks. A caller sets the
 * gateway with vpnInit and then calls doVpnlogin or doVpnLogout. Both validate input in userLogin
 * and run loginAncTask, whose background step parses and resolves the gateway, logs in through
 * UserLogin and saves the connection details. When UserLogin.needUserHardIdAuth is set, the hashed
 * device MAC is checked and, if the server calls it wrong, submitted over HTTPS on worker threads.
 * Those threads report back only through mHandler, and they share requestCode, hardid and des with
 * it.
 */
package lanrira.android;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import cn.com.prirarix.oa.utils.SharePreference;

/**
 * One object holds all login state, and it is normally reached through the static instance below.
 */
public class Loginactivity {
 
	private String tag = "loginactivity";

	static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

	/**
	 * doVpnlogin and doVpnLogout overwrite this with the current object, so getInstance returns
	 * whichever instance last started a login.
	 */
	private static Loginactivity instance;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates this object; worker threads post here so that callbacks run on that thread.
	 */
	Handler mHandler;
	Dialog display;
	Dialog displayUserhard;

	private loginAncTask lg_anc;
	/**
	 * Both this and editable are read from settings at each login start; editable is read before
	 * setEditable(false) is stored, so it keeps the previous value.
	 */
	private boolean first_login;
	public boolean editable;
	public UserLogin ul;

	boolean isCancle = false;
	Thread login_thread = null;
	boolean isfinish = false;
	/**
	 * Set only by handler message 1; because it is static, every instance sees the same value.
	 */
	static boolean ts_bool = false;

	/**
	 * Gates every log call; because it is true, gateway, MAC and hard-id details all reach Logcat.
	 */
	boolean debugMode = true;
	String loginInfo = "正在连接服务器....";
	private String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public void initLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}
	
	public void initLanriraCallback(LanriraCallback lanriraCallback) {
		this.lanriraCallback = lanriraCallback;
	}
	
	LoginCallback loginCallback;
	
	LanriraCallback lanriraCallback;

   public void log(String res) {

		if (debugMode) {
			Log.d(tag, res);
		}
	}
 
	/**
	 * These are filled by loginAncTask.doInBackground once the gateway passes validation;
	 * str_gatewayuri is the base of every later hard-id and logout request.
	 */
	String str_gateway;
	String str_gateway_ip;
	String str_port;
	String str_user;
	String str_pwd;
	String str_gatewayuri;

	/**
	 * Set in onPostExecute before the hard-id check starts; handler message 6 reads them later, so
	 * the submit step sends the same values that were checked.
	 */
	String hardid;
	String des;
	 

	/**
	 * Return values of getAPNType; -1 stands for no active network or any other network type.
	 */
	private static final int WIFI = 1;
	private static final int CMWAP = 2;
	private static final int CMNET = 3;
	
	Context context;

	/**
	 * Recreated from context on every doVpnlogin and doVpnLogout; the hard-id posts read the
	 * session id from it, so they depend on a login having run first.
	 */
	SharePreference settings;

	DatabaseHelper dbHelper;

	SQLiteDatabase db;

	 static String ts_string;
	  
	/**
	 * The context is used only when no instance exists yet; later calls return the existing object
	 * and ignore the argument.
	 */
	public static Loginactivity getInstance(Context context) {
		if (instance == null) {
			instance = new Loginactivity(context);
		}
		return instance;
	}
	
	/**
	 * An instance made here has no context, so anything that calls context.getSystemService or
	 * builds SharePreference needs an instance from the other overload.
	 */
	public static Loginactivity getInstance() {
		if (instance == null) {
			instance = new Loginactivity();
		}
		return instance;
	}
	
	String gw_ip;
	/**
	 * Written by postCheckUserHardId and postUserHardId and read right afterwards by the same
	 * worker thread. It holds either a server code parsed from code= or one of the NGX_ markers
	 * for HTTP 500, HTTP 302 or other failure.
	 */
	int requestCode;

	String un;
	String pwd;

	private String error_info;

	public Loginactivity(Context context) {
		// Message codes: 0 shows a UserLogin result, 1 sets ts_bool, 2 and 7 show a string, 3
		// updates progress text, 4 hands off to lanriraCallback, 5 shows the hardware code, and 6
		// submits the stored hardid and des.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					log("the back login message");
					ts_bool = true;
				} else if (msg.what == 2) {
					String error = (String) msg.obj;
					displayMessage("提示", error);
				} else if (msg.what == 0) {
					UserLogin usl = (UserLogin) msg.obj;
					displayMessage("提示", usl.result);
				} else if (msg.what == 3) {		
					changeProgressDialogMessage((String) msg.obj);
				} else if(msg.what == 4){
					intentToLanrira(Loginactivity.this.context);
				} else if (msg.what == 5) {
					displayMessage("硬件特征码", (String) msg.obj);
				} else if (msg.what == 6) {
					translateSubmitHardId(hardid, des);
				} else if (msg.what == 7) {
					displayMessage("提示", (String) msg.obj);
				}
			}
		};
		this.context = context;
	}

	/**
	 * Uses the same message table as the context constructor; here message 4 passes the context
	 * field, which this constructor does not assign.
	 */
	public Loginactivity() {

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					log("the back login message");
					ts_bool = true;
				} else if (msg.what == 2) {
					String error = (String) msg.obj;
					displayMessage("提示", error);
				} else if (msg.what == 0) {
					UserLogin usl = (UserLogin) msg.obj;
					displayMessage("提示", usl.result);
				} else if (msg.what == 3) {		
					changeProgressDialogMessage((String) msg.obj);
				} else if(msg.what == 4){
					intentToLanrira(context);
				} else if (msg.what == 5) {
					displayMessage("硬件特征码", (String) msg.obj);
				} else if (msg.what == 6) {
					translateSubmitHardId(hardid, des);
				} else if (msg.what == 7) {
					displayMessage("提示", (String) msg.obj);
				}
			}
		};
	}

	/**
	 * Must run before doVpnlogin, because userLogin calls gw_ip.trim() and the background task
	 * parses gw_ip, so a null value fails there.
	 */
	public void vpnInit(String gw_ip) {
		this.gw_ip = gw_ip;
	}
	
	/**
	 * Passed unchanged to lanriraCallback.getLanrira once login and any hard-id check succeed:
	 * true from doVpnlogin and false from doVpnLogout.
	 */
	Boolean isOpenVpn;
	
	/**
	 * Stores the credentials, refreshes settings and makes this the singleton, then runs the
	 * shared userLogin checks. Results arrive later through the callbacks, not as a return value.
	 */
	public void doVpnlogin(String un, String pwd) {
		this.un = un;
		this.pwd = pwd;
		this.settings = new SharePreference(this.context);
		instance = this;
		this.first_login = this.settings.getFirstlogin();
		this.editable = this.settings.getEditable();
		loginInfo = "正在连接服务器....";
		this.settings.setEditable(false);	
		this.isOpenVpn  = true;
		userLogin();
	}

	/**
	 * Returns without doing anything unless vpnInit and doVpnlogin have stored a gateway and
	 * credentials. It then runs the same userLogin sequence with those values and differs from
	 * doVpnlogin only in isOpenVpn and loginInfo.
	 */
	public void doVpnLogout() { 
		if (this.gw_ip==null || un==null || pwd==null)
			return;
		this.settings = new SharePreference(this.context);
		instance = this;	
		this.first_login = this.settings.getFirstlogin();
		this.editable = this.settings.getEditable();
		loginInfo = "正在关闭服务器....";
		this.settings.setEditable(false);
		this.isOpenVpn  = false;	
		userLogin();
	}

	/**
	 * Target of handler message 3; its body is empty, so text posted with that message has no
	 * effect.
	 */
	public void changeProgressDialogMessage(String message) {
	}

	
	 
	
	/**
	 * Tries three sources in order: the Wi-Fi MAC from WifiManager, then the first line of wlan0's
	 * sysfs address, then eth0's. The result of the last source tried is returned, which can be
	 * null.
	 */
	public String deviceGetMacAddress() {
        String cmd = "cat /sys/class/net/wlan0/address ";
        String macSerial=null;
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifi.getConnectionInfo();
	    String deviceMac = info.getMacAddress(); 
	     
	     // Android returns the fixed 02:00:00:00:00:00 address when it withholds the real MAC, so
	     // that value is treated the same as no answer.
	     if(deviceMac == null || deviceMac.equals("02:00:00:00:00:00")){
	    	 macSerial = getMac(cmd);
	    	 if(macSerial==null){
	    		 cmd = "cat /sys/class/net/eth0/address ";
	    		 deviceMac = getMac(cmd);
	    		 return deviceMac;
	    	 } 
	     }else{
	    	 return deviceMac;
	     }
	     // Reached only when the wlan0 read produced a value, so it returns that value.
	     return macSerial;
		
		 
	}
	
	/**
	 * Runs cmd as a separate process and returns the first line of its output, trimmed. It returns
	 * null if the command prints nothing or an IOException is thrown.
	 */
	public String getMac(String cmd){
		String str = "";
	    String macSerial = null;
	    
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			InputStreamReader ir = new InputStreamReader(process
                .getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			while (str != null) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();
					break;
				}
			}
			input.close();
			process.destroy();
		} catch (IOException ex) {
			 
			log("the exception message:" + ex.getMessage());
			ex.printStackTrace(); 
		}
		return macSerial;
	} 
	
	 
	/**
	 * Hashing the MAC with Md5.MD5 gives the same hard id for the same device. A null MAC gives a
	 * null hard id, and that null is still passed on to the hard-id check.
	 */
	public String deviceHardId() {
		String mac = deviceGetMacAddress();
		log("the device mac address:" + mac);
		String hardId;
		if (mac == null) {
			hardId = null;
		} else {
			hardId = Md5.MD5(mac);
			log("the hard id:" + hardId);
		}
		return hardId;
	}	
	
	/**
	 * Expects responses that begin with code=, because the digits are taken from character 5
	 * onward whatever the match position. For example, "code=7" gives 7, while a response without
	 * code= gives 1. Non-numeric text after the prefix throws NumberFormatException.
	 */
	public int getCode(String response) {
		int response_code = -1;
		log("the response Code:" + response);
		if (response.indexOf("code=") != -1) {
			String sub = response.substring(5);
			if (sub != null) {
				response_code = Integer.parseInt(sub);
			}
			log("the response Code value:" + response_code);
		} else {
			response_code = 1;
		}
		return response_code;
	}
	
	/**
	 * Reports true only when there is an active network that is also available; with no active
	 * network it returns false.
	 */
	public boolean checkNetWorkStatus() {
		boolean netSataus = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() != null) {
			netSataus = connectivityManager.getActiveNetworkInfo().isAvailable();
		} 
		return netSataus;
	}

	/**
	 * Checks run in a fixed order: network, gateway text, username, then password. Only the first
	 * failure is reported through displayMessage, and the background task starts only when every
	 * check passes.
	 */
	public void userLogin() {
		if (!checkNetWorkStatus()) {
			displayMessage("提示", "请检查设备当前网络状态");
		} else {
			if (gw_ip.trim().equals("")) {
				 
				displayMessage("提示", "请输入服务器地址");
			} else {
				if(checkUserName(un)) {
					if (pwd.trim().equals("")) {
						 
						displayMessage("提示", "请输入密码");
					} else {
						lg_anc = new loginAncTask();
						lg_anc.execute();
					}
				}
			}
		}
	}
	
	/**
	 * Characters from U+0391 to U+FFE5, which covers Greek, CJK and full-width forms, count as 2
	 * and everything else counts as 1; for example, "ab中" measures 4. A null value measures 0.
	 */
	public static int getlength(String value) {
		int valueLength = 0;
		String chinese = "[\u0391-\uFFE5]";
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				String temp = value.substring(i, i + 1);
				if (temp.matches(chinese)) {
					valueLength += 2;
				} else {
					valueLength += 1;
				}
			} 
			return valueLength;
		} 
		return 0;
	}
	
	/**
	 * A name is rejected if it is blank, measures 32 or more by getlength (16 CJK characters
	 * already reach 32), or contains ';', '&' or '?'. Each rejection is reported through
	 * displayMessage before false is returned.
	 */
	public boolean checkUserName(String name) {
		boolean isValid = false;
		if (name == null || name.trim().equals("")) {
			 
			displayMessage("提示","请输入用户名");
		} else {
			log("the username length:"+ getlength(name));
			if (getlength(name) >= 32) {
				 
				displayMessage("提示", "输入的用户名过长");
			} else {
				if (name.indexOf(";") != -1 || name.indexOf("&") != -1
						|| name.indexOf("?") != -1) {
					 
					displayMessage("提示", "用户名中不能含有& ; ? 等字符");
				} else
					isValid = true;
			}
		} 
		return isValid;
	}
    
	/**
	 * The POST runs on a new thread because network calls are not allowed on the main thread. The
	 * outcome is read from the shared requestCode, not from the boolean return value, and is then
	 * turned into a handler message.
	 */
	public void translateCheckHardId(final String hardid) {
		new Thread(new Runnable() {
			public void run() {
				 postCheckUserHardId(hardid);
				 // For example, a body of code=32 gives requestCode 32, so the pending-approval
				 // text is shown through message 7, and code=0 posts message 4, which continues to
				 // lanriraCallback.
				 switch(requestCode){
				 case NGX_HARDID_APPROVAL_PENDING:
					 Message msg = new Message();
					 msg.obj = CHECKINGHARDID ;
					 msg.what = 7;
					 mHandler.sendMessage(msg);
					 break;
				 // Code 20 means the server does not know this hard id, so message 6 submits
				 // hardid and des from the main thread's handler, and that handler starts another
				 // worker thread.
				 case NGX_HARDID_ERROR:   
					 mHandler.sendEmptyMessage(6);  
					 break;
				 // Code 21, and any code with no case here, ends the check without a message to
				 // the user.
				 case NGX_HARDID_OOC:    
					 break;
				 case NGX_SUCCESS: 
				    mHandler.sendEmptyMessage(4);  
					break;
				 case NGX_HARDID_500:
					  Message msg1 = new Message();
					  msg1.obj = CHECKHARDID_500;
					  msg1.what = 7;
					  mHandler.sendMessage(msg1);
					 break;
				 case NGX_HARDID_302:
					  Message msg2 = new Message();
					  msg2.obj = CHECKHARDID_302;
					  msg2.what = 7;
					  mHandler.sendMessage(msg2);
					 break;
				 case NGX_HARID_OTHER:
					 Message msg3 = new Message();
					 msg3.obj = CHECKHARDID_OTHER;
					 msg3.what = 7;
					 mHandler.sendMessage(msg3);
					 break;
				 default :
					    break;
				 };
				
			}
		}).start();
	}
	/**
	 * User-facing texts for the check and submit outcomes, and the action paths appended to
	 * str_gatewayuri.
	 */
	final String NEEDUSERHARDINFO="需要提交硬件特征码才能登录!";
	final String POSTUSERHARDIDACTION = "lanrira/action/submitHardID";
	final String POSTCHECKUSERHARDIDACTION = "lanrira/action/checkHardID";
	final String CHECKHARDID_500 = "检查硬件特征码失败,服务器正忙...";
	final String CHECKHARDID_302 = "检查硬件特征码失败,会话不存在!";
	final String CHECKHARDID_OTHER = "检查硬件特征码失败!";
	final String CHECKINGHARDID = "硬件特征码已经进入审核,请联系管理员!";
	final String SUBMITHARDID_500 = "提交硬件特征码失败,服务器正忙...";
	final String SUBMITHARDID_302 = "提交硬件特征码失败,会话不存在!";
	final String SUBMITHARDID_OTHER = "提交硬件特征码失败!";
	/**
	 * Codes 20, 21 and 32 match indices of res_code. 500 and 302 reuse HTTP statuses, and 5000 is
	 * a local catch-all outside the table, so these three never collide with an index.
	 */
	final int NGX_HARDID_APPROVAL_PENDING = 32;//审批中
	final int NGX_HARDID_ERROR  = 20;         //错误
	final int NGX_HARDID_OOC = 21;            //超出可用数
	final int NGX_HARDID_500 = 500;
	final int NGX_HARDID_302 = 302;
	final int NGX_HARID_OTHER = 5000;
	final int NGX_SUCCESS = 0;
	
	
	/**
	 * Indexed by the code number the server returns; only index 21 is read in this class, for the
	 * submit path.
	 */
	static String[] res_code = { "操作成功",              //0
            "会话不存在!", 			//1
            "时间检查策略不允许登录!", 	//2
            "IP检查策略不允许登录!", 		//3
            "用户IP被锁定!", 			//4
            "用户被锁定!", 				//5
            "验证码错误或已经过期!", 		//6
            "用户名密码错误!", 			//7
            "登录认证超时!", 			//8
            "并发用户达到上限!", 		//9
            "用户原密码错误!", 			//10
            "使用第三方认证系统，不允许修改!", //11
            "书签格式错误!", 			//12
            "书签已经达到上限!", 		//13
            "书签已经存在!", 			//14
            "CN在黑名单中!", 			//15
            "证书验证失败!", 			//16
            "客户端未发送证书!", 		//17
            "未开启匿名登录!", 			//18
            "匿名用户数达到上限!", 		//19
            "硬件特征码不正确!", 		//20
            "可收集的硬件特征码到达上限!", //21
            "所连接的服务器没有移动终端访问权限，请联系管理员!", //22
            "修改密码的用户名不存在!", 	//23
            "不允许该用户修改密码!",       //24
            "修改密码错误!",   		   //25
            "未知错误!",   		   //26
            "未知错误!",   		   //27
            "未知错误!",   		   //28
            "未知错误!",   		   //29
            "未知错误!",   		   //30
            "未知错误!",   		   //31
            "硬件特征码待审核!",   		//32
            "未知错误!",   			//33  
	};
    
	
	/**
	 * Posts hardid to the check action with the session cookie and records the outcome in
	 * requestCode. It returns true only for HTTP 200 with a numeric code= value; every other path,
	 * including exceptions and parse failures, leaves NGX_HARID_OTHER or an HTTP marker.
	 */
	public boolean postCheckUserHardId(String hardId){
		String result = "";
		String posturi = str_gatewayuri+POSTCHECKUSERHARDIDACTION;
		String sessionid = settings.getSessionid();
        log("the post uri:"+posturi);	
        try {
        	HttpsURLConnection https;
        	int resCode;
        	// HttpURLConnection reports -1 when the reply is not valid HTTP, so the request is
        	// rebuilt and resent until a real status arrives; there is no attempt limit.
        	while(true){
        	URL url = new URL(posturi);
 			https = (HttpsURLConnection) url.openConnection();	
 			https.setDoOutput(true);
 			https.setDoInput(true);
 			https.setUseCaches(false);
 			//超时3S
 			https.setConnectTimeout(3000);
 		    //InputStream超时
 			https.setReadTimeout(5000);
 			https.setInstanceFollowRedirects(false);
 			https.setRequestMethod("POST");
 		 	// The session id comes from settings, which loginAncTask filled after login; CR and MB
 		 	// are always sent as 1, while CF comes from Strategy.
 		 	String cookies = "rjsslvpnSID="+sessionid+";"+
 	                 "rjsslvpnCF="+Strategy.rjsslvpnCF+";"+		           
 	                 "rjsslvpnCR="+1+";"+		         
 	                 "rjsslvpnMB="+1;     

	          https.setRequestProperty("Cookie", cookies);	
			  https.setRequestProperty("connection","Keep-alive");
			  HttpURLConnection.setFollowRedirects(false);
			  https.connect();
			  BufferedWriter out = new BufferedWriter(new OutputStreamWriter(https.getOutputStream()));
			  // Only the field name is URL-encoded; hardId is sent as it is.
			  String content = URLEncoder.encode("hardid", "UTF-8")+ "=" + hardId; 
			  out.write(content);
			  out.flush();
			  out.close(); 
			  resCode = https.getResponseCode();
			  log("the user hard id post responseCode:" + resCode);
			  if(resCode != -1){
				  break;
			  }
			  https.disconnect(); 
        	}	 
			// A 500 or 302 reply is mapped to its marker without reading the body; any other
			// status has its body read.
			if (resCode == 500) { 
				 https.disconnect();
				 requestCode = NGX_HARDID_500;
				 return false;
			}else if(resCode == 302){
				 https.disconnect();    
				 requestCode = NGX_HARDID_302;
				 return false;
			}else{
			    InputStream input = https.getInputStream(); 
			    BufferedReader data = new BufferedReader(new InputStreamReader(input,"utf-8"));
			    String strLine = "";
				StringBuffer sbResult = null;
			    while((strLine=data.readLine())!=null){
		            if (sbResult == null) { 
		            	sbResult = new StringBuffer();
		            } 
			        sbResult.append(strLine); 
			    }
			    input.close();
			    https.disconnect(); 
			    if (sbResult != null) {
					result = sbResult.toString();
				}
			    log("the check hard id result:"+result );
			    // Everything after the first code= is parsed. For example, a body of "x code=20"
			    // gives 20, and a body without the marker gives NGX_HARID_OTHER.
			    int flag = result.indexOf("code=");
			    if(flag == -1){
			    	 requestCode = NGX_HARID_OTHER;
			    	 return false;
			    }else{
			    	result = result.substring(flag+"code=".length());
			    	log("the check hard id result:"+result );
			    	// A status other than 200 that still carries code= skips this branch and ends
			    	// at NGX_HARID_OTHER below.
			    	if (resCode == 200) {
			    	   requestCode = Integer.parseInt(result);	
					   return true;
					}			     
			    }
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		// Catch-all result for exceptions and non-200 replies, so callers always find requestCode
		// set after this method.
		requestCode = NGX_HARID_OTHER;
        return false;
	} 
	
	/**
	 * Mirrors translateCheckHardId for the submit action but maps codes to the SUBMITHARDID_
	 * texts. Code 0 continues to lanriraCallback, and 21 shows res_code[21].
	 */
	public void translateSubmitHardId(final String hardId,final String des){
		new Thread(new Runnable() {
			public void run() {
				postUserHardId(hardId,des);
				switch(requestCode){
				 case NGX_HARDID_APPROVAL_PENDING:
					 Message msg4 = new Message();
					 msg4.obj = CHECKINGHARDID ;
					 msg4.what = 7;
					 mHandler.sendMessage(msg4);
					 break;
				 // Code 20 from the submit path ends silently, with no message or retry.
				 case NGX_HARDID_ERROR:   
					 break;
				 case NGX_HARDID_OOC:  
					 Message msg3 = new Message();
					 msg3.obj = res_code[NGX_HARDID_OOC] ;
					 msg3.what = 7;
					 mHandler.sendMessage(msg3);
					 break;
				 case NGX_SUCCESS: 
				    mHandler.sendEmptyMessage(4);   
					break;
				 case NGX_HARDID_500:
					 Message msg1 = new Message();
					 msg1.obj = SUBMITHARDID_500 ;
					 msg1.what = 7;
					 mHandler.sendMessage(msg1);
					 break;
				 case NGX_HARDID_302:
					  Message msg2 = new Message();
					  msg2.obj = SUBMITHARDID_302;
					  msg2.what = 7;
					  mHandler.sendMessage(msg2);
					 break;
				 case NGX_HARID_OTHER:
					 Message msg = new Message();
					 msg.obj = SUBMITHARDID_OTHER;
					 msg.what = 7;
					 mHandler.sendMessage(msg);
					 break;
				 default :
					    break;
				 }
			}
		}).start();
	}
	
	/**
	 * Same request, retry and parsing rules as postCheckUserHardId; the only differences are the
	 * submit action path and the extra des field.
	 */
	public boolean postUserHardId(String hardId,String des){
		
		String result = "";
		String posturi = str_gatewayuri+POSTUSERHARDIDACTION;
		String sessionid = settings.getSessionid();
        log("the post uri:"+posturi);	
        
           
			try {
	        	 HttpsURLConnection https;
	        	 int resCode ;
	        	while(true){
	        		  URL url = new URL(posturi);
	       			  https = (HttpsURLConnection) url.openConnection();	
	       			  https.setDoOutput(true);
	       			  https.setDoInput(true);
	       			  https.setUseCaches(false);
	       			  //超时3S
	       			  https.setConnectTimeout(3000);
	       		      //InputStream超时5S
	       			  https.setReadTimeout(5000);
	       			  https.setInstanceFollowRedirects(false);
	       			  https.setRequestMethod("POST");
	       			  String cookies = "rjsslvpnSID="+sessionid+";"+
	           	                 "rjsslvpnCF="+Strategy.rjsslvpnCF+";"+	           
	           	                 "rjsslvpnCR="+1+";"+	           
	           	                 "rjsslvpnMB="+1;   

	      	          https.setRequestProperty("Cookie", cookies);	
	      	          https.setRequestProperty("connection","Keep-alive");
	      			  HttpURLConnection.setFollowRedirects(false);
	      			  https.connect();
	      			  BufferedWriter out = new BufferedWriter(new OutputStreamWriter(https.getOutputStream()));
	      			  String content = URLEncoder.encode("hardid", "UTF-8")+ "=" + hardId; 
	      			  // Unlike hardId, des is URL-encoded; Build.MODEL can contain spaces or
	      			  // symbols.
	      			  content += "&" + URLEncoder.encode("des", "UTF-8") + "=" + URLEncoder.encode(des, "UTF-8");
	      			  out.write(content);
	      			  out.flush();
	      			  out.close(); 
				      resCode = https.getResponseCode();
				      log("the user hard id post responseCode:" + resCode);
				      if(resCode != -1){
				    	 break;  
				      }
				      https.disconnect();	       			  
	        	}
			      
				      if (resCode == 500) { 
						 https.disconnect();   
						 requestCode = NGX_HARDID_500;
						 return false;
					   }else if(resCode == 302){
					     https.disconnect();      
					     requestCode = NGX_HARDID_302;
					     return false;
					   }else{
						 InputStream input = https.getInputStream(); 
					     BufferedReader data = new BufferedReader(new InputStreamReader(input,"utf-8"));
					     String strLine = "";
			             StringBuffer sbResult = null;
					     while((strLine=data.readLine())!=null){
					        	if (sbResult == null) { 
					        		sbResult = new StringBuffer();
					        	} 
					            sbResult.append(strLine); 
					        }	
					     input.close();
						 https.disconnect(); 
						 if (sbResult != null) {
								result = sbResult.toString();
							}
						 int flag = result.indexOf("code=");
						 if(flag == -1){
					    	 requestCode = NGX_HARID_OTHER;
					    	 return false;
					     }else{
					    	result = result.substring(flag+"code=".length());
					       	log("the submit hard id result:"+result );
					   	    // As in the check, only HTTP 200 accepts the parsed code; anything
					   	    // else falls to NGX_HARID_OTHER.
					   	    if (resCode == 200) {
					   	    	requestCode = Integer.parseInt(result);  
					     	    return true;
					   	    }	
						  }
						  
					   }
				      
				     
			}  catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			 requestCode = NGX_HARID_OTHER; 
			 return false;
	      
	}
	
	/**
	 * Maps the active network to WIFI (1), CMNET (3) when the mobile network's extra info is
	 * "cmnet" in any case, or CMWAP (2) for other mobile networks. No network or any other type
	 * gives -1.
	 */
	public int getAPNType(Context context){

        
        int netType = -1;
              //结果返回值
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null){
            return netType;
        }
        int nType = networkInfo.getType();
        log("the network info:"+networkInfo.getExtraInfo());
        if (nType == ConnectivityManager.TYPE_MOBILE){
            if("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())){
                netType = CMNET;
            }
            else{
                netType = CMWAP;
            }
        }
        else if (nType == ConnectivityManager.TYPE_WIFI){
            netType = WIFI;
        }
        return netType;
    }
	
	/**
	 * lanriraCallback must have been set with initLanriraCallback before a login succeeds; the
	 * context argument is not read.
	 */
	private void intentToLanrira(Context context) {
		 
		lanriraCallback.getLanrira(this.isOpenVpn);

	}
	
	/**
	 * Sends a GET to the logout action with the session cookie. It returns true when there is no
	 * session, on a 302 reply, or on a 200 reply whose body is exactly "code=0". A 500 reply, any
	 * other body and any exception return false.
	 */
	public boolean logout(String uri, String session) {
		HttpsURLConnection https;
		String str_ret = null;
		String request_cookie = "rjsslvpnSID" + "=" + session + ";"
				+ "rjsslvpnCF" + "=" + Strategy.rjsslvpnCF + ";"
				+ "rjsslvpnCR" + "=" + Strategy.rjsslvpnCR + ";" + "rjsslvpnAS"

				+ "=" + Strategy.rjsslvpnAS + ";" + "rjsslvpnWhoer" + "=" + "zdy";

		// 退出页
		double rndm = Math.random();
		// The random value makes each logout URL different from the last one.
		String logouturi = uri + "lanrira/action/logout?args=" + rndm;
		// 没有会话时视为已退出
		if (session == null) {
			return true;
		}
		try {
			int resCode;
			while(true){
				URL url = new URL(logouturi);
				https = (HttpsURLConnection) url.openConnection();
				https.setRequestProperty("Cookie", request_cookie);
				https.setRequestProperty("Connection", "Keep-Alive");
				https.setDoInput(true);
				//超时3S
				https.setConnectTimeout(3000);
    		    //InputStream超时5S
				https.setReadTimeout(5000);
				https.setRequestMethod("GET");	
				https.connect();

				resCode = https.getResponseCode();
				String contenttype = https.getHeaderField("Content-Type");
				String encode_charset = contenttype == null ? null : contenttype.substring(contenttype
						.indexOf("charset=") + 8);
				log("the login out response code:" + resCode);
				// A status of -1 means no valid HTTP reply, so the request is reopened, as in the
				// hard-id posts.
				if(resCode != -1){
					break; 
				}
				https.disconnect();
			}
		 
			// 返回302 注销成功
			if (resCode == 500) {
				https.disconnect();
				return false;
			} else if (resCode == 302) {
				https.disconnect();
				return true;
			} else {
		     	InputStream input = https.getInputStream(); 
			    BufferedReader data = new BufferedReader(new InputStreamReader(input,"utf-8"));
			    String strLine = "";
	            StringBuffer sbResult = null;
			    while((strLine=data.readLine())!=null){
			        	if (sbResult == null) { 
			        		sbResult = new StringBuffer();
			        	} 
			            sbResult.append(strLine); 
			        }	
			    input.close();
				https.disconnect(); 
				if (sbResult != null) {
					str_ret = sbResult.toString();
				}
				// The body is compared whole, so "code=0" with any surrounding text does not count
				// as success.
				if (resCode == 200) {
					if (str_ret.equals("code=0")) {
						log("退出成功" + str_ret);
						return true;
					} 
				}
			}
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs logout on its own thread with the stored gateway URI and session id; the result is
	 * discarded.
	 */
	private void failedToSubmitHardId() { 
		new Thread(new Runnable() {
				public void run() {
					logout(str_gatewayuri, settings.getSessionid());
				} 
			  }
			).start();
	}
	
	/**
	 * The title is ignored and only the message reaches loginCallback; with no callback set, the
	 * message is dropped.
	 */
	public void displayMessage(String title, String message) {
		if(loginCallback != null){
			loginCallback.getLoginErrInfo(message);
		}
	}
	
	  /**
	   * Resolves and validates the gateway and logs in in doInBackground off the main thread;
	   * onPostExecute then runs on the main thread and either starts the hard-id check or reports
	   * an error.
	   */
	  private class loginAncTask extends AsyncTask<Void, Void, Boolean>{ 
			@Override
		     protected void onPreExecute(){  
		         log("the dialog is showing!!!");
		     } 
		 
			@Override
			protected Boolean doInBackground(Void... params){
				String ip = null;
				Boolean result;
				if (gw_ip.indexOf("https://") == 0) {
					gw_ip = gw_ip.substring(8);
				} else if (gw_ip.indexOf("http://") == 0) {
					gw_ip = gw_ip.substring(7);
				}
				// 判断ip是域名还是ip
				if (!Urlrewrite.checkGwip(gw_ip)) {
					// For a name, only the part before ':' is resolved. The resolved address later
					// replaces the name in str_gatewayuri.
					if (gw_ip.indexOf(":") == -1) {
						ip = Urlrewrite.domainNameResolution(gw_ip);
					} else {
						int offset = gw_ip.indexOf(":");
						String sub = gw_ip.substring(0, offset);
						ip = Urlrewrite.domainNameResolution(sub);
					}
					// 域名无法解析
					if (ip == null) {
						error_info = Urlrewrite.error_info;
						return false;
					}
				}
				// 获得ip地址和端口号
				String[] parseip = Urlrewrite.parseipPort(gw_ip);
				// Port text containing ':', longer than 5 characters, blank, non-numeric or
				// outside 1 to 65535 is rejected, with error_info set for onPostExecute. For
				// example, "host:70000" passes the length check but fails the range check.
				if (parseip[1].indexOf(":") != -1) {
					error_info = "服务器地址(端口号)不合法";
					result = false;
				} else if (parseip[1].length() > 5 || parseip[1].trim().length() == 0) {// 端口号位数不合法
					error_info = "服务器地址(端口号)不合法";
					result = false;
				} else {// 进入端口号判断
					int port;
					try {
						port = Integer.parseInt(parseip[1]);
						if (port <= 0 || port > 65535) {
							error_info = "服务器地址(端口号)不合法";
							return false;
						}
					} catch (NumberFormatException e) {
						error_info = "请输入正确的服务器地址";
						return false;
					}
					str_gateway = gw_ip;
					if (ip == null) {
						str_gateway_ip = parseip[0];
					} else {
						str_gateway_ip = ip;
					}
					log("the gateway:" + str_gateway + "the ip:"+ ip);
					str_port = parseip[1];
					// A 443 port is dropped from the saved gateway name, although str_gatewayuri
					// keeps it.
					if (str_port.equals("443")) {
						// 访问其URL时将443端口替换默认替换掉默认端口
						str_gateway = parseip[0];
					}
					str_user = un;
					str_pwd = pwd;
					str_gatewayuri = "https://" + str_gateway_ip + ":" + parseip[1] + "/";
					ul = new UserLogin(str_gatewayuri, str_user, str_pwd);
					// 进行登录业务

					if (ul != null && ul.login()) {
						 
						// The password is encoded with Des3 before it is saved; UserLogin has
						// already received the plain value.
						str_pwd = Des3.encode(str_pwd);
						if (settings != null) {
							// 将当前登陆成功网关连接信息保存到配置文件中
							settings.setGateway(str_gateway);
							settings.setGatewayip(str_gateway_ip);
							settings.setGatewayuri(str_gatewayuri);
							settings.setUsername(str_user);
							settings.setPassword(str_pwd);
							settings.setPort(str_port);
							settings.setSessionid(ul.getSessionid());
						}
						// Strategy.gatewayuri receives the address, not the full URI.
						Strategy.gatewayuri = str_gateway_ip;
						 
					    result = true;
					} else {
						if (ul != null) {
						    error_info = ul.result;
						} else {
						    error_info = "登录失败,无法连接到服务器";
					    }
					    result = false;
				    }
				 }
				return result;
			}	  
					
	        @Override
			protected void onPostExecute(Boolean success){	      
				log("the Post Execute result:" + success);
				// The hard-id check begins only when login succeeded and
				// UserLogin.needUserHardIdAuth is set; otherwise success goes straight to
				// lanriraCallback. A failure shows error_info only when it is non-null.
				if (success) {		 
					if (UserLogin.needUserHardIdAuth) {
						hardid = deviceHardId();
						des = Build.MODEL;
						log("the hardid:" + hardid+ "; the des:" + des);
						translateCheckHardId(hardid);
					} else {
						intentToLanrira(context);
					}
	 
				} else {
					log("the error info :" + error_info);
					if (error_info != null) {
						displayMessage("提示", error_info);
					}
				}
			}
	  }  
		
	}
