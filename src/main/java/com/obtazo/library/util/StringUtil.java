/*
 * Tells whether a string has no characters; whitespace-only strings count as non-empty.
 */
package com.obtazo.library.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
