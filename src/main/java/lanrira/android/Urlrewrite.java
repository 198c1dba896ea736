/*
 * Static helpers that turn a resource URL into its gateway form and back, and that normalize or
 * check user input. assembleurl uses parseUrl to split a URL into scheme, host, port and path,
 * then packs these with session and resource ids behind an /rjweb/ or Base64 /rjweb-e/ prefix;
 * lanrira_org_url unpacks that layout. The remaining methods complete a typed URL, resolve a host
 * name, and split or validate a gateway address. Failures return null, and some methods also set
 * the shared error_info.
 */
package lanrira.android;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Urlrewrite {
	static boolean url_mask = false;
	public static String error_info = null;

	public static String[] parseUrl(String url) {
		String[] infos = new String[4];

		int offset = url.indexOf("http://");

		if (offset == -1) {
			if (url.indexOf("https://") == -1) {
				infos = null;
			}
		}
		if (infos != null) {
			infos[0] = url.substring(0, url.indexOf(":"));
			String u = url.substring(url.indexOf("//") + 2, url.length());

			int i = u.indexOf("/");
			// This is computed before i is checked; with no slash, i is -1 and the else branch
			// replaces it with an empty path.
			infos[3] = u.substring(i + 1, u.length());
			if (i > -1) {
				u = u.substring(0, i);
			} else {
				infos[3] = "";
				u = u.substring(0, u.length());
			}

			String port = "";

			i = u.indexOf(":");
			if (i > -1) {
				port = u.substring(i + 1, u.length());
				u = u.substring(0, i);
			} else {
				if (url.toLowerCase().indexOf("http://") != -1) {
					port = "80";
				} else {
					port = "443";
				}
			}
			infos[1] = u;
			infos[2] = port;
		}

		return infos;
	}

	/**
	 * 组装url
	 *
	 * @param gateway_ip
	 *            网关IP
	 * @param port
	 *            网关端口
	 * @param url
	 *            资源url
	 * @param sso
	 *            用户ID
	 * @param resID
	 *            资源ID
	 * @return 组装完成后的url
	 */
	public static String assembleurl(String gateway_ip, String port,
			String url, int sso, int resID) {
		String prefixhead = null;
		String host = gateway_ip + ":" + port;

		String[] infos = parseUrl(url);

		if (infos == null) {
			prefixhead = null;
		} else {
			String unmask = String.valueOf(sso) + "/"
					+ String.valueOf(resID) + "/";

			// The path is left off when it equals the host string.
			if (!infos[1].equals(infos[3])) {
				unmask += infos[0] + "/" + infos[2] + "/" + infos[1] + "/"
						+ infos[3];
			} else {
				unmask += infos[0] + "/" + infos[2] + "/" + infos[1];
			}
			// The switch read here is Strategy.url_mask.
			if (Strategy.url_mask) {
				unmask = Base64.lanrira_base64_encode(unmask);
				prefixhead = "https://" + host + "/rjweb-e/" + unmask;
			} else {
				prefixhead = "https://" + host + "/rjweb/" + unmask;
			}
		}
		return prefixhead;
	}

	/**
	 * 从http方式转换未使用网关访问的url
	 *
	 * @return
	 *
	 */
	public static String lanrira_org_url(String url) {
		if(url.indexOf("https://") != -1){
			try{
			String[] segments;
			if (url.indexOf("rjweb-e") > 0) {
				// 判断url是否采用掩码
				int offset = url.indexOf("rjweb-e"); // 标记rjeb-e的开始的下标
				// Skips "rjweb-e/", which is 8 characters, before decoding.
				url = url.substring(offset + 8);
				url = Base64.lanrira_base64_decode(url);
				System.out.println("base64解码后的url："+url);
				// After the split, index 0 is sso, 1 is resID, 2 is scheme, 3 is port, 4 is host
				// and 5 onward is the path, as assembleurl lays them out.
				segments = url.split("/");
				String p = "";
				// The port is dropped when it is the default for the scheme.
				if (((segments[2].equals("http") && segments[3].equals("80")) || ((segments[2]
						.equals("https") && segments[3].equals("443"))))) {
					p = "";
				} else {
					p = ":" + segments[3];

				}
				String tail = "";
				if (segments.length > 5) {
					// Empty segments add no slash, so a//b becomes a/b.
					for (int i = 5; i < segments.length; i++) {
						if (i == segments.length - 1) {

							tail = tail + segments[i];
						} else {
							if (!segments[i].equals("")) {
								tail = tail + segments[i] + "/";
							} else {
								tail = tail + segments[i];
							}
						}

					}
				}
				if (segments.length <= 5) {
					url = segments[2] + "://" + segments[4] + p + "/";
				} else if (segments.length > 5) {
					url = segments[2] + "://" + segments[4] + p + "/" + tail;
				}
			} else if (url.indexOf("rjweb") > 0) { // 未使用掩码
				int keys_p = url.indexOf("rjweb"); // 标记rjweb的开始的下标
				url = url.substring(keys_p + 6);
				System.out.println("the vv old url:" + url);
				segments = url.split("/");
				System.out.println("the vv length:" + segments.length);

				String p = "";
				if ((segments[2].equals("http") && segments[3].equals("80"))
						|| (segments[2].equals("https") && segments[3].equals("443"))) {
					p = "";
				} else {
					p = ":" + segments[3];
				}
				String tail = "";
				if (segments.length > 5) {
					for (int i = 5; i < segments.length; i++) {
						if (i == segments.length - 1) {
							tail = tail + segments[i];
						} else {
							if (!segments[i].equals("")) {
								tail = tail + segments[i] + "/";
							} else {
								tail = tail + segments[i];
							}
						}

					}
				}
				if (segments.length <= 5) {
					url = segments[2] + "://" + segments[4] + p + "/";
				} else if (segments.length > 5) {
					url = segments[2] + "://" + segments[4] + p + "/" + tail;
				}
			}
			}catch(Exception e){
				// Too few segments or a failed decode land here and give null.
				url = null;
				error_info = "url格式不合法";
			}
		}
		return url;
	}

	/**
	 * 输入url的合法性验证
	 *
	 * @param url
	 * @return
	 */
	public static String lanrira_check_url(String url) {
		String s =null;
		if (url == null || url.trim().equals("")) {
			return s;
		}
		s = url.trim();
		if (s.indexOf("http://") == -1 && s.indexOf("https://") == -1
				&& s.indexOf("ftp://") == -1) {
			if (s.indexOf("://") != -1) {
				s = null;
			} else {
				s = "http://" + s;
			}
		}
		return s;
	}

	/**
	 * 域名解析，输入域名，返回IP地址
	 *
	 * @return
	 */
	public static String domainNameResolution(String domainName) {
		InetAddress ia;
		try {
			// On failure this returns null and sets error_info, which is not cleared by later
			// successes.
			ia = InetAddress.getByName(domainName);
			String hostAddress = ia.getHostAddress();

			Log.d("Urlrewrite", "the 域名解析IP：" + hostAddress);
			return hostAddress;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			error_info = "错误的服务器域名,请核对";
		}catch(Exception e){
			error_info = "输入的服务器地址不合法";
		}
		return null;
	}
	
	/**
	 * 解析输入的服务器地址与端口.
	 * @return  index 0 为服务器地址 
	 * index:1 为端口号
	 */
	public static String[] parseipPort(String gwip){
		String[] ip = new String[2];
		if(gwip == null){
			ip = null;
		}else{
			int offset = gwip.indexOf(":");
			if(offset == -1){
				ip[0] = gwip;
				ip[1] = "443";
			}else{
				ip[0] = gwip.substring(0, offset);
				ip[1] = gwip.substring(offset+1);
			}
			
		}
		return ip;
	}
	
	/**
	 * 验证输入的服务器地址
	 * @return
	 */
	public static boolean checkGwip(String gwip){
		  // Matches the whole string as dotted IPv4 with a first octet of 1 to 223 and other
		  // octets of 0 to 255, no leading zeros. An optional colon and port up to 65535 may
		  // follow, and host names never match.
		  String regx = "([1-9]|[1-9]\\d|1\\d{2}|2[0-1]\\d|22[0-3])"+   
	          "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}"+   
	          "(:{1}(\\d{1,4}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]))?";   
	       
	        Pattern pattern = Pattern.compile(regx);   
	        Matcher matcher = pattern.matcher(gwip);   
	       
	        return matcher.matches();  
	}
}
