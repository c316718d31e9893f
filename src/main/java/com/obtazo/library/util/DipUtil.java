package com.obtazo.library.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obtazo.library.abs.AbsApplication;

/**
 * dp conversion and screen size of the default display.
 */
public final class DipUtil {

	private DipUtil() {
	}

	private static DisplayMetrics getMetrics() {
		// Used in static initialisers too, before the application may exist.
		AbsApplication app = AbsApplication.getInstance();
		return app != null ? app.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
	}

	public static int getIntDip(float dip) {
		return (int) (dip * getMetrics().density + 0.5f);
	}

	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}
}
