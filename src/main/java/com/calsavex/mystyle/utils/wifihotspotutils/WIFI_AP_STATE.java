/*
 * Lifecycle states of a Wi-Fi access point, including failure.
 */
package com.calsavex.mystyle.utils.wifihotspotutils;

public enum WIFI_AP_STATE {
	WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
}
