/*
 * Runs one VPN session against a gateway. onCreate hands the launch intent's gateway address and
 * credentials to Loginactivity, which reports back through getLanrira on success or
 * getLoginErrInfo on failure. getLanrira starts myAncTask, which fetches and parses the resource
 * list, fetches the IP tunnel parameters once, then asks VpnService for consent so
 * onActivityResult can send a start command to IPTunnelService. A shared Timer calls
 * requestTimeout every 30 seconds to poll for resource changes and session expiry. Every request
 * sends the same cookie built from session, the static Strategy fields and username; a 302 reply,
 * a "code=1" body or a null session puts the notice text in Loginactivity.ts_string, sends message
 * 1 to login.mHandler and calls exit().
 */
package lanrira.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;
import prirarix.lanrira.iptunnel.IPTunnelService;

import cn.com.prirarix.oa.utils.HttpUtils;
import cn.com.prirarix.oa.utils.SharePreference;

/**
 * Loginactivity calls back into this class through both interfaces, so the callbacks must be
 * registered with it before a login or logout is started.
 */
public class LanriraActivity extends Activity implements LanriraCallback, LoginCallback {
	private String tag = "LanriraActivity";
	/**
	 * Set to this activity in getLanrira and cleared by logoutTask; handler message 3 and
	 * displayMessage check it before showing anything, so once it is null those messages show
	 * nothing.
	 */
	public static Context sa_context;
	/**
	 * Set equal to sa_context in getLanrira; dealStrategy applies the URL bar setting only while
	 * the two still refer to the same object.
	 */
	static Context now_context;
	//二级菜单列表数据
	List<String> groups = new ArrayList<String>();
	/**
	 * Runs parallel to groups: entry i holds the resource maps (keys resname, rid, resurl,
	 * rewrite, sso) for the group named groups.get(i); the parsers always add to both lists
	 * together and clear both together.
	 */
	ArrayList<List<HashMap<String,Object>>> child = new ArrayList<List<HashMap<String,Object>>>();
	/**
	 * Cleared whenever a MyFavorites group is parsed and when the handler gets message 7.
	 */
	ArrayList<HashMap<String,Object>> bm_edit = new ArrayList<HashMap<String,Object>>();
	ArrayList<Object> tcp_res = new ArrayList<Object>();
	ArrayList<Object> vapp_res = new ArrayList<Object>();
	static String notice = "Welcome to Example LANRIRA";
	Thread th = null;
	/**
	 * Last error text from the request methods; myAncTask shows it when the resource fetch fails,
	 * and null means getResponse has already reported the failure through message 3.
	 */
	String result = null;
	int rdp_id = 0;
	String rdp_name;
	String requestError;
	int total_time;
	/**
	 * Set in onDestroy; the handler then drops exactly one incoming message and resets the flag.
	 */
	boolean isFinish = false;
	public static TcpConnect tcp_conn;
	Thread tcp_thread;
	
	/**
	 * Taken from the launch intent, default true; true means connect, false means log out and
	 * close the tunnel.
	 */
	Boolean isOpenVpn;
	/**
	 * Static, so every instance shares one timer; getLanrira creates it only while it is null, and
	 * onDestroy cancels it and sets it back to null.
	 */
	public static Timer timer;
	/**
	 * Launch-intent values; the login in onCreate starts only when all three of these are
	 * non-null.
	 */
	String gw_ip;
	String un;
	String pwd;
	
	/**
	 * onCreate sets both fields to the same Loginactivity.getInstance result; getLanrira later
	 * replaces login with a new instance, and every session-end path sends message 1 to
	 * login.mHandler.
	 */
	Loginactivity loginactivity;
	Loginactivity login;

	String buildInfo = "Build 6879";
	/**
	 * Return codes of tryParseHttpContent; parseLanriraResource uses only WEB_PARSE_WEB_ADDOK, to
	 * mark the shared web group as already added.
	 */
	private static final int WEB_PARSE_NO_WEB = 0;
	private static final int WEB_PARSE_BookMark = 1;
	private static final int WEB_PARSE_WEB_ADDOK = 2;
	private static final int WEB_PARSE_FAILED = -1;
	
	String Exit_Info = "您的会话已经断开，请重新登录";
	final String copyright_info = "示例科技有限公司 版权所有\n\n警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\n";
	final String copyRight = "Copyright © 2014 Example Tech Corp. All Rights Reserved.";
	final String copyright_more = "" +
			"OpenSSL (http://www.openssl.org/)"+"\n"+
			"This product includes software developed by the OpenSSL project " +
		      "for use in the OpenSSL Toolkit." + "\n\n" +
			"WelneNia (http://www.welnenia.com/)"+"\n"+
			"This program is free software, you can redistribute it and/or " +
			  "modify it under the terms of the Mozilla Pubilc License, V2.0. " +
			  "You can obtain an online version of the License from " +
			  "http://mozilla.org/MPL/2.0/. ";
	//当前的app版本号显示
	String version_name = "4.0.0";
	
	int MAX_BMNAME_LEN = 31;
	int MAX_BMDES_LEN = 127;
	ProgressBar progressBar;
	ProgressDialog progressDialog;
	Dialog addbm_dialog;
	Dialog bm_display;
	RelativeLayout webview_layout;
	EditText et_url;
	LinearLayout urlbar_layout;
	ImageButton search;
	//策略类
	Strategy stg = new Strategy();
	private logoutTask lt;
	
	private myAncTask mat;
	
	private String KEEPALIVE_500 = "保活失败,服务器正忙...";
	private String KEEPALIVE_BW = "保活失败";
	private String KEEPALIVE_NET = "保活失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";
	
	private String MODIFYPWD_500 = "修改密码失败，服务器正忙...";
	private String MODIFYPWD_BW  = "修改密码失败";
	private String MODIFYPWD_NET = "修改密码失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";
	//获取登陆信息弹出框
	private String LOGININFO_500 = "获取登录信息失败，服务器正忙...";
	private String LOGININFO_BW = "获取登录信息失败";
	private String LOGININFO_NET = "获取登录信息失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";

	//获取上一次登陆的ip
	private String LASTIP_500 = "获取上次登录IP失败,服务器正忙...";
	private String LASTIP_BW = "获取上次登录IP失败";
	private String LASTIP_NET = "获取上次登录IP失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";
	
	//获取上一次登陆的时间
	private String LASTTIME_500 = "获取上次登录时间失败,服务器正忙...";
	private String LASTTIME_BW = "获取上次登录时间失败";
	private String LASTTIME_NET = "获取上次登录时间失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";
	
	//获取连接资源请求错误
	private String REQUESTTIME_500 = "询问超时失败，服务器正忙...";
	private String REQUESTTIME_BW = "询问超时失败";
	private String REQUESTTIME_NET = "询问超时失败,网络不稳定"+
			   "请检查网络状态";
	
	//拿去资源错误
	private String GETRESOURCE_500 = "获取资源失败，服务器正忙...";
	private String GETRESOURCE_BW = "获取资源失败";
	private String GETRESOURCE_NET = "获取资源失败,网络不稳定"+"\n"+
			   "\t请检查网络状态";
	
	//服务器下线弹出框
	private String USEROFFLINEINITIAVELOGOUT = "您的会话已经断开，请重新登录";
	private String USEROFFLINEUSERDELETE     = "您的会话已经断开，请重新登录";
	private String USEROFFLINESESSIONCLEAR   = "您的会话已经断开，请重新登录"; 
	private String USEROFFLINETIMEOUT        = "由于长时间未操作，您已经超时，请重新登录";
	private String USEROFFLINELOGINOTHERWHERE= "该账户已经在其他地方登录，您已被迫下线，请重新登录";
	private String USEROFFLINEDEFAULT        = "您的会话已经断开，请重新登录";
	
	private String BMGROUP = "我的收藏";
	private String RESGROUP = "网页资源";
	private final int BYTES_PER_MB=1048576;
	private final int BYTES_PER_KB=1024;
	private final int SECONDS_PER_HOUR=3600;
	private final int SECONDS_PER_MIN=60;
	
	
	/**
	 * Loaded from SharePreference in onCreate and again in getLanrira, so values stored by the
	 * login in between are picked up; session and username go into every request cookie.
	 */
	private String session;
	private String username = null;
	private String gateway;
	private String gateway_ip;
	private String port;
	private String password;
	private String uri;
	/**
	 * Created in getLanrira and lazily in parseLoginInfo, then filled by parseLoginInfo with the
	 * server's login and traffic figures.
	 */
	LoginInfo loginInfo = null;
	
