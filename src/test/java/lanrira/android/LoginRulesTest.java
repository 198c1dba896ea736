/*
 * Tests the rules behind the VPN login: Urlrewrite's address checks, Loginactivity's user-name and
 * length rules, UserLogin and the Strategy flags against a Gateway on port 2443, and
 * LanriraActivity's parsing of resource lists and tunnel parameters. The Gateway serves a
 * temporary copy of stubs/data, so extra accounts and policy edits never touch the shared files.
 * policy() rewrites gateway.properties between logins. UserLogin's flags and Strategy's fields are
 * static and rewritten by every login, so each assertion directly follows the login it checks.
 * Private LanriraActivity members are reached through reflection.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;
import stubs.Gateway;

/** The rules the VPN login rests on: address and user-name checks, the gateway's answers, resources and tunnel parameters. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	static final String URI = "https://127.0.0.1:2443/", PW = "YOUR_PASSWORD";
	static File data;
	static Gateway gw;

	/** The gateway stand-in over a copy of stubs/data, with two accounts refused with codes 33 and 34. */
	@BeforeClass
	public static void startGateway() throws Exception {
		// A fresh temporary directory per run, so appended accounts and policy changes stay local
		// to this class.
		data = Files.createTempDirectory("loginrules").toFile();
		new File(data, "gateway").mkdir();
		for (File f : new File("stubs/data/gateway").listFiles()) {
			Files.copy(f.toPath(), new File(data, "gateway/" + f.getName()).toPath());
		}
		// Appending keeps the copied accounts and adds two users whose logins are refused with
		// codes 33 and 34.
		Files.write(new File(data, "gateway/accounts.txt").toPath(),
				("code33_user " + PW + " 0 33\ncode34_user " + PW + " 0 34\n").getBytes(), StandardOpenOption.APPEND);
		gw = Gateway.start(2443, data);
	}

	@AfterClass
	public static void stopGateway() {
		gw.stop();
	}

	/**
	 * Replaces every policy=<digits> in gateway.properties. The strategy test shows that the next
	 * login reads the new value; for example, policy(0x85) writes policy=133.
	 */
	static void policy(int cf) throws Exception {
		File f = new File(data, "gateway/gateway.properties");
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), s.replaceAll("policy=\\d+", "policy=" + cf).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void checkGwipTakesDottedIpv4WithAnOptionalPort() {
		// Accepted addresses have a first octet from 1 to 223 and an optional port from 0 to
		// 65535.
		for (String ok : new String[] { "1.0.0.0", "223.255.255.255", "127.0.0.1:2443", "10.0.0.1:0", "10.0.0.1:65535" }) {
			assertTrue(ok, Urlrewrite.checkGwip(ok));
		}
		// Refused: a first octet of 0 or 224, an octet over 255, three parts, a leading zero, port
		// 65536, an empty port, a second port, host names and the empty string.
		for (String no : new String[] { "0.1.2.3", "224.0.0.1", "1.2.3.256", "1.2.3", "01.2.3.4", "10.0.0.1:65536",
				"10.0.0.1:", "10.0.0.1:2443:1", "gateway.example", "localhost:2443", "" }) {
			assertFalse(no, Urlrewrite.checkGwip(no));
		}
	}

	@Test
	public void parseipPortSplitsAtTheFirstColonAndDefaultsTo443() {
		// Null gives null, and a value without a colon gets port "443". The split happens only at
		// the first colon, so the rest, even if empty or containing another colon, becomes the
		// port.
		assertNull(Urlrewrite.parseipPort(null));
		assertEquals(Arrays.asList("gw.example", "443"), Arrays.asList(Urlrewrite.parseipPort("gw.example")));
		assertEquals(Arrays.asList("10.0.0.1", "2443"), Arrays.asList(Urlrewrite.parseipPort("10.0.0.1:2443")));
		assertEquals(Arrays.asList("10.0.0.1", ""), Arrays.asList(Urlrewrite.parseipPort("10.0.0.1:")));
		assertEquals(Arrays.asList("10.0.0.1", "1:2"), Arrays.asList(Urlrewrite.parseipPort("10.0.0.1:1:2")));
	}

	/** Chinese characters count twice; 32 counted characters is too long; & ; ? are refused; each refusal is shown. */
	@Test
	public void checkUserNameAndGetlength() {
		// Null counts 0. "ab中c" counts 1+1+2+1 = 5.
		assertEquals(0, Loginactivity.getlength(null));
		assertEquals(5, Loginactivity.getlength("ab中c"));
		final List<String> shown = new ArrayList<String>();
		Loginactivity l = new Loginactivity(RuntimeEnvironment.getApplication());
		l.initLoginCallback(new LoginCallback() {
			public void getLoginErrInfo(String err) {
				shown.add(err);
			}
		});
		// c31 counts 31. zh15 counts 30, so zh15 + "a" counts 31 and passes, while one more
		// character of either kind reaches the refused 32.
		String c31 = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", zh15 = "中中中中中中中中中中中中中中中";
		for (String ok : new String[] { "demo_user", c31, zh15 + "a" }) {
			assertTrue(ok, l.checkUserName(ok));
		}
		assertEquals(0, shown.size());
		// Each refused name must return false, and the callback's latest message must be the one
		// listed for it.
		String[][] refused = { { null, "请输入用户名" }, { "  ", "请输入用户名" }, { c31 + "a", "输入的用户名过长" },
				{ zh15 + "中", "输入的用户名过长" }, { "a&b", "用户名中不能含有& ; ? 等字符" },
				{ "a;b", "用户名中不能含有& ; ? 等字符" }, { "a?b", "用户名中不能含有& ; ? 等字符" } };
		for (String[] r : refused) {
			assertFalse(r[0], l.checkUserName(r[0]));
			assertEquals(r[0], r[1], shown.get(shown.size() - 1));
		}
		// Exactly one message per refusal and none for the accepted names.
		assertEquals(refused.length, shown.size());
	}

	/** The login's code= indexes res_code, past its end "未知错误"; the rjsslvpnUF cookie sets (and clears) the hard-ID and password flags. */
	@Test
	public void userLoginReadsCodeAndCookies() {
		// Code 33 gives the unknown-error text that ends with "!". Code 34 lies past the end of
		// res_code and gets the fallback text without "!".
		String[][] refused = { { "demo_user", "wrong", "用户名密码错误!" }, { "locked_user", PW, "用户被锁定!" },
				{ "code33_user", PW, "未知错误!" }, { "code34_user", PW, "未知错误" } };
		for (String[] r : refused) {
			UserLogin ul = new UserLogin(URI, r[0], r[1]);
			assertFalse(r[0], ul.login());
			assertEquals(r[0], r[2], ul.result);
		}
		// hard_ok's answer sets both static flags. The later demo_user login must clear both,
		// which shows a login resets these flags and does not only set them.
		UserLogin ul = new UserLogin(URI, "hard_ok", PW);
		assertTrue(ul.login());
		// isLive confirms the session id taken from the login is one the gateway holds.
		assertTrue(gw.isLive(ul.getSessionid()));
		assertTrue(UserLogin.needUserHardIdAuth && UserLogin.enableChangePassword);
		ul = new UserLogin(URI, "demo_user", PW);
		assertTrue(ul.login());
		assertTrue(gw.isLive(ul.getSessionid()));
		assertFalse(UserLogin.needUserHardIdAuth || UserLogin.enableChangePassword);
	}

	/** Each rjsslvpnCF bit sets its flag, and bits missing from a later answer are cleared. */
	@Test
	public void strategyBitsFollowTheGatewaysPolicy() throws Exception {
		// 255 has all eight bits set, so every Strategy flag must be true.
		policy(255);
		assertTrue(new UserLogin(URI, "demo_user", PW).login());
		assertEquals(255, Strategy.rjsslvpnCF);
		assertTrue(Strategy.img_identify && Strategy.soft_keyword && Strategy.url_mask && Strategy.url_bar_hide
				&& Strategy.tcp_auto_run && Strategy.ip_auto_run && Strategy.need_csc && Strategy.client_login);
		// 0x80|0x04|0x01 = 0x85 = 133. The expected string maps 0x01 to img_identify, 0x04 to
		// url_mask and 0x80 to client_login, and every other flag must be cleared.
		policy(0x80 | 0x04 | 0x01);
		assertTrue(new UserLogin(URI, "demo_user", PW).login());
		assertEquals(0x85, Strategy.rjsslvpnCF);
		assertEquals("true false true false false false false true", Strategy.img_identify + " " + Strategy.soft_keyword
				+ " " + Strategy.url_mask + " " + Strategy.url_bar_hide + " " + Strategy.tcp_auto_run + " "
				+ Strategy.ip_auto_run + " " + Strategy.need_csc + " " + Strategy.client_login);
		// Leaves the policy at 130 (0x80|0x02) for later logins against this gateway.
		policy(130);
	}

	/** Android's placeholder MAC (02:00:00:00:00:00) is not the device's, so the hard ID is not made of it. */
	@Test
	public void deviceHardIdSkipsThePlaceholderMac() {
		Loginactivity l = new Loginactivity(RuntimeEnvironment.getApplication());
		// Passes only when deviceHardId differs from the MD5 of the placeholder MAC.
		assertNotEquals(Md5.MD5("02:00:00:00:00:00"), l.deviceHardId());
	}

	/** A mobile network without extra info (no APN name) counts as CMWAP. */
	@Test
	public void getAPNTypeOnAMobileNetworkWithoutExtraInfo() {
		Context c = RuntimeEnvironment.getApplication();
		// Robolectric's active network becomes a connected mobile network with subtype 0 and no
		// extra info.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
						true, NetworkInfo.State.CONNECTED));
		// 2 is the value this test expects for the CMWAP case.
		assertEquals(2, new Loginactivity(c).getAPNType(c));
	}

	/** A tunnel parameter request that gets no answer fails, so no tunnel starts with an empty seed. */
	@Test
	public void getIptunnelUpParamFailsWithoutAnAnswer() {
		LanriraActivity a = activity();
		// The private fields are set by reflection. Port 1 on the loopback address gets no answer.
		ReflectionHelpers.setField(a, "uri", "https://127.0.0.1:1/");
		ReflectionHelpers.setField(a, "session", "s");
		ReflectionHelpers.setField(a, "username", "demo_user");
		// callInstanceMethod returns a boxed Boolean, so the assertion compares it with false.
		assertEquals(false, ReflectionHelpers.callInstanceMethod(a, "getIptunnelUpParam"));
	}

	static LanriraActivity activity() {
		LanriraActivity a = Robolectric.buildActivity(LanriraActivity.class).setup().get();
		// parseLanriraResource writes into iptunResource, so each activity needs a fresh list.
		a.iptunResource = new IPTunnelResourceList();
		return a;
	}

	/** Malformed resource lists fail; an iptunnel entry missing a field is skipped without failing the list. */
	@Test
	public void parseLanriraResourceOnMalformedInput() {
		LanriraActivity a = activity();
		// Refused inputs: text that is not JSON, JSON without root, a group with empty content and
		// no tunnelEnable, and a group with tunnelEnable but no content.
		for (String bad : new String[] { "code=1", "{}", "{\"root\":[{\"groupName\":\"g\",\"content\":[]}]}",
				"{\"root\":[{\"groupName\":\"g\",\"tunnelEnable\":\"1\"}]}" }) {
			assertFalse(bad, a.parseLanriraResource(bad));
		}
		// One http resource plus an iptunnel entry without appParam. The list still parses, with
		// that entry skipped.
		assertTrue(a.parseLanriraResource("{\"root\":[{\"groupName\":\"g\",\"tunnelEnable\":\"1\",\"content\":[{"
				+ "\"http\":[{\"resName\":\"r\",\"rid\":3,\"url\":\"http://127.0.0.1/\",\"rewrite\":0,\"sso\":0}],"
				+ "\"iptunnel\":[{\"resName\":\"t\",\"resDes\":\"no appParam\",\"iconURL\":\"\"}]}]}]}"));
		assertTrue(a.iptunResource.isEnable());
		// child gets one list for the group, and it holds the http resource under the key
		// "resname".
		assertEquals(1, a.child.size());
		assertEquals("r", a.child.get(0).get(0).get("resname"));
		assertEquals(1, a.iptunResource.addResource("x", "", "", ""));
		a = activity();
		// With tunnelEnable "0", empty content is accepted, unlike the third refused case, and the
		// tunnel stays disabled.
		assertTrue(a.parseLanriraResource("{\"root\":[{\"groupName\":\"g\",\"tunnelEnable\":\"0\",\"content\":[]}]}"));
		assertFalse(a.iptunResource.isEnable());
	}

	/** The tunnel parameter is TLVs (type, 2-byte length): only a type 6 of at most 16 bytes is taken as the seed. */
	@Test
	public void parseIptunnelUpParamOnMalformedInput() throws Exception {
		LanriraActivity a = activity();
		// The private seed starts as 16 zero bytes, so any write shows in its first bytes.
		Field seed = LanriraActivity.class.getDeclaredField("iptunCookieSeed");
		seed.setAccessible(true);
		seed.set(a, new byte[16]);
		Method parse = LanriraActivity.class.getDeclaredMethod("parseIptunnelUpParam", String.class);
		parse.setAccessible(true);
		// Type 1 with length 2 carries 9,9. Type 6 with length 3 carries 7,8,9, which become the
		// seed's first bytes while byte 3 stays 0.
		byte[] ok = { 1, 0, 2, 9, 9, 6, 0, 3, 7, 8, 9 };
		assertEquals(true, parse.invoke(a, java.util.Base64.getEncoder().encodeToString(ok)));
		assertEquals("[7, 8, 9, 0]", Arrays.toString(Arrays.copyOf((byte[]) seed.get(a), 4)));
		// Type 6 with length 17 and 17 bytes actually present (3 + 17 = 20). It is refused for its
		// length, not because the data is cut short.
		byte[] tooLong = new byte[20];
		tooLong[0] = 6;
		tooLong[2] = 17;
		// The empty input, a list with no type 6, and the oversized seed must each return false
		// and leave the seed's first byte at 0.
		for (byte[] bad : new byte[][] { {}, { 1, 0, 1, 5 }, tooLong }) {
			seed.set(a, new byte[16]);
			assertEquals(Arrays.toString(bad), false, parse.invoke(a, java.util.Base64.getEncoder().encodeToString(bad)));
			assertEquals(0, ((byte[]) seed.get(a))[0]);
		}
	}
}
