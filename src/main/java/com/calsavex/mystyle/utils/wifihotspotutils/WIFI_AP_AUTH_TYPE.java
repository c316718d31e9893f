package com.calsavex.mystyle.utils.wifihotspotutils;

/**
 * Hotspot password kinds, from none to WPA/WPA2.
 */
public enum WIFI_AP_AUTH_TYPE{
	TYPE_NO_PASSWORD,//无密码
	TYPE_WEP,//WEP密码
	TYPE_WPA,	//WPA或者WPA2密码
}
