/*
 * JUnit entry that runs Host.start with CloudServiceInfoActivity as the launcher, in native
 * graphics mode so screenshots are really drawn. The steps, extras and optional VPN login all come
 * from system properties read by Host.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.com.prirarix.oa.view.CloudServiceInfoActivity;

/**
 * The OA app's start: `mvn test -Dstart=oa -Dsteps="metCloudGateWay=127.0.0.1:8088 ..."`. With
 * -Dvpn=user,password the host first logs in to the VPN gateway stand-in and opens the screen for the outer
 * login, with the gateway's postUrl and session cookie as extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartOa {
	@Test
	public void start() throws Exception {
		Host.start(CloudServiceInfoActivity.class);
	}
}
