package com.lorvalio.ysmplayer.utils;

import java.io.File;

/**
 * File name parts: "/sdcard/v/take1.mp4" gives full path "/sdcard/v/" and base name "take1".
 */
public final class FilenameUtils {

	private FilenameUtils() {
	}

	// Directory part with its trailing separator, "" when there is none
	public static String getFullPath(String filename) {
		if (filename == null) {
			return null;
		}
		int sep = filename.lastIndexOf(File.separatorChar);
		return filename.substring(0, sep + 1);
	}

	// Name without directory and extension
	public static String getBaseName(String filename) {
		if (filename == null) {
			return null;
		}
		String name = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
