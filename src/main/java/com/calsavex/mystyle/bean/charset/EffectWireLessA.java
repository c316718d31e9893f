package com.calsavex.mystyle.bean.charset;

import com.obtazo.library.abs.AbsModel;

/**
 * Wireless device effect: deviceType is an EffectDeviceType value (spray or foam).
 */
public class EffectWireLessA extends AbsModel {
	private static final long serialVersionUID = 5047263383208416914L;
	private int deviceType;
	private int index;
	private int seconds;

	public int getDeviceType() {
		return deviceType;
	}

	public int getIndex() {
		return index;
	}

	public int getSeconds() {
		return seconds;
	}
}