	int sign = -1;
	boolean urlbarchange = false;
	
	private boolean isLoadIe = false;
	
	boolean isfirstlaunch, isgroupclick;
	
	//the timeout error count
	// increase 1 when error one time 
	// clear 0 when the request succeeds
	int timeoutErrorWithHttpsNum = 0;
	/**
	 * Multiplier for the failure threshold in requestTimeout: the next warning fires when the
	 * failure count reaches timeoutErrorMultiple * kTimeoutErrorWithHttpsNumMax.
	 */
	int timeoutErrorMultiple = 1;
	
	/**
	 * With max 3 and multiple cap 5, consecutive failed polls warn after 3, then after 6 more, 9
	 * more and 12 more; on that fourth threshold the multiple reaches 5 and the session ends, i.e.
	 * after 3+6+9+12 = 30 failures, about 15 minutes at one poll per 30 seconds.
	 */
	final int kTimeoutErrorWithHttpsNumMax = 3;
	final int kTimeoutErrorMultipleMax = 5;
	
	// UI switch
	private boolean isssl_layout;
	
	//IP-tunnel support variables
	WebViewClient webviewclient;
	/**
	 * Tunnel counters; parseLoginInfo adds iptunRecvBytes and iptunSendBytes to the server's
	 * received and sent totals.
	 */
	public long iptunState;
	public long iptunIllPkgs;
	public long iptunRecvBytes;
	public long iptunRecvPkts;
	public long iptunSendBytes;
	public long iptunSendPkgs;
	/**
	 * 16-byte buffer allocated in getLanrira; parseIptunnelUpParam fills it from the type 0x06
	 * chunk and onActivityResult passes it to the tunnel service.
	 */
	private byte[] iptunCookieSeed;
	/**
	 * True once the tunnel parameters were fetched in this run, so myAncTask skips fetching them
	 * again; stopIptunnel and getLanrira reset it.
	 */
	boolean iptunParamsGot;
	/**
	 * Filled by tryParseIptunContent and cleared at the start of each parseLanriraResource; it
	 * must exist before the resource parse runs, which getLanrira ensures.
	 */
	public IPTunnelResourceList iptunResource;

	//Debug flag
	boolean debugMode = false;
	/**
	 * Writes to the debug log only while debugMode is true, so every log call is a no-op
	 * otherwise.
	 */
	public void log(String res){
		
		if(debugMode){
			Log.d(tag, res);
		}
	}
	/**
	 * Created lazily in onCreate or getLanrira; it is the source of the gateway URI, session and
	 * credentials and also stores the cookie and login flags.
	 */
	SharePreference sp;
	/**
	 * Builds a plain progress screen, loads the stored session data and, when the launch intent
	 * carries address, user and password, starts either a VPN login or a logout through
	 * Loginactivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A missing extra counts as a request to connect.
		isOpenVpn = intent.getBooleanExtra("isOpenVpn", true);
		gw_ip = intent.getStringExtra("gw_ip");
		un = intent.getStringExtra("un");
		pwd = intent.getStringExtra("pwd");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		TextView tvIsLoading = new TextView(this);
		if(isOpenVpn){
			tvIsLoading.setText("正在连接VPN");
		}else{
			tvIsLoading.setText("正在关闭VPN");
		}
		tvIsLoading.setGravity(Gravity.CENTER);
		root.addView(new ProgressBar(this));
		root.addView(tvIsLoading);
		setContentView(root);
		if(null == sp){
			sp = new SharePreference(this);
		}
		uri = sp.getGatewayuri();
		session = sp.getSessionid();
		username = sp.getUsername();
		gateway = sp.getGateway();
		gateway_ip = sp.getGatewayip();
		password = sp.getPassword();
		port = sp.getPort();
		// Without all three extras nothing is started and the screen stays on the progress view.
		if(gw_ip != null && un != null && pwd != null){
			loginactivity = Loginactivity.getInstance(this);
			login = loginactivity;
			// vpnInit and both callback registrations come before doVpnlogin or logout, so the
			// login result can reach getLanrira or getLoginErrInfo on this instance.
			loginactivity.vpnInit(gw_ip);
			loginactivity.initLanriraCallback(this);
			loginactivity.initLoginCallback(this);
			if(isOpenVpn){
				loginactivity.doVpnlogin(un, pwd);
			}else{
				logout();
			}
		}
	}
	
	/**
	 * Finishes the activity before passing the key on to the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Runs PostData on its own named thread because it performs network I/O.
	 */
	private void getPostData() {
		PostData pd = new PostData();
		new Thread(pd, "PostData").start();
	}
	
