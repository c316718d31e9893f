package com.obtazo.library.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obtazo.library.util.FileUtil;

import java.io.File;

/**
 * Decoded images: a memory cache over the files downloads leave on disk. A URL and its local
 * file share one cache entry per requested size.
 */
public final class CacheImageManager {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private CacheImageManager() {
	}

	/**
	 * Local path of a URL; any other string is already a path.
	 */
	private static String toPath(String urlOrPath) {
		return urlOrPath.startsWith("http") ? FileUtil.urlToFilename(urlOrPath) : urlOrPath;
	}

	private static String key(String urlOrPath, int w, int h) {
		return toPath(urlOrPath) + "#" + w + "x" + h;
	}

	public static Bitmap getImageFromCache(String url, int w, int h) {
		return url == null ? null : cache.get(key(url, w, h));
	}

	public static void updateDrawableCache(String urlOrPath, int w, int h, Bitmap bitmap) {
		if (urlOrPath != null && bitmap != null) {
			cache.put(key(urlOrPath, w, h), bitmap);
		}
	}

	/**
	 * Decodes the file of a URL or path, scaled down to about w x h (0 = full size).
	 */
	public static Bitmap getImageFromExternalStorage(String urlOrPath, int w, int h) {
		if (urlOrPath == null) {
			return null;
		}
		File file = new File(toPath(urlOrPath));
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (w > 0 || h > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			int sample = 1;
			while ((w > 0 && opts.outWidth / (sample * 2) >= w) || (w <= 0 && h > 0 && opts.outHeight / (sample * 2) >= h)) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
		updateDrawableCache(urlOrPath, w, h, bitmap);
		return bitmap;
	}
}
