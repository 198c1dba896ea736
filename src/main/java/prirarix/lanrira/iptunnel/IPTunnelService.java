/*
 * Runs an Android VPN service whose tunnel lives on a background thread started by a
 * "startService" intent. That thread, run, creates an IPTunnelJni bound to this service and blocks
 * in nativeRunningUp until the tunnel ends, then tears everything down and stops the service.
 * Server configuration arrives as a byte array of TLVs in iptunConfigParse, which feeds addresses,
 * DNS servers and routes into a shared VpnService.Builder and establishes the interface, handing
 * its file descriptor to jniEnv. Every route goes through a splitter that carves the server's own
 * address out of the tunnelled range. iptunStateUpdate and iptunTrafficUpdate record state and
 * counters and report them through a global callback and a broadcast.
 */
package prirarix.lanrira.iptunnel;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import lanrira.android.GloableData;
import lanrira.android.R;

public class IPTunnelService extends VpnService implements Runnable {

	private static final String TAG = "Acme LANRIRA Service";
	
	/*
	 * Flag for debug
	 */
	public boolean infoDebug; /* Info debug output */
	/**
	 * onCreate turns info, warn and error logging on; a start command then overwrites all five
	 * flags from its extras, where a missing extra leaves info, ssl and bio off and warn and error
	 * on.
	 */
	public boolean warnDebug; /* Warning debug output */
	public boolean errorDebug; /* Error debug output */
	public boolean sslDebug; /* SSL debug output */
	public boolean bioDebug; /* Bio debug output */
	
	/*
	 * iptunnel states
	 */
	public static final int IPTUN_STATE_UNSET = 0;
	public static final int IPTUN_STATE_INIT = 1;
	public static final int IPTUN_STATE_FORWORD = 5;
	public static final int IPTUN_STATE_RECONN = 7;
	public static final int IPTUN_STATE_EXIT = 8;
	/**
	 * Holds one of the IPTUN_STATE_* values: UNSET from onCreate, INIT when run begins, and
	 * afterwards whatever iptunStateUpdate was last given.
	 */
	public long status; /* iptunnel state */
	
	/*
	 * session parameters passed in by the start command
	 */
	public byte[] cookieSeed;
	public String sessionID;
	
	/* tunnel traffic counters */
	public long sendBytes;
	/**
	 * Zeroed at the start of run and then replaced wholesale, not accumulated, by each
	 * iptunTrafficUpdate call.
	 */
	public long sendPkgs;
	public long recvBytes;
	public long recvPkts;
	public long illPkgs;

	/* server config parameter */
	public String serverIpAddr;
	public int serverPort;
	/**
	 * Numeric form of serverIpAddr; iptunConfigParse adds every route through the splitting
	 * overload of iptunAddRoute, so this single address is left out of the tunnel's routes.
	 */
	private long serverIp;
	
	public Thread runningTask;
	/**
	 * Collects addresses, DNS servers and routes across iptunConfigParse calls; created in run and
	 * replaced only on reconnect in iptunReconFree, so earlier entries persist until then.
	 */
	private Builder vpnBuilder;
	private int vpnInterfaceFd;
	private ParcelFileDescriptor vpnInterface;
	/**
	 * Set by the config-over TLV and cleared by iptunReconFree; while set, each virtual-address
	 * TLV re-establishes the interface at once instead of waiting.
	 */
	private boolean configOver;
	
	public static final String IPTunnelTrafficEcho = "prirarix.lanrira.iptunnel.trafficEcho";
	public static final String IPTunnelStateEcho = "prirarix.lanrira.iptunnel.stateEcho";
	private Intent trafficEchoIntent;
	private Intent stateEchoIntent;
	
	private IPTunnelJni jniEnv;
	
	/**
	 * Each helper logs only when its flag is on; the TAG parameter shadows the class constant, and
	 * callers pass that constant.
	 */
	private void infoDebugPrint(String TAG, String msg) {
		if(infoDebug)Log.i(TAG, msg);
	}

