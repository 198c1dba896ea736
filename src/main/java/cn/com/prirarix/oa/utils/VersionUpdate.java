/*
 * Checks a remote text file for a newer app version, offers it in a dialog, downloads the package,
 * and opens the installer once its signatures and package name match the installed app. Background
 * threads fill serverVersion, downLoadFile and releaseNotes and cache them in SharePreference.
 * myHandler then compares these values with the installed versionName on the thread that built
 * this object. The manual path shows a wait dialog and a toast for failure or no update. The
 * automatic path prompts only when checkUpdate passes.
 */
package cn.com.prirarix.oa.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdate {
	/*
	 * 如何进行软件的更新提示如果存在新版本则提示进行更新,下载并安装更新 1.查询手机现在的版本(versionName)
	 * 2.开启线程下载服务器上的versionName 3.get到服务器上的version进行比较 4.如果版本变化就提示更新，否则不提示 5.下载apk
	 * 6.安装
	 */
	private String localVersion = "1.0.0";
	private String serverVersion = "1.0.0";
	Context mContext;
	SharePreference sp;
	private String releaseNotes; // 更新说明
	private String downLoadFile = null; // 更新文件地址
	public ProgressDialog pBar;
	/**
	 * Set only by showWaitDialog and still null in the automatic path, which is why both handler
	 * cases test it before cancelling.
	 */
	ProgressDialog dialog;
	/**
	 * Release notes are the text between these two markers and may span several lines, because the
	 * whole file is joined with newlines.
	 */
	private final String releaseNotesTag = "androidPhoneReleaseNotes:";
	private final String releaseNotesENDTag = "androidPhoneReleaseNotesEnd";

	/**
	 * Created with the object, so runnables posted from the download thread run dialog and install
	 * code on the creating thread.
	 */
	private Handler handler = new Handler();
	private String serverUri = "http://updates.example/vpn/OAVPN/android/OAVPNVersion.txt";
	/**
	 * File name under the external storage root, shared by downLoadApk, installApp and the failure
	 * cleanup.
	 */
	private String saveName = "OaVpn.apk";

	public VersionUpdate(Context context) {
		mContext = context;
		releaseNotes = null;
		downLoadFile = null;
		sp = new SharePreference(context);
	}

	/**
	 * Manual check: message 0 reports the result, including a toast when nothing is newer or when
	 * no version could be read.
	 */
	public void UpdateVersion() {

		this.showWaitDialog();
		new Thread(new Runnable() {
			public void run() {
				serverVersion = null; // stays null if the check fails
				getServerVersion();
				myHandler.sendEmptyMessage(0);
			}

		}).start();
	}

	/**
	 * Automatic check with no wait dialog and no failure toast. With a cached version and address,
	 * it posts message 1 at once from those values and then refreshes the cache from the network.
	 * Otherwise it fetches first and posts afterwards.
	 */
	public void updateVersionAuto() {
		new Thread(new Runnable() {
			public void run() {
				if ((sp.getServerVersion() != null)&&(sp.getDownLoadFile() != null)) {
					serverVersion = sp.getServerVersion();
					downLoadFile = sp.getDownLoadFile();
					releaseNotes = sp.getReleaseNotes();
					myHandler.sendEmptyMessage(1);
					// No second message follows this fetch; it refreshes the fields and the cache
					// for a later run.
					getServerVersion();
						
				} else {
					getServerVersion();
					myHandler.sendEmptyMessage(1);
				}
			}

		}).start();
	}

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A null serverVersion means the fetch never parsed the version tag. A parsed version
			// with no download address falls to the up-to-date toast, because checkUpdate needs
			// both values.
			case 0:
				getCurrentVersion();
				if (dialog != null) {
					dialog.cancel();
				}
				if (serverVersion == null) {
					Toast.makeText(mContext, "检查更新失败!", Toast.LENGTH_LONG).show();
				} else if (checkUpdate()) {
					showUpdateDialog();
				} else {
					Toast.makeText(mContext, "已经是最新版本，不需要更新!",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				getCurrentVersion();
				if (dialog != null) {
					dialog.cancel();
				}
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

	/**
	 * Reads the whole file into one string, then takes the version from androidPhone: up to ";",
	 * the address from androidPhoneFile: up to ";", and the notes between the two markers. The
	 * version is cached once it is found; the address and notes are cached only when an address
	 * exists. Any exception is logged and swallowed.
	 */
	public void getServerVersion() {
		String strLine = null;
		URLConnection conn;
		InputStream in = null;
		try {

			URL versionUrl = new URL(serverUri);
			conn = versionUrl.openConnection();
			conn.connect();
			in = conn.getInputStream();
			BufferedReader data = new BufferedReader(new InputStreamReader(in));
			StringBuffer sbResult = null;
			while ((strLine = data.readLine()) != null) {
				// For an empty response sbResult stays null, so toString below throws and the
				// catch-all ends the method without changing serverVersion.
				if (sbResult == null) {
					sbResult = new StringBuffer();
				}
				sbResult.append(strLine + "\n");
			}
			in.close();
			String result = sbResult.toString();
			// For example, a file containing "androidPhone:2.1.0;" gives "2.1.0". If the tag is
			// missing, the method returns with serverVersion null and nothing cached.
			serverVersion = getKeywordValue(result, "androidPhone:", ";");
			if(serverVersion == null){
				return;
			}
			sp.setServerVersion(serverVersion);
			String keyword = "androidPhoneFile:";
			try {
				// A missing tag makes substring throw.
				String temp = result.substring(result.indexOf(keyword));
				downLoadFile = getKeywordValue(temp, keyword, ";");
			} catch (IndexOutOfBoundsException e) {
				downLoadFile = null;
			}
			if (downLoadFile != null) {
				sp.setDownLoadFile(downLoadFile);
				// Null when either marker is missing; the dialog then shows a placeholder.
				releaseNotes = getKeywordValue(result, releaseNotesTag,
						releaseNotesENDTag);
				sp.setReleaseNotes(releaseNotes);

				Log.d("test1", "the server Version：" + serverVersion
						+ " \n the download file:" + downLoadFile);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Text between the first keyword and the first keyend after it: ("a:1;b:2;", "b:", ";") gives
	 * "2". Null if either is missing.
	 */
	public String getKeywordValue(String result, String keyword, String keyend) {
		String s = null;
		if (keyword == null || result == null || keyend == null) {
			return s;
		}
		int begin = result.indexOf(keyword);
		int keyLength = keyword.length();
		// When keyword is missing, begin is -1 and the search starts at keyLength - 1; the check
		// below still returns null.
		int end = result.indexOf(keyend, begin + keyLength);
		if (begin == -1 || end == -1) {
			return s;
		}
		int i = begin + keyLength;
		try {
			s = result.substring(i, end);
		} catch (IndexOutOfBoundsException e) {
		}
		return s;
	}

	public void getCurrentVersion() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			// Taken from the installed package. On NameNotFoundException, localVersion keeps its
			// earlier value, initially "1.0.0".
			localVersion = info.versionName;
			Log.d("test1", "local: " + localVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only with a download address and a server version greater part by part, as numbers:
	 * "1.10.0" counts as newer than "1.9.0".
	 */
	public boolean checkUpdate() {
		boolean flag = false;
		Log.d("test1", "the server version: " + serverVersion
				+ "\nthe loacl version: " + localVersion);
		if (downLoadFile == null) {
			Log.d("test", downLoadFile + "is null");
		}
		// compareVersion belongs to lanrira.android.VersionUpdate, a class with the same simple
		// name as this one, so it must be fully qualified.
		if ((serverVersion != null)&&(localVersion != null)&&(downLoadFile != null)&&(lanrira.android.VersionUpdate.compareVersion(serverVersion, localVersion) > 0)){
			flag = true;
			Log.d("test1", ((lanrira.android.VersionUpdate.compareVersion(serverVersion, localVersion)) + ""));
		}

		return flag;
	}

	/**
	 * The positive button starts downLoadApk with the stored address. The negative button only
	 * closes the dialog, so a later check can prompt again.
	 */
	public void showUpdateDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("检测到新版本, 是否更新?")
				.setMessage(
						"更新说明:"
								+ (releaseNotes == null ? " 无更新说明"
										: releaseNotes))
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downLoadApk(downLoadFile);
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Saves to OaVpn.apk at the external storage root, replacing any earlier file, and removes it
	 * again if the download fails. The bar maximum is Content-Length cast to int, negative when
	 * the server sends none.
	 */
	public void downLoadApk(final String url) {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// Network and file work run on a new thread; dismissal and the install or failure toast
		// are posted back through handler.
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					File file = null;
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					pd.setMax((int) length); // 设置进度条对话框最大进度值
					is = entity.getContent();
					// A null stream skips writing, so the success path still runs and installApp's
					// archive check decides what happens next.
					if (is != null) {
						file = new File(
								Environment.getExternalStorageDirectory(),
								saveName);
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							pd.setProgress(count); // 设置进度条对话框的当前进度值
						}

					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					handler.post(new Runnable() {
						public void run() {
							pd.dismiss();
							installApp();
						}
					});
					// Returning here skips the delete and failure toast below. Only the two caught
					// exception types reach them after finally.
					return;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.d("test", e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("test", e.getMessage());
				} finally {
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
					}
				}
				// Removes any partial file left by the failed attempt.
				new File(Environment.getExternalStorageDirectory(), saveName).delete();
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						Toast.makeText(mContext, "下载更新失败!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Deletes the saved file and shows a toast if matchesInstalledSignatures rejects it. Otherwise
	 * it opens the system installer with the package-archive MIME type.
	 */
	public void installApp() {
		File apkFile = new File(Environment.getExternalStorageDirectory(),
				saveName);
		if (!matchesInstalledSignatures(apkFile)) {
			apkFile.delete();
			Toast.makeText(mContext, "更新文件无效，无法安装!", Toast.LENGTH_LONG)
					.show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Accepts the archive only if it parses, names this app's package and carries a signature set
	 * equal to the installed one. Comparing them as sets means order does not matter. Missing data
	 * or a failed lookup returns false.
	 */
	private boolean matchesInstalledSignatures(File apkFile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
