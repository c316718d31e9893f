/*
 * Turns URLs into local paths with urlToFilename, which deleteCache reuses so a URL always
 * resolves to the same file. The copy, unzip and rename helpers report failure as false instead of
 * throwing. The album savers report their result to the user with toasts.
 */
package com.obtazo.library.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. A URL maps to one local file: the MD5 of the URL plus the URL's extension, in
 * the cache folder or the files folder.
 */
public class FileUtil {

	public FileUtil() {
	}

	/**
	 * Local file of a URL in the cache folder.
	 */
	public static String urlToFilename(String url) {
		return urlToFilename(url, true);
	}

	/**
	 * The folder comes from the application, so the same URL gives a different path for the cache
	 * and the files folder.
	 */
	public static String urlToFilename(String url, boolean isCache) {
		AbsApplication app = AbsApplication.getInstance();
		String dir = isCache ? app.getCachePath() : app.getFileDirPath();
		String name = md5(url);
		String last = getFilename(url);
		// The extension is kept only when it is at most six characters including the dot. For
		// example, "photo.jpeg" has its dot at 5 and length 10, so 10 - 5 = 5 and ".jpeg" is kept.
		// "a.backup1" gives 9 - 1 = 8 and is dropped. A name with no dot is left as the bare hash.
		int dot = last.lastIndexOf('.');
		if (dot >= 0 && last.length() - dot <= 6) {
			name += last.substring(dot);
		}
		return dir + File.separator + name;
	}

	/**
	 * Last path segment of a URL, without query or fragment.
	 */
	public static String getFilename(String url) {
		String path = url;
		// The query is cut before the fragment, so "x/b.png?s=1#t" becomes "x/b.png" and then
		// "b.png". With no slash, lastIndexOf gives -1 and the whole string is returned.
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * File that collects a download of path until it is complete.
	 */
	public static String getTempUrl(String path) {
		return path + ".temp";
	}

	public static boolean renameTo(File from, File to) {
		// Any existing target is deleted first, so the move replaces it. The parent folder is
		// created so a move into a new folder can succeed.
		if (to.exists()) {
			to.delete();
		}
		to.getParentFile().mkdirs();
		return from.renameTo(to);
	}

	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Streams are closed in finally even when opening fails part way, because close
			// ignores null.
			dst.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Deletes everything inside dir, keeping dir itself.
	 */
	public static void cleanDirectory(File dir) {
		// A null folder, or one whose listing fails, is left alone.
		File[] files = dir != null ? dir.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	/**
	 * Deletes a file or a whole folder.
	 */
	public static boolean deleteFile(File file) {
		// Folders are emptied first because File.delete removes only empty directories. Nested
		// folders are handled through the recursion with cleanDirectory.
		if (file.isDirectory()) {
			cleanDirectory(file);
		}
		return file.delete();
	}

	/**
	 * Deletes the cached file of a URL.
	 */
	public static boolean deleteCache(String url) {
		return !StringUtil.isEmpty(url) && deleteFile(new File(urlToFilename(url)));
	}

	public static void saveImageToSystemAlbum(File file) {
		try {
			// insertImage returns null on failure. Errors thrown for an unreadable file path are
			// caught here and shown as the same error toast.
			if (MediaStore.Images.Media.insertImage(AbsApplication.getInstance().getContentResolver(), file.getPath(), file.getName(), null) != null) {
				ToastUtil.showOkToast("已保存到相册");
			} else {
				ToastUtil.showErrorToast("保存失败");
			}
		} catch (Exception e) {
			ToastUtil.showErrorToast("保存失败");
		}
	}

	public static void saveImageToSystemAlbum(Bitmap bitmap, String name) {
		if (MediaStore.Images.Media.insertImage(AbsApplication.getInstance().getContentResolver(), bitmap, name, null) != null) {
			ToastUtil.showOkToast("已保存到相册");
		} else {
			ToastUtil.showErrorToast("保存失败");
		}
	}

	/**
	 * Extracts the zip into destDir; false on any error.
	 */
	public static boolean unzip(File zip, String destDir) {
		ZipInputStream in = null;
		try {
			File root = new File(destDir);
			in = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(root, entry.getName());
				// Entries that resolve outside destDir, such as "../x", abort the whole extraction
				// with false. Files already written are left in place.
				String rootPath = root.getCanonicalPath();
				String outPath = out.getCanonicalPath();
				if (!outPath.equals(rootPath) && !outPath.startsWith(rootPath + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					try {
						// copy stops at the end of the current entry, because ZipInputStream reads
						// -1 there. Only the entry's output stream is closed, so the zip stream
						// keeps going.
						copy(in, os);
					} finally {
						os.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
		}
	}

	/**
	 * Duration of an audio or video file in ms, 0 when unknown.
	 */
	public static long getMediaDuration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A missing duration or a non-numeric value both end as 0.
			return d != null ? Long.parseLong(d) : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private static String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				// Each byte is masked and written as two lowercase hex digits, for example -1
				// becomes "ff", so 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// The streams are neither flushed nor closed here; the caller owns them.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
