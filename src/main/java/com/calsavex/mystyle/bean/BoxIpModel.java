package com.calsavex.mystyle.bean;

/**
 * The box's addresses as reported to the server: LAN (eth0) IP, hotspot IP and hotspot SSID.
 */
public class BoxIpModel {
	private String ip;
	private String wifiIP;
	private String wifiSSID;

	public BoxIpModel(String ip, String wifiIP, String wifiSSID) {
		this.ip = ip;
		this.wifiIP = wifiIP;
		this.wifiSSID = wifiSSID;
	}

	public String getIp() {
		return ip;
	}

	public String getWifiIP() {
		return wifiIP;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	@Override
	public String toString() {
		return "ip=" + ip + ", wifiIP=" + wifiIP + ", wifiSSID=" + wifiSSID;
	}
}
