/*
 * Drives the VPN login from SslNoViewTest's screen against a local Gateway that serves a per-test
 * copy of stubs/data/gateway, then checks what the app saves, which toasts it shows and the
 * IPTunnelService it starts. start copies the data and starts the gateway on port 2443. It then
 * clears the app's static singletons and GloableData fields before Host launches the activity, so
 * nothing carries over between tests; stop ends the gateway. Tests press buttons through Host.step
 * or call Lanrira.doVpnlogin directly, and use await to let background work run until a static
 * value changes. edit rewrites the gateway's files mid-test, and later requests see the change.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.com.prirarix.oa.utils.SharePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import prirarix.lanrira.iptunnel.IPTunnelService;
import start.Host;
import stubs.Gateway;

/**
 * VPN login, its refusals, the hardware ID and the session watch, from SslNoViewTest's start against the
 * gateway stand-in, run over a fresh copy of stubs/data for each test so the tests may edit the gateway's
 * data.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnLoginTest {
	/**
	 * GW is the address every login is given, on the port Gateway.start listens on; PW is the
	 * password the copied gateway data accepts, and the wrong-password case uses another.
	 */
	static final String GW = "127.0.0.1:2443", PW = "YOUR_PASSWORD";
	/**
	 * Per-test temporary root; the gateway reads data/gateway inside it, so edit and the hard-ID
	 * test can change those files without touching stubs/data.
	 */
	File data;
	Gateway gw;
	Host host;

	@Before
	public void start() throws Exception {
		data = Files.createTempDirectory("vpnlogin").toFile();
		new File(data, "gateway").mkdir();
		// Only the files directly in stubs/data/gateway are copied; listFiles gives null if that
		// folder is absent, and the loop then throws.
		for (File f : new File("stubs/data/gateway").listFiles()) {
			Files.copy(f.toPath(), new File(data, "gateway/" + f.getName()).toPath());
		}
		// The gateway must listen before any login request; stop shuts it after each test so the
		// next start can bind 2443 again.
		gw = Gateway.start(2443, data);
		// Lanrira and Loginactivity keep a static instance; setting it to null by reflection keeps
		// an object built in an earlier test from serving this one.
		for (Class<?> c : new Class<?>[] { Lanrira.class, Loginactivity.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// These statics are what the tests assert on, so they are reset; otherwise await or
		// assertNull would see the previous test's values.
		GloableData.lanriraState = null;
		GloableData.staticPostUrl = null;
		Loginactivity.ts_string = null;
		host = new Host();
		host.quiet = 1000;
		host.extras.putExtra("gw_ip", GW);
		host.launch(SslNoViewTest.class);
	}

	@After
	public void stop() {
		gw.stop();
	}

	/**
	 * Replaces every occurrence of from in a gateway data file, read and written as UTF-8 so
	 * Chinese text survives. The assertTrue stops a test whose expected text is missing, which
	 * would otherwise leave the file unchanged and the test checking nothing.
	 */
	void edit(String file, String from, String to) throws Exception {
		File f = new File(data, "gateway/" + file);
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the app run until actual gives the expected value (at most 20 s). */
	void await(Object expected, Callable<Object> actual) throws Exception {
		// Each call to actual is compared through expected.equals, so a null actual is fine but
		// expected must not be null. The loop runs at most 100 times with 200 ms of settle each;
		// if the value never matches, the final assertEquals reports the last one seen.
		for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
			host.settle(200);
		}
		assertEquals(expected, actual.call());
	}

	@SuppressWarnings("unchecked")
	IPTunnelService tunnelService() throws Exception {
		Field f = Host.class.getDeclaredField("services");
		f.setAccessible(true);
		return (IPTunnelService) ((Map<Class<?>, ServiceController<?>>) f.get(host)).get(IPTunnelService.class).get();
	}

	/**
	 * Two lower-case hex digits per byte. Masking with 0xff turns a negative byte into 0..255, so
	 * {1, -1} gives "01ff".
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	/** button1 as demo_user saves the gateway's session, parses the resources and starts the tunnel with its seed. */
	@Test
	public void button1LogsInAndStartsTheTunnelWithTheGatewaysSeed() throws Exception {
		host.step("button1");
		// The login runs in the background; await lets it go on until lanriraState is "5", the
		// state these tests reach once the tunnel runs.
		await("5", () -> GloableData.lanriraState);
		SharePreference sp = new SharePreference(host.top());
		String sid = sp.getSessionid();
		// The saved session id must be one the gateway still holds.
		assertTrue(gw.isLive(sid));
		// The saved gateway fields are joined into one string so that a mismatch shows every value
		// at once; the port is stored apart from the address given as GW.
		assertEquals("127.0.0.1:2443 127.0.0.1 https://127.0.0.1:2443/ 2443 demo_user", sp.getGateway() + " "
				+ sp.getGatewayip() + " " + sp.getGatewayuri() + " " + sp.getPort() + " " + sp.getUsername());
		// The stored password is Des3-encoded and must decode back to what was typed.
		assertEquals(PW, Des3.decode(sp.getPassword()));
		IPTunnelService tun = tunnelService();
		assertEquals(sid, tun.sessionID);
		// The tunnel's cookie seed must be exactly the seed the gateway issued for this session,
		// compared as hex.
		assertEquals(gw.seedHex(sid), hex(tun.cookieSeed));
		assertEquals("127.0.0.1:2443", tun.serverIpAddr + ":" + tun.serverPort);
		assertEquals(1, gw.tunnelCount());
		assertEquals("https://127.0.0.1:2443/rjweb/0/1/http/8088/127.0.0.1/web/seat/remoteLogin",
				Lanrira.getInstance(host.top()).getPostUrl());
	}

	/** Each refusal is shown as the toast of LanriraActivity.getLoginErrInfo, and no tunnel starts. */
	@Test
	public void refusalsShowTheirMessages() throws Exception {
		// Each row holds the server address, user name, password and expected toast. The rows
		// cover an empty address, '&' in the user name, a blank password and port 65536, one past
		// the highest TCP port. They also cover a port containing a letter, a host in the reserved
		// .invalid domain that never resolves, a wrong password and a user the gateway marks
		// locked.
		String[][] cases = {
				{ "", "demo_user", PW, "请输入服务器地址" },
				{ GW, "a&b", PW, "用户名中不能含有& ; ? 等字符" },
				{ GW, "demo_user", " ", "请输入密码" },
				{ "127.0.0.1:65536", "demo_user", PW, "服务器地址(端口号)不合法" },
				{ "127.0.0.1:24x3", "demo_user", PW, "请输入正确的服务器地址" },
				{ "nohost.invalid:2443", "demo_user", PW, "错误的服务器域名,请核对" },
				{ GW, "demo_user", "wrong", "用户名密码错误!" },
				{ GW, "locked_user", PW, "用户被锁定!" } };
		for (String[] c : cases) {
			Lanrira.getInstance(host.top()).doVpnlogin(c[0], c[1], c[2]);
			// Toasts are awaited by their text, so a row with the same message as the row before
			// it would pass at once; every message here differs from the previous row's.
			await(c[3], () -> ShadowToast.getTextOfLatestToast());
		}
		// No refusal may start a tunnel or save a session.
		assertEquals(0, gw.tunnelCount());
		assertNull(new SharePreference(host.top()).getSessionid());
	}

	/** An unknown hard ID (MD5 of the MAC) is submitted and shown as pending; once approved the login goes on to the tunnel. */
	@Test
	public void hardIdIsSubmittedThenApprovedGoesOnToTheTunnel() throws Exception {
		Lanrira.getInstance(host.top()).doVpnlogin(GW, "hard_user", PW);
		await("硬件特征码已经进入审核,请联系管理员!", () -> ShadowToast.getTextOfLatestToast());
		assertEquals(0, gw.tunnelCount());
		// Loginactivity's instance keeps the hard ID it sent; it must be the MD5 of the MAC
		// address that the Wi-Fi manager reports under Robolectric.
		String id = Loginactivity.getInstance().hardid;
		WifiManager wifi = (WifiManager) host.top().getSystemService(Context.WIFI_SERVICE);
		assertEquals(Md5.MD5(wifi.getConnectionInfo().getMacAddress()), id);

		// Appending a "user ID approved" line to the copied hardids.txt approves this device, so
		// the same login then gets through to the tunnel.
		Files.write(new File(data, "gateway/hardids.txt").toPath(), ("hard_user " + id + " approved\n").getBytes(),
				StandardOpenOption.APPEND);
		Lanrira.getInstance(host.top()).doVpnlogin(GW, "hard_user", PW);
		await("5", () -> GloableData.lanriraState);
		assertEquals(1, gw.tunnelCount());
	}

	/** VPN logout before any login: button2 does nothing; with the VPN up but no saved session it stops the tunnel. */
	@Test
	public void button2WithoutALoginDoesNotCrash() throws Exception {
		host.step("button2");
		// With no login behind it, button2 must leave lanriraState null.
		assertNull(GloableData.lanriraState);
		// Setting these fields by hand fakes a running VPN with no session saved in
		// SharePreference, so button2 takes its no-session path.
		Lanrira l = Lanrira.getInstance(host.top());
		l.lanriraServerAddress = GW;
		l.username = "demo_user";
		l.password = PW;
		GloableData.lanriraState = "5";
		host.step("button2");
		// That path leaves its message in ts_string, and the SslNoViewTest screen stays on top.
		assertEquals("您的会话已经断开，请重新登录", Loginactivity.ts_string);
		assertTrue(host.top() instanceof SslNoViewTest);
	}

	/** Session watch: the timer's task refetches changed resources; an offline reason reaches ts_string and stops the tunnel. */
	@Test
	public void sessionWatchRefetchesAndStopsTheTunnelWhenOffline() throws Exception {
		host.step("button1");
		await("5", () -> GloableData.lanriraState);
		// LanriraActivity.sa_context holds the activity that the login opened. MyTask is run here
		// by hand so the test does not depend on the timer's timing.
		LanriraActivity a = (LanriraActivity) LanriraActivity.sa_context;
		// After a resource is renamed in the gateway's data, one run of the task must refetch it
		// into a.child.
		edit("resources.json", "\"resName\":\"云办公服务器\"", "\"resName\":\"新资源\"");
		a.new MyTask().run();
		await(true, () -> a.child.toString().contains("resname=新资源"));

		edit("gateway.properties", "policy=130", "policy=138"); // the URL bar hidden, then shown: this screen has none
		a.new MyTask().run();
		// settle gives the policy response time to be applied before url_bar_hide is read.
		host.settle(200);
		assertTrue(Strategy.url_bar_hide);
		edit("gateway.properties", "policy=138", "policy=130");
		a.new MyTask().run();
		host.settle(200);
		assertFalse(Strategy.url_bar_hide);

		// A session timeout of 0 makes the next check report the session offline. The task must
		// then set the timeout message, send a stopService command to the tunnel service and bring
		// lanriraState to "8".
		edit("gateway.properties", "sessionTimeout=1800", "sessionTimeout=0");
		a.new MyTask().run();
		assertEquals("由于长时间未操作，您已经超时，请重新登录", Loginactivity.ts_string);
		// peekNextStartedService reads the next started service intent without removing it.
		assertEquals("stopService", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
				.getStringExtra("IPTunParam.commandType"));
		await("8", () -> GloableData.lanriraState);
	}
}
