/*
 * Drives the OA app's VersionUpdate under Robolectric against an UpdateServer started once on port
 * 80 over stubs/data. The tests cover the auto check and the cache it writes through
 * SharePreference, the prompt built from that cache when the server is down, the failed download,
 * and the manual check when nothing is newer. Tests that stop the static server start it again in
 * a finally block, so later tests in the class still find it running. await comes from
 * VersionUpdateTest: it idles the main looper and polls until the lambda gives a non-null,
 * non-false value.
 */
package cn.com.prirarix.oa.utils;

import static org.junit.Assert.*;
import static lanrira.android.VersionUpdateTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The OA app's update check against the update stand-in (1.1.0 on the server). */
@RunWith(RobolectricTestRunner.class)
public class OaVersionUpdateTest {
	/**
	 * The same directory serves both the first start and every restart, so a restarted server
	 * serves the same files.
	 */
	static final File DATA = new File("stubs/data");
	/**
	 * The test expects the version check to cache exactly this address, and the failing-download
	 * test passes it straight to downLoadApk.
	 */
	static final String APK = "http://updates.example/vpn/OAVPN/android/OaVpn-1.1.0.apk";
	static UpdateServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = UpdateServer.start(80, DATA);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Returns the message only while the latest alert is showing and carries the update-prompt
	 * title. Otherwise it returns null, so await keeps polling and assertNull can confirm that no
	 * prompt appeared.
	 */
	static String updateDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && "检测到新版本, 是否更新?".equals(shadowOf(d).getTitle())
				? shadowOf(d).getMessage().toString() : null;
	}

	@Test
	public void autoCheckOffersNewerVersionCachesItAndRefusesAnUnsignedDownload() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new VersionUpdate(a).updateVersionAuto();
		assertEquals("更新说明:Cloud desktop login fixes.", await(OaVersionUpdateTest::updateDialogMessage));
		// A fresh SharePreference reads what the check stored, which is the cache the server-down
		// test relies on.
		SharePreference sp = new SharePreference(a);
		assertEquals("1.1.0", sp.getServerVersion());
		assertEquals(APK, sp.getDownLoadFile());

		// Clicking the positive button starts the download. The served file is refused: the
		// invalid-file toast appears, no OaVpn.apk is left in external storage and no install
		// activity is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("更新文件无效，无法安装!", await(ShadowToast::getTextOfLatestToast));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "OaVpn.apk").exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void autoCheckPromptsFromItsCacheWhileTheServerIsDown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's mutable package info supplies the installed version that VersionUpdate
		// compares against.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
		SharePreference sp = new SharePreference(app);
		// As whole strings "1.10.0" sorts before "1.9.0", so a prompt here shows that each part is
		// compared as a number (10 > 9).
		sp.setServerVersion("1.10.0"); // newer than 1.9.0, part by part
		sp.setDownLoadFile(APK);
		sp.setReleaseNotes("cached notes");
		// With the server stopped, only the cached version, file and notes can produce the prompt.
		server.stop();
		try {
			new VersionUpdate(Robolectric.buildActivity(Activity.class).setup().get()).updateVersionAuto();
			assertEquals("更新说明:cached notes", await(OaVersionUpdateTest::updateDialogMessage));
		} finally {
			// Restarted even when the assertion fails, so the following tests still have a server.
			server = UpdateServer.start(80, DATA);
		}
	}

	@Test
	public void aDownloadThatFailsClosesItsProgressBarAndSaysSo() throws Exception {
		server.stop();
		try {
			new VersionUpdate(Robolectric.buildActivity(Activity.class).setup().get()).downLoadApk(APK);
			// The progress dialog is taken before await runs the looper, so the test can check
			// that the failure dismissed it.
			Dialog pd = ShadowDialog.getLatestDialog();
			assertEquals("下载更新失败!", await(ShadowToast::getTextOfLatestToast));
			assertFalse(pd.isShowing());
		} finally {
			server = UpdateServer.start(80, DATA);
		}
	}

	@Test
	public void manualCheckSaysLatestWhenInstalledIsServersVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This equals the server's version, so the manual check must report that the app is
		// current.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
		new VersionUpdate(Robolectric.buildActivity(Activity.class).setup().get()).UpdateVersion();
		assertEquals("已经是最新版本，不需要更新!", await(ShadowToast::getTextOfLatestToast));
		// Checked right after the toast to show that no update prompt came with it.
		assertNull(updateDialogMessage());
	}
}
