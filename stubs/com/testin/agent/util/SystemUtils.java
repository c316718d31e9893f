// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// device state and helpers.
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.crash.AgentGlobals;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SystemUtils {

	private static long markedTime;

	public static boolean isWifiConnected() {
		if (AgentGlobals.context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) AgentGlobals.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Notes the time of the latest report step. */
	public static void markTime(Object tag) {
		markedTime = System.currentTimeMillis();
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
