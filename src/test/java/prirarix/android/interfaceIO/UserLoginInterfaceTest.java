/*
 * Checks that UserLoginIO stores the address, user name and password in the public fields, and
 * that getUserLoginInfo then sets the userLoginInfo field, which is read by reflection.
 */
package prirarix.android.interfaceIO;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UserLoginIO keeps the address and credentials; getUserLoginInfo fills its UserLoginInfo. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginInterfaceTest {
	@Test
	public void keepsTheLoginValuesAndFillsItsLoginInfo() throws Exception {
		UserLoginInterface io = new UserLoginInterface();
		io.UserLoginIO("127.0.0.1:2443", "demo_user", "YOUR_PASSWORD");
		assertEquals("127.0.0.1:2443", io.gateway_ip);
		assertEquals("demo_user", io.username);
		assertEquals("YOUR_PASSWORD", io.password);

		io.getUserLoginInfo();
		Field info = UserLoginInterface.class.getDeclaredField("userLoginInfo");
		info.setAccessible(true);
		assertNotNull(info.get(io));
	}
}
