/*
 * Tests IPTunnelService's configuration parsing and its start and stop rules against a local
 * Gateway. login runs once per class: it copies the gateway data with mode=1 and starts the
 * gateway. It then takes the rjsslvpnSID cookie from the first response, logs in and cuts the
 * tunnel seed from the getIPAccessParam reply. Before each test a fresh service starts with that
 * session and seed, and the test waits for state "5" through the callback queue. gatewayItf keeps
 * the interface built from the gateway's own configuration so that added can compare later
 * interfaces with it. After each test a stopService command ends the tunnel and its thread is
 * joined.
 */
package prirarix.lanrira.iptunnel;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrira.android.GloableData;
import lanrira.android.LanriraStateCallback;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Gateway;
import stubs.host.ShadowVpnServiceBuilder;

/**
 * The rules under the IP tunnel and VPN logout: each test runs the service's tunnel to the gateway stand-in (127.0.0.1)
 * up to forwarding, then hands iptunConfigParse more configuration TLVs, as the engine does with each
 * CONFIG frame, and reads the interface they build (the host leaves out routes into 127/8). The gateway
 * runs on a copy of its data in mode 1, so that its own configuration holds no full-mode routes (the
 * builder keeps each route once).
 */
@RunWith(RobolectricTestRunner.class)
public class IPTunnelServiceTest {
	/**
	 * A class rule, so the copied data lives for the whole class and is deleted after it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Gateway gateway;
	static String sid;
	static byte[] seed;
	/**
	 * Filled by the state callback from the service's threads; the blocking queue keeps states in
	 * order and lets await block until one arrives.
	 */
	final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
	IPTunnelService service;
	String gatewayItf;

