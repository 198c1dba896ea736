/*
 * Checks a remote text file for a newer build, then downloads and installs it on request.
 * UpdateVersion, which shows a wait dialog and failure toasts, and updateVersionAuto, which stays
 * silent unless an update exists, both fetch and parse the file on a background thread, then
 * message myHandler. myHandler reads the installed versionName and compares it with the server's.
 * serverVersion, downLoadFile and releaseNotes pass parsed data from the worker to the handler.
 * Accepting the dialog streams the APK to external storage and hands it to the package installer.
 */
package lanrira.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdate {

	Context mContext;
	/**
	 * Defaults that getCurrentVersion and getServerVersion overwrite; getServerVersion sets
	 * serverVersion to null on failure, which message 0 reports as a failed check.
	 */
	private String localVersion = "4.0.0";
	private String serverVersion = "2.0.1";
	private String downLoadFile;
	private String releaseNotes;
	private final String releaseNotesTag = "androidPhoneReleaseNotes:";
	private final String releaseNotesENDTag = "androidPhoneReleaseNotesEnd";
	ProgressDialog dialog;
	public ProgressDialog pBar;
	/**
	 * Both handlers bind to the Looper of the constructing thread, so this object must be built on
	 * a Looper thread (normally the main one) for the posted UI work to run there.
	 */
	private Handler handler = new Handler();
	private String serverUri = "http://updates.example/vpn/aVPNConnectVersion.txt";

	public VersionUpdate(Context context) {
		this.mContext = context;
		this.releaseNotes = null;
		this.downLoadFile = null;
	}

	public void UpdateVersion() {
		showWaitDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getServerVersion();
				myHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	public void updateVersionAuto() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getServerVersion();
				myHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * what 0 comes from UpdateVersion and what 1 from updateVersionAuto; in case 1 a failed fetch
	 * stays silent because checkUpdate returns false when serverVersion is null.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getCurrentVersion();
				if (dialog != null)
					dialog.cancel();
				if (serverVersion == null) {
					Toast.makeText(mContext, "检查更新失败!", Toast.LENGTH_LONG).show();
				} else if (!checkUpdate()) {
					Toast.makeText(mContext, "已经是最新版本，不需要更新!",
							Toast.LENGTH_LONG).show();
				} else {
					showUpdateDialog();
				}

				break;
			case 1:
				getCurrentVersion();
				if (dialog != null)
					dialog.cancel();
				if (checkUpdate()) {
					showUpdateDialog();
				}
				break;
			default:
				break;
			}

		}
	};

	public void showWaitDialog() {
		dialog = new ProgressDialog(mContext);
		dialog.setMessage("正在检查更新...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void getServerVersion() {

		InputStream is = null;
		try {
			URL versionUrl = new URL(serverUri);
			URLConnection conn = versionUrl.openConnection();
			conn.connect();

			/* 获取网页返回信息 */
			is = conn.getInputStream();

			BufferedReader data = new BufferedReader(new InputStreamReader(is));
			String strLine = null;
			for (StringBuffer sbResult = null;;) {
				if (null == (strLine = data.readLine())) {
					is.close();
					String str = sbResult == null ? "" : sbResult.toString();
					serverVersion = getKeywordValue(str, "androidPhone:", ";");
					if (serverVersion == null)
						return;
					try {
						// If the file marker is missing, indexOf returns -1 and substring(-1)
						// throws; the catch leaves downLoadFile null, so no update is offered.
						downLoadFile = getKeywordValue(
								str.substring(str.indexOf("androidPhoneFile:")),
								"androidPhoneFile:", ";");
					} catch (IndexOutOfBoundsException ex) {
						downLoadFile = null;
					}
					if (downLoadFile != null) {
						releaseNotes = getKeywordValue(str, releaseNotesTag,
								releaseNotesENDTag);
						Log.d("LANRIRA Update", "the server Version：" + serverVersion + " \n"
								+ " the download file:" + downLoadFile);
					}
					return;
				}
				if (null == sbResult) {
					sbResult = new StringBuffer();
				}
				sbResult.append(strLine + "\n");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only after an exception, since the normal paths return inside the loop; null
		// marks the failed fetch.
		serverVersion = null;
		Log.d("LANRIRA Update", "Get the server version failed!");
	}

	/**
	 * Returns the text between the first begin and the first end after it, or null. Example:
	 * "a:1.2;b", "a:", ";" gives offset 0, from 2, offend 5, result "1.2". If begin is missing,
	 * offset is -1 and the check below returns null whatever offend is.
	 */
	public String getKeywordValue(String str, String begin, String end) {
		String result = null;

		if (begin == null || str == null || end == null)
			return result;
		int offset = str.indexOf(begin);
		int from = begin.length();
		int offend = str.indexOf(end, offset + from);

		if (offset == -1 || offend == -1)
			return result;

		from += offset;
		try {
			result = str.substring(from, offend);
		} catch (IndexOutOfBoundsException ex) {
			result = null;
		}
		return result;
	}

	/**
	 * On lookup failure the earlier localVersion value stays.
	 */
	public void getCurrentVersion() {

		PackageInfo info;
		try {
			PackageManager manager = mContext.getPackageManager();
			info = manager.getPackageInfo(mContext.getPackageName(), 0);
			localVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when all three values are set and serverVersion compares greater than
	 * localVersion.
	 */
	public boolean checkUpdate() {
		Log.d("LANRIRA Update", "the server version: " + serverVersion + "\n"
				+ "the loacl version: " + localVersion);
		if (serverVersion != null && localVersion != null
				&& downLoadFile != null) {
			if (compareVersion(serverVersion, localVersion) > 0) {
				return true;
			}
		}
		return false;
	}

	/** Compares dotted versions part by part, as numbers where both parts are: 1.10.0 > 1.9.0. */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as "0", so 1.2 equals 1.2.0. Parts of up to 9 digits, which fit
			// an int, compare numerically; others use String.compareTo, e.g. "2b" vs "2a" gives 1.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
					? Integer.parseInt(p) - Integer.parseInt(q) : p.compareTo(q);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * The positive button starts downLoadApk with the parsed downLoadFile; the negative button
	 * only closes the dialog.
	 */
	public void showUpdateDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("检测到新版本, 是否更新?")
				.setMessage(
						"更新说明:"
								+ (releaseNotes == null ? " 无更新说明"
										: releaseNotes))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downLoadApk(downLoadFile);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();

	}

	/**
	 * Streams the entity in 1 KB chunks to saveName in external storage, setting the bar's maximum
	 * from Content-Length and its progress from the running byte count. Success posts dismiss and
	 * installApp to handler; a protocol or I/O exception deletes the partial file and posts a
	 * failure toast.
	 */
	public void downLoadApk(final String url) {
		final ProgressDialog pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					pd.setMax((int) length);
					is = entity.getContent();
					if (is != null) {

						File file = new File(
								Environment.getExternalStorageDirectory(),
								saveName);

						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							pd.setProgress(count);
						}

					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							pd.dismiss(); // 结束掉进度条对话框
							installApp();
						}
					});
					// Returning skips the delete-and-toast failure path below, while the finally
					// block still closes the streams.
					return;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.d("LANRIRA Update", e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("LANRIRA Update", e.getMessage());
				} finally {
					try {
						if (fileOutputStream != null)
							fileOutputStream.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
				}
				new File(Environment.getExternalStorageDirectory(), saveName).delete();
				handler.post(new Runnable() {

					@Override
					public void run() {
						pd.dismiss();
						Toast.makeText(mContext, "下载更新失败!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Declared after its use, but field initializers run at construction, so it is set before any
	 * method runs.
	 */
	private String saveName = "SSLConnect.apk"; // 保存的文件名

	/**
	 * Opens the file downLoadApk wrote, using the package-archive MIME type so the system
	 * installer handles it.
	 */
	public void installApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), saveName)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
