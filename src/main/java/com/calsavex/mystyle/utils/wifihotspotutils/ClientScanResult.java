package com.calsavex.mystyle.utils.wifihotspotutils;

/**
 * A client of the hotspot, from the ARP table.
 */
public class ClientScanResult {
	private String IpAddr;
	private String HWAddr;
	private String Device;
	private boolean isReachable;

	public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
		this.IpAddr = ipAddr;
		this.HWAddr = hWAddr;
		this.Device = device;
		this.isReachable = isReachable;
	}
}