	/** A session with its tunnel seed, as the login and getIPAccessParam leave it. */
	@BeforeClass
	public static void login() throws Exception {
		File dir = tmp.newFolder("gateway");
		for (File f : new File("stubs/data/gateway").listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		java.nio.file.Path conf = new File(dir, "tunnel.properties").toPath();
		Files.writeString(conf, Files.readString(conf).replace("mode=0", "mode=1"));
		// Gateway.start is given the temporary root and reads the gateway folder inside it.
		gateway = Gateway.start(2443, tmp.getRoot());
		HttpURLConnection c = open("/", null);
		// Header index 0 is the status line, whose key is null, so the scan starts at 1 and stops
		// at the first missing key. The id runs from after the 12 characters of "rjsslvpnSID=" up
		// to the first ';', so "rjsslvpnSID=abc; path=/" gives "abc".
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
			if (c.getHeaderField(i).startsWith("rjsslvpnSID="))
				sid = c.getHeaderField(i).substring(12, c.getHeaderField(i).indexOf(';'));
		// sid is set by now, so open sends it as a cookie and the login binds to this session.
		open("/lanrira/action/login", "username=demo_user&password=YOUR_PASSWORD");
		String tlv = new String(open("/lanrira/action/getIPAccessParam", null).getInputStream().readAllBytes(), "UTF-8");
		// The reply is Base64; the seed is the 16 decoded bytes at offsets 3 to 18, since
		// copyOfRange's end is exclusive.
		seed = Arrays.copyOfRange(Base64.getDecoder().decode(tlv), 3, 19);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	/**
	 * Redirects are not followed, so the caller sees each response's own code and cookies.
	 * getResponseCode completes the exchange before the connection is returned.
	 */
	static HttpURLConnection open(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:2443" + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (sid != null)
			c.setRequestProperty("Cookie", "rjsslvpnSID=" + sid);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		c.getResponseCode();
		return c;
	}

	/**
	 * Both startService and stopService carry the same session, seed and server, with the port
	 * given as text.
	 */
	static Intent command(String type) {
		return new Intent(RuntimeEnvironment.getApplication(), IPTunnelService.class)
				.putExtra("IPTunParam.commandType", type).putExtra("IPTunParam.sessionID", sid)
				.putExtra("IPTunParam.cookieSeed", seed).putExtra("IPTunParam.serverIpAddr", "127.0.0.1")
				.putExtra("IPTunParam.serverPort", "2443");
	}

	@Before
	public void startTunnel() throws Exception {
		// The callback field is static, so each test's queue replaces the previous test's.
		GloableData.lanriraStateCallback = new LanriraStateCallback() {
			public void stateChange(String state) {
				states.add(state);
			}
		};
		// create runs only onCreate; start commands are delivered by calling onStartCommand
		// directly, each with its own start id.
		service = Robolectric.buildService(IPTunnelService.class).create().get();
		service.onStartCommand(command("startService"), 0, 1);
		await("5");
		gatewayItf = ShadowVpnServiceBuilder.lastInterface();
	}

	@After
	public void stopTunnel() throws Exception {
		// The thread is read before the stop command is sent, so it can still be joined
		// afterwards; the join, up to 10 s, keeps the old tunnel from overlapping the next test's
		// start.
		Thread t = service.runningTask;
		service.onStartCommand(command("stopService"), 0, 9);
		if (t != null)
			t.join(10000);
	}

	/**
	 * Skips every state other than the one wanted and fails once 10 s pass without any new state;
	 * the wait restarts on each state, so the total can be longer.
	 */
	void await(String state) throws InterruptedException {
		String s;
		while ((s = states.poll(10, TimeUnit.SECONDS)) != null)
			if (s.equals(state))
				return;
		fail("no state " + state);
	}

	/**
	 * The ints are cast to bytes, so values up to 255 such as 0x81 fit; the whole array is handed
	 * over and iptunConfigParse's return value is passed back.
	 */
	int parse(int... tlvs) throws Exception {
		byte[] b = new byte[tlvs.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) tlvs[i];
		return service.iptunConfigParse(b, b.length);
	}

	/** What the interface built last holds in a part of its description beyond the gateway's configuration. */
	String added(String part, String next) {
		String now = ShadowVpnServiceBuilder.lastInterface();
		String before = gatewayItf.substring(gatewayItf.indexOf(part) + part.length(), gatewayItf.indexOf(next));
		return now.substring(now.indexOf(part) + part.length(), now.indexOf(next)).substring(before.length()).trim();
	}

	@Test
	public void virtualAddressTakesItsMaskAsPrefixAndBadMasksAreRefused() throws Exception {
		// after the configuration is over, a virtual address builds the interface at once
		assertEquals(1, parse(0x81, 8, 10, 9, 0, 5, 255, 255, 240, 0));
		assertEquals("10.9.0.5/20", added("address", " dns"));
		assertEquals(-1, parse(0x81, 8, 10, 9, 0, 6, 255, 0, 255, 0));
		assertEquals(-1, parse(0x81, 8, 10, 9, 0, 7, 0, 0, 0, 0));
		// After the two refusals, the 0x8D, 0 TLV alone rebuilds the interface with the address
		// unchanged, so the refused TLVs left nothing behind.
		assertEquals(1, parse(0x8D, 0));
		assertEquals("10.9.0.5/20", added("address", " dns"));
	}

	@Test
	public void routesAreSplitAroundTheServerAndBadOnesLeftOut() throws Exception {
		assertEquals(1, parse(0x89, 13, 10, 1, 0, 0, 255, 255, 0, 0, 0, 80, 1, 187, 6, // 10.1.0.0/16: whole
				0x89, 13, 10, 2, 0, 0, 255, 0, 255, 0, 0, 0, 0, 0, 0, // bad mask
				0x89, 13, 10, 3, 4, 0, 255, 255, 0, 0, 0, 0, 0, 0, 0, // address bits beyond the mask
				0x89, 13, 112, 0, 0, 0, 240, 0, 0, 0, 0, 0, 0, 0, 0, // 112.0.0.0/4 holds 127.0.0.1: split
				0x8D, 0));
		assertEquals("10.1.0.0/16 112.0.0.0/5 120.0.0.0/6 124.0.0.0/7 126.0.0.0/8", added("routes", " mtu"));
	}

	@Test
	public void fullModeRoutesEverythingButTheServerAndOtherModesNothing() throws Exception {
		// An 0x85 TLV with value 1 adds no routes; value 0 adds the full set of routes around the
		// server.
		assertEquals(1, parse(0x85, 1, 1, 0x8D, 0));
		assertEquals("", added("routes", " mtu"));
		assertEquals(1, parse(0x85, 1, 0, 0x8D, 0));
		assertEquals("128.0.0.0/1 0.0.0.0/2 64.0.0.0/3 96.0.0.0/4 112.0.0.0/5 120.0.0.0/6 124.0.0.0/7 126.0.0.0/8",
				added("routes", " mtu"));
	}

	@Test
	public void shortAndOverlongTlvs() throws Exception {
		// a DNS TLV with the primary server only: the backup reads as none, not as the mask before it
		assertEquals(1, parse(0x81, 8, 10, 9, 0, 5, 255, 255, 255, 0, 0x82, 4, 10, 9, 0, 53, 0x8D, 0));
		// The DNS server also gets a /32 host route.
		assertEquals("10.9.0.53", added("dns", " routes"));
		assertEquals("10.9.0.53/32", added("routes", " mtu"));
		// a TLV longer than what is left ends the parse; so does a length beyond the array
		assertEquals(0, parse(0x82, 8, 10, 9, 0, 54));
		// With a length of 100 over a 2-byte array, the TLV inside the array is still applied,
		// giving 1.
		assertEquals(1, service.iptunConfigParse(new byte[] { (byte) 0x8D, 0 }, 100));
		assertEquals("10.9.0.53", added("dns", " routes"));
	}

	@Test
	public void aSecondStartIsRefusedWhileTheTunnelRunsAndTakenAfterItEnds() throws Exception {
		Thread running = service.runningTask;
		// A start while runningTask runs is ignored: the same thread stays, and after a second the
		// gateway still counts one tunnel.
		service.onStartCommand(command("startService"), 0, 2);
		assertSame(running, service.runningTask);
		Thread.sleep(1000);
		assertEquals(1, gateway.tunnelCount());
		service.onStartCommand(command("stopService"), 0, 3);
		await("8");
		running.join(10000);
		// Once the stop has reached "8" and the old thread has been joined, a new start is
		// accepted.
		service.onStartCommand(command("startService"), 0, 4);
		await("5");
		// a revoked VPN ends the tunnel too
		service.onRevoke();
		await("8");
	}
}
