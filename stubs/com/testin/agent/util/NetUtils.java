// Stand-in for part of the Testin crash-reporting SDK (not on Maven Central), used by the project's own
// com.testin.agent.crash.CrashHandler and ReportThread:
// the network state and the report server's address (system property ktvbox.crashUrl, default the
// backend: ktvbox.requestUrl, else the local backend stand-in).
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getUrl(String path) {
		return System.getProperty("ktvbox.crashUrl", System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:18000")) + path;
	}
}
