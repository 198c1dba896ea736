/*
 * Runs the tunnel end to end. Host.startServers starts the servers once per class; before each
 * test the singletons and lanriraState are reset, SslNoViewTest is launched with the gateway
 * address, and button1 is pressed until the "5" toast appears. Tests then check the VPN interface
 * the service built, or the logout. Because the servers outlive each test, every test ends with
 * button2, so the other test finds no tunnel or session left running.
 */
package lanrira.android;

import static org.junit.Assert.*;

import cn.com.prirarix.oa.utils.SharePreference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.Host;
import stubs.host.ShadowVpnServiceBuilder;

/** The IP tunnel and VPN logout: SslNoViewTest's button1 brings the IP tunnel up, button2 logs out, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
	Host host;

	@BeforeClass
	public static void startServers() throws Exception {
		Host.startServers();
	}

	@AfterClass
	public static void stopServers() {
		Host.stopServers();
	}

	@Before
	public void login() throws Exception {
		ReflectionHelpers.setStaticField(Lanrira.class, "instance", null);
		ReflectionHelpers.setStaticField(Loginactivity.class, "instance", null);
		GloableData.lanriraState = null;
		host = new Host();
		host.quiet = 1000;
		host.extras.putExtra("gw_ip", "127.0.0.1:2443");
		host.launch(SslNoViewTest.class);
		host.step("button1");
		// The login is only awaited here, never asserted; each test checks the resulting state
		// itself.
		awaitToast("5");
	}

	/** Lets the app go on until the latest toast reads text, or 20 s have passed. */
	void awaitToast(String text) throws Exception {
		// This only waits and never fails, so callers make their own assertions afterwards.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
			host.settle(200);
	}

	@Test
	public void button1BringsTheTunnelToForwardingWithTheGatewaysConfiguration() throws Exception {
		assertEquals("5", ShadowToast.getTextOfLatestToast());
		assertEquals("5", GloableData.lanriraState);
		assertEquals(1, Host.gateway().tunnelCount());
		// stubs/data/gateway/tunnel.properties: pool 10.66.0.10-19/24, DNS .1 and .2, full mode, two routes
		// DNS servers get host routes; full mode routes everything but the gateway, 127.0.0.1 (the host
		// leaves out routes into 127/8); then the two configured routes
		String itf = ShadowVpnServiceBuilder.lastInterface();
		assertTrue(itf, itf.matches("address 10.66.0.1\\d/24 dns 10.66.0.1 10.66.0.2 routes .* mtu 1400 .*"));
		assertTrue(itf, itf.contains(" routes 10.66.0.1/32 10.66.0.2/32 128.0.0.0/1 0.0.0.0/2 64.0.0.0/3 96.0.0.0/4"
				+ " 112.0.0.0/5 120.0.0.0/6 124.0.0.0/7 126.0.0.0/8 10.66.0.0/24 10.67.1.0/24 mtu"));
		host.step("button2"); // leaves no tunnel running for the next test
	}

	@Test
	public void button2EndsTheGatewaySessionAndTheTunnel() throws Exception {
		// The session id is read before button2 so the gateway can be asked afterwards whether it
		// still holds it.
		String sid = new SharePreference(RuntimeEnvironment.getApplication()).getSessionid();
		assertEquals("5", GloableData.lanriraState);
		assertTrue(Host.gateway().isLive(sid));
		host.step("button2");
		awaitToast("8");
		assertEquals("8", ShadowToast.getTextOfLatestToast());
		assertEquals("8", GloableData.lanriraState);
		assertFalse("the gateway still holds session " + sid, Host.gateway().isLive(sid));
		assertEquals(0, Host.gateway().tunnelCount());
	}
}
