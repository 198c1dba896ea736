/*
 * JUnit entry that runs Host.start with SslNoViewTest as the launcher, in Robolectric's native
 * graphics mode, so screenshots hold rendered pixels.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import lanrira.android.SslNoViewTest;

/** The SSL-VPN client's start: `mvn test -Dstart=lanrira -Dsteps="button1 button2"`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLanrira {
	@Test
	public void start() throws Exception {
		Host.start(SslNoViewTest.class);
	}
}
