// Stand-in for the Bugly crash-reporting SDK's CrashReport (a cloud service): every call does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}

	public static void postCatchedException(Throwable throwable) {
	}
}
