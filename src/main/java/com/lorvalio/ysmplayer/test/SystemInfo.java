/*
 * Holds memory, CPU, identifier and storage values of the device; only setters exist, and toString
 * renders everything on one line.
 */
package com.lorvalio.ysmplayer.test;

import java.util.Arrays;

/**
 * Memory, CPU, ids and storage of the device, filled by InfomationBuilder.
 */
public class SystemInfo {
	/**
	 * Arrays print through Arrays.toString, which gives [a, b] for their contents and null for an
	 * array never set.
	 */
	private String[] totalMemory, cpuInfo;
	private String androidId, deviceId, macAddress;
	private Long[] romMemory, sdcardMemory;
	/**
	 * Printed as uptime; 0 when never set.
	 */
	private long startupTime;

	public void setTotalMemory(String[] totalMemory) { this.totalMemory = totalMemory; }
	public void setAndroidId(String androidId) { this.androidId = androidId; }
	public void setCpuInfo(String[] cpuInfo) { this.cpuInfo = cpuInfo; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
	public void setRomMemory(Long[] romMemory) { this.romMemory = romMemory; }
	public void setSdcardMemory(Long[] sdcardMemory) { this.sdcardMemory = sdcardMemory; }
	public void setStartupTime(long startupTime) { this.startupTime = startupTime; }

	@Override
	public String toString() {
		return "SystemInfo[memory=" + Arrays.toString(totalMemory) + ", androidId=" + androidId
				+ ", cpu=" + Arrays.toString(cpuInfo) + ", deviceId=" + deviceId + ", mac=" + macAddress
				+ ", rom=" + Arrays.toString(romMemory) + ", sdcard=" + Arrays.toString(sdcardMemory)
				+ ", uptime=" + startupTime + "]";
	}
}
