// Stand-in for the Umeng analytics SDK's MobclickAgent (a cloud analytics service): every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void reportError(Context context, String error) {
	}
}
