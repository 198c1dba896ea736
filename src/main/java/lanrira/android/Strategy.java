/*
 * Reads a gateway policy bitmask from the rjsslvpnCF cookie of an HTTPS response and spreads its
 * bits into static boolean flags. parseStrategy finds the cookie text, parses the integer up to
 * the next semicolon, and stores it in rjsslvpnCF. It then resets the flags through init, sets the
 * flag for each bit that is present, and marks isChange. Because the mask and flags are static,
 * the last successful parse applies to the whole process. The method returns true only when a
 * value was parsed.
 */
package lanrira.android;

import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Strategy {
	/**
	 * Single-bit masks, each tested against the parsed value with a bitwise AND.
	 */
	public static final int ngx_policy_img_identify = 0x01;
	public static final int ngx_policy_soft_keyboard = 0x02;
	public static final int ngx_policy_url_mask = 0x04;
	public static final int ngx_policy_url_bar_hide = 0x08;
	public static final int ngx_policy_tcp_auto_run = 0x10;
	public static final int ngx_policy_ip_auto_run = 0x20;
	public static final int ngx_policy_need_csc = 0x40;
	public static final int ngx_policy_client_login = 0x80;
	private static String tag = "Strategy";
	public static int rjsslvpnCF;
	static boolean img_identify = false;
	static boolean soft_keyword = false;
	static boolean url_mask = false;
	static boolean url_bar_hide = false;
	static boolean tcp_auto_run = false;
	static boolean ip_auto_run = false;
	static boolean need_csc = false;
	static boolean client_login = false;
	public static String gatewayuri = null;
	public static int rjsslvpnAS = 1;
	public static int rjsslvpnCR = 1;

	/**
	 * Set to true after a successful parse and reset to false by init.
	 */
	static boolean isChange = false;
	/**
	 * Logging happens only when this per-instance field is true, and it starts out false.
	 */
	boolean debugMode = false;

	public void log(String res) {
		if (debugMode) {
			Log.d(tag, res);
		}
	}

	/**
	 * Clears the eight flags and isChange, but leaves rjsslvpnCF, gatewayuri, rjsslvpnAS and
	 * rjsslvpnCR unchanged.
	 */
	public static void init(){
		isChange=false;
		img_identify = false;
		soft_keyword = false;
		url_mask = false;
		url_bar_hide = false;
		tcp_auto_run = false;
		ip_auto_run = false;
		need_csc = false;
		client_login = false;
	}
	public boolean parseStrategy(HttpsURLConnection https) {
		String message;
		boolean result = false;
		try {
    		log("the response message:" + https.getResponseMessage());
    		Map<String, List<String>> head = https.getHeaderFields();
    		
    		List<String> cook = head.get("set-cookie");
    		// When there is no set-cookie entry, only this logging step is skipped; the
    		// containsKey check below guards the parsing separately.
    		if(cook!=null)
    		{   			
	    		
	    		log("the response Cookie:" + cook.toString());

    		}
    		if (head.containsKey("set-cookie")) {
    			List<String> valueList = head.get("set-cookie");
    			// The list's toString joins every set-cookie header into one bracketed string, so
    			// the search covers all cookies.
    			message = valueList.toString();
    			// search the it:rjsslvpnCF
    			int indexCF = message.indexOf("rjsslvpnCF=");
    			if (indexCF != -1) {
    				// The offset 11 is the length of "rjsslvpnCF=", so cfS starts at the value;
    				// for "rjsslvpnCF=131; path=/" the value read is "131".
    				String cfS = message.substring(indexCF + 11);
    				// Without a following semicolon the value is not parsed, nothing changes, and
    				// the method returns false.
    				indexCF = cfS.indexOf(";");
    				if (indexCF != -1) {
    					// get the int of strategy
    					log("the gateway Strategy:"+message);
    					// For 131, which is 0x83, bits 0x01, 0x02 and 0x80 are set, so
    					// img_identify, soft_keyword and client_login become true.
    					int gw_sag = Integer.parseInt(cfS.substring(0, indexCF));
    					log("the integer of strategy:"+gw_sag);
    					// save the strategy
    					rjsslvpnCF = gw_sag;
    					
    					// Resetting first clears flags left over from an earlier parse, so only
    					// the bits in this value end up true.
    					init();
    					
    					if ((gw_sag & ngx_policy_img_identify) != 0) {
    						img_identify = true;
    					}
    					if ((gw_sag & ngx_policy_soft_keyboard) != 0) {
    						soft_keyword = true;
    					}
    					if ((gw_sag & ngx_policy_url_mask) != 0) {
    						url_mask = true;
    					}
    					if ((gw_sag & ngx_policy_url_bar_hide) != 0) {
    						url_bar_hide = true;
    					}
    					if ((gw_sag & ngx_policy_tcp_auto_run) != 0) {
    						tcp_auto_run = true;
    					}
    					if ((gw_sag & ngx_policy_ip_auto_run) != 0) {
    						ip_auto_run = true;
    					}
    					if ((gw_sag & ngx_policy_need_csc) != 0) {
    						need_csc = true;
    					}
    					if ((gw_sag & ngx_policy_client_login) != 0) {
    						client_login = true;
    					}	
    					 isChange = true;
    					 result = true;
    				}
    				
    			}
    		}

		} catch (IOException e) {
			// On an IOException the method prints the trace and returns false, unless the flags
			// were already set before the exception.
			e.printStackTrace();
		}
		return result;
	}
}
