/*
 * Reports connectivity by asking the system connectivity service, through the application
 * instance, for every network it lists and taking the first one in the CONNECTED state. The
 * availability check and the type lookup both rely on that one scan.
 */
package com.calsavex.mystyle.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.calsavex.mystyle.application.MApplication;

public class NetUtil {
	public static boolean isNetAvailable() {
		NetworkInfo nInfo = getCurrentANetWorkInfo();
		return nInfo != null;
	}

	/**
	 * 取得当前有网络的网络类型
	 * 
	 * @return ConnectivityManager.TYPE_MOBILE,ConnectivityManager.TYPE_WIFI etc
	 */
	public static int getConnectedNetType() {
		NetworkInfo nInfo = getCurrentANetWorkInfo();
		// -1 means no connected network was found.
		return nInfo == null?-1:nInfo.getType();
	}

	public static NetworkInfo getCurrentANetWorkInfo() {

		NetworkInfo result = null;

		ConnectivityManager conMan = (ConnectivityManager) MApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo[] netWorks = conMan.getAllNetworkInfo();
			for (NetworkInfo nInfo : netWorks) {
				if (State.CONNECTED == nInfo.getState()) {
					result = nInfo;
					break;
				}
			}
		}

		return result;
	}

}
