/*
 * Runs the cloud-desktop login screen, in an inner mode where the user types the gateway address
 * or an outer mode where the address and cookie come from the launching intent. The login button
 * shows a spinner, starts a 20-second timeout and launches a background PostData loop that POSTs
 * the credentials and re-polls every 10 seconds while the server answers -8 or -9. Each answer and
 * each failure code reaches handleMessage on the main thread through the shared Handler. A final 0
 * answer saves the credentials, stores a fresh RDP bookmark built from the returned VM address and
 * opens the session screen. Shared flags (activityStop, isLogin, isGetIp) let onDestroy, the
 * dialog's back key and the timer stop the loop.
 */
package cn.com.prirarix.oa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.prirarix.oa.R;
import cn.com.prirarix.oa.bean.Performance;
import cn.com.prirarix.oa.bean.Screen;
import cn.com.prirarix.oa.utils.CloudBindSharePreference;
import cn.com.prirarix.oa.utils.CloudUserInfoSharePreference;
import cn.com.prirarix.oa.utils.HttpUtils;
import cn.com.prirarix.oa.utils.HttpUtilsIntercace;
import cn.com.prirarix.oa.utils.OAGloableData;
import cn.com.prirarix.oa.utils.OaLog;
import cn.com.prirarix.oa.utils.SharePreference;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import lanrira.android.Des3;
import lanrira.android.GloableData;
import lanrira.android.PrirarixLanriraCallback;
import lanrira.android.Lanrira;
import lanrira.android.MyApplication;

import prirarix.lanrira.iptunnel.IPTunnelService;

