/*
 * Shares one lazily created Handler on the main looper, with synchronized creation, so callers on
 * any thread queue work in order on the main thread.
 */
package com.obtazo.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from any thread.
 */
public final class MainHandlerUtil {
	private static Handler handler;

	private MainHandlerUtil() {
	}

	private static synchronized Handler getHandler() {
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	/**
	 * Returns Handler.post's result, which is false when the queue is quitting.
	 */
	public static boolean post(Runnable r) {
		return getHandler().post(r);
	}

	public static boolean postDelayed(Runnable r, long delayMillis) {
		return getHandler().postDelayed(r, delayMillis);
	}

	public static void removeCallbacks(Runnable r) {
		getHandler().removeCallbacks(r);
	}
}
