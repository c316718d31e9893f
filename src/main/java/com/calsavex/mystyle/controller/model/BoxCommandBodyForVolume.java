package com.calsavex.mystyle.controller.model;

/**
 * 音量指令: {"action":n}; action is a BoxCommandBodyForVolumeType value.
 */
public class BoxCommandBodyForVolume {
	private int action;

	public int getAction() {
		return action;
	}
}
