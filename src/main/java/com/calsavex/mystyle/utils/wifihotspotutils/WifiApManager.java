/*
 * Wraps the system WifiManager in a singleton built on first use from the application context.
 * Hotspot calls go through invoke, which looks up a public WifiManager method by name and turns
 * any failure into null. The callers map that null to false, WIFI_AP_STATE_FAILED or a null
 * configuration. Turning plain Wi-Fi on and off uses WifiManager directly.
 */
package com.calsavex.mystyle.utils.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.obtazo.library.abs.AbsApplication;

/**
 * The room's Wi-Fi hotspot. The hotspot calls of WifiManager are hidden, so they go through
 * reflection; where the platform lacks one, the call reports false / FAILED.
 */
public final class WifiApManager {

	private static WifiApManager instance;

	private final WifiManager mWifiManager;

	private WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Synchronized so that two threads calling it at the same time can't each build an instance.
	 */
	public static synchronized WifiApManager getInstance() {
		if (instance == null) {
			instance = new WifiApManager(AbsApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Fills in only the key and auth fields of the chosen type; with TYPE_NO_PASSWORD the password
	 * is ignored.
	 */
	public WifiConfiguration createWifiInfo(String ssid, String password, WIFI_AP_AUTH_TYPE type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		switch (type) {
		case TYPE_NO_PASSWORD:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case TYPE_WEP:
			config.wepKeys[0] = password;
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case TYPE_WPA:
			config.preSharedKey = password;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			break;
		}
		return config;
	}

	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		Object result = invoke("setWifiApEnabled", new Class<?>[] { WifiConfiguration.class, boolean.class }, config, enabled);
		// result is null whenever the reflective call failed, so the configuration is saved only
		// when enabling and a config was given.
		if (result == null && enabled && config != null) {
			// API 26+ has no setWifiApEnabled: the hotspot's name and password are all it can be given
			invoke("setWifiApConfiguration", new Class<?>[] { WifiConfiguration.class }, config);
		}
		// Reports false whenever setWifiApEnabled itself failed, even if the configuration was
		// then saved.
		return Boolean.TRUE.equals(result);
	}

	public boolean isWifiApEnabled() {
		return Boolean.TRUE.equals(invoke("isWifiApEnabled", new Class<?>[0]));
	}

	/**
	 * The platform codes 10..14 map in order onto WIFI_AP_STATE.
	 */
	public WIFI_AP_STATE getWifiApState() {
		Object state = invoke("getWifiApState", new Class<?>[0]);
		if (state instanceof Integer) {
			// 13 % 10 = 3 selects the fourth constant; any index past the enum's size falls
			// through to FAILED.
			int index = ((Integer) state) % 10;
			if (index < WIFI_AP_STATE.values().length) {
				return WIFI_AP_STATE.values()[index];
			}
		}
		return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
	}

	public WifiConfiguration getWifiApConfiguration() {
		return (WifiConfiguration) invoke("getWifiApConfiguration", new Class<?>[0]);
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public void setWifiEnabled(boolean enabled) {
		mWifiManager.setWifiEnabled(enabled);
	}

	/**
	 * getMethod finds public methods only; a missing method, wrong arguments or an exception
	 * thrown by the call itself are all printed and returned as null.
	 */
	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			return WifiManager.class.getMethod(name, types).invoke(mWifiManager, args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
