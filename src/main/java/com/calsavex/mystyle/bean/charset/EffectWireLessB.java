/*
 * Effect payload with an index and a duration in seconds.
 */
package com.calsavex.mystyle.bean.charset;

import com.obtazo.library.abs.AbsModel;

public class EffectWireLessB extends AbsModel {
	private static final long serialVersionUID = -1045568547025901969L;
	private int index;
	private short seconds;
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * Stored as a short, so the setter accepts only values from -32768 to 32767, while the getter
	 * widens it to int.
	 */
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(short seconds) {
		this.seconds = seconds;
	}
}
