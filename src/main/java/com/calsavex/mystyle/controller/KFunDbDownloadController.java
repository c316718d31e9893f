/*
 * Keeps a copy of the song console's database in the app cache and keeps the server informed about
 * it. download fetches the file from the console address stored in preferences when the cached
 * copy is missing or over a day old, writing to a temp file that is then renamed onto path. After
 * a successful rename, and when the room name changes while the file is still fresh,
 * checkVersionOnServer compares the local version with the server's and calls upload when they
 * differ. Each stage retries failures on 2-second timers, each with its own counter kept on the
 * instance.
 */
package com.calsavex.mystyle.controller;

import android.content.Context;
import android.text.TextUtils;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.StoreRoomInfo;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.dbhelper.KfunDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.task.GetKfunLatestSongFileVersion;
import com.calsavex.mystyle.ktvbox.task.UploadVodSongFileTask;
import com.calsavex.mystyle.utils.FileUtils;
import com.calsavex.mystyle.utils.Logger;
import com.calsavex.mystyle.utils.Utils;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class KFunDbDownloadController {

	private String mDownloadUrl = null;
	private static final String TAG = KFunDbDownloadController.class
			.getSimpleName();
	private DownloadListener mDownloadListener;
	public static final int MAX_RETRY = 5;
	/**
	 * Starts at 1, so with MAX_RETRY 5 a failing download is retried four times, five attempts in
	 * all.
	 */
	public int mRetryCount = 1;
	/**
	 * Download target; the finished file is moved onto path by rename.
	 */
	public String temp = new File(MApplication.getInstance().getCacheDir(),
			"shinektv.tmp").getAbsolutePath();
	public String path = new File(MApplication.getInstance().getCacheDir(),
			"shinektv.db").getAbsolutePath();
	private Context mContext;
	/**
	 * With uploadRetry starting at 1, at most two re-uploads follow the first failure.
	 */
	private int MAX_UPLOAD_RETRY = 3;

	public KFunDbDownloadController(Context applicationContext) {
		mContext = applicationContext;
	}

	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	/**
	 * Starts at 1, so a failing version check is retried up to four times.
	 */
	private int checkVersionRetry = 1;
	private int uploadRetry = 1;

	public void download() {
		String host = PreferencesUtil
				.readString(MApplication.getInstance().getString(R.string.kfun));

		// No console address means no URL can be built, so nothing is fetched.
		if (TextUtils.isEmpty(host)) {
			Logger.e(TAG, "阳光视翰点播台IP地址未设置");
			return;
		}

		// 下载到缓存目录
		File file = new File(temp);
		// A leftover temp file is removed; otherwise the cache directory is created if needed, and
		// download stops if that fails.
		if (file.exists()) {
			FileUtils.deleteFile(file);
		} else {
			boolean mkdirs = file.getParentFile().exists() || file.getParentFile().mkdirs();
			if (!mkdirs) {
				return;
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(Utils.appendHttpProtocol(host));
		builder.append(":4777/downloadfile?plat=4&path=shinektv.db");
		mDownloadUrl = builder.toString();

		File oldFileTemp = new File(path);
		if (oldFileTemp.exists()) {
			if (oldFileTemp.getParentFile().exists() || !oldFileTemp.getParentFile().mkdirs()) {
				// 文件超过二十四小时则重新下载
				long nDiff = System.currentTimeMillis() - TWENTY_FOUR_HOURS;
				if (nDiff > oldFileTemp.lastModified()) {
					Logger.e(TAG, "db file with old version exist,start download");
					downloadInternal();
				} else {
					Logger.e(TAG, "db file exist with new version");
					// 检查房间是否切换
					StoreRoomInfo currentStoreRoomInfo = Constants.getCurrentStoreRoomInfo();
					if (currentStoreRoomInfo != null) {
						String roomName = currentStoreRoomInfo.getRoomName();
						// 两次房间不一样
						if (!mLastRoomName.equals(roomName)) {
							Logger.e(TAG, "not the same room ,retry upload db");
							checkVersionOnServer();
							mLastRoomName = roomName;
						}

					}
				}
				return;
			} else {
				return;
			}
		} else {
			downloadInternal();
		}

	}

	private static String mLastRoomName = "";
	/**
	 * 86,400,000 ms.
	 */
	public static long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;

	private void downloadInternal() {

		FileDownLoadManager.download(mDownloadUrl, temp,
				new FileDownLoadManager.DownloadObserver() {

					@Override
					public void onDownloadFinish(String url, File file) {
						Logger.e(TAG, "download db success!");
						// The listener and the version check run only after the file sits at path.
						if (file.renameTo(new File(path))) {
							if (mDownloadListener != null) {
								mDownloadListener.success(path);
							}
							// 必须修改之后在阳光服务器查询
							checkVersionOnServer();
						} else {
							// 稍后在次尝试
							Timer timer = new Timer();
							// A failed rename gets one more try after 2000 ms; if that also fails
							// the listener gets fail with "rename fail".
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									// Cancelling inside run ends this one-shot timer's thread.
									timer.cancel();
									if (file.renameTo(new File(path))) {
										if (mDownloadListener != null) {
											mDownloadListener.success(path);
										}
										checkVersionOnServer();
									} else if (mDownloadListener != null) {
										mDownloadListener.fail("rename fail");
									}

								}

							}, 2000);
						}

					}

					@Override
					public void onDownloadFail(String url, int error_code,
							String error) {
						if (mRetryCount < MAX_RETRY) {

							Logger.e(TAG, "fail to download db ,retry -> "
									+ mRetryCount);
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									timer.cancel();
									downloadInternal();
								}

							}, 2000);

							// Raised after scheduling and not reset anywhere in this class, so it
							// limits attempts across download calls.
							mRetryCount++;
						} else if (mDownloadListener != null) {
							mDownloadListener.fail(error);
						}
					}

					@Override
					public void onDownloadInProgress(String url, int percent) {
						super.onDownloadInProgress(url, percent);
						Logger.e(TAG, " download db in progress --> " + percent
								+ "%");
					}

				});

	}

	public interface DownloadListener {
		void success(String path);

		void fail(String msg);
	}

	private void checkVersionOnServer() {

		// The version is read once here and compared later inside the callback.
		KfunDbHelper vodDatabaseDao = new KfunDbHelper();
		final String version = vodDatabaseDao.getVersion();

		XmppAccount currentXmppAccount = Constants.getCurrentXmppAccount();
		if (null != currentXmppAccount) {
			final String uid = currentXmppAccount.getUid();
			Logger.e(TAG, "box id --->" + uid);
			GetKfunLatestSongFileVersion.GetKfunLastestSongFileTask task = new GetKfunLatestSongFileVersion.GetKfunLastestSongFileTask(
					uid);
			GetKfunLatestSongFileVersion kfunLastestSongFileVersion = new GetKfunLatestSongFileVersion(
					mContext, task, new OnTaskCompleteListener<String>() {

						@Override
						public void onTaskComplete(String t) {

							Logger.e(TAG, "kfunLastestSongFileVersion:" + t
									+ "& our version=" + version
									+ "  file path:" + path);

							// 版本不一致时上传本地歌曲库
							if (!TextUtils.isEmpty(t) && t.equals(version)) {
								Logger.e(TAG, "version is equal no need to upload");
							} else {
								upload(uid);

							}

						}

						@Override
						public void onTaskLoadMoreComplete(String t) {

						}

						@Override
						public void onTaskFailed(String message, int failCode) {
							Logger.e(TAG, "get kfun version fail" + message);
							// Post-increment: the values 1 to 4 pass the test before the counter
							// grows, giving four retries; the counter is not reset in this class.
							if (checkVersionRetry++ < MAX_RETRY) {

								Timer timer = new Timer();
								timer.schedule(new TimerTask() {

									@Override
									public void run() {
										timer.cancel();
										checkVersionOnServer();
									}

								}, 2000);

							}

						}

						@Override
						public void onTaskCancel() {
							Logger.e(TAG, "get kfun version cancel");

						}
					});

			kfunLastestSongFileVersion.start();
		} else {
			// Without an account there is no uid to check or upload for.
			Logger.e(TAG, "can not upload file");
		}
	}

	private void upload(final String uid) {
		// Returns without starting a task when there is no context or path is empty.
		if (mContext == null || TextUtils.isEmpty(path)) {
			Logger.e(TAG, "can not upload, context or path is null");
			return;
		}
		UploadVodSongFileTask.UploadVodSongFileRequest request = new UploadVodSongFileTask.UploadVodSongFileRequest(
				uid, new File(path));
		UploadVodSongFileTask fileTask = new UploadVodSongFileTask(mContext,
				request, new OnTaskCompleteListener<Boolean>() {

					@Override
					public void onTaskComplete(Boolean t) {
						Logger.e(TAG, "upload complete:" + t);
					}

					@Override
					public void onTaskLoadMoreComplete(Boolean t) {

					}

					@Override
					public void onTaskFailed(String message, int failCode) {
						Logger.e(TAG, "on Task failed:" + message);
						// 失败后重传
						if (uploadRetry++ < MAX_UPLOAD_RETRY) {

							Logger.e(TAG, "Retrying " + (uploadRetry - 1)
									+ "times");
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									timer.cancel();
									upload(uid);
								}
							}, 2000);

						}

					}

					@Override
					public void onTaskCancel() {
						Logger.e(TAG, " on Task cancel");
					}
				});
		fileTask.start();
	}

}
