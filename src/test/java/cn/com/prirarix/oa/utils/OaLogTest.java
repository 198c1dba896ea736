/*
 * Tests OaLog's singleton. writeLog needs mounted external storage and appends one timestamped
 * line per call to prirarix/oa/log/oa.log there, and clearLog deletes that file. getFolderSize
 * sums file sizes through subfolders and reports whole kilobytes.
 */
package cn.com.prirarix.oa.utils;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The OA log file on external storage. */
@RunWith(RobolectricTestRunner.class)
public class OaLogTest {
	/**
	 * Writes a file of the given number of zero bytes, creating its folders first; only the length
	 * matters to the size test.
	 */
	static File file(File dir, String name, int bytes) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}

	@Test
	public void writeLogAppendsDatedLinesAndClearLogRemovesTheFile() throws Exception {
		// The shadowed storage state must say mounted, or writeLog returns false, as the second
		// test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OaLog log = OaLog.getInstance();
		assertTrue(log.writeLog("login start"));
		assertTrue(log.writeLog("login ok"));
		File f = new File(Environment.getExternalStorageDirectory(), "prirarix/oa/log/oa.log");
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(2, lines.size());
		// Each line is the write time as year-month-day and hours:minutes:seconds, then a colon, a
		// space and the message.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: login start"));
		assertTrue(lines.get(1), lines.get(1).endsWith(": login ok"));

		log.clearLog();
		assertFalse(f.exists());
	}

	@Test
	public void writeLogRefusesWhileStorageIsNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(OaLog.getInstance().writeLog("lost"));
	}

	@Test
	public void getFolderSizeCountsNestedFilesInWholeKb() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
		file(dir, "a.log", 2000);
		file(new File(dir, "old"), "b.log", 1100);
		// Both levels count: 2000 + 1100 = 3100 bytes, and 3100 / 1024 ≈ 3.03 gives 3. Dividing
		// each file separately would give 1 + 1 = 2, and rounding up would give 4.
		assertEquals(3, OaLog.getInstance().getFolderSize(dir)); // 3100 bytes
	}
}
