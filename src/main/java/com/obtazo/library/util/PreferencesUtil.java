package com.obtazo.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.library.abs.AbsApplication;

/**
 * The app's settings store: the preferences file named after the application, the same one the
 * settings screen (BoxSettingFragment) reads and writes.
 */
public final class PreferencesUtil {

	private PreferencesUtil() {
	}

	public static SharedPreferences getPreferences() {
		return AbsApplication.getInstance().getSharedPreferences(AbsApplication.APPNAME, Context.MODE_PRIVATE);
	}

	/**
	 * "" when the key is absent.
	 */
	public static String readString(String key) {
		return readString(key, "");
	}

	public static String readString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static boolean readBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static int readInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void writeString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static void writeBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static void writeInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}
}
