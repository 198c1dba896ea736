package cn.com.prirarix.oa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import cn.com.prirarix.oa.utils.CloudBindSharePreference;
import cn.com.prirarix.oa.utils.CloudUserInfoSharePreference;
import cn.com.prirarix.oa.utils.SharePreference;
import cn.com.prirarix.oa.view.CloudServiceInfoActivity;
import cn.com.prirarix.oa.view.ReConnectetWelneNia;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;

import lanrira.android.Des3;
import lanrira.android.GloableData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** The inner and outer cloud login from CloudServiceInfoActivity's start against the seat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
	static final String SEAT = "127.0.0.1:8088";
	Host host;

	@BeforeClass
	public static void servers() throws Exception {
		Host.startServers();
	}

	@AfterClass
	public static void stopServers() {
		Host.stopServers();
	}

	@Before
	public void setUp() {
		// lanriraState is static, so it is cleared before each test.
		GloableData.lanriraState = null;
		host = new Host();
		// Shorter than the default 3 s; each step still waits until one second passes with nothing
		// new.
		host.quiet = 1000;
	}

	/**
	 * A null address leaves the gateway field untouched, and the last click sends the login, after
	 * which step settles.
	 */
	void login(String address, String user, String password) throws Exception {
		if (address != null) {
			host.step("metCloudGateWay=" + address);
		}
		host.step("metCloudUserName=" + user);
		host.step("metCloudPassword=" + password);
		host.step("btnCloudLogin");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Inner login: bob's desktop is still starting on the first poll (-8); the next poll, 10 s later, logs in. A second
	 * login on the same screen, as alice, opens alice's desktop.
	 */
	@Test
	public void innerLoginPollsSavesTheAccountAndOpensTheSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		host.launch(CloudServiceInfoActivity.class);
		// Checking the box before the login makes the password be saved too, though not as plain
		// text.
		host.step("cbCloudSavePassword");
		login(SEAT, "bob", "bob-pass");
		// The first poll answers -8, so the login screen is still on top after the step settles.
		assertTrue(host.top() instanceof CloudServiceInfoActivity);
		// Polls for up to 20 s in one-second quiet periods, which covers the next poll 10 s later.
		for (int i = 0; i < 20 && !(host.top() instanceof ReConnectetWelneNia); i++) {
			host.settle(1000);
		}
		Activity session = host.top();
		assertTrue(session instanceof ReConnectetWelneNia);
		// The -8 answer waits without a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The session screen's conRef names a manual bookmark, whose id leads back to the bookmark
		// the login stored.
		String conRef = session.getIntent().getStringExtra("conRef");
		ManualBookmark bm = (ManualBookmark) GlobalApp.getManualBookmarkGateway().findById(
				ConnectionReference.getManualBookmarkId(conRef));
		assertEquals("127.0.0.1", bm.getHostname());
		assertEquals("bob", bm.getUsername());
		// The expected size and performance flags are those the seat answer for bob sets on the
		// bookmark.
		assertEquals(1200, bm.getScreenSettings().getWidth());
		assertEquals(800, bm.getScreenSettings().getHeight());
		assertTrue(bm.getPerformanceFlags().getPerformance().isRemotefx());
		assertTrue(bm.getPerformanceFlags().getPerformance().isWallpaper());
		assertFalse(bm.getPerformanceFlags().getPerformance().isFullWindowDrag());
		String shown = text(session, R.id.tvSessionInfo);
		assertTrue(shown, shown.contains("127.0.0.1") && shown.contains("bob"));

		// a second login on the same screen opens the new account's desktop
		host.step("back");
		// Checked right after the step, so alice's desktop opens without the -8 wait.
		login(null, "alice", "alice-pass");
		// A new session screen instance, not the earlier one reused.
		assertNotSame(session, host.top());
		shown = text(host.top(), R.id.tvSessionInfo);
		assertTrue(shown, shown.contains("alice"));

		CloudUserInfoSharePreference saved = new CloudUserInfoSharePreference(app);
		assertEquals(SEAT, saved.getCloudGateWay());
		assertEquals("alice", saved.getUsername());
		// The password is kept, but not as the plain text.
		assertNotEquals("alice-pass", saved.getPassword());
		// the next start fills in what was saved
		Activity again = host.launch(CloudServiceInfoActivity.class);
		assertEquals(SEAT, text(again, R.id.metCloudGateWay));
		assertEquals("alice", text(again, R.id.metCloudUserName));
		assertEquals("alice-pass", text(again, R.id.metCloudPassword));
		assertTrue(((CheckBox) again.findViewById(R.id.cbCloudSavePassword)).isChecked());
	}

	/** Inner login with the save-password box left unchecked: the account is kept, the password is not. */
	@Test
	public void innerLoginWithoutSavePasswordKeepsNoPassword() throws Exception {
		host.launch(CloudServiceInfoActivity.class);
		// The save-password box starts unchecked here, so this login keeps the account but not the
		// password.
		login(SEAT, "alice", "alice-pass");
		assertTrue(host.top() instanceof ReConnectetWelneNia);
		CloudUserInfoSharePreference saved = new CloudUserInfoSharePreference(RuntimeEnvironment.getApplication());
		assertEquals("alice", saved.getUsername());
		// Null, since a fresh test's preferences hold no password at all.
		assertNull(saved.getPassword());
	}

	/** Outer login: after a VPN login, the outer login binds the cloud account; back and yes log out of the VPN. */
	@Test
	public void outerLoginBindsTheAccountAndExitLogsOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		host.vpnLogin(new String[] { "demo_user", "YOUR_PASSWORD" });
		assertEquals("5", GloableData.lanriraState);
		// Read now, so that after the exit the gateway can confirm this session is no longer live.
		String sid = new SharePreference(app).getSessionid();
		Activity a = host.launch(CloudServiceInfoActivity.class);
		// The outer login binds the cloud account to the VPN user instead of saving it as in the
		// inner login.
		login(null, "alice", "alice-pass");
		assertTrue(host.top() instanceof ReConnectetWelneNia);
		// The binding is stored under the VPN user as Des3 text; decoded, it is user and password
		// joined by a comma.
		assertEquals("alice,alice-pass", Des3.decode(new CloudBindSharePreference(app).getLanriraBindInfo("demo_user")));

		host.step("back"); // closes the session screen
		// The second back asks for confirmation, and positive confirms it; the three checks below
		// are the exit's effects.
		host.step("back");
		host.step("positive");
		assertEquals("8", GloableData.lanriraState);
		assertFalse(Host.gateway().isLive(sid));
		assertTrue(a.isDestroyed());
	}

	/** Each answer of the seat server, and each failure of the request, has its toast. */
	@Test
	public void eachAnswerShowsItsToast() throws Exception {
		CloudServiceInfoActivity a = (CloudServiceInfoActivity) host.launch(CloudServiceInfoActivity.class);
		// Each row gives the address, user, password and expected toast; the trailing comments
		// give the seat result a row triggers.
		String[][] cases = {
				{ SEAT, "nobody", "x", "用户名错误，请重新输入" }, // -1
				{ SEAT, "alice", "wrong", "密码错误，请重新输入" }, // -2
				{ SEAT, "", "x", "用户名不存在或者密码错误，请重新输入" }, // -3
				{ SEAT, "carol", "carol-pass", "登录受限" }, // -4
				{ SEAT + "/x", "alice", "alice-pass", "未知错误，请联系管理员" }, // not the seat's path: -10
				// a web server that refuses the POST with an empty error page
				{ "127.0.0.1:80", "alice", "alice-pass", "连接超时，请确认地址是否正确" },
				{ "", "alice", "alice-pass", "请检查地址是否正确" } };
		// An empty address is still typed, because login skips only null, so the last row sends an
		// empty gateway.
		for (String[] c : cases) {
			login(c[0], c[1], c[2]);
			assertEquals(c[0] + " " + c[1], c[3], ShadowToast.getTextOfLatestToast());
		}
		// answers the seat stand-in never gives
		Object[][] others = { { 1, null, "获取云桌面信息失败，请重试" }, { 4, null, "未知错误" },
				{ 0, "{\"result\":\"-5\"}", "应用场景不支持" }, { 0, "{\"result\":\"-6\"}", "无镜像模板可用，请联系管理员" },
				{ 0, "{\"result\":\"-7\"}", "云桌面启动失败" }, { 0, "{\"result\":\"-11\"}", "不支持的操作系统" } };
		for (Object[] c : others) {
			// Message.obtain with a null handler carries only what and obj; the handler method is
			// called directly on the test thread.
			a.handleMessage(Message.obtain(null, (Integer) c[0], c[1]));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Nothing answers: after 20 s the timer gives up, while the request itself is still waiting. */
	@Test
	public void noAnswerIn20sTimesOut() throws Exception {
		// A backlog of 1 and no accept: the connection is queued by the system, but no reply ever
		// comes.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		host.launch(CloudServiceInfoActivity.class);
		login("127.0.0.1:" + silent.getLocalPort(), "alice", "alice-pass");
		// The login step waited only one quiet second, well short of the 20 s timer, so no toast
		// has appeared yet.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Moves only the looper clock 20 s ahead, firing the screen's timer without waiting in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("连接超时，请确认地址是否正确", ShadowToast.getTextOfLatestToast());
		// Closing the socket ends the pending request, and settle then delivers whatever follows
		// from it.
		silent.close();
		host.settle(1000);
	}
}
