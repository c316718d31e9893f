// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// the agent's configuration: a 30 s send timeout, online report mode (0).
package com.testin.agent.util;

import android.content.Context;

public class ConfigUtils {

	public static int getTimeout(Context context) {
		return 30000;
	}

	/** 0: send at once; 1: keep reports on the device. */
	public static int getReportMode(Context context) {
		return 0;
	}
}
