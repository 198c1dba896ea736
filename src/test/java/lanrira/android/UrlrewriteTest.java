/*
 * Checks Urlrewrite's static address helpers. assembleurl builds a gateway address from the
 * gateway host, the port, the resource URL and two numbers, and lanrira_org_url turns it back into
 * the resource URL, in both the plain form and the masked form chosen by Strategy.url_mask.
 * lanrira_check_url normalises typed addresses, and parseUrl splits them. url_mask is static, so
 * the @After method resets it for other tests.
 */
package lanrira.android;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL helpers: resource addresses through the gateway and back. */
@RunWith(RobolectricTestRunner.class)
public class UrlrewriteTest {
	@After
	public void unmask() {
		Strategy.url_mask = false;
	}

	@Test
	public void assembledAddressLeadsBackToTheResource() {
		String url = Urlrewrite.assembleurl("127.0.0.1", "2443", "http://127.0.0.1:8088/seat/index.html", 5, 1);
		assertEquals("https://127.0.0.1:2443/rjweb/5/1/http/8088/127.0.0.1/seat/index.html", url);
		assertEquals("http://127.0.0.1:8088/seat/index.html", Urlrewrite.lanrira_org_url(url));
	}

	@Test
	public void plainAndMaskedAddressesRoundTrip() {
		String[] urls = { "http://127.0.0.1:8088/seat/index.html", "http://intra/", "https://intra/a/b?x=1",
				"http://intra:8080/" };
		// With masking on, the prefix becomes rjweb-e/. Each form must still lead back to the
		// exact original, including the query and the default port.
		for (boolean mask : new boolean[] { false, true }) {
			Strategy.url_mask = mask;
			for (int i = 0; i < urls.length; i++) {
				String via = Urlrewrite.assembleurl("gw", "443", urls[i], 9, 2);
				assertTrue(via, via.startsWith(mask ? "https://gw:443/rjweb-e/" : "https://gw:443/rjweb/9/2/"));
				assertEquals(via, urls[i], Urlrewrite.lanrira_org_url(via));
			}
		}
	}

	@Test
	public void checkUrlAddsHttpOnlyWhereNoSchemeIsGiven() {
		assertNull(Urlrewrite.lanrira_check_url("  "));
		assertEquals("http://intra/a", Urlrewrite.lanrira_check_url(" intra/a "));
		assertEquals("ftp://intra", Urlrewrite.lanrira_check_url("ftp://intra"));
		assertNull(Urlrewrite.lanrira_check_url("gopher://intra"));
	}

	@Test
	public void parseUrlSplitsSchemeHostPortAndPath() {
		// https with no port gets 443, and the path comes back without its leading slash. An
		// address without a scheme gives null.
		assertArrayEquals(new String[] { "https", "intra", "443", "a/b" }, Urlrewrite.parseUrl("https://intra/a/b"));
		assertArrayEquals(new String[] { "http", "intra", "8080", "" }, Urlrewrite.parseUrl("http://intra:8080"));
		assertNull(Urlrewrite.parseUrl("intra/a"));
	}
}
