/*
 * Logs a user in to a gateway over HTTPS in two steps. httpsget fetches gatewayuri to get a
 * session id and policy bits from Set-Cookie, and httppost submits the credentials form with that
 * session id in a Cookie header and reads the redirect. The constructor's gatewayuri, username and
 * password feed both steps, and sessionid carries over from the first step to the second. result
 * and responseCode report failures back to the caller, while flags parsed from cookies go into the
 * static Strategy fields and this class's static flags.
 */
package lanrira.android;

import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UserLogin {
	private String tag = "UserLogin";
	private String POSTERROR = "用户信息认证失败";

	/**
	 * Static flags filled from the rjsslvpnUF cookie by nealizeSetCookie, which resets both to
	 * false on each call that has a connection, so they reflect only the latest login response.
	 */
	public static boolean needUserHardIdAuth = false;
	static boolean enableChangePassword = false;
	/**
	 * Written by httppost's failure paths and by httpsget's exception path; a successful login
	 * leaves it unchanged.
	 */
	public int responseCode;
	/**
	 * Failure text for the user; success paths never clear it, so it is only meaningful after a
	 * false return.
	 */
	public String result;
	public String sessionid;
	public String gatewayuri;
	public String username;
	public String password;
	public boolean save_pwd;
	public boolean login_auto;

	// The Strategy Defination

	public final int ngx_policy_img_identify = 0x01;
	/**
	 * Each mask here and the img_identify mask above is one bit of the rjsslvpnCF cookie value,
	 * tested with &, e.g. value 0x41 (65) sets img_identify and need_csc.
	 */
	public final int ngx_policy_soft_keyboard = 0x02;
	public final int ngx_policy_url_mask = 0x04;
	public final int ngx_policy_url_bar_hide = 0x08;
	public final int ngx_policy_tcp_auto_run = 0x10;
	public final int ngx_policy_ip_auto_run = 0x20;
	public final int ngx_policy_need_csc = 0x40;
	public final int ngx_policy_client_login = 0x80;

	boolean debugMode = true;

	public void log(String res) {
		if (debugMode)
			Log.d(tag, res);
	}

	public String getSessionid() {
		return sessionid;
	}

	/**
	 * The && short-circuits, so httppost runs only after httpsget has a session id; whichever step
	 * fails leaves its message in result.
	 */
	public boolean login() {
		if (this.httpsget() && this.httppost()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds "rjsslvpnCF=", skips its 11 characters and parses the text up to the next ';' as an
	 * int, e.g. "rjsslvpnCF=5; path=/" gives 5, setting img_identify and url_mask. If either
	 * marker is missing nothing changes; non-numeric text throws NumberFormatException, which
	 * httpsget's catch-all turns into a failed login.
	 */
	public void checkStrategy(String strategy) {
		int offset = strategy.indexOf("rjsslvpnCF=");
		if (offset != -1) {
			String sub = strategy.substring(offset + 11);
			offset = sub.indexOf(";");
			if (offset != -1) {
				log("the gateway Strategy:" + strategy);
				int gw_sag = Integer.parseInt(sub.substring(0, offset));
				log("the integer of strategy:" + gw_sag);
				// The raw value is stored for httppost's Cookie header before the bit tests, which
				// only ever set flags to true and never clear them.
				Strategy.rjsslvpnCF = gw_sag;
				Strategy.init();

				if ((gw_sag & ngx_policy_img_identify) != 0) {
					Strategy.img_identify = true;
				}
				if ((gw_sag & ngx_policy_soft_keyboard) != 0) {
					Strategy.soft_keyword = true;
				}
				if ((gw_sag & ngx_policy_url_mask) != 0) {
					Strategy.url_mask = true;
				}
				if ((gw_sag & ngx_policy_url_bar_hide) != 0) {
					Strategy.url_bar_hide = true;
				}
				if ((gw_sag & ngx_policy_tcp_auto_run) != 0) {
					Strategy.tcp_auto_run = true;
				}
				if ((gw_sag & ngx_policy_ip_auto_run) != 0) {
					Strategy.ip_auto_run = true;
				}
				if ((gw_sag & ngx_policy_need_csc) != 0) {
					Strategy.need_csc = true;
				}
				if ((gw_sag & ngx_policy_client_login) != 0) {
					Strategy.client_login = true;
				}
			}
		}
	}

	/**
	 * Returns true on a 200 that carries rjsslvpnSID (12 characters skipped, value up to the next
	 * ';'), or on a 200 without it while a sessionid from an earlier call is still held. Any other
	 * status sets result but not responseCode.
	 */
	public boolean httpsget() {
		int resCode = 0;
		try {
			log("the gateway uri:" + gatewayuri);
			HttpsURLConnection https;
			// getResponseCode returns -1 when no HTTP status can be read, so the loop opens a
			// fresh connection until a real status arrives.
			while (true) {
				URL url = new URL(gatewayuri);
				https = (HttpsURLConnection) url.openConnection();
				https.setDoInput(true);
				https.setConnectTimeout(3000);
				https.setRequestMethod("GET");
				https.setUseCaches(false);
				https.setRequestProperty("connection", "Keep-alive");
				// setFollowRedirects is static and applies to every HttpURLConnection in the
				// process, not just this one.
				HttpURLConnection.setFollowRedirects(false);
				https.connect();
				resCode = https.getResponseCode();
				log("the get session response code:" + resCode);
				if (resCode != -1) {
					break;
				}

				https.disconnect(); 
			}

			if (resCode == 200) {
				Map<String, List<String>> head = https.getHeaderFields();
				if (head.containsKey("set-cookie")) {
					List<String> value = head.get("set-cookie");
					// value.toString() joins all Set-Cookie headers into one bracketed,
					// comma-separated string, so markers are found across separate cookies.
					this.checkStrategy(value.toString());
					int offset = value.toString().indexOf("rjsslvpnSID=");
					if (offset != -1) {
						String sub = value.toString().substring(offset + 12);
						offset = sub.indexOf(';');
						if (offset != -1) {
							sessionid = sub.substring(0, offset);
							log("the session id received");
							https.disconnect();
							return true;
						}
					}
				}
				if (sessionid != null) {
					https.disconnect();
					return true;
				}
			}
			https.disconnect();
			result = "登录失败，无法连接到服务器";
			return false;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		responseCode = resCode;
		result = "登录失败，无法连接到服务器";
		return false;
	}

	/**
	 * Posts realm, username, password, an empty verifycode and sb to gatewayuri plus
	 * "lanrira/action/login", so gatewayuri must end with '/'. Redirects are not followed, so a
	 * 302's Location can be read: no "code=" or code 0 means success, a code inside
	 * Loginactivity.res_code selects that message, anything else is unknown. A 500 reports the
	 * server as busy.
	 */
	public boolean httppost() {

		int resCode = 0;
		String response = null;
		String posturi = gatewayuri + "lanrira/action/login";
		log("the post uri:" + posturi);

		// The method does blocking network I/O, which Android forbids on the main thread, so it
		// must run on a worker thread; the what=3 message carries progress text to the login
		// screen's handler first.
		Message msg = new Message();
		msg.what = 3;
		msg.obj = "正在验证用户登录信息...";
		Loginactivity.getInstance().mHandler.sendMessage(msg);

		try {
			HttpsURLConnection https;
			while (true) {
				URL url = new URL(posturi);
				https = (HttpsURLConnection) url.openConnection();
				https.setDoOutput(true);
				https.setDoInput(true);
				https.setUseCaches(false);
				https.setConnectTimeout(3000);
				https.setReadTimeout(5000);
				https.setInstanceFollowRedirects(false);
				https.setRequestMethod("POST");
				https.setRequestProperty("Cookie", "rjsslvpnSID=" + sessionid
						+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
						+ ";rjsslvpnCR=1" + ";rjsslvpnMB=1");
				https.setRequestProperty("connection", "Keep-alive");
				HttpURLConnection.setFollowRedirects(false);
				https.connect();
				BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(https.getOutputStream()));
				String content = URLEncoder.encode("realm", "UTF-8") + "="
						+ URLEncoder.encode("user", "UTF-8");
				// Field names go through URLEncoder while the user's username and password go
				// through Escape.EncodeUtf8.
				content += "&" + URLEncoder.encode("username", "UTF-8")
						+ "=" + Escape.EncodeUtf8(username);
				content += "&" + URLEncoder.encode("password", "UTF-8")
						+ "=" + Escape.EncodeUtf8(password);
				content += "&" + URLEncoder.encode("verifycode", "UTF-8")
						+ "=" + URLEncoder.encode("", "UTF-8");
				content += "&" + URLEncoder.encode("sb", "UTF-8") + "="
						+ URLEncoder.encode("form+login", "UTF-8");
				out.write(content);
				out.flush();
				// Closing the writer completes the request body; getResponseCode is read only
				// after the body has been sent.
				out.close();
				resCode = https.getResponseCode();
				log("the login post responseCode:" + resCode);
				if (resCode != -1) {
					break;
				}

				https.disconnect(); 
			}

			if (resCode == 500) {
				https.disconnect();
				responseCode = resCode;
				result = "登录失败，服务器正忙...";
				return false;
			} else {
				// Every status except 500 reaches here, not just 302; the header parsing runs
				// before disconnect because it reads this connection's headers.
				Strategy stg = new Strategy();
				stg.parseStrategy(https);
				Strategy.isChange = false;

				String location = https.getHeaderField("Location");
				nealizeSetCookie(https);
				https.disconnect();
				response = location;
			}

			log("the response String:" + response);

			int code = -1;
			// Example: Location ending "?code=3" gives sub "3" and code 3; everything after
			// "code=" is parsed as an int, so the code must end the Location.
			int offset = response.indexOf("code=");
			if (resCode == 302 && offset == -1) {
				return true;
			}
			String sub = null;
			if (offset != -1) {
				sub = response.substring(offset + 5);
			}
			if (sub != null) {
				code = Integer.parseInt(sub);
			}

			// Statuses other than 302 and 500 fall through to the generic POSTERROR result below.
			if (resCode == 302) {
				if (code == 0) {
					return true;
				} else if (code != -1 && code < Loginactivity.res_code.length) {
					result = Loginactivity.res_code[code];
					responseCode = resCode;
					return false;
				} else {
					result = "未知错误";
					return false;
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
		responseCode = resCode;
		result = POSTERROR;
		return false;
	}

	/**
	 * Masks tested against rjsslvpnUF in nealizeSetCookie, e.g. value 6 sets both
	 * needUserHardIdAuth and enableChangePassword.
	 */
	int vpnUserAnonyLogin = 1;
	int vpnUserHardIDAuth = 2;
	int vpnEnablePasswordRest = 4;

	/**
	 * Resets both static flags, then parses "rjsslvpnUF=<n>;" from the Set-Cookie headers (11
	 * characters skipped) and sets one flag per matching bit; a missing cookie leaves both false.
	 */
	public void nealizeSetCookie(HttpsURLConnection https) {
		if (https != null) {
			enableChangePassword = false;
			needUserHardIdAuth = false;
			Map<String, List<String>> head = https.getHeaderFields();
			if (head.containsKey("Set-Cookie")) {
				List<String> value = head.get("Set-Cookie");
				int offset = value.toString().indexOf("rjsslvpnUF=");
				if (offset != -1) {
					String sub = value.toString().substring(offset + 11);
					offset = sub.indexOf(';');
					if (offset != -1) {
						int rjsslvpnUF = Integer.parseInt(sub.substring(0,
								offset));
						log("the rjsslvpnUF:" + rjsslvpnUF);

						if ((vpnUserHardIDAuth & rjsslvpnUF) != 0) {
							needUserHardIdAuth = true;
						}
						if ((vpnEnablePasswordRest & rjsslvpnUF) != 0) {
							enableChangePassword = true;
						}
					}
				}
			}
		}
	}

	public boolean isSave_pwd() {
		return save_pwd;
	}

	public void setSave_pwd(boolean save_pwd) {
		this.save_pwd = save_pwd;
	}

	/**
	 * @return the login_auto
	 */
	public boolean isLogin_auto() {
		return login_auto;
	}

	/**
	 * @param login_auto
	 *            the login_auto to set
	 */
	public void setLogin_auto(boolean login_auto) {
		this.login_auto = login_auto;
	}

	/**
	 * gatewayuri is used directly as the GET target and, with a path appended, as the POST target.
	 */
	public UserLogin(String gatewayuri, String username, String password) {
		super();
		this.gatewayuri = gatewayuri;
		this.username = username;
		this.password = password;
	}

}
