/*
 * Tests the SSL-VPN client's VersionUpdate against an UpdateServer on port 80 over stubs/data: the
 * manual and auto checks, the download and install intent, an empty version file, the version
 * comparison and the keyword parser. VersionUpdate posts its answers to the main looper, so tests
 * poll with await (also used by the OA test) or watch the looper directly. The installed version
 * comes from Robolectric's package info. A test that serves another root restores the stubs/data
 * server in finally.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The SSL-VPN client's update check against the update stand-in (4.1.0 on the server). */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	static UpdateServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = UpdateServer.start(80, new File("stubs/data"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Polls c while running the main looper; fails after 10 s. */
	public static <T> T await(Callable<T> c) throws Exception {
		// 200 rounds × 50 ms gives 10 s. Each round runs the main looper first, so posted dialogs
		// and toasts appear before c is asked.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			T v = c.call();
			// Null and Boolean.FALSE both mean not yet, so boolean conditions can be polled as
			// well as objects.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Returns the dialog only while it is showing with the update title; otherwise it returns
	 * null, for await and assertNull.
	 */
	static AlertDialog updateDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && "检测到新版本, 是否更新?".equals(shadowOf(d).getTitle()) ? d : null;
	}

	static void setInstalledVersion(String v) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = v;
	}

	@Test
	public void manualCheckOffersNewerVersionDownloadsItAndAsksToInstall() throws Exception {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new VersionUpdate(a).UpdateVersion();
		AlertDialog d = await(VersionUpdateTest::updateDialog);
		assertEquals("更新说明:Faster reconnect after network changes.", shadowOf(d).getMessage());

		// The click starts the download and shows a ProgressDialog. Idling the looper makes that
		// dialog the latest one.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		final ProgressDialog pd = (ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Intent install = await(() -> shadowOf(a).getNextStartedActivity());
		File apk = new File(Environment.getExternalStorageDirectory(), "SSLConnect.apk");
		byte[] served = Files.readAllBytes(new File("stubs/data/updates/vpn/SSLConnect-4.1.0.apk").toPath());
		// The saved SSLConnect.apk must equal the served bytes, with the bar's max and progress
		// both set to that length, before the install intent is sent.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		assertEquals(served.length, pd.getMax());
		assertEquals(served.length, pd.getProgress());
		assertFalse(pd.isShowing());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void whenInstalledIsServersVersionManualSaysLatestAndAutoStaysSilent() throws Exception {
		setInstalledVersion("4.1.0");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new VersionUpdate(a).UpdateVersion();
		assertEquals("已经是最新版本，不需要更新!", await(ShadowToast::getTextOfLatestToast));
		// Reset so that any toast from the auto check would be seen.
		ShadowToast.reset();

		new VersionUpdate(a).updateVersionAuto();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Waits up to 10 s for the auto check to post its answer, then runs it. A current version
		// must produce neither a dialog nor a toast.
		for (int i = 0; i < 200 && main.isIdle(); i++)
			Thread.sleep(50);
		assertFalse("the check's answer is posted", main.isIdle());
		main.idle();
		assertNull(updateDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manualCheckOfAnEmptyVersionFileSaysTheCheckFailed() throws Exception {
		// An empty version file under updates/vpn in the temporary root. The server restarts over
		// that root to serve it.
		File vpn = tmp.newFolder("updates", "vpn");
		new File(vpn, "aVPNConnectVersion.txt").createNewFile();
		server.stop();
		try {
			server = UpdateServer.start(80, tmp.getRoot());
			new VersionUpdate(Robolectric.buildActivity(Activity.class).setup().get()).UpdateVersion();
			// The wait dialog is taken before await runs the looper, so the test can check that
			// the failure dismissed it.
			Dialog wait = ShadowDialog.getLatestDialog();
			assertEquals("检查更新失败!", await(ShadowToast::getTextOfLatestToast));
			assertFalse(wait.isShowing());
		} finally {
			server.stop();
			server = UpdateServer.start(80, new File("stubs/data"));
		}
	}

	@Test
	public void checkUpdateWantsAStrictlyNewerServerVersionAndAFile() throws Exception {
		VersionUpdate vu = new VersionUpdate(RuntimeEnvironment.getApplication());
		assertFalse(vu.checkUpdate()); // nothing fetched yet: no file to download
		// Fetches the server's version (4.1.0) so checkUpdate has something to compare with.
		vu.getServerVersion();
		// Only 4.0.9 is older. 10.0.0 must count as newer, which shows parts are compared as
		// numbers ("10" sorts before "4" as text).
		String[][] cases = { { "4.0.9", "true" }, { "4.1.0", "false" }, { "4.1.1", "false" }, { "10.0.0", "false" } };
		for (String[] c : cases) {
			setInstalledVersion(c[0]);
			// Reads the installed version again after each setInstalledVersion.
			vu.getCurrentVersion();
			assertEquals(c[0], Boolean.parseBoolean(c[1]), vu.checkUpdate());
		}
	}

	@Test
	public void getKeywordValueTakesTextUpToTheFirstEndMarkAfterTheTag() {
		VersionUpdate vu = new VersionUpdate(RuntimeEnvironment.getApplication());
		String file = "androidPhone:4.1.0;androidPhoneFile:http://h/a.apk;";
		// The value is the text between the tag and the first ";" after it.
		assertEquals("4.1.0", vu.getKeywordValue(file, "androidPhone:", ";"));
		assertEquals("http://h/a.apk", vu.getKeywordValue(file, "androidPhoneFile:", ";"));
		// A tag at index 0 is found too.
		assertEquals("http://h/a.apk", vu.getKeywordValue(file.substring(file.indexOf("androidPhoneFile:")), "androidPhoneFile:", ";"));
		// An absent tag gives null.
		assertNull(vu.getKeywordValue(file, "androidPad:", ";"));
	}
}
