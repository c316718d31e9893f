/*
 * Maps the device codes 0 and 1 to two device kinds, each with a fixed description string, and
 * looks a kind up by its code.
 */
package com.calsavex.mystyle.bean.charset;

public enum EffectDeviceType {
	SPRAY(0, "烟雾"),
	FOAM(1, "泡泡");
	
	private int value;
	private String description;
	
	private EffectDeviceType(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Linear scan over the constants; any code other than 0 or 1 returns null.
	 */
	public static EffectDeviceType findEffectDeviceTypeByValue(int value) {
		EffectDeviceType[] list = EffectDeviceType.values();
		for (EffectDeviceType device : list) {
			if (device.getValue() == value) {
				return device;
			}
		}
		
		return null;
	}
}
