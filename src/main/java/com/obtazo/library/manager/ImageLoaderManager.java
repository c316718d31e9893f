/*
 * Loads bitmaps from URLs and saves view or screen captures as JPEG files. getImage reads through
 * the FileDownLoadManager cache file when an SD card is present; otherwise getNetImage decodes
 * straight from the network, downsampling when a size is requested. Both saveViewDrawCache
 * variants write to a fixed upload.jpg in the app's cache path through saveBitmapToFile and return
 * that path before the file is written.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageLoaderManager {

	public static Bitmap getImage(String imageUrl, int width, int height) {
		Bitmap bitmap;
		if (!AbsApplication.hasSdCard()) {
			bitmap = getNetImage(imageUrl, width, height);
		} else {
			// download returns null when called on the main thread, so this path yields a bitmap
			// only when called from a worker thread.
			File file = FileDownLoadManager.download(imageUrl);
			if (file != null) {
				bitmap = CacheImageManager.getImageFromExternalStorage(file.getPath(), width, height);
			} else {
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes only when external storage is not mounted; when it is mounted, nothing is decoded
	 * and null is returned.
	 */
	public static Bitmap getNetImage(String picUrl, int reqWidth, int reqHeight) {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL mURL = new URL(picUrl);
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			int fileSize = conn.getContentLength();
			String filePath = FileUtil.urlToFilename(picUrl);
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				Bitmap bitmap = null;
				// With a known length and a requested size, the whole body goes into one array so
				// the bounds can be decoded before the real decode.
				if (fileSize > 0 && (reqHeight != 0 || reqWidth != 0)) {
					byte[] buffer = new byte[fileSize];
					byte[] temp = new byte[512];
					int readLen = 0;
					int desPos = 0;
					// Stops when the array is full or the stream ends, and never reads past
					// Content-Length bytes.
					while (desPos < buffer.length && (readLen = is.read(temp, 0, Math.min(temp.length, buffer.length - desPos))) > 0) {
						System.arraycopy(temp, 0, buffer, desPos, readLen);
						desPos += readLen;
					}
					opts.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
					opts.inJustDecodeBounds = false;
					int width = opts.outWidth;
					int height = opts.outHeight;
					int inSize = 0;
					// The sample size is the truncated ratio of width to reqWidth, or of height to
					// reqHeight. For example 1000 / 300 gives 3, while 200 / 300 gives 0 and the
					// image is decoded at full size.
					if (reqWidth != 0) {
						inSize = (int) (width / (float) reqWidth);
					} else if (reqHeight != 0) {
						inSize = (int) (height / (float) reqHeight);
					}
					if (inSize == 0) {
						bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					} else {
						if (inSize < 1) {
							inSize = 1;
						}
						opts.inSampleSize = inSize;
						bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
					}
				} else {
					bitmap = BitmapFactory.decodeStream(is);
				}
				CacheImageManager.updateDrawableCache(filePath, reqWidth, reqHeight, bitmap);
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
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
		return null;
	}

	public static String saveViewDrawCache(final View view) {
		// Each call writes to the same path, so a new capture replaces the previous file.
		final String path = AbsApplication.getInstance().getCachePath() + "/" + "upload.jpg";
		// The capture waits for the view's next pre-draw so that it has been laid out. The
		// listener removes itself so it runs once, and the returned path may not exist yet.
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				view.setDrawingCacheEnabled(true);
				Bitmap bitmap = view.getDrawingCache();
				saveBitmapToFile(path, bitmap);
				view.setDrawingCacheEnabled(false);
				return true;
			}
		});
		return path;
	}

	public static String saveViewDrawCache(Activity activity) {
		final String path = AbsApplication.getInstance().getCachePath() + "/" + "upload.jpg";
		// The screenshot is taken on the calling thread; only JPEG encoding and writing move to
		// the background thread.
		final Bitmap b = takeScreenShot(activity);
		new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				saveBitmapToFile(path, b);
			};
		}.start();
		return path;
	}

	public static Bitmap takeScreenShot(Activity activity) {
		// View是你需要截图的View
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is taken as the status bar height, e.g. a top of 60 on a
		// 1920-pixel-high screen yields a 1860-pixel-high bitmap.
		int statusBarHeight = frame.top;

		int width = DipUtil.getScreenWidth();
		int height = DipUtil.getScreenHeight();

		// 去掉状态栏
		Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
		view.setDrawingCacheEnabled(false);
		return b;
	}

	public static void saveBitmapToFile(String path, Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// Quality 100 is the highest JPEG setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