	private void warnDebugPrint(String TAG, String msg) {
		if(warnDebug)Log.w(TAG, msg);
	}

	private void errorDebugPrint(String TAG, String msg) {
		if(errorDebug)Log.e(TAG, msg);
	}
	
	/*
	 * onCreate initializes debug flags and state
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		/* init various variable and flag */
		this.infoDebug = true;
		this.warnDebug = true;
		this.errorDebug = true;
		this.status = IPTUN_STATE_UNSET;
		this.jniEnv = null;
		this.vpnInterface = null;
	}
	
	/**
	 * Commands arrive as string extras under the "IPTunParam." prefix; an intent without
	 * commandType is ignored, and every path returns START_NOT_STICKY so the system does not
	 * restart the service on its own.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String paramName = "IPTunParam";
		String commandType = intent.getStringExtra(paramName + ".commandType");
		if (commandType == null) {
			return Service.START_NOT_STICKY;
		}
		if (commandType.equals("stopService")) {
			if (this.jniEnv != null) {
				this.jniEnv.reservedFunc1();
			}
		} else if (commandType.equals("startService")) {
			// A live thread or JNI wrapper means a tunnel is already running, so a second start is
			// refused; run clears both when it finishes.
			if (this.runningTask != null || this.jniEnv != null) {
				this.warnDebugPrint(TAG, "Iptunnel start was called multiple times!");
				return Service.START_NOT_STICKY;
			}
			this.sessionID = intent.getStringExtra(paramName + ".sessionID");
			this.cookieSeed = intent.getByteArrayExtra(paramName + ".cookieSeed");
			this.serverIpAddr = intent.getStringExtra(paramName + ".serverIpAddr");
			// serverIpAddr must be a dotted IPv4 string and serverPort a decimal string;
			// Integer.valueOf throws NumberFormatException on a missing or non-numeric port.
			this.serverIp = IPTunnelService.ipv4StringToLong(this.serverIpAddr);
			this.serverPort = Integer.valueOf(intent.getStringExtra(paramName + ".serverPort"));
			this.infoDebug = intent.getBooleanExtra(paramName + ".infoDebug", false);
			this.warnDebug = intent.getBooleanExtra(paramName + ".warnDebug", true);
			this.errorDebug = intent.getBooleanExtra(paramName + ".errorDebug", true);
			this.sslDebug = intent.getBooleanExtra(paramName + ".sslDebug", false);
			this.bioDebug = intent.getBooleanExtra(paramName + ".bioDebug", false);
			infoDebugPrint(TAG, "sessionId is " + this.sessionID + " " +
					"serverIpaddress is " + this.serverIpAddr + " " +
					"serverPort is " + this.serverPort + " " + 
					"infoDebug is " + this.infoDebug + " " +
					"warnDebug is " + this.warnDebug + " " +
					"errorDebug is " + this.errorDebug + " " +
					"sslDebug is " + this.sslDebug + " " +
					"bioDebug is " + this.bioDebug);
			// The service itself is the Runnable, so the new thread executes run below, where all
			// tunnel setup happens.
			this.runningTask = new Thread (this, "RgIptunTask");
			if (this.runningTask != null) {
				this.runningTask.start();
			} else {
				this.errorDebugPrint(TAG, "new running thread for vpnService failed!");
			}
		} else {
			this.warnDebugPrint(TAG, "Ignore the command: " + commandType + "!");
		}
		
		return Service.START_NOT_STICKY;
	};

	@Override
	public void onDestroy() {
		// Closes the interface and interrupts the worker; unlike the stop command and onRevoke,
		// this path does not call reservedFunc1 on jniEnv.
		infoDebugPrint(TAG, "onDestroy was called!");
		/* interrupt control thread here */
		this.vpnInterfaceClose();
		if (this.runningTask != null) {
			this.runningTask.interrupt();
			this.runningTask = null;
		}
		
		super.onDestroy();
	}

	/* 
	 * called by system when vpn connection is revoked 
	 */
	@Override
	public void onRevoke() {
		infoDebugPrint(TAG, "onRevoke was called!");
		// As with the stop command, reservedFunc1 is called only when the JNI wrapper exists; the
		// interface is then closed before the base class handles the revoke.
		if (this.jniEnv != null) {
			this.jniEnv.reservedFunc1();
		}
		this.vpnInterfaceClose();
		super.onRevoke();
	}

	/*
	 * parse a dotted ipv4 string to long
	 */
	public static long ipv4StringToLong(String ipAdd) {
		byte[] binIP = new byte[4];
		String strs[] = ipAdd.split("\\.");
		for (int i = 0; i < strs.length; ++i) {
			if (i < 4) {
				binIP[i] = (byte) Integer.parseInt(strs[i]);
			} else {
				break;
			}
		}
		
		return toUint32(binIP);
	}
     
	/**
	 * Packs the first four bytes big-endian into an unsigned value held in a long; masking with
	 * 0xff undoes sign extension, so byte 0xC0 contributes 192, not -64.
	 */
	private static long toUint32(byte[] arr) {
		return ((((long)arr[0]) & 0xff)<<24) + 
			   ((((long)arr[1]) & 0xff)<<16) + 
			   ((((long)arr[2]) & 0xff)<<8) + 
			   (((long)arr[3]) & 0xff);
	}
	
	private int  Ipv4MaskToPrefix(byte[] mask) {
		int prefix = -1;
		long camask = toUint32(mask);
		long nmask = ~camask;
		
		if (camask == 0) {
			return 0;
		}
		/* the inverted mask must be a run of low bits */
		if ((int) (nmask & (nmask + 1)) != 0) {
			return -1;
		}

		prefix = 0;
		for(int i = 0; i < 4; ++i) {
			switch (mask[i]) {
			case (byte) 0xff :{
				prefix += 8;
				break;
			}
			case (byte) 0xfe: {
				prefix += 7;
				break;
			}
			case (byte) 0xfc: {
				prefix += 6;
				break;
			}
			case (byte) 0xf8: {
				prefix += 5;
				break;
			}
			case (byte) 0xf0: {
				prefix += 4;
				break;
			}
			case (byte) 0xe0: {
				prefix += 3;
				break;
			}
			case (byte) 0xc0: {
				prefix += 2;
				break;
			}
			case (byte) 0x80: {
				prefix += 1;
				break;
			}
			case (byte) 0x00:{
				break;
			}
			default: {
				return -1;
			}
			}
		}
		
		return prefix;
	}
	
	/*
	 * 	tlv define and configure command parse process
	 */
	final private static byte IptunTlvTypeVirtIP = (byte) 0x81;/* virtual ip and mask config*/
	/**
	 * tlvType is a signed byte, so each constant is cast to byte for the switch to match; 0x81
	 * becomes -127.
	 */
	final private static byte IptunTlvTypeNameServer = (byte) 0x82;/* dns config*/
	final private static byte IptunTlvTypeWinsAddr = (byte) 0x84;/* wins config*/
	final private static byte IptunTlvTypeDomain = (byte) 0x83;/* domain config*/
	
	final private static byte IptunTlvTypeAccMode = (byte) 0x85; /* tunnel mode */
	final private static byte IptunTlvTypeRouteAdd = (byte) 0x89; /* add route to tunnel */
	final private static byte IptunTlvTypeTosCopy = (byte) 0x86; /* enable tos copy flag */
	final private static byte IptunTlvTypeCfgOver = (byte) 0x8D; /* config over */
	
	/*
	 * This function process config tlvs from server
	 * return value:
	 * 	-1: bad virtual ip mask or vpn interface creation failed
	 * 	 0: no error found, but the vpn interface was not created
	 *   1: no error found, and the vpn interface was created
	 * */
	public int iptunConfigParse(byte[] config, int cfgLength) throws UnknownHostException {
		int curPos = 0;
		int tlvLength = 0;
		// Parsing is bounded by the shorter of the stated length and the array, so a cfgLength
		// beyond the buffer cannot index past its end.
		int remainLength = Math.min(cfgLength, config.length);
		int valueLength = 0;
		InetAddress addr;
		// A one-byte length caps every value at 255 bytes, so this buffer holds any value whole.
		byte[] tlvValue = new byte[256];
		byte[] ipAddr = new byte[4];
		byte[] mask = new byte[4];
		byte tlvType;
		byte tlvLen;
		int ret = 0;
		
		// Each TLV is one type byte, one unsigned length byte counting only the value, then the
		// value; a length byte of 0x08 means 10 bytes consumed.
		while (remainLength >= 2/* a TLV head is at least 2 bytes */) {
			tlvType = config[curPos++];
			tlvLen = config[curPos++];
			valueLength = tlvLen & 0xff;
			tlvLength = valueLength + 2;/* Length includes type and length */
			// A truncated final TLV ends parsing; configuration from earlier TLVs stays in the
			// builder and ret is returned as it stands.
			if (remainLength < tlvLength) {
				Log.w(TAG, "incomplete configuration length: " + remainLength + " with " + tlvLength);
				break;
			}
			
			for (int i = 0;i < valueLength; i++) {
				tlvValue[i] = config[curPos++];
			}
			// Clearing the rest of the buffer makes bytes past a short value read as zero rather
			// than leftovers from the previous TLV; the handlers below read fixed offsets up to 12
			// whatever the length.
			Arrays.fill(tlvValue, valueLength, tlvValue.length, (byte) 0);
			
			remainLength -= tlvLength;

			infoDebugPrint(TAG, "Type: " + tlvType + ";Length: " + 
					tlvLen + ";RemainLength: " + remainLength);
			switch (tlvType) {
			// Bytes 0-3 are the primary DNS server and 4-7 the backup; each is also routed into
			// the tunnel as a /32, still excluding the server address.
			case IptunTlvTypeNameServer: {
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = tlvValue[i];
				}
				addr = InetAddress.getByAddress(ipAddr);
				this.vpnBuilder.addDnsServer(addr);
				/*
				 * route the dns server through the tunnel
				 */
				iptunAddRoute(this.vpnBuilder, ipAddr, 32, this.serverIp);
				infoDebugPrint(TAG, "primary dns is: " + addr.getHostAddress());
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = tlvValue[i + 4];
				}
				// A backup whose first byte is zero, including one absent from a 4-byte value, is
				// skipped.
				if (ipAddr[0] != 0) {
					addr = InetAddress.getByAddress(ipAddr);
					this.vpnBuilder.addDnsServer(addr);
					iptunAddRoute(this.vpnBuilder, ipAddr, 32, this.serverIp);
					infoDebugPrint(TAG, "backup dns is: " + addr.getHostAddress());
				}
				break; 
			}
			case IptunTlvTypeVirtIP: {
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = tlvValue[i];
					mask[i] = tlvValue[i + 4];
				}
				addr = InetAddress.getByAddress(ipAddr);
				int prefix = Ipv4MaskToPrefix(mask);
				if (prefix <= 0) {
					warnDebugPrint(TAG, "Bad mask prefix:" + 
							mask[0] + "." + 
							mask[1] + "." + 
							mask[2] + "." + 
							mask[3] + "!");
					return -1;
				}
				this.vpnBuilder.addAddress(addr, prefix);
				infoDebugPrint(TAG, "virtual ip address is: " + addr.getHostAddress() + "/" + prefix);
				/* 
				 * Before all the IP configs are over, no need to create vpn interface
				 * */
				if (this.configOver) {
					// Once the config-over TLV has been seen, a later address TLV rebuilds the
					// interface at once so it carries the new address.
					if (this.vpnInterfaceCreate() == -1) {
						return -1;
					} else {
						/* notify jni, do not forwarding configure packet after this */
						this.jniEnv.vpnIntfFd = this.vpnInterfaceFd;
						ret = 1; /* means we have got all address configs, just return and goto forwarding state*/
					}
				}
				break;
			}
			case IptunTlvTypeAccMode: {
				if (tlvValue[0] == 0) {
					/*
					 * create a 0.0.0.0/0 route entry,
					 * for supporting so called "Full Mode".
					 */
					for (int i = 0; i < 4; i++) {
						ipAddr[i] = 0;
					}
					iptunAddRoute(vpnBuilder, ipAddr, 0, serverIp);
					this.jniEnv.nativeAclModeUpdate(0);
					infoDebugPrint(TAG, "Client tunnel mode is full!");
				}
				break;
			}
			// Layout: bytes 0-3 network, 4-7 mask, 8-9 start port and 10-11 end port big-endian,
			// 12 protocol byte, all passed to nativeAclEntryAdd with the derived prefix.
			case IptunTlvTypeRouteAdd: {
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = tlvValue[i];
					mask[i] = tlvValue[i + 4];
				}
				
				short aclStartPort;
				short aclEndPort;
				byte aclProtocol;
				// Example: bytes 0x1F 0x90 give 8080; ports above 32767 come out negative in the
				// short but keep their bit pattern.
				aclStartPort = (short)(((tlvValue[8] & 0xff) << 8) + (tlvValue[9] & 0xff));
				aclEndPort = (short)(((tlvValue[10] & 0xff) << 8) + (tlvValue[11] & 0xff));
				aclProtocol = tlvValue[12];
				int prefix = Ipv4MaskToPrefix(mask);
				// Unlike the address TLV, prefix 0 is accepted here; only a non-contiguous mask
				// skips this TLV, and parsing goes on.
				if (prefix < 0) {
					warnDebugPrint(TAG, "Bad mask prefix:" + 
							mask[0] + "." + 
							mask[1] + "." + 
							mask[2] + "." + 
							mask[3] + "!");
					break;
				}
				iptunAddRoute(vpnBuilder, ipAddr, prefix, serverIp);
				this.jniEnv.nativeAclEntryAdd(ipAddr, 
											  prefix,
											  aclStartPort,
											  aclEndPort,
											  aclProtocol);
				break;
			}
			// Marks configuration complete, establishes the interface from everything collected so
			// far and enters the forwarding state; TLVs after this one in the same buffer are
			// still parsed.
			case IptunTlvTypeCfgOver: {
				/* if all virtual ip received, create vpn interface first, then config parse*/
				this.configOver = true;
				if (this.vpnInterfaceCreate() == -1) {
					return -1;
				} else {
					/* notify jni, do not forwarding configure packet after this */
					this.jniEnv.vpnIntfFd = this.vpnInterfaceFd;
					iptunStateUpdate(IPTUN_STATE_FORWORD);
					ret = 1;
					infoDebugPrint(TAG, "cfg over vpn fd is " + this.vpnInterfaceFd);
				}
				break;
			}
			// These types, and any unknown type, are consumed and ignored.
			case IptunTlvTypeTosCopy: 
			case IptunTlvTypeDomain:
			case IptunTlvTypeWinsAddr:
			default:
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Does nothing when no interface is open, so callers invoke it unconditionally.
	 */
	private void vpnInterfaceClose() {
		if (this.vpnInterface != null) {
			try {
				this.vpnInterface.close();
				this.vpnInterface = null;
			} catch (Exception e) {
				/* do nothing */
			}
		}
	}

	/**
	 * Returns the new interface's file descriptor, or -1 when establish() yields null; the session
	 * label comes from the string resource when present, otherwise the built-in text.
	 */
	private int vpnInterfaceCreate() {
		String interfaceName = "SSL安全隧道服务";
		try {
			interfaceName = getResources().getString(R.string.iptunServiceSess);
		} catch (Resources.NotFoundException nfe) {
			/* without R.string.iptunServiceSess the built-in name stays */
		}
		// Closing the previous interface first means each call leaves at most one interface held
		// in vpnInterface.
		this.vpnInterfaceClose();
		this.vpnBuilder.setMtu(1400);
		this.vpnBuilder.setSession(interfaceName);
		this.vpnInterface = this.vpnBuilder.establish();
		if (this.vpnInterface == null) {
			return -1;
		}
		this.vpnInterfaceFd = this.vpnInterface.getFd();
		return this.vpnInterfaceFd;
	}
	
	/**
	 * Clearing configOver makes the next configuration wait for its own config-over TLV; the exit
	 * path keeps the old builder.
	 */
	private void iptunReconFree(boolean reconn) {
		this.configOver = false;
		this.vpnInterfaceClose();
		/*
		 * a reconnect needs a fresh builder for the new configuration
		 */
		if (reconn) {
			this.vpnBuilder = new Builder();
		}
	}
	
	/**
	 * Stores the state, reports it to the global callback as a decimal string, for example "5" for
	 * forwarding, then frees resources on reconnect or exit; it always returns 0.
	 */
	public int iptunStateUpdate(int state) {
		infoDebugPrint(TAG, "new state is " + state);
		this.status = state;
		if (GloableData.lanriraStateCallback != null) {
			GloableData.lanriraStateCallback.stateChange("" + state);
		}
		if (state == IPTUN_STATE_RECONN) {
			this.iptunReconFree(true);
		}
		if (state == IPTUN_STATE_EXIT) {
			this.iptunReconFree(false);
		}
		return 0;
	}
	
	/**
	 * Adds one unsplit route; returns -1 only when getByAddress rejects the array, which it does
	 * for lengths other than 4 or 16, else 1.
	 */
	private int iptunAddRoute (VpnService.Builder vpnBuild, 
			byte[] ipAddr, int prefix) {
		int ret = -1;
		InetAddress aclRoute;
		try {
			aclRoute = InetAddress.getByAddress(ipAddr);
		} catch (UnknownHostException e) {
			warnDebugPrint(TAG, "Bad ip address" 
					+ ipAddr[0] + "." 
					+ ipAddr[1] + "." 
					+ ipAddr[2] + "." 
					+ ipAddr[3]);
			return -1;
		}
		vpnBuild.addRoute(aclRoute, prefix);
		infoDebugPrint(TAG, "acl route add: " + aclRoute.getHostAddress() + "/" + prefix);
		ret = 1;
		return ret;
	}
	
	/* version taking the network address as a long */
	private int iptunAddRoute (VpnService.Builder vpnBuild, long lipAddr, int prefix) {
		// Unpacks the low 32 bits big-endian, the inverse of toUint32, then delegates to the
		// byte-array version.
		byte ipAddr[] = new byte[4];
		ipAddr[3] = (byte) (lipAddr & 0xff);
		ipAddr[2] = (byte) ((lipAddr >> 8) & 0xff);
	    ipAddr[1] = (byte) ((lipAddr >> 16) & 0xff);
		ipAddr[0] = (byte) ((lipAddr >> 24) & 0xff);
		return iptunAddRoute(vpnBuild, ipAddr, prefix);
	}
	
	private int iptunAddRoute (VpnService.Builder vpnBuild, 
			byte[] ipAddr, int prefix, long serverIp) {
		// Returns 0 without adding anything when the address has host bits set, a negative result
		// from the plain route as is, and 1 otherwise.
		long startIP = toUint32(ipAddr);
		long endIP = 0;
		long curIP = 0;
		
		int curPrefix = 0;
		int curMask = 0, preCurMask = 0;
		int discrete = 0;
		
        int ret = 0;
        
		if (prefix == 0) {
			curMask = 0;
			endIP = startIP + ((1L<<32)-1);
		} else {
			// Arithmetic right shift of the sign bit builds the mask: prefix 24 gives 0xFFFFFF00,
			// and ~curMask, 0xFF, is the span to the last address.
			curMask = 0x80000000>>(prefix-1);/* 0x80000000 is signed Int format */
			endIP = startIP + (~curMask);
		}
		
		if ((startIP&curMask) != startIP) {
			return 0;
		}
		
		/*
		 * if the server address lies inside the network, split the network
		 * into halves and route every half that does not hold the server
		 */
		if (serverIp >= startIP && serverIp <= endIP) {
			curPrefix = prefix;
			while (serverIp >= startIP && serverIp <= endIP) {
				curPrefix ++;
				if (curPrefix > 32) {
					break;
				}
				preCurMask = curMask;
				curMask = 0x80000000>>(curPrefix-1);
				discrete = curMask - preCurMask;
				// discrete is the size of the new half; it is negative only from prefix 0 to 1,
				// where it equals Integer.MIN_VALUE and subtracting it adds 2^31.
				if (discrete < 0) {
					curIP = startIP - discrete;
				} else {
					curIP = startIP + discrete;
				}
				// The first and last branches both keep the upper half, which holds the server.
				if (serverIp == curIP) {
					this.iptunAddRoute(vpnBuild, startIP, curPrefix);/* add route */
					startIP = curIP;
				} else if (serverIp >= startIP && serverIp < curIP) {
					this.iptunAddRoute(vpnBuild, curIP, curPrefix);/* add route */
					endIP = curIP - 1;
				} else {
					this.iptunAddRoute(vpnBuild, startIP, curPrefix);/* add route */
					startIP = curIP;
				}
			}
		} else {
			if((ret = this.iptunAddRoute(vpnBuild, ipAddr, prefix)) < 0) {
				return ret;
			}
		}
		
		return 1;
	}

	/*
	 * main thread handler for iptunnel service
	 */
	@Override
	public synchronized void run() {
		// If the JNI wrapper cannot be built, runningTask is cleared so a later start command is
		// accepted again.
		try {
			this.jniEnv = new IPTunnelJni(this);
		} catch (IOException e) {
			this.warnDebugPrint(TAG, "Jni env init failed!");
			this.runningTask = null;
			return;
		}
		
		/* initialize iptunnel flags */
		this.sendBytes = 0;
		this.sendPkgs = 0;
		this.recvBytes = 0;
		this.recvPkts = 0;
		this.illPkgs = 0;
		
		// Each run starts from INIT with an empty builder and configOver cleared, so no
		// configuration from an earlier tunnel carries over.
		this.status = IPTUN_STATE_INIT;
		this.configOver = false;
		this.vpnBuilder = new VpnService.Builder();
		
		/* init msg notifiers */
		this.trafficEchoIntent = new Intent(IPTunnelTrafficEcho);
		// iptunTrafficUpdate dereferences trafficEchoIntent, so it must not be called before run
		// has reached this point.
		this.stateEchoIntent = new Intent(IPTunnelStateEcho);
		
		/* run the native tunnel until it returns */
		this.jniEnv.nativeRunningUp();
		
		// Teardown clears runningTask and jniEnv so a new start would be accepted, then closes the
		// interface and stops the service.
		this.infoDebugPrint(TAG, "Running up finished now!");
		
		/* clear resource created by iptunnel task */
		this.runningTask = null;
		this.jniEnv.iptunEventSocketClose();
		this.jniEnv = null;
		this.vpnInterfaceClose();
		this.stopSelf();		
		
		return ;
	}

	/**
	 * The same Intent object is reused, so each broadcast carries only the latest totals,
	 * overwriting the previous extras.
	 */
	public void iptunTrafficUpdate(long sendBytes, long sendPkgs, long recvBytes,
			long recvPkts, long illPkgs) {
		/* update traffic info */
		this.sendBytes = sendBytes;
		this.sendPkgs = sendPkgs;
		this.recvBytes = recvBytes;
		this.recvPkts = recvPkts;
		this.illPkgs = illPkgs;
		
		/* save traffic msg and broadcast it */
		this.trafficEchoIntent.putExtra("sendBytes", sendBytes);
		this.trafficEchoIntent.putExtra("sendPkgs", sendPkgs);
		this.trafficEchoIntent.putExtra("recvBytes", recvBytes);
		this.trafficEchoIntent.putExtra("recvPkts", recvPkts);
		this.trafficEchoIntent.putExtra("illPkgs", illPkgs);
		
		this.sendBroadcast(this.trafficEchoIntent);
	}
	
	/**
	 * These lifecycle hooks only log and defer to the base class.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind called!");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind called!");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "onTaskRemoved called!");
		super.onTaskRemoved(rootIntent);
	}
}
