/*
 * Downloads a URL to a local file, with retries, resume from a temp file, and fan-out of progress
 * callbacks to every observer registered for that URL. A static map keyed by URL marks each
 * download in flight. A later caller for the same URL either adds its observer (on the main
 * thread) or blocks on the observer set until the running task marks it finished (on a worker
 * thread). tryDownload runs downloadFromNet up to five times. downloadFromNet writes into a temp
 * file through RandomAccessFile, saves progress through DownloadInfoDbHelper so a broken transfer
 * can resume with a Range request, and renames the temp file once the body is complete. Observer
 * callbacks are posted through MainHandlerUtil and loop over the set while holding the map's lock.
 */
package com.obtazo.library.manager;

import android.os.Looper;
import android.util.Log;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.MainHandlerUtil;
import com.obtazo.library.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDownLoadManager {
	/**
	 * Byte count of the tail segment that media files fetch before the rest (524288 = 512 * 1024);
	 * it is also used as the "tail complete" value of DownloadInfo.end.
	 */
	private static final int END_NUM = 524288;
	/**
	 * A URL is a key here only while its download runs; the key is removed after tryDownload
	 * returns, so the next call for that URL starts a new download.
	 */
	private static final Map<String, DownloadObserverSet> downloadingUrls = new ConcurrentHashMap<String, DownloadObserverSet>();
	// 无回调下载时的占位集合，仅用于标记该url正在下载
	private static final DownloadObserverSet tempSet = new DownloadObserverSet();

	/**
	 * error_code holds the HTTP status when it is not 200 and stays 0 after an exception; a
	 * non-null file tells tryDownload to stop retrying.
	 */
	private static final class DownloadResult {
		int error_code;
		File file;
	}

	/**
	 * The manager calls these hooks from Runnables posted through MainHandlerUtil, not from the
	 * download thread.
	 */
	public static abstract class DownloadObserver {
		public Object object;

		public DownloadObserver() {
			super();
		}

		public DownloadObserver(Object object) {
			super();
			this.object = object;
		}

		/**
		 * Called instead of onDownloadFinish when the target file already existed and no request
		 * was made; by default it forwards, so a subclass can override only onDownloadFinish.
		 */
		public void onFileExists(String url, File file) {
			onDownloadFinish(url, file);
		}

		public void onDownloadStart(String url, int fileSize) {
			// 空实现
		}

		public void onDownloadInProgress(String url, int percent) {
			// 空实现
		}

		/**
		 * 文件下载完毕,切记,不要写点击事件等UI操作,因为该方法不一定会执行,避免出现空指针问题
		 */
		public abstract void onDownloadFinish(String url, File file);

		public void onDownloadFail(String url, int error_code, String error) {
			// 空实现
		}
	}

	/**
	 * Being a HashSet, it ignores an observer that is already present by equals. The set is also
	 * the monitor that waiting threads block on, and file is assigned before isFinished is set, so
	 * a woken waiter reads the result.
	 */
	private static final class DownloadObserverSet extends HashSet<DownloadObserver> {
		File file;
		boolean isCanceled;// 只针对下载任务执行者
		boolean isFinished;// 下载结束(成功或失败)
	}

	public static File download(String url) {
		return download(url, true, null);
	}

	public static File download(String url, boolean isCache) {
		return download(url, isCache, null);
	}

	public static File download(String url, DownloadObserver callBack) {
		return download(url, true, callBack);
	}

	public static File download(String url, String filePath) {
		return download(url, filePath, null);
	}

	public static File download(String url, boolean isCache, DownloadObserver callBack) {
		String filePath = FileUtil.urlToFilename(url, isCache);
		return download(url, filePath, callBack);
	}

	public static File download(String url, String filePath, DownloadObserver callBack) {
		return download(url, filePath, null, callBack);
	}

	/**
	 * Returns the file only when called off the main thread; a main-thread caller always gets null
	 * and must take the result from its callback. filePath wins over fileDir; fileDir is used only
	 * when filePath is empty.
	 */
	public static File download(final String url, final String filePath, final String fileDir, DownloadObserver callBack) {
		File file = null;
		if (downloadingUrls.containsKey(url)) {// 正在下载该文件的任务,直接在主线程监听即可
			// The main thread never blocks: it only attaches its callback to the download already
			// running.
			if (Looper.myLooper() == Looper.getMainLooper()) {// 主线程监听
				if (callBack != null) {
					getObservers(url).add(callBack);
				}
			} else {// 异步线程监听,即子线程等待下载结果返回
				// 这里没有做判断,如果有url,但是该url下载后文件并没有下载成功,这时可能因为断网之类的原因,那么这里会直接返回空,也就是不会继续下载了
				DownloadObserverSet observers = getObservers(url);
				// Adding under the map's lock keeps this from overlapping the callback loops,
				// which iterate the set while holding the same lock.
				synchronized (downloadingUrls) {
					if (callBack != null) {
						observers.add(callBack);
					}
				}
				synchronized (observers) {
					try {
						// Looping on isFinished guards against spurious wakeups; onDownloadFinish
						// and onDownloadFail set it and call notifyAll. After an interrupt, file
						// is whatever the set holds, possibly null.
						while (!observers.isFinished) {
							observers.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				file = observers.file;
			}
		} else {
			if (callBack != null) {
				getObservers(url).add(callBack);
			} else {
				// With no callback, the shared tempSet only marks the URL busy; getObservers swaps
				// it for a real set if a later caller brings a callback.
				downloadingUrls.put(url, tempSet);
			}
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Work moves to the download pool so the main thread does no network I/O; the
				// method then returns null at once.
				ThreadPoolManager.downloadExecute(new Runnable() {

					@Override
					public void run() {
						tryDownload(url, filePath, fileDir);
						downloadingUrls.remove(url);
					}
				});
			} else {
				file = tryDownload(url, filePath, fileDir);
				downloadingUrls.remove(url);
			}
		}
		return file;
	}

	/**
	 * Static synchronized, so two callers for the same URL cannot each create a set and overwrite
	 * the other's.
	 */
	private synchronized static DownloadObserverSet getObservers(String url) {
		DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers == null || observers == tempSet) {
			observers = new DownloadObserverSet();
			downloadingUrls.put(url, observers);
		}
		return observers;
	}

	public static boolean isDownloading(String url) {
		return downloadingUrls.containsKey(url);
	}

	/**
	 * Resolves the save path, then reports an existing file without any request, or tries
	 * downloadFromNet up to five times. For example, three attempts that throw and a fourth that
	 * completes end the loop with tryCount 4.
	 */
	private static File tryDownload(final String url, String filePath, String fileDir) {
		if (StringUtil.isEmpty(filePath)) {
			// 没有filePath和fileDir时无法确定保存位置,直接返回null
			if (StringUtil.isEmpty(fileDir))
				return null;
			// 根据url截出文件名
			File inFile = new File(fileDir, FileUtil.getFilename(url));
			filePath = inFile.getPath();
		}
		File file = new File(filePath);
		int tryCount = 0;
		if (!file.exists()) {
			DownloadResult result = null;
			do {
				tryCount++;
				result = downloadFromNet(url, filePath, fileDir);
			} while (result.file == null && tryCount < 5);
			// Success is reported only if the file is on disk; otherwise the last attempt's
			// error_code goes to observers (0 if that attempt threw).
			if (result.file != null && result.file.exists()) {
				onDownloadFinish(url, result.file, false);
				file = result.file;
			} else {
				onDownloadFail(url, result.error_code);
			}
		} else {// 文件已经存在
			onDownloadFinish(url, file, true);
		}
		return file;
	}

	/**
	 * 从网络上获取文件
	 */
	private static DownloadResult downloadFromNet(final String url, String filePath, String fileDir) {
		// Runs one attempt: it reads status and length from a plain GET, restores or discards a
		// saved resume record, reopens with a Range header when needed, streams into the temp file
		// and renames it to the target on full completion.
		DownloadResult result = new DownloadResult();
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		// All bytes go to this temp file, so the target path exists only once a download is
		// complete; tryDownload relies on that to skip existing files.
		File temp = new File(FileUtil.getTempUrl(filePath));
		temp.getParentFile().mkdirs();
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile fs = null;
		DownloadInfo tempInfo = null;
		DownloadInfo info = null;
		try {// 特别注意,URLConnection的流操作最好放在try中进行
			// encode escapes every reserved character; the replacements below restore the URL's
			// structure characters. For example "a b/c" becomes "a+b%2Fc", then "a%20b/c". %25 is
			// turned back last, so an input that already held "%20" ends as "%20" again.
			String url_new = URLEncoder.encode(url, "utf-8");
			url_new = url_new.replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("%2F", "/");
			url_new = url_new.replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&");
			url_new = url_new.replaceAll("%23", "#").replaceAll("%25", "%");
			URL mURL = new URL(url_new);
			// The first request has no Range header; it is used to read the status and the full
			// content length.
			conn = getConnection(mURL, 0, 0);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				// 文件总大小
				int fileSize = conn.getContentLength();

				onDownloadStart(url, fileSize);
				DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();
				// A saved record is reused only while its temp file still exists; a record without
				// a temp file is deleted, and a temp file without a record is deleted, so bytes of
				// unknown extent are never reused.
				tempInfo = dbHelper.queryOne(url);
				if (tempInfo != null) {
					if (temp.exists()) {
						info = tempInfo;
						info.start = info.read;
					} else {
						dbHelper.delete(tempInfo);
					}
				} else if (temp.exists()) {
					temp.delete();
				}
				dbHelper.close();
				if (info == null) {
					info = new DownloadInfo(url);
				}
				fs = new RandomAccessFile(temp, "rw");
				if (fileSize > 0) {
					// Presizing the file lets the tail segment be written at its final offset
					// before the earlier bytes arrive.
					fs.setLength(fileSize);
				}
				// Media targets larger than END_NUM fetch their last END_NUM bytes first unless a
				// saved record shows the tail complete. For fileSize 2000000 the tail request is
				// "bytes=1475712-", written at offset 1475712, and the rest is then requested as
				// "bytes=start-1475711".
				if (fileSize > END_NUM && info.end < END_NUM && (filePath.endsWith(".mp3") || filePath.endsWith(".mp4") || filePath.endsWith("m4a"))) {
					conn.disconnect();
					conn = getConnection(mURL, fileSize - END_NUM, 0);
					fs.seek(fileSize - END_NUM);
					// The tail always restarts from its first byte, and each tail chunk adds to
					// end.
					info.end = 0;// 设置为0
					is = conn.getInputStream();
					// A false return means the download was canceled; setting result.file stops
					// the retry loop, and finally still closes the streams.
					if (!download(url, conn, is, fs, file, buffer, fileSize, info, true)) {
						result.file = file;
						return result;
					}
					is.close();
					conn.disconnect();
					conn = getConnection(mURL, info.start, fileSize - END_NUM - 1);
				} else if (info.start > 0) {// 断点续传
					conn.disconnect();
					if (info.end == END_NUM) {
						conn = getConnection(mURL, info.start, fileSize - END_NUM - 1);
					} else {
						conn = getConnection(mURL, info.start, 0);
					}
				}
				fs.seek(info.start);
				if (info.read > 0) {
					// Restores the percentage from the saved byte count, e.g. read 500000 of
					// fileSize 2000000 gives 25.
					info.newPercent = 1f * info.read / fileSize * 100;
					info.percent = (int) info.newPercent;
				}
				if (info.percent > 0) {
					onDownloadInProgress(url, info.percent);
				}

				is = conn.getInputStream();
				if (!download(url, conn, is, fs, file, buffer, fileSize, info, false)) {
					result.file = file;
					return result;
				}
			} else {
				result.error_code = code;
				return result;
			}
		} catch (Exception e) {
			// result.file stays null, so tryDownload retries. Saved progress makes the next
			// attempt resume from info.read, because that value becomes info.start.
			Log.i("nero", "下载失败:" + url + ":" + e.getClass().getSimpleName() + ":" + e.getMessage());
			if (info != null && info.read > 0) {
				DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();
				dbHelper.saveOrUpdate(info, false);
				dbHelper.close();
			}
			// 未下载完成,保留临时文件以便续传
			return result;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// read counts only the main segment, so a tail download would leave the percentage short
		// of 100; this reports completion explicitly.
		if (info != null && info.end > 0) {
			info.percent = 100;
			info.newPercent = 100;
			onDownloadInProgress(url, 100);
		}
		// The resume record is removed before the rename, so a later download of the same URL
		// starts clean.
		if (tempInfo != null) {
			DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();
			dbHelper.delete(tempInfo);
			dbHelper.close();
		}
		FileUtil.renameTo(temp, file);
		result.file = file;
		return result;
	}

	/**
	 * Copies the stream into fs until end of stream (true) or until the URL is canceled (false).
	 * Tail bytes (isEnd) only raise info.end. Main-segment bytes raise info.read and report
	 * progress, but only when fileSize is known and only once per whole percent: with percent 3, a
	 * newPercent of 3.9 posts nothing, and 4.0 posts 4.
	 */
	private static boolean download(String url, HttpURLConnection conn, InputStream is, RandomAccessFile fs, File file, byte[] buffer, int fileSize, DownloadInfo info, boolean isEnd)
			throws IOException {
		boolean flag = false;
		while (true) {
			int read = is.read(buffer);
			if (read == -1) {
				flag = true;
				break;
			}
			// Cancellation is checked after each read and before its write; the record is saved so
			// a later call can resume from info.read.
			if (isCanceled(url)) {// 下载取消
				Log.i("nero", "cancel:" + info.read + ":" + fileSize);
				flag = false;
				fs.close();
				is.close();
				conn.disconnect();
				DownloadInfoDbHelper dbHelper = new DownloadInfoDbHelper();
				dbHelper.saveOrUpdate(info, false);
				dbHelper.close();
				break;
			}
			fs.write(buffer, 0, read);
			if (fileSize > 0) {
				if (isEnd) {
					info.end += read;
				} else {
					info.read += read;
					info.newPercent = 1f * info.read / fileSize * 100;
					if (info.newPercent > 100) {
						info.newPercent = 100;
					}
					if (info.newPercent - info.percent >= 1) {
						info.percent = (int) info.newPercent;
						onDownloadInProgress(url, info.percent);
					}
				}
			}
		}
		return flag;
	}

	/**
	 * "identity" keeps the content length and byte offsets equal to the raw file bytes. An end of
	 * 0 leaves the range open, e.g. start 100, end 0 gives "bytes=100-"; start and end both 0 send
	 * no Range header.
	 */
	private static HttpURLConnection getConnection(URL mURL, long start, long end) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Accept-Encoding", "identity");
		if (start != 0 || end != 0) {
			StringBuilder buffer = new StringBuilder("bytes=");
			buffer.append(start).append("-");
			if (end != 0) {
				buffer.append(end);
			}
			conn.setRequestProperty("RANGE", buffer.toString());
		}
		return conn;
	}

	/**
	 * The tempSet case is skipped because it has no callbacks and no thread waits on it. Waiters
	 * are woken before the callbacks are posted, so a blocked worker thread can return before the
	 * main thread runs the observers.
	 */
	private static void onDownloadFinish(final String url, final File file, final boolean isExists) {
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && observers != tempSet) {
			observers.file = file;
			synchronized (observers) {
				observers.isFinished = true;
				observers.notifyAll();
			}
			MainHandlerUtil.post(new Runnable() {
				public void run() {
					// The same lock is taken where a worker thread adds an observer, so that path
					// cannot change the set during this loop.
					synchronized (downloadingUrls) {
						if (isExists) {
							for (DownloadObserver observer : observers) {
								observer.onFileExists(url, file);
							}
						} else {
							for (DownloadObserver observer : observers) {
								observer.onDownloadFinish(url, file);
							}
						}
					}
				}
			});
		}
	}

	private static void onDownloadStart(final String url, final int fileSize) {
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && observers != tempSet) {
			MainHandlerUtil.post(new Runnable() {
				public void run() {
					synchronized (downloadingUrls) {
						for (DownloadObserver observer : observers) {
							observer.onDownloadStart(url, fileSize);
						}
					}
				}
			});
		}
	}

	private static void onDownloadInProgress(final String url, final int percent) {
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && observers != tempSet) {
			MainHandlerUtil.post(new Runnable() {
				public void run() {
					synchronized (downloadingUrls) {
						for (DownloadObserver observer : observers) {
							observer.onDownloadInProgress(url, percent);
						}
					}
				}
			});
		}
	}

	/**
	 * Waiters are woken with file left null, so a blocked download call returns null.
	 */
	private static void onDownloadFail(final String url, final int error_code) {
		final DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && observers != tempSet) {
			synchronized (observers) {
				observers.isFinished = true;
				observers.notifyAll();
			}
			MainHandlerUtil.post(new Runnable() {
				public void run() {
					synchronized (downloadingUrls) {
						for (DownloadObserver observer : observers) {
							observer.onDownloadFail(url, error_code, "下载失败");
						}
					}
				}
			});
		}
	}

	/**
	 * The tempSet placeholder never reports canceled, so a download started with no callback
	 * cannot be stopped here.
	 */
	private static boolean isCanceled(final String url) {
		DownloadObserverSet observers = downloadingUrls.get(url);
		return observers != null && observers != tempSet ? observers.isCanceled : false;
	}

	/**
	 * Only sets the flag; the copy loop sees it after its next read and ends the attempt.
	 */
	public static void stopDownload(String url) {
		DownloadObserverSet observers = downloadingUrls.get(url);
		if (observers != null && observers != tempSet) {
			observers.isCanceled = true;
		}
	}
}
