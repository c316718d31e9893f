// Stand-in for the Umeng update SDK's UmengUpdateAgent (a cloud update service), written from the
// calls of AppUpdateController. forceUpdate asks the backend (system property ktvbox.requestUrl,
// default the local backend stand-in) at /update/getLatestVersion and compares the versionCode
// offered with the app's: status 0 with an UpdateResponse when it is newer, else 1; 2 when updates
// are only for Wi-Fi and the box is not on Wi-Fi; 3 when the backend does not answer.
// showUpdateDialog asks, then downloads the apk into the app's cache and reports start, progress
// and end (1 done, 0 failed) to the download listener; startInstall hands the apk to the installer.
// The listeners are called on the main thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {

	private static final int TIMEOUT_MS = 10000;

	private static boolean updateOnlyWifi = true;
	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** With auto popup the agent shows its dialog itself when there is an update. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void forceUpdate(final Context context) {
		new Thread(() -> {
			UpdateResponse response = null;
			int status = 2;
			if (!updateOnlyWifi || onWifi(context)) {
				try {
					response = latest(context);
					status = response != null ? 0 : 1;
				} catch (Exception e) {
					status = 3;
				}
			}
			final int updateStatus = status;
			final UpdateResponse updateInfo = response;
			onMain(() -> {
				if (updateListener != null) {
					updateListener.onUpdateReturned(updateStatus, updateInfo);
				}
				if (updateStatus == 0 && updateAutoPopup) {
					showUpdateDialog(context, updateInfo);
				}
			});
		}, "umeng-update").start();
	}

	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("最新版本: " + response.version)
				.setPositiveButton("立即更新", (dialog, which) -> download(context, response))
				.setNegativeButton("以后再说", null)
				.show();
	}

	public static void startInstall(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The version the backend offers when it is newer than the app's, else null. */
	private static UpdateResponse latest(Context context) throws Exception {
		String base = System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:18000");
		HttpURLConnection conn = open(base + "/update/getLatestVersion");
		JSONObject items;
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body, -1, null);
			items = new JSONObject(body.toString("UTF-8")).getJSONObject("items");
		} finally {
			conn.disconnect();
		}
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		if (items.optInt("versionCode") <= versionCode) {
			return null;
		}
		UpdateResponse response = new UpdateResponse();
		response.version = items.optString("versionName");
		response.path = items.getString("path");
		return response;
	}

	/** Reports the start at once (the caller is on the main thread), then downloads on a thread. */
	private static void download(Context context, final UpdateResponse response) {
		final UmengDownloadListener listener = downloadListener;
		final File file = new File(context.getCacheDir(), "update-" + response.version + ".apk");
		if (listener != null) {
			listener.OnDownloadStart();
		}
		new Thread(() -> {
			int result = 0;
			try {
				HttpURLConnection conn = open(response.path);
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					copy(in, out, conn.getContentLength(), listener);
				} finally {
					conn.disconnect();
				}
				file.setReadable(true, false); // the installer reads it
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
			}
			final int end = result;
			if (listener != null) {
				onMain(() -> listener.OnDownloadEnd(end, end == 1 ? file.getPath() : null));
			}
		}, "umeng-download").start();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	/** Copies in to out, reporting each whole percent of length to the listener, if any. */
	private static void copy(InputStream in, OutputStream out, long length, final UmengDownloadListener listener) throws Exception {
		byte[] buffer = new byte[8192];
		long done = 0;
		int reported = 0;
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
			done += n;
			final int progress = length > 0 ? (int) (done * 100 / length) : 0;
			if (listener != null && progress > reported) {
				reported = progress;
				onMain(() -> listener.OnDownloadUpdate(progress));
			}
		}
	}

	private static boolean onWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static void onMain(Runnable call) {
		new Handler(Looper.getMainLooper()).post(call);
	}
}
