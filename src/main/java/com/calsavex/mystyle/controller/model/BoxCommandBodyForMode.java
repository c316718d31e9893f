package com.calsavex.mystyle.controller.model;

/**
 * 模式切换指令: {"mode":n}; mode is a BoxCommandBodyForModeType value.
 */
public class BoxCommandBodyForMode {
	private int mode;

	public int getMode() {
		return mode;
	}
}
