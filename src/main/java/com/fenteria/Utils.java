/*
 * Null-safe emptiness check: null and zero-length strings both count as empty.
 */
package com.fenteria;

public class Utils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
