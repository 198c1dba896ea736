/*
 * Appends timestamped lines to a single oa.log on external storage, deletes that file, and sums
 * folder sizes. One lazily created shared instance holds the two date formats. writeLog builds the
 * line, creates the directory if needed and appends to the file, while clearLog deletes the file
 * at the same path.
 */
package cn.com.prirarix.oa.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OaLog {
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat subFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static OaLog instance = null;

	public static OaLog getInstance() {
		if (instance == null) {
			instance = new OaLog();
		}
		return instance;
	}

	/**
	 * Appends one timestamped line to prirarix/oa/log/oa.log on external storage. Returns false if
	 * storage is not mounted or the write fails.
	 */
	public boolean writeLog(String logMessage) {
		boolean writeSuccess = false;
		StringBuffer sb = new StringBuffer();
		String nowTime = subFormat.format(new Date());
		sb.append(nowTime + ": ").append(logMessage).append("\n");
		String fileName = "oa.log";
		format.format(new Date());
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				boolean mkOk;
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator + "prirarix//oa//log");
				if (!dir.exists()) {
					mkOk = dir.mkdirs();
					if (!mkOk) {
						dir.mkdirs();
					}
				}
				File file = new File(dir, fileName);
				// Opening with append set to true writes at the end, so earlier lines are kept.
				// The file is created if it is absent.
				FileOutputStream outputStream = new FileOutputStream(file, true);
				try {
					outputStream.write(sb.toString().getBytes());
				} finally {
					// Closing in finally releases the stream even when write throws. That
					// IOException then reaches the catch below, and the method returns false.
					outputStream.close();
				}
				writeSuccess = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				writeSuccess = false;
			} catch (IOException e) {
				e.printStackTrace();
				writeSuccess = false;
			}
		}
		return writeSuccess;
	}

	public void clearLog() {
		String logFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator + "prirarix//oa//log";

		String logFileName = "oa.log";
		// Builds the same directory plus oa.log that writeLog uses. delete returns false when no
		// file exists, and that result is ignored.
		File file = new File(logFilePath + "//" + logFileName);
		file.delete();

	}

	/**
	 * Gives whole kibibytes, rounded down by integer division: 1500 bytes gives 1.
	 */
	public long getFolderSize(File file) throws Exception {
		return folderBytes(file) / 1024;
	}

	/**
	 * Recurses into subdirectories and adds the length of each plain file it finds.
	 */
	long folderBytes(File file) {
		long size = 0;
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + folderBytes(fileList[i]);
			} else {
				size = size + fileList[i].length();
			}
		}
		return size;
	}
}