public class CloudServiceInfoActivity extends Activity implements Handler.Callback,
		PrirarixLanriraCallback {

	EditText metCloudGateWay;
	EditText metCloudUserName;
	EditText metCloudPassword;
	Button btnCloudLogin;
	CheckBox cbCloudSavePassword;
	TextView tvTips;

	/**
	 * Set true in onDestroy; it ends the polling loop and suppresses both result messages and the
	 * timeout message.
	 */
	boolean activityStop = false;
	/**
	 * True only when the intent has no extras, which selects inner-mode login, the editable
	 * gateway field and saving credentials locally.
	 */
	boolean isInner = false;
	// 是否继续登陆
	boolean isLogin = true;
	// 是否获取ip
	boolean isGetIp = false;

	/**
	 * Created once in init and reused for every login attempt; cancelled by showToast and when the
	 * polling loop ends.
	 */
	ProgressDialog p_dialog;
	String postUrl;
	/**
	 * Sent with every POST; inner mode resets it to an empty string on each click.
	 */
	String request_cookie;
	// 云桌面用户名密码
	String cUsername, cPassword;

	HttpUtilsIntercace httpUtils;

	TimeCount timeCount;

	SharePreference set = null;
	// 外网登录时，保存绑定的云办公账号
	CloudBindSharePreference cloudserverSp = null;
	// 内网登录时，保存的数据
	CloudUserInfoSharePreference cUserInfoSp = null;

	/**
	 * Built during field initialisation on the main thread, so messages from PostData and
	 * TimeCount run handleMessage on the UI thread.
	 */
	private Handler handler = new Handler(this);

	OaLog oaLog = OaLog.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cloud_service_info);

		// Registers this screen so MyApplication.exit() can close it together with the app's other
		// screens.
		MyApplication.getInstance().addActivity(this);

		httpUtils = new HttpUtils();

		// init must run before register, because register attaches listeners to the views and the
		// dialog that init creates.
		init();
		register();
	}

	@Override
	protected void onDestroy() {
		activityStop = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Inner mode just closes this screen; outer mode asks first, because leaving here exits
		// the whole app or logs out of the VPN.
		if (isInner) {
			this.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出");
			builder.setMessage("是否退出？");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// SSLVPN状态为5时先执行登出，否则直接退出
							if ("5".equals(GloableData.lanriraState)) {
								Lanrira lanrira = Lanrira
										.getInstance(CloudServiceInfoActivity.this);
								// Registering this activity as the callback routes the logout
								// result to vpnNetInfo, which performs the exit.
								lanrira.initPrirarixLanriraCallback(CloudServiceInfoActivity.this);
								lanrira.doVpnLogout();
							} else {
								MyApplication.getInstance().exit();
							}
						}
					});
			builder.setNegativeButton("否", null);
			builder.show();
		}
	}

	private void init() {
		activityStop = false;

		// Clearing every manual bookmark here lets handleMessage take the first findByUserinfo
		// match as the bookmark it just inserted.
		GlobalApp.getManualBookmarkGateway().delete();
		GlobalApp.getManualBookmarkGateway().deletePerAndScreen();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			postUrl = bundle.getString("postUrl");
			request_cookie = bundle.getString("request_cookie");
		} else {
			isInner = true;
		}

		if (set == null) {
			set = new SharePreference(this);
		}

		if (cloudserverSp == null) {
			cloudserverSp = new CloudBindSharePreference(this);
		}

		if (cUserInfoSp == null) {
			cUserInfoSp = new CloudUserInfoSharePreference(this);
		}

		metCloudGateWay = (EditText) findViewById(R.id.metCloudGateWay);
		metCloudUserName = (EditText) findViewById(R.id.metCloudUserName);
		metCloudPassword = (EditText) findViewById(R.id.metCloudPassword);
		btnCloudLogin = (Button) findViewById(R.id.btnCloudLogin);
		cbCloudSavePassword = (CheckBox) findViewById(R.id.cbCloudSavePassword);
		tvTips = (TextView) findViewById(R.id.tvTip);

		if (p_dialog == null) {
			p_dialog = new ProgressDialog(this);
			p_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			p_dialog.setMessage("正在开启云主机，请稍候");
			p_dialog.setCanceledOnTouchOutside(false);
			// Cancelable, so the back key both dismisses the spinner and, via the key listener,
			// stops polling.
			p_dialog.setCancelable(true);
		}

		if (isInner) {
			// 内网登录，设置上次登录成功后的值
			metCloudGateWay.setText(cUserInfoSp.getCloudGateWay());
			metCloudUserName.setText(cUserInfoSp.getUsername());

			if (cUserInfoSp.getSavePassword()) {
				// 勾选保存密码,解码
				cbCloudSavePassword.setChecked(true);
				metCloudPassword.setText(Des3.decode(cUserInfoSp.getPassword()));
			}
		} else {
			// 外网登录，地址由启动参数传入
			metCloudGateWay.setHint("无需输入");
			// The outer gateway comes from postUrl in the extras, so the field is disabled and the
			// save-password option hidden.
			metCloudGateWay.setEnabled(false);
			cbCloudSavePassword.setVisibility(View.GONE);
			tvTips.setText("请输入云办公账号和密码");
		}
	}

	private void register() {
		btnCloudLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				p_dialog.show();
				// A 20000 ms countdown with 1000 ms ticks; only onFinish does anything.
				timeCount = new TimeCount(20000, 1000);
				timeCount.start();
				cUsername = metCloudUserName.getText().toString();
				cPassword = metCloudPassword.getText().toString();
				// 内网登录,定义postUrl
				if (isInner) {
					postUrl = metCloudGateWay.getText().toString();
					postUrl = postUrl.replace(" ", "");
					postUrl = "http://" + postUrl + "/module/seat/remoteLogin";
					OAGloableData.postUrl = postUrl;
					OAGloableData.postUserName = cUsername;
					OAGloableData.isInner = isInner;
					request_cookie = "";
				}
				// Cleared by a back press or the timeout; must be true again before a new loop
				// starts, or the loop would exit at once.
				isLogin = true;
				getPostData();
				isGetIp = false;
			}
		});

		// 是否记住密码
		cbCloudSavePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cbCloudSavePassword.isChecked()) {
					cUserInfoSp.setSavePassword(true);
				} else {
					cUserInfoSp.setSavePassword(false);
				}
			}
		});

		p_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Repeat count 0 limits the toast and the stop request to the first back event of
				// a press.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					Toast.makeText(CloudServiceInfoActivity.this.getApplicationContext(),
									"已退出登陆", Toast.LENGTH_LONG).show();
					isLogin = false;
				}
				// Returning false leaves the dialog's default back handling, cancelling it, in
				// place.
				return false;
			}
		});
	}

	private void getPostData() {
		// 在后台线程中提交用户名和密码并轮询结果
		new Thread(new PostData(), "PostData").start();
	}

	/**
	 * Returns whether a message was queued.
	 */
	private boolean sendHandle(int i) {
		boolean flag = false;
		if (handler != null) {
			handler.sendEmptyMessage(i);
			flag = true;
		}
		return flag;
	}

	// 轮询发送请求，获取IP
	private class PostData implements Runnable {

		public void run() {
			// JSONObject.quote escapes each field, so a password containing a quote still yields a
			// valid body such as {"userName":"u","passwd":"a\"b"}.
			String par = "{\"userName\":"
					+ JSONObject.quote(metCloudUserName.getText().toString())
					+ ",\"passwd\":" + JSONObject.quote(metCloudPassword.getText().toString()) + "}";
			oaLog.writeLog("CloudServiceActivity: postUrl：" + postUrl);
			oaLog.writeLog("CloudServiceActivity: post参数："
					+ metCloudUserName.getText());

			String result;
			// Error code sent from finally: 2 for HTTP or IO failures, 3 for a bad argument, 4 for
			// anything else; -1 (normal end or interruption) sends nothing.
			int j = -1;
			boolean flag;
			try {
				flag = true;
				// Runs until a final answer, onDestroy, a back press or the timeout; a stop
				// request takes effect only after the current request and any 10 s sleep.
				while (flag && !activityStop && isLogin) {
					result = httpUtils
							.post(postUrl, par, request_cookie);
					oaLog.writeLog("CloudServiceActivity: post返回结果:" + result);
					if (result != null) {
						JSONObject jsonObject;
						jsonObject = new JSONObject(result);
						String code = jsonObject.getString("result");
						// -8 and -9 both mean keep polling; -8 also sets isGetIp so the 20 s
						// timeout no longer fires.
						if ("-8".equals(code) || "-9".equals(code)) {
							if ("-8".equals(code)) {
								isGetIp = true;
							}
							flag = true;
							Thread.sleep(10000);
						} else {
							flag = false;
						}
						// Every answer, including the intermediate -8 and -9 ones, is forwarded as
						// message 0 with the raw JSON text.
						if (!activityStop) {
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage(0, result));
							}
						}
					}
				}
				// Reached when the loop stops normally or a null answer ends it through a stop
				// flag.
				p_dialog.cancel();
				
			} catch (JSONException e) {
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				j = -1;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				j = 2;
			} catch (IOException e) {
				e.printStackTrace();
				j = 2;
			} catch (IllegalArgumentException e) {
				j = 3;
			} catch (Exception e) {
				j = 4;
			} finally {
				if (j != -1) {
					sendHandle(j);
				}
			}
		}
	}

	/**
	 * Every failure message and every error code goes through here, so the spinner is always
	 * dismissed with the toast.
	 */
	private void showToast(String content) {
		p_dialog.cancel();
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
	}

	/**
	 * Codes 1 to 4 are failures from PostData or the timer; any other code is treated as a server
	 * answer in message.obj.
	 */
	public boolean handleMessage(Message message) {
		BookmarkBaseGateway bookmarkGateway = GlobalApp.getManualBookmarkGateway();
		if (message.what == 1) {
			showToast("获取云桌面信息失败，请重试");
		} else if (message.what == 2) {
			showToast("连接超时，请确认地址是否正确");
			Log.d("test1", "Toast 2");
		} else if (message.what == 3) {
			showToast("请检查地址是否正确");
		} else if (message.what == 4) {
			showToast("未知错误");
		} else {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(message.obj.toString());
			} catch (JSONException e1) {
				return false;
			}
			
			try {
				String result = jsonObject.getString("result");

				// The result field is text on the wire and is converted so the switch can branch
				// on it.
				int intCode = Integer.parseInt(result);

				switch (intCode) {
				case -10:
					showToast("未知错误，请联系管理员");
					break;

				case -11:
					showToast("不支持的操作系统");
					break;

				case -7:
					showToast("云桌面启动失败");
					break;

				case -6:
					showToast("无镜像模板可用，请联系管理员");
					break;

				case -5:
					showToast("应用场景不支持");
					break;

				case -4:
					showToast("登录受限");
					break;

				case -3:
					showToast("用户名不存在或者密码错误，请重新输入");
					break;

				case -2:
					showToast("密码错误，请重新输入");
					break;

				case -1:
					showToast("用户名错误，请重新输入");
					break;

				// Only updates the spinner text; polling continues in PostData and the spinner
				// stays up.
				case -8:
					p_dialog.setMessage("开机完成，正在获取资源");
					break;

				case 0:
					// The gateway is saved without spaces, matching the address used for postUrl.
					if (isInner) {// 内网登陆，保存用户信息
						String gateway = metCloudGateWay.getText().toString();
						gateway = gateway.replace(" ", "");
						cUserInfoSp.setCloudGateWay(gateway);
						cUserInfoSp.setUsername(metCloudUserName.getText().toString());
						// 未勾选保存密码时不保留密码
						if (cbCloudSavePassword.isChecked()) {
							cUserInfoSp.setPassword(Des3.encode(metCloudPassword.getText().toString()));
						} else {
							cUserInfoSp.setPassword(null);
						}
					} else { // 外网登陆，按当前账号保存绑定的云办公用户名、密码
						// Outer mode stores user and password joined by a comma as one encoded
						// value, keyed by the OA account's username from set.
						String usernameAndPassword = Des3.encode(cUsername + "," + cPassword);
						cloudserverSp.setLanriraBindInfo(set.getUsername(), usernameAndPassword);
					}
					boolean flag = false;
					if (!flag) {
						// The domain string "'gateway:G,username:U'" doubles as the lookup key
						// used right after the insert.
						BookmarkBase bookmarkbase = new ManualBookmark();
						try {
							((ManualBookmark) bookmarkbase.get()).setLabel("云主机");
							((ManualBookmark) bookmarkbase.get())
									.setHostname(jsonObject.getString("vmIP"));
							((ManualBookmark) bookmarkbase.get())
									.setUsername(jsonObject.getString("osUser"));
							((ManualBookmark) bookmarkbase.get()).setDomain("'gateway:"
									+ set.getGateway() + ",username:" + set.getUsername() + "'");
							((ManualBookmark) bookmarkbase.get()).setScreenSettings(new BookmarkBase.ScreenSettings());
							screenPerSetting(bookmarkbase);
							bookmarkGateway.insert(bookmarkbase);
						} catch (JSONException e) {
							break;
						}
					}

					// Must use the same gateway and username format as the domain set above, or
					// the inserted bookmark is not found.
					ArrayList<BookmarkBase> bookmarks = GlobalApp
							.getManualBookmarkGateway().findByUserinfo(
									"'gateway:" + set.getGateway() + ",username:" + set.getUsername()
											+ "'");
					BookmarkBase bookmarkbase = null;
					if (bookmarks != null && bookmarks.size() > 0)
						bookmarkbase = bookmarks.get(0);
					Bundle bundle = new Bundle();
					// The session screen receives the stored bookmark as "MBMID/" plus its id and
					// connects automatically.
					bundle.putString("conRef", "MBMID/" + bookmarkbase.getId());
					bundle.putBoolean("autoLogin", true);
					Intent sessionIntent = new Intent(this, ReConnectetWelneNia.class);
					sessionIntent.putExtras(bundle);
					startActivity(sessionIntent);

					break;

				default:
					break;
				}
			} catch (JSONException e) {
			}
		}

		// Returning false lets the Handler run its own handleMessage, which does nothing here.
		return false;
	}

	/**
	 * Times out a login attempt; a fresh instance is created and started on each button click.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Fires only if the spinner is still up and no -8 answer has arrived, so a VM that is
			// already starting is given more time.
			if (!activityStop && p_dialog.isShowing() && !isGetIp) {
				isLogin = false;
				handler.sendEmptyMessage(2);
			}
			timeCount.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Overwrites the bookmark's screen and performance settings with values from the "TEMP"
	 * preferences, for example 1200x800 at 16 colours when nothing is stored.
	 */
	private void screenPerSetting(BookmarkBase bookmarkbase) {
		Screen screen = new Screen();
		Performance performance = new Performance();
		SharedPreferences tempSettings = this.getSharedPreferences("TEMP", Context.MODE_PRIVATE);

		screen.setResolution(0);
		int screen_width = tempSettings.getInt("bookmark.width", 1200);
		screen.setWidth(screen_width);
		int screen_height = tempSettings.getInt("bookmark.height", 800);
		screen.setHeight(screen_height);
		int screen_color = tempSettings.getInt("bookmark.colors", 16);
		screen.setColors(screen_color);
		BookmarkBase.ScreenSettings tmp_ScreenSettings = new BookmarkBase.ScreenSettings(screen);
		((ManualBookmark)bookmarkbase.get()).setScreenSettings(tmp_ScreenSettings);
		
		
		boolean show_wallpaper = tempSettings.getBoolean("bookmark.perf_wallpaper", true);
		performance.setWallpaper(show_wallpaper);
		boolean window_dragging = tempSettings.getBoolean("bookmark.perf_window_dragging", false);
		performance.setFullWindowDrag(window_dragging);
		boolean desktop_composition = tempSettings.getBoolean("bookmark.perf_desktop_composition", false);
		performance.setDesktopComposition(desktop_composition);
		boolean font_smoothing = tempSettings.getBoolean("bookmark.perf_font_smoothing", false);
		performance.setFontSmoothing(font_smoothing);
		boolean menu_animation = tempSettings.getBoolean("bookmark.perf_menu_animation", false);
		performance.setMenuAnimations(menu_animation);
		boolean show_theming = tempSettings.getBoolean("bookmark.perf_themes", true);
		performance.setTheming(show_theming);
		// RemoteFX is always enabled regardless of stored preferences.
		boolean use_remotefx = true;
		performance.setRemotefx(use_remotefx);
		
		BookmarkBase.PerformanceFlags tmp_PerformanceFlags  = new BookmarkBase.PerformanceFlags(performance);
		((ManualBookmark)bookmarkbase.get()).setPerformanceFlags(tmp_PerformanceFlags);
	}

	/**
	 * Called by Lanrira with a numeric state string; only the exit state is acted on.
	 */
	public void vpnNetInfo(String result) {
		// 收到类型8时退出全部界面
		int type = Integer.parseInt(result);
		if (type == IPTunnelService.IPTUN_STATE_EXIT) {
			// The callback may arrive off the UI thread, so the app-wide exit is posted to it.
			runOnUiThread(new Runnable() {
				public void run() {
					MyApplication.getInstance().exit();
				}
			});
		}
	}
}
