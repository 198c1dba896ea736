/*
 * Bridges an IPTunnelService and the native iptunnel library. At construction it opens a local
 * event server socket, connects a client socket to it, and hands out raw duplicate descriptors for
 * both ends. It also copies the owner's session, server and debug settings into its own fields.
 * The non-native methods pass parse, state and traffic updates on to the owner, and
 * iptunEventSocketClose closes the two Java-side sockets.
 */
package prirarix.lanrira.iptunnel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.UnknownHostException;

public class IPTunnelJni {
	public int vpnIntfFd;

	/**
	 * Field initialisers run before the constructor body, so the socket already exists when the
	 * constructor reads its descriptor and address.
	 */
	private LocalServerSocket eventSrvSkt = new LocalServerSocket(".iptunneleventserver"); 
	private LocalSocket eventLocalSocket;
	private int eventServerFd;
	private int eventClientFd;

	private String sessionID;
	private byte[] cookieSeed;
	private String serverIpAddr;
	private int serverPort;

	private boolean infoDebug;
	private boolean warnDebug;
	private boolean errorDebug;
	private boolean sslDebug;
	private boolean bioDebug;

	private IPTunnelService owner;

	private static final String TAG = "IPTun JNI Java";

    static {
        System.loadLibrary("iptunnel");
    }

	public IPTunnelJni(IPTunnelService owner) throws IOException {
        ParcelFileDescriptor eventServer;
        // dup makes a separate descriptor and detachFd returns it as a plain int, so the
        // ParcelFileDescriptor will no longer close it.
        eventServer = ParcelFileDescriptor.dup(eventSrvSkt.getFileDescriptor());
        eventServerFd = eventServer.detachFd();

    	LocalSocketAddress srvAddr = eventSrvSkt.getLocalSocketAddress();
    	eventLocalSocket = new LocalSocket();
    	eventLocalSocket.connect(srvAddr);
        ParcelFileDescriptor eventClient = ParcelFileDescriptor.dup(eventLocalSocket.getFileDescriptor());
        eventClientFd = eventClient.detachFd();

		// Values are copied once, so later changes to the owner's fields are not seen here, but
		// cookieSeed still refers to the owner's array.
		sessionID = owner.sessionID;
		cookieSeed = owner.cookieSeed;
        serverIpAddr = owner.serverIpAddr;
        serverPort = owner.serverPort;

		infoDebug = owner.infoDebug;
		warnDebug = owner.warnDebug;
		errorDebug = owner.errorDebug;
		sslDebug = owner.sslDebug;
		bioDebug = owner.bioDebug;

		this.owner = owner;
	}

	public native void nativeAclEntryAdd(byte[] resIp, int maskLen, short startPort, short endPort, int protocol);
	public native void nativeAclModeUpdate(int allowedOrDenied);

	/**
	 * Returns the owner's parse result, or -1 when parsing throws UnknownHostException.
	 */
	public int iptunCtrlMsgParse(byte[] ctrlMsg, int msgLength) {
		try {
			return owner.iptunConfigParse(ctrlMsg, msgLength);
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public int iptunStateUpdate(int tunnelState) {
		return owner.iptunStateUpdate(tunnelState);
	}

	public int iptunTrafficUpdate(long sendBytes, long sendPkts, long recvBytes, 
			long recvPkts, long illPkts) {
		owner.iptunTrafficUpdate(sendBytes, sendPkts, recvBytes, recvPkts, illPkts);
		return 1;
	}

	/**
	 * Closes the client end before the server, and discards any IOException.
	 */
	public void iptunEventSocketClose() {
		try {
			eventLocalSocket.close();
			eventSrvSkt.close();
		} catch (IOException e) {
		}
	}
	public native int nativeRunningUp();
	public native int reservedFunc1();
	public native int reservedFunc2();
	public native int reservedFunc3();
}