	/**
	 * Fetches the resource list through HttpUtils, parses it with webalnaly to find the resource
	 * whose name matches the literal checked there, and stores a derived post URL in GloableData.
	 */
	private class PostData implements Runnable{
		/**
		 * A field initializer, so the cookie captures session, the Strategy values and username
		 * when PostData is constructed, not when run() executes.
		 */
		String request_cookie = "rjsslvpnSID="+session
				+";rjsslvpnCF="+Strategy.rjsslvpnCF
				+";rjsslvpnCR="+Strategy.rjsslvpnCR
				+";rjsslvpnAS="+Strategy.rjsslvpnAS
				+";rjsslvpnWhoer="+username;
		@Override
		public void run() {
			// Stores the same cookie string in preferences before the request is made.
			sp.setCookies(request_cookie);
			String res = null;
			try {
				// The random args value makes every request URL different; any exception leaves
				// res null.
				res = new HttpUtils().get("https://"+sp.getGateway()+"/lanrira/action/getResourceList?args="+Math.random(), request_cookie);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a received body is parsed; otherwise staticUrl keeps whatever an earlier parse
			// set, or null.
			if (res != null)
			webalnaly(res);
			String postUrl = null;
			URL url = null;
			// Message 11 makes the UI thread toast, log out and finish, but this thread keeps
			// running; with no URL, postUrl stays null.
			if(staticUrl == null){//资源中没有云办公服务器则报错
				myHandler.sendEmptyMessage(11);
			}
			try {
				url = new URL(staticUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if(url != null)
			postUrl = "https://"+sp.getGateway()+"/rjweb/0/"+staticRid+"/"+url.getProtocol()+"/"+(url.getPort()==-1?80:url.getPort())+"/"+url.getHost()+"/web/seat/remoteLogin";
			// Assigned even when null, so a failed lookup also clears any earlier value.
			GloableData.staticPostUrl = postUrl;
		}
	};
		
	/**解析web资源，“我的收藏”组的groupName为MyFavorites
	 * 书签的格式如下："groupName":"MyFavorites","content":[{"resType":3，"http":[]}]
	 * @param sbResult
	 * @return
	 */
	private Integer staticRid;
	/**
	 * staticUrl and staticRid are set only by webalnaly, from the entry whose resName matches the
	 * literal checked there; they keep their old values when no entry matches.
	 */
	private String staticUrl;
	/**
	 * Rebuilds groups and child from the JSON "root" array using only the "http" entries;
	 * synchronized with parseLanriraResource because both rewrite the same lists from different
	 * threads. Returns false on any JSON error, possibly with the lists half filled.
	 */
	public synchronized boolean webalnaly(String sbResult){
		log("begin parse web resource!!!");
		try {
			boolean isadd = false;
			List<HashMap<String, Object>> childitem = null;
			// Both lists are emptied first, so each call replaces the previous result instead of
			// adding to it.
			groups.clear();
			child.clear();
			JSONObject webres = new JSONObject(sbResult);
			log("the result:" + sbResult);
			JSONArray root = webres.getJSONArray("root");
			log("web资源组如下：");
			for (int i = 0; i < root.length(); i++) {
				JSONObject group = root.optJSONObject(i);
				String gp = group.getString("groupName");
				log("the group name:" + gp);
				// The favorites group always gets a fresh list, and bm_edit is emptied.
				if (gp.equals("MyFavorites")) {
					log("myFavorites:");
					bm_edit.clear();
					childitem = new ArrayList<HashMap<String, Object>>();
				} else {
					// Before the first web entry is added, each other group starts a fresh list;
					// once isadd is true, later groups append to the same list, so all web
					// resources show under one RESGROUP entry.
					if (!isadd) {
						childitem = new ArrayList<HashMap<String, Object>>();
					}
				}
				JSONArray content = group.getJSONArray("content");
				// Groups with empty content are skipped before anything is added to groups or
				// child.
				if (content.length() == 0) {
					continue;
				} else {
					if (childitem == null) {
						childitem = new ArrayList<HashMap<String, Object>>();
					}
				}
				for (int j = 0; j < content.length(); j++) {
					JSONArray restype_array;
					JSONObject restype = content.optJSONObject(j);
					try {
						// Entries without an "http" key throw here and are skipped through the
						// catch below.
						restype_array = restype.getJSONArray("http");
						if (restype_array.length() == 0) {
							continue;
						}	
						if (gp.equals("MyFavorites")) {
							groups.add(BMGROUP);
							child.add(childitem);
						} else {
							if (!isadd) {
								isadd = true;
								groups.add(RESGROUP);
								child.add(childitem);
							}
						}
					}
					catch (JSONException e)
					{
						log("the JSON exceitpion.............");
						continue;
					}
					// Each http resource becomes one map; a missing rewrite, resName, rid, url or
					// sso key throws out of the whole parse.
					for (int p = 0; p < restype_array.length(); p++) {
						JSONObject res = restype_array.optJSONObject(p);
						int rewrite = res.getInt("rewrite");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("resname", res.getString("resName"));
						map.put("rid",res.getInt("rid"));
						map.put("resurl", res.getString("url"));
						map.put("rewrite", rewrite);
						map.put("sso", res.getInt("sso"));
						childitem.add(map);
						// If several entries match the name, the last one seen wins.
						if ("云办公服务器".equals(res.getString("resName"))) {
							staticUrl = res.getString("url");
							staticRid = res.getInt("rid");
						}
					}
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			log("web资源解析错误");
		}
		return false;
	}
	// Handler
	Handler myHandler = new Handler() {
		// Runs on the thread that created the handler. Codes: 0 finishes, 3 shows an error and
		// finishes, 4 applies the URL bar policy, 7 reloads resources, 9 and 10 close the progress
		// dialog, 11 reports a missing server resource.
		public void handleMessage(Message msg) {
			// After onDestroy the first message is swallowed so it cannot touch a finished
			// activity.
			if (isFinish){
				isFinish = false;
				return;
			}
			if (msg.what == 0)
			{
				finish();
			}
			else if (msg.what == WEB_PARSE_BookMark){
				//the 收藏夹
			}
			else if (msg.what == 3) {
				// Message 3 carries its text in obj; the toast needs both sa_context and obj, so a
				// null text only finishes the activity.
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.cancel();
				}
				finish();
				if(sa_context != null && msg.obj != null){
					Toast.makeText(sa_context, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}
				finish();
			}
			else if (msg.what == 4) {
				// Posted by changeStrategy so the URL bar visibility changes on the handler's
				// thread instead of a network thread.
				dealStrategy();
			}
			else if ((msg.what == 5) || (msg.what == 6)) {
			}
			else if (msg.what == 7) {
				// Clears the bookmark list and refetches resources through getres.
				bm_edit.clear();
				getres(0);
			}
			else if (msg.what == 9) {
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.cancel();
				}
			}
			else if (msg.what == 10) {
				if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.cancel();}
			}else if(msg.what == 11){//云主机服务器未配置
				// Sent by PostData when no resource with the expected name was found: the user is
				// told, the session is logged out and the activity closes.
				Toast.makeText(getApplicationContext(), "’云主机服务器‘ 未配置，请与管理员联系", Toast.LENGTH_LONG).show();
				logout();
				finish();
				
			}
		}
	};
	/**
	 * 检测策略是否变更
	 */
	public void dealStrategy() {
		// Applies Strategy.url_bar_hide to the URL bar and clears Strategy.isChange, but only
		// while sa_context and now_context match; with no URL bar layout it returns after clearing
		// the flag.
		log("the now Context:" + now_context + "; the sa_context:" + sa_context);
		if (sa_context == now_context) {
			Strategy.isChange = false;
			if (urlbar_layout == null) {
				return;
			}
			if (Strategy.url_bar_hide) {
				urlbar_layout.setVisibility(View.GONE);
			}
			else {
				urlbar_layout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 更改的策略
	 * @param https
	 */
	public void changeStrategy(HttpsURLConnection https) {
		// Remembers the two policy flags, lets Strategy.parseStrategy read the new policy from the
		// open connection, then reacts to whichever flag changed; called from the request methods
		// before getResponse, which closes the connection.
		boolean old_urlbar = Strategy.url_bar_hide;
		boolean old_urlhide = Strategy.url_mask;
		// A true result means the policy changed; only then are the old and new flags compared.
		if (stg.parseStrategy(https)) {
			log("the strate change");
			if (old_urlbar != Strategy.url_bar_hide) {
				log("the url bar hide change......");
				// A URL bar change is handed to the handler as message 4, and the mask check below
				// is skipped in that case.
				myHandler.sendEmptyMessage(4);
			}
			else {
				if (old_urlhide != Strategy.url_mask) {
					log("the url hide change......:" + Strategy.url_mask);
					// A change only in url_mask reloads the resource list on the calling thread.
					getres(0);
				}
			}
		}
	}
	
	// menu
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the menu from opening.
		return false;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Sends one keepalive request and returns true only for a 200 reply whose body is not
	 * "code=1"; a 302 or "code=1" ends the session, and other failures show a message and return
	 * false.
	 */
	public boolean keep_alive() {
		final double rndm = Math.random();
		String geturi = uri + "lanrira/action/keepalive?args=" + rndm;
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		// Without a session no request is made; the user is sent back to login and the method
		// returns false.
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			URL geturl =null;
			HttpsURLConnection https = null;
			try {
				int resCode;
				String contentEncode;
				// getResponseCode returns -1 when the reply is not valid HTTP; the loop reconnects
				// until it gets a real code and has no retry limit.
				while (true) {
					geturl = new URL(geturi);
					https = (HttpsURLConnection) geturl.openConnection();
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					https.setRequestMethod("GET");
					https.setRequestProperty("Cookie",request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					contentEncode = charsetOf(contenttype);
					
					log("the keep alive response code:" + resCode);
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				// A server error keeps the session and only reports the busy message.
				if (resCode == 500) 
				{
					https.disconnect();
					displayMessage("提示", KEEPALIVE_500);
					return false;
				}
				else if (resCode == 302)
				{
					// A redirect means the gateway no longer accepts the session, so it is handled
					// like an expired login.
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				// 策略检测
				changeStrategy(https);
				// changeStrategy must run before this call, because getResponse reads the body and
				// then disconnects the connection.
				String str_ret = getResponse(https, KEEPALIVE_BW, contentEncode);
				if(str_ret==null)
				{
					return false;
				}
				log("the keepalive response:" + str_ret);
				
				if (resCode == 200) 
				{
					// The gateway answers "code=1" when the session is invalid.
					if (str_ret.equals("code=1"))
					{
						log("the keepalive failed!");
						Loginactivity.ts_string = Exit_Info;
						
						login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
					}
					else
					{
						return true;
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
			// Reached on any exception and on non-200 codes other than 500 and 302, which fall out
			// of the try block.
			displayMessage("提示", KEEPALIVE_NET);
		}
		return false;
	}
	
	/** The charset a Content-Type header names, UTF-8 when it names none. */
	private static String charsetOf(String contenttype) {
		// Example: "text/html; charset=GBK" gives "GBK"; everything after "charset=" is returned,
		// so a trailing parameter would stay attached. The header must be non-null; requestTimeout
		// returns false on a missing header before calling this.
		return contenttype.contains("charset=") ? contenttype.substring(contenttype.indexOf("charset=") + 8) : "UTF-8";
	}

	/**
	 * Reads the whole body in the given charset, joining lines without their line breaks, and
	 * always disconnects; on an I/O error it posts message 3 with the result text and returns
	 * null, so callers treat null as already reported.
	 */
	public String getResponse(HttpsURLConnection https, String result, String encode) {
	    try {
	    	InputStream input = https.getInputStream();
			BufferedReader data = new BufferedReader(new InputStreamReader(input,encode));
			StringBuffer sbResult = new StringBuffer();
			String strLine;
			// readLine drops the line terminators, so a multi-line body comes back as one line.
			while ((strLine = data.readLine()) !=null)
			{
				sbResult.append(strLine);
			}
			input.close();
			if (sbResult != null)
			{
				return sbResult.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    finally
	    {
	    	https.disconnect();	    	
	    	
	    }
	    // Passing null as result, as logout does, makes message 3 finish the activity without a
	    // toast.
	    Message msg = new Message();
	    msg.obj = result;
		msg.what = 3;
		myHandler.sendMessage(msg);
		return null;
	}

	/**
	 * The 30-second poll. It expects a body "res:notice:timeout" (a fourth field is allowed and
	 * ignored), reloads resources when res is 1, and ends the session on timeout codes of 0 or
	 * below. Network failures raise the backoff counters.
	 */
	public boolean requestTimeout() {
		final double rndm = Math.random();
		String geturi = uri + "lanrira/action/requestTimeout?args=" + rndm;
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			URL geturl;
			HttpsURLConnection https = null;
			try {
				String contentEncode;
				int resCode;
				while (true) {
					geturl = new URL(geturi);
					https = (HttpsURLConnection) geturl.openConnection();
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					https.setUseCaches(false);
					https.setRequestMethod("GET");
					// set cookie 
					https.setRequestProperty("Cookie", request_cookie);
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					// A reply without Content-Type is given up without touching the failure
					// counters.
					if (contenttype == null) {
						https.disconnect();
						return false;
					}
					contentEncode = charsetOf(contenttype);
					log("the request timeout response code:" + resCode);
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				if (resCode == 500) {
					https.disconnect();
					Message msg = new Message();
					msg.obj = REQUESTTIME_500;
					msg.what = 3;
					myHandler.sendMessage(msg);
					return false;
				} else if (resCode == 302) {
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;

					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				changeStrategy(https);
				String str_res = getResponse(https, REQUESTTIME_BW, contentEncode);
				
				if(str_res==null)
				{
					return false;
				}
				log("the result:" + str_res);
				// Example: "1:0:45" gives res_change 1, so resourceChange runs, and timeout 45; a
				// body with fewer than 3 or more than 4 fields returns false.
				String[] ret = str_res.split(":");
				if (ret.length != 0 && ret.length >= 3 && ret.length <= 4) {
					int res_change = Integer.parseInt(ret[0]);
					int notice_change = Integer.parseInt(ret[1]);
					int timeout = Integer.parseInt(ret[2]);
					log("资源变更:" + res_change + ";公告变更:" + notice_change + ";超时时间:" + timeout);
					if (res_change == 1) {
						resourceChange();
					}
					if (notice_change == 1) {
						log("公告发生变更!!!");
					}
					// Timeouts from 30 to 60 inclusive post message 0, which the handler answers
					// with finish(); with 45, 45-30 = 15 is inside the window.
					if (timeout-30 >= 0 && timeout-30 <= 30) {
						log("弹出超时提示框");
						Message msg = new Message();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}
					// Codes at or below 0 pick the notice text: -5 logged in elsewhere, -1 user
					// deleted, -2 session cleared, -3 and -4 timed out, 0 logout, anything else
					// the default text.
					if (timeout <= 0) {
						if (timeout == -5) {//账户在其他地方登录
							Loginactivity.ts_string = USEROFFLINELOGINOTHERWHERE;
						} else if (timeout == -1) {//账户被删除
							Loginactivity.ts_string = USEROFFLINEUSERDELETE; 	
						}else if(timeout == -2){//被管理会话清理
							Loginactivity.ts_string = USEROFFLINESESSIONCLEAR;  
						}
						else if (timeout == -3 || timeout == -4) {
							Loginactivity.ts_string = USEROFFLINETIMEOUT;
						} else if (timeout == 0) {
							Loginactivity.ts_string = USEROFFLINEINITIAVELOGOUT;
						} else {
							Loginactivity.ts_string = USEROFFLINEDEFAULT;
						}
						
						login.mHandler.sendEmptyMessage(1);
						exit();
						
						return false;
					}
					
					// Only a well-formed reply resets the backoff, so a malformed body neither
					// counts as a failure nor clears earlier ones.
					timeoutErrorWithHttpsNum = 0;
					timeoutErrorMultiple = 1;
					return true;
				}
				// Reached when the body has the wrong field count.
				return false;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The connection may still be open when an exception happened before getResponse.
			if (https != null) {
				https.disconnect();
			}
			
			// 网络不稳定累加  timeoutErrorWithHttpsNum
			timeoutErrorWithHttpsNum++;
			
			log("timeoutErrorWithHttpsNum:"+timeoutErrorWithHttpsNum);
			log("timeout (NumMax * Multiple):"+timeoutErrorMultiple*kTimeoutErrorWithHttpsNumMax);
			
			// Fires only at the exact threshold; for example with multiple 2 the count must reach
			// 6 after its last reset to 0.
			if (timeoutErrorWithHttpsNum == timeoutErrorMultiple*kTimeoutErrorWithHttpsNumMax) {// the network  无连接状态 
				timeoutErrorMultiple++;
				log("timeoutErrorMultiple:"+timeoutErrorMultiple);

				// After the fourth threshold the multiple is 5: the counters reset and the session
				// ends.
				if (timeoutErrorMultiple >= kTimeoutErrorMultipleMax) {// 去除会话
					timeoutErrorMultiple = 1;
					timeoutErrorWithHttpsNum = 0;					
					Loginactivity.ts_string = Exit_Info;

					login.mHandler.sendEmptyMessage(1);
					exit();
				} else { // 弹出Toast
					// Below the cap the count restarts from zero and a network notice is shown
					// through message 3, which also finishes the activity.
					timeoutErrorWithHttpsNum = 0;
					Message msg = new Message();
					msg.obj = REQUESTTIME_NET;
					msg.what = 3;
					myHandler.sendMessage(msg);
				}
			}
			
		}
		return false;
	}
	

	
	/**
	 * Cancels a resource task that is still running before starting a new one, so at most one
	 * refresh is active.
	 */
	public void resourceChange() {
		log("the resource change!!!");
		if (mat != null && mat.getStatus() != AsyncTask.Status.FINISHED) {
			mat.cancel(true);
		}
		mat = new myAncTask();
		mat.execute();	
	}
		 

	
	/**
	 * Sets login_auto to "1" for any non-zero autoLogin and "0" otherwise, on the gateway table
	 * rows matching both server address and user name.
	 */
	private void userDatebaseUpdateAutoLogin(String serverAddr, String username, int autoLogin) {
		String autologin = "0";
		DatabaseHelper dbHelper = new DatabaseHelper(this,"sslvpnsql");			
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		    
	 	if(db!=null) 
		{
			if (autoLogin == 0)
				autologin = "0";
			else
				autologin = "1";
			
			// Values are passed as bound arguments, not joined into the SQL text.
			db.execSQL("Update gateway SET login_auto=? where gatewayip=? and username=?",new String[]{autologin, serverAddr ,username});
			db.close();
		}	
	}

	//流量转换函数,将byte转换为MB、KB、B
	private String getFlowFormat(long bytes){
		// Example: 1,050,000 bytes gives 1,050,000 / 1,048,576 = 1 MB, remainder 1,424 gives 1 KB,
		// and 1,050,000 % 1024 = 400 B, so "1M 1K 400B " with a trailing space; zero returns the
		// fixed "0M 0K 0B".
		String ret="0M 0K 0B";
		if(bytes!=0){
			long flow_M = bytes / BYTES_PER_MB;
			long flow_K = (bytes % BYTES_PER_MB) / BYTES_PER_KB;
			long flow_B = (bytes % BYTES_PER_KB);
			ret=""+ flow_M + "M "+ flow_K +"K " + flow_B + "B ";	
		}
		return ret;
	}
	//转换在线时长，将秒转换为时分秒
	private String getOnLineSecondsFormat(int times){
		// Example: 3725 seconds gives 3725 / 3600 = 1 h, (3725 % 3600) / 60 = 2 m and 3725 % 60 =
		// 5 s, so "1h 2m 5s".
		String ret="0h 0m 0s";
		if(times!=0){
			int online_h = times / SECONDS_PER_HOUR;
            int online_m = (times % SECONDS_PER_HOUR) / SECONDS_PER_MIN;
            int online_s = (times % SECONDS_PER_MIN);
            ret = "" + online_h + "h " + online_m + "m " + online_s + "s";
		}
		return ret;
	}
	/**
	 * Fetches the login summary and hands a 200 body other than "code=1" to parseLoginInfo;
	 * failures leave their text in result without showing it.
	 */
	public boolean getLoginInfo() {
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		
		final double rndm = Math.random();
		String geturi = uri + "lanrira/action/getLoginInfo?args=" + rndm;
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			URL geturl;
			HttpsURLConnection https = null;
			try {
				int resCode;
				String contentEncode;
				while (true) {
					geturl = new URL(geturi);
					https = (HttpsURLConnection) geturl.openConnection();
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					https.setRequestMethod("GET");
					https.setRequestProperty("Cookie", request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					contentEncode = charsetOf(contenttype);
					log("the get login info response Code:"+resCode);
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;

				}
				// Only records the busy text; nothing is shown to the user from here.
				if (resCode == 500)
				{
					https.disconnect();
					result = LOGININFO_500;
					return false;
				}
				else if (resCode ==302)
				{
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
								
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				changeStrategy(https);
				String str_ret = getResponse(https, LOGININFO_BW, contentEncode);
				if(str_ret==null)
				{
					return false;
				}
				if (resCode == 200)
				{
					if (str_ret.equals("code=1"))
		    		{
						Loginactivity.ts_string = Exit_Info;
									
			        	login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
		    		}
					else
		    		{
						// The return value now depends only on whether the JSON parses.
						return parseLoginInfo(str_ret);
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
			// Reached on exceptions and on non-200 codes other than 500 and 302.
			result = LOGININFO_NET;
			return false;
		}
		return false;
	}

	/**
	 * Copies the first element of the "root" array into loginInfo; a missing root or onlineSeconds
	 * key, or any other JSON error, sets result to the failure text and returns false.
	 */
	public boolean parseLoginInfo(String jsResult) {
		if (jsResult == null) {
			return false;
		}
		try {
			JSONObject objectLogin = new JSONObject(jsResult);
			JSONArray root = objectLogin.optJSONArray("root");
			if (root == null) {
				result = "获取登录信息失败!";
				return false;
			}
			log("the login info root:" + root + "the length:" + root.length());
			// Only the first element is read; any further elements are ignored.
			JSONObject jobject = root.optJSONObject(0);
			String userName = jobject.optString("username", "");
			String lastLoginTime = jobject.optString("lastLoginTime", "");
			String lastLoginIp = jobject.optString("lastLoginIP", "");
			// onlineSeconds is required (getInt throws), while the other fields default to "" or
			// 0.
			int onlineSecond = jobject.getInt("onlineSeconds");
			
			int webIn = jobject.optInt("webIn", 0);
			int webOut = jobject.optInt("webOut", 0);
			int tcpIn = jobject.optInt("tcpIn", 0);
			int tcpOut = jobject.optInt("tcpOut", 0);
			String notice = jobject.optString("notice", "");
			// The server's out counters are what the client received and its in counters what it
			// sent; tunnel bytes are added to both. Example: webOut 100, tcpOut 50, iptunRecvBytes
			// 0 gives recvIn 150.
			long	recvIn = webOut + tcpOut + iptunRecvBytes;
			long	sendOut = webIn + tcpIn + iptunSendBytes;
			long	forwardTotal = recvIn + sendOut;
			// Reuses the existing object so other holders of loginInfo see the new values.
			if (loginInfo == null){
				loginInfo = new LoginInfo();
			}
			loginInfo.setUserName(userName);
			loginInfo.setLastLoginIp(lastLoginIp);
			loginInfo.setForwardTotal(forwardTotal);
			loginInfo.setLastLoginTime(lastLoginTime);
			loginInfo.setOnLineSecond(onlineSecond);
			loginInfo.setRecvIn(recvIn);
			loginInfo.setSendOut(sendOut);
			loginInfo.setNotice(notice);
			
			log("the login info:" + jsResult);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result = "获取登录信息失败!";
		return false;
	}

	/**
	 * Fetches the previous login address into lastip, with the same 500, 302 and "code=1" handling
	 * as keep_alive.
	 */
	public boolean getLastIp() {
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		
		final double rndm = Math.random();
		String geturi = uri + "lanrira/action/lastLoginIP?args=" + rndm;
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			URL geturl;
			HttpsURLConnection https = null;
			try {
				int resCode;
				String contentEncode;
				while (true) {
					geturl = new URL(geturi);
					https = (HttpsURLConnection) geturl.openConnection();
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					https.setRequestMethod("GET");
					https.setRequestProperty("Cookie", request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					contentEncode = charsetOf(contenttype);
					log("the last ip response Code:"+resCode);
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				if (resCode == 500)
				{
					https.disconnect();
					displayMessage("提示", LASTIP_500);
					return false;
				}
				else if (resCode ==302)
				{
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
									
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				else 
				{
					// Runs only on the else branch, but the two branches before it both return, so
					// it has the same effect as an unconditional call.
					changeStrategy(https);
				}
				
				String str_ret = getResponse(https, LASTIP_BW, contentEncode);
				if(str_ret==null)
				{
					return false;
				}
				if (resCode == 200)
				{
					if (str_ret.equals("code=1"))
		    		{
						Loginactivity.ts_string = Exit_Info;
									
			        	login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
		    		}
					else
		    		{
						// The raw body is stored as is.
						lastip = str_ret;
						return true;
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
			displayMessage("提示", LASTIP_NET);
		}
		return false;
	}

	/**
	 * Plain text bodies stored by getLastIp and getLastTime.
	 */
	String lastip, lasttime;
	/**
	 * Same request pattern as getLastIp, for the previous login time; the body goes unchanged into
	 * lasttime.
	 */
	public boolean getLastTime() {
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		
		final double rndm = Math.random();
		String geturi = uri + "lanrira/action/lastLoginTime?args=" + rndm;
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			URL geturl;
			HttpsURLConnection https = null;
			try {
				int resCode;
				String contentEncode;
				while (true) {
					geturl = new URL(geturi);
					https = (HttpsURLConnection) geturl.openConnection();
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					https.setRequestMethod("GET");
					https.setRequestProperty("Cookie", request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					contentEncode = charsetOf(contenttype);
					log("the last time response Code:"+resCode);
					
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				if (resCode == 500)
				{
					https.disconnect();
					displayMessage("提示", LASTTIME_500);
					return false;
				}
				else if (resCode ==302)
				{
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
									
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				changeStrategy(https);
				String str_ret =getResponse(https, LASTTIME_BW, contentEncode);
				if(str_ret==null)
				{
					return false;
				}
				if (resCode == 200)
				{
					if (str_ret.equals("code=1"))
		    		{
						Loginactivity.ts_string = Exit_Info;
									
			        	login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
		    		}
					else
		    		{
						// The raw body is stored without parsing.
						lasttime = str_ret;
						return true;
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
			displayMessage("提示", LASTTIME_NET);
		}
		return false;
	}
	/**
	 * Reloads the resource list with a 3 second connect and 10 second read timeout and parses it
	 * with parseLanriraResource; failures set result to a text for the caller to show.
	 */
	public boolean getres(final int type) {
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		final double rndm = Math.random();
		String resuri = uri + "lanrira/action/getResourceList?args=" + rndm;
		log("获取资源请求"+resuri);
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
			
		}
		else {
			try {
				URL url;
				HttpsURLConnection https = null;
				int resCode;
				String contentEncode;
				while (true) {
					url = new URL(resuri);
					https = (HttpsURLConnection) url.openConnection();
					https.setRequestProperty("Cookie", request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.setDoInput(true);
					https.setConnectTimeout(3000);
					// A read timeout here throws SocketTimeoutException, which is caught and
					// reported as a network failure.
					https.setReadTimeout(10000);
					https.setRequestMethod("GET");
					https.connect();
					resCode = https.getResponseCode();
					String contenttype = https.getHeaderField("Content-Type");
					contentEncode = charsetOf(contenttype);
					log("the web resource content-type:"+contenttype+"the contentEncode:"+contentEncode);
					log("the web resource response code:" + resCode);
					
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				if (resCode == 500)
				{
					https.disconnect();
					result = GETRESOURCE_500;
					return false;
				}
				else if (resCode ==302)
				{
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
									
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				changeStrategy(https);
				String str_ret = getResponse(https, GETRESOURCE_BW, contentEncode);
				if(str_ret==null)
				{
					Log.d("test1","getres");
					// Null tells the caller the failure was already reported through message 3.
					result=null;
					
					return false;
				}
				if (resCode == 200)
				{
					if (str_ret.equals("code=1"))
		    		{
						Loginactivity.ts_string = Exit_Info;
						
						login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
		    		}
					else if (parseLanriraResource(str_ret))
		    		{
						// A parse failure on a 200 reply falls through to the network failure text
						// below.
						log("the resource parse successfully!");
						return true;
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
			log("the resource parse failure!");
			result = GETRESOURCE_NET;
			return false;
		}
		return false;
	}
	
	/**
	 * Try to parse the content of a resource type in Json object
	 * @param resType           Json object of ResType  
	 * @param resGroupName      group name of resource 
	 * @param webTypeAdded      true already added, Web(0) resource 
	 * @param webResItems       ArrayList of Web(0) resource  
	 * @return It will return WEB_PARSE_NO_WEB when the http content is empty, it will return 
	 *         WEB_PARSE_BookMark if this resource group is my bookmark, else
	 *         WEB_PARSE_WEB_ADDOK after adding the HTTP resources to webResItems.
	 *         A missing http content or other JSON error will return WEB_PARSE_FAILED.
	 */
	private int tryParseHttpContent(JSONObject resType, 
	                                String resGroupName,
	                                boolean webTypeAdded,
	                                List<HashMap<String, Object>> webResItems) {
		// Favorites get a fresh list for each call, while web resources go into the shared
		// webResItems, which is added to groups and child only while webTypeAdded is false.
		try {
			JSONArray httpResArray = resType.getJSONArray("http");
	        if (httpResArray.length() == 0)
	        {
	        	return WEB_PARSE_NO_WEB;
	        }
	        
	        List<HashMap<String, Object>> childitem = null;
	    	int resType0Flag = 0;
	        // Favorites are added to groups and child on every call that finds http entries, so
	        // several entries in one favorites group each add their own BMGROUP entry.
	        if (resGroupName.equals("MyFavorites"))
	        {
	        	resType0Flag = WEB_PARSE_BookMark;
	        	groups.add(BMGROUP);
				childitem = new ArrayList<HashMap<String, Object>>(); 
				child.add(childitem);
	        }
	        else
	        {
	        	resType0Flag = WEB_PARSE_WEB_ADDOK;
	        	// The caller sets webTypeAdded after the first WEB_PARSE_WEB_ADDOK, which keeps
	        	// RESGROUP from being added twice.
	        	if (!webTypeAdded)
				{
	        		groups.add(RESGROUP);
	        		child.add(webResItems);
				}
	        	childitem = webResItems;
	        }
	        for (int p = 0; p < httpResArray.length(); p++) 
	        {
	        	JSONObject res = httpResArray.optJSONObject(p);
	        	
	        	// A missing key in any http entry throws to the catch below after the group and
	        	// earlier entries were already added.
	        	int reWrite = res.getInt("rewrite");
	        	HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("resname", res.getString("resName"));
				map.put("rid", res.getInt("rid"));
				map.put("resurl", res.getString("url"));
				map.put("rewrite", reWrite);
				map.put("sso", res.getInt("sso"));
				childitem.add(map);
	        }
	        return resType0Flag;
		}
		catch (JSONException e)
        {
        	// Also covers resource types that carry no "http" key at all.
        	log("JSON exceitpion：Have no http resource in " + resGroupName);
        	return WEB_PARSE_FAILED;
        }
	}
	
	/**
	 * Adds every "iptunnel" entry to iptunResource; each entry needs resName, appParam, resDes and
	 * iconURL, and a missing key stops the loop and returns false with earlier entries kept.
	 */
	private boolean tryParseIptunContent(JSONObject resType, String resGroupName) {
		try {
			JSONArray resIptunArray = resType.getJSONArray("iptunnel");
	        if (resIptunArray.length() == 0)
	        {
	        	return false;
	        }
	        
	        for (int p = 0; p < resIptunArray.length(); p++) 
	        {
	        	JSONObject res = resIptunArray.optJSONObject(p);
	        	String name = res.getString("resName");
	        	String parameters = res.getString("appParam");
	        	String description = res.getString("resDes");
	        	String iconUrl = res.getString("iconURL");
	        	// Stored in the order received.
	        	iptunResource.addResource(name, parameters, description, iconUrl);        	
	        }
			
			return true;
		}
		catch (JSONException e)
		{
        	log("JSON exceitpion: Have no iptunnel resource in " + resGroupName);
			return false;
		}
	}
	
	private boolean tryParseTcpContent(JSONObject resType, String resGroupName) {
		return true;
	}
	
	private boolean tryParseVappContent(JSONObject resType, String resGroupName) {
		return true;
	}
	
	/**
	 * Replaces groups, child and iptunResource with the contents of the "root" array. Each group
	 * must have groupName, tunnelEnable and content keys or the whole parse returns false.
	 * Synchronized with webalnaly, which writes the same lists.
	 */
	public synchronized boolean parseLanriraResource(String strResource) {
		boolean webTypeAdded = false;
		
		groups.clear();
		child.clear();
		
		// Tunnel resources are cleared with the lists, so a reload never keeps entries the server
		// no longer lists.
		iptunResource.clearResource();
		
		log("Try to parse lanrira resource: "+strResource);
		try {
			JSONArray resGroupArray = new JSONObject(strResource).getJSONArray("root");
			// One list shared by all non-favorite groups, so their web resources appear under a
			// single RESGROUP entry.
			List<HashMap<String, Object>> webResItems = new ArrayList<HashMap<String, Object>>();
			
			int resType0Flag = WEB_PARSE_FAILED;
			log("SSLVPN资源组如下：");
			for (int i = 0; i < resGroupArray.length(); i++)
			{
				JSONObject resGroup = resGroupArray.optJSONObject(i);
				String resGroupName = resGroup.getString("groupName");
				if (resGroupName.equals("MyFavorites"))
				{
					bm_edit.clear();
				}
				
				// Read before the empty-content check, so even a group with no content can enable
				// the tunnel; nothing here sets it back to false.
				if (resGroup.getString("tunnelEnable").equals("1"))
				{
					iptunResource.setEnable(true);
				}
				
				JSONArray content = resGroup.getJSONArray("content");
				// Groups with no content add nothing to groups or child.
				if (content.length() <= 0)
				{
					continue;
				}
				for (int j = 0; j < content.length(); j++) 
				{
					JSONObject resType = content.optJSONObject(j);

					// Every resource type entry is offered to each parser in turn; a parser that
					// finds no matching key just returns.
					resType0Flag = tryParseHttpContent(resType, resGroupName, webTypeAdded, webResItems);
					if (resType0Flag == WEB_PARSE_WEB_ADDOK)
					{
						webTypeAdded = true;
					}
					
			        tryParseTcpContent(resType, resGroupName);
			        tryParseVappContent(resType, resGroupName);
			        tryParseIptunContent(resType, resGroupName);
			        
				}				
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The resource fetch used by myAncTask: checks session and username before building the
	 * request, uses 10 second connect and read timeouts, and leaves any failure text in result.
	 */
	public boolean getLanriraResource() {		
		if ((session == null) || (username == null))
		{
			Loginactivity.ts_string = Exit_Info;
						
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		
		String request_cookie = "rjsslvpnSID=" + session
		+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
		+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
		+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
		+ ";rjsslvpnWhoer=" + username;
		
		String resuri = uri + "lanrira/action/getResourceList?args=" + Math.random();
		log("获取资源请求"+resuri);
		try {
			URL url;
			HttpsURLConnection https = null;
			int resCode;
			while (true) {
				url = new URL(resuri);
				https = (HttpsURLConnection) url.openConnection();
				https.setRequestProperty("Cookie", request_cookie);
				https.setRequestProperty("Connection", "Keep-Alive");
				https.setDoInput(true);
				// Longer connect timeout than the 3 seconds used by the polling requests.
				https.setConnectTimeout(10000);
				https.setReadTimeout(10000);
				https.setRequestMethod("GET");
				https.connect();
				resCode = https.getResponseCode();
				// Same unlimited reconnect on -1 as the other requests.
				if (resCode == -1) {
					https.disconnect();
					continue;
				}
				break;
			}
			// Content-Type is read only after a real response code was obtained.
			String contenttype = https.getHeaderField("Content-Type");
			String contentEncode = charsetOf(contenttype);
			log("the web resource content-type:" + contenttype + "the contentEncode:" + contentEncode);
			
			log("the web resource response code:" + resCode);
			if (resCode == 500)
			{
				https.disconnect();
				result = GETRESOURCE_500;
				return false;
			}
			else if (resCode ==302)
			{
				https.disconnect();
				Loginactivity.ts_string = Exit_Info;
							
				login.mHandler.sendEmptyMessage(1);
				exit();
				return false;
			}
			changeStrategy(https);
			String str_ret = getResponse(https, GETRESOURCE_BW, contentEncode);
			if (str_ret == null) {
				Log.d("test1",
						"getLanriraResource");
				result = null;
				return false;
			}
			if (resCode == 200) {
				if (str_ret.equals("code=1")) {
					Loginactivity.ts_string = Exit_Info;

					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				} else {
					//extract the resource in json and save them in resource list
					if (parseLanriraResource(str_ret))
					{
						log("the resource parse successfully!");
						return true;
					}
					// A reply that arrived but could not be parsed gets its own text, separate
					// from the network text below.
					result = "SSLVPN资源解析失败,请刷新重新获取!";
					return false;
				}
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		log("the resource parse failure!");
		result = GETRESOURCE_NET;
		return false;
	}
	public void displayMessage(String title, String sbResult) {
		if (sa_context == null) {
		      return;
		}
	

	   
	}
	
	/**
	 * Stops the tunnel and asks the gateway to end the session; true for a 302 reply or a 200 body
	 * of "code=0". No retry is made on -1, and a null session goes back to login.
	 */
	public boolean logout() {
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		
		final double rndm = Math.random();
		String logouturi = uri + "lanrira/action/logout?args=" + rndm;
		
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
			
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			// Marks the next login as a first login before the request is made.
			if(sp!=null){
				sp.setFirstlogin(true);
			}
			// stopIptunnel also calls finish(), which only schedules the activity's end, so the
			// logout request below still runs.
			stopIptunnel();
			URL logouturl;
			HttpsURLConnection https = null;
			try {
				logouturl = new URL(logouturi);
				https = (HttpsURLConnection)logouturl.openConnection();
				https.setRequestProperty("Cookie",request_cookie); 
				https.setRequestProperty("Connection", "Keep-Alive");
				
				https.setDoInput(true);
				https.setConnectTimeout(3000);
				https.setReadTimeout(7000);
				https.setRequestMethod("GET");
				https.connect();
				
				int resCode = https.getResponseCode();
				String contenttype = https.getHeaderField("Content-Type");
				String contentEncode = charsetOf(contenttype);
				log("the login out response code:"+resCode);
				// A code of -1 or 500 just closes the connection and the method returns false.
				if (resCode == -1)
				{
					https.disconnect();
				}
				else if (resCode == 500)
				{
					https.disconnect();
				}
				else if (resCode ==302)
				{
					https.disconnect();
					
					// A redirect counts as a completed logout.
					return true;
				}
				else
				{
					// A null result text means a read failure finishes the activity through
					// message 3 without a toast.
					String str_ret = getResponse(https, null, contentEncode);
					if(str_ret==null)
					{
						return false;
					}
					if (resCode == 200)
					{
		 				// Any other 200 body counts as a failed logout.
		 				if (str_ret.equals("code=0"))
		 				{
		 					log("退出成功"+str_ret);
							
		 					return true;
		 				}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Marks the activity as finishing, cancels running tasks and stops the shared timer so polling
	 * ends with the activity.
	 */
	@Override
	protected void onDestroy() {
		// Makes the handler drop the next message that arrives after destruction.
		isFinish = true;
		
		Strategy.isChange = false;
		
		if (lt != null && lt.getStatus() != AsyncTask.Status.FINISHED) {
			lt.cancel(true);
			lt = null;
		}
		if (mat != null && mat.getStatus() != AsyncTask.Status.FINISHED) {
			mat.cancel(true);
			mat = null;
		}
		// Setting the static field to null lets the next getLanrira create a new timer.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Only records the layout flag on the first back key down and returns false without calling
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) 
        {
        	if (isssl_layout == false) {
        		isssl_layout = true;
        	}
        }
        
		return false;
	}
	
	/**
	 * Runs logout off the UI thread, then ends the whole app process.
	 */
	private class logoutTask extends AsyncTask<Void,Void,Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			if (logout()) {
				return true;
			}
			else {
				return false;
			}
		}
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		    // If the activity is already finishing, only sa_context is cleared and the process is
		    // left running.
		    if (isFinishing()) {
		    	sa_context = null;
				return;
			}
			if (!result)
			{
				Toast.makeText(sa_context, "服务器暂时未响应，强制退出成功!", Toast.LENGTH_SHORT).show();
			}
			sa_context = null;
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.cancel();
			}
			MyApplication.getInstance().exit();
			// Terminates the process after MyApplication closes its tracked activities.
			System.exit(0);
		}
	}
		
	/**
	 * Session-end helper: stops the tunnel service, which also finishes this activity.
	 */
	public void exit() {
		stopIptunnel();
	}

	/**
	 * Runs on the Timer's own thread, so requestTimeout makes its network calls off the UI thread
	 * and reaches the UI only through myHandler.
	 */
	class MyTask extends TimerTask {
		
		
		@Override
		public void run() {
			log("the timer task!!!");
			requestTimeout();
		}
		
	}
	
	/**
	 * VpnService exists from API level 14, so lower versions report no tunnel support.
	 */
	public boolean getVpnServiceAbility() {
		try {	
			int sdkVersion = Build.VERSION.SDK_INT;
			log("System SDK versio is "+ sdkVersion);
			
			if (sdkVersion >= 14) {
				return true;
			}
		}
		catch (NumberFormatException nfe) {
		}
		
		return false;
	}
	
	/*
	 * The parameter is a list of TLV chunks: 1 byte type, 2 bytes length, then the value.
	 * Type 0x06 carries the IP tunnel cookie seed (at most 16 bytes).
	 */
	private boolean parseIptunnelUpParam(String param) {
		// Example: decoded bytes 01 00 02 aa bb 06 00 04 11 22 33 44 skip the 2-byte type 1 chunk,
		// then copy the 4 value bytes into iptunCookieSeed[0..3] and return true.
		boolean ret = false;
		byte[] iptunParam = null;
		
		iptunParam = Base64.decode(param);

		int chunkLen = iptunParam.length;
		int byteIndex = 0;
		
		for (;byteIndex < chunkLen;) {
			short type, length;
			type = iptunParam[byteIndex];
			byteIndex++;
			// Big-endian length: high byte times 256 plus low byte, each masked to 0..255; for 00
			// 04 that is 0 * 256 + 4 = 4.
			length = (short)((iptunParam[byteIndex] & 0xff) * 0x100);
			byteIndex++;
			length += (iptunParam[byteIndex] & 0xff);
			byteIndex++;
			
			// Other chunk types are skipped by their length.
			if (type != 0x06) {
				byteIndex += length;
				continue;
			}

			// Only seeds of up to 16 bytes are copied, matching the size of iptunCookieSeed; bytes
			// after the copied length keep their earlier values.
			if (length <= 0x10) {
				for (int i = 0; i < length; i++) {
					iptunCookieSeed[i] = iptunParam[byteIndex];
					byteIndex++;
				}
				
				ret = true;

				break;
			}
			// A type 0x06 chunk longer than 16 bytes ends the scan with false.
			break;
		}
		
		return ret;
	}
	/**
	 * Fetches the tunnel parameters with 15 second timeouts and parses the 200 body with
	 * parseIptunnelUpParam; the session and username check comes after the URL and cookie are
	 * built but before any request.
	 */
	private boolean getIptunnelUpParam(){
		final double rndm = Math.random();
		String request_cookie = "rjsslvpnSID=" + session
				+ ";rjsslvpnCF=" + Strategy.rjsslvpnCF
				+ ";rjsslvpnCR=" + Strategy.rjsslvpnCR
				+ ";rjsslvpnAS=" + Strategy.rjsslvpnAS
				+ ";rjsslvpnWhoer=" + username;
		String getParamUrl = uri + "lanrira/action/getIPAccessParam?args=" + rndm;
		log("cookie request:"+ getParamUrl);
		// Either value missing means no usable session, so the user goes back to login.
		if (session == null || username == null) {
			Loginactivity.ts_string = Exit_Info;
						
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		else {
			try {
				URL url;
				HttpsURLConnection https = null;
				int resCode;
				while (true) {
					url = new URL(getParamUrl);
					https = (HttpsURLConnection) url.openConnection();
					https.setRequestProperty("Cookie", request_cookie);
					https.setRequestProperty("Connection", "Keep-Alive");
					https.setDoInput(true);
					https.setConnectTimeout(15000);
					https.setReadTimeout(15000);
					https.setRequestMethod("GET");
					https.connect();
					
					resCode = https.getResponseCode();
					if (resCode == -1) {
						https.disconnect();
						continue;
					}
					break;
				}
				
				String contenttype = https.getHeaderField("Content-Type");
				String contentEncode = charsetOf(contenttype);
				log("the resource content-type:"+contenttype+"the contentEncode:"+contentEncode);
				
				log("the response code:"+resCode);
				if (resCode == 500)
				{
					https.disconnect();
					result = GETRESOURCE_500;
					return false;
				}
				else if (resCode ==302)
				{
					https.disconnect();
					Loginactivity.ts_string = Exit_Info;
								
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				// No changeStrategy call on this path; the body goes straight to the parameter
				// parser.
				String paramResponse = getResponse(https, GETRESOURCE_BW, contentEncode);
				if(paramResponse==null)
				{
					Log.d("test1","paramResponse");
					result=null;
					return false;
				}
				if (resCode == 200)
				{
					return parseIptunnelUpParam(paramResponse);
				}
			}
			catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * VpnService.prepare returns an intent when the user still has to consent; otherwise
	 * onActivityResult is called directly with RESULT_OK so both paths end in starting the
	 * service. Always returns 1.
	 */
	public int startIptunnel(){
		Intent intent = VpnService.prepare(this);
		
		log("Try to start SSL vpn Service!");

		// The consent screen returns through onActivityResult with request code 0.
		if (intent != null) {
			startActivityForResult(intent, 0);
			Toast.makeText(sa_context, "请允许\"SSL安全连接\"创建VPN连接",Toast.LENGTH_LONG).show();
		}
		else{
			log("perpare return null");
	        // Consent was already given, so the start step runs right away.
	        onActivityResult(0, RESULT_OK, null);
		}
		return 1;
	}
	
	/**
	 * Resets iptunParamsGot so the next session fetches fresh parameters, sends the stop command
	 * to the tunnel service and finishes the activity.
	 */
	public void stopIptunnel() {
		iptunParamsGot = false;
		
		String prefix = "IPTunParam";
		Intent intent = new Intent(this, IPTunnelService.class);
		
		// The service reads its command from the "IPTunParam." prefixed extras.
		intent.putExtra(prefix+".commandType","stopService");	
		startService(intent);
		finish();
	}

	/**
	 * Only RESULT_OK starts the tunnel; a refused consent leaves the activity open with no tunnel.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {		
		if (result == RESULT_OK) {			
			String prefix = "IPTunParam";
			Intent intent = new Intent(this, IPTunnelService.class);
			
			intent.putExtra(prefix+".commandType","startService");
			intent.putExtra(prefix+".sessionID", session);
			
			// The seed filled by parseIptunnelUpParam; it is null if getLanrira never allocated
			// it.
			intent.putExtra(prefix+".cookieSeed", iptunCookieSeed);

			intent.putExtra(prefix+".serverIpAddr", gateway_ip);	
			intent.putExtra(prefix+".serverPort", port);	
			intent.putExtra(prefix+".infoDebug", false);
			intent.putExtra(prefix+".warnDebug", true);			
			intent.putExtra(prefix+".errorDebug", true);
			intent.putExtra(prefix+".sslDebug", false);
			intent.putExtra(prefix+".bioDebug", false);

			startService(intent);
			// The tunnel keeps running in the service after this activity finishes.
			finish();
		}
	}
	public void getIptunnelTraffic(){
		
	}
	/**
	 * Loads resources and, when the tunnel is supported and enabled, fetches its parameters once;
	 * onPostExecute starts the tunnel when both succeed.
	 */
	private class myAncTask extends AsyncTask<Void,Boolean,Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			if (getLanriraResource())
			{
				// publishProgress moves the dialog and error handling to the UI thread while the
				// network work continues here.
				publishProgress(true);
				//be sure the android version support iptunnel or not
				if (getVpnServiceAbility() && iptunResource.isEnable())
				{
					// Parameters fetched earlier in this run are reused.
					if (iptunParamsGot == true)
					{
						return true;
					}
					else
					{
						if (getIptunnelUpParam())
						{
							iptunParamsGot = true;
							return true;
						}
					}
				}
			}
			else
			{
				publishProgress(false);
			}
			return false;
		}
		/**
		 * Always closes the progress dialog; on failure it shows the activity's result text unless
		 * it is null, which means it was already reported.
		 */
		protected void onProgressUpdate(Boolean... result){
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.cancel();
			}
			
			if (!result[0])
			{
				if (LanriraActivity.this.result != null)
				{
					displayMessage("提示",LanriraActivity.this.result);
				}
			}
		}
		/**
		 * Also checks the enable flag, since a true result already implies it.
		 */
		protected void onPostExecute(Boolean result) {
	    	if (result && iptunResource.isEnable()){
	    		startIptunnel();
	    	}
	    }
	}

	/**
	 * Login success callback: resets UI state, registers with MyApplication, reloads the stored
	 * session and either starts the VPN task or logs out, then starts the 30-second poll if no
	 * timer exists.
	 */
	@Override
	public void getLanrira(boolean isOpenVpn) {
		this.isOpenVpn = isOpenVpn;
		if(sp == null){
			sp = new SharePreference(this);
		}
		sp.setIsctrl(false);
		loginInfo = new LoginInfo();
		isfirstlaunch = true;
		isgroupclick = false;

		isssl_layout = true;
		
		isFinish = false;
		
		// Both contexts point to this instance, which is what dealStrategy checks.
		sa_context = this;
		 
		now_context = sa_context;
		log("the first now context:"+now_context+"; the first sa_context:"+sa_context);
		
		// Registered so logoutTask can close it through MyApplication.getInstance().exit().
		MyApplication.getInstance().addActivity(this);
		uri = sp.getGatewayuri();
		session = sp.getSessionid();
		username = sp.getUsername();
		gateway = sp.getGateway();
		gateway_ip = sp.getGatewayip();
		password = sp.getPassword();
		port = sp.getPort();
		log("the uri :"+uri);
		
		// Replaces the Loginactivity set in onCreate; later session-end paths use this new
		// instance's handler.
		login = new Loginactivity();
		if (session == null) {
			Loginactivity.ts_string = Exit_Info;
						
			login.mHandler.sendEmptyMessage(1);
			exit();
		}
		else {
			//IP-tunnel support
			iptunParamsGot = false;
			// Tunnel state is created before myAncTask starts, because the resource parse and
			// parameter parse write into it.
			iptunCookieSeed = new byte[16];	
			iptunResource = new IPTunnelResourceList();
			iptunState = 0;
			// The logout branch still reaches the timer setup below.
			if(isOpenVpn){
				mat = new myAncTask();
				mat.execute();
			}else{
				logout();
			}
			
			// The timer is static, so a second instance does not start another poll; the first run
			// happens immediately.
			if (timer == null) {
				log("the timer create...");
				timer = new Timer();
				timer.schedule(new MyTask(), 0, 30 * 1000);			
			}
			
			// The post URL lookup runs only when connecting.
			if(isOpenVpn){
				getPostData();
			}

		}
	}

	/**
	 * Login failure callback: shows the error text and closes the activity.
	 */
	@Override
	public void getLoginErrInfo(String result) {
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	};
}
