package com.calsavex.mystyle.controller.model;

import android.media.AudioManager;

/**
 * 音量指令参数. The direction is what AudioManager.adjustStreamVolume takes; ADJUST_SAME is the
 * mute toggle.
 */
public enum BoxCommandBodyForVolumeType {

	LOWER(1, AudioManager.ADJUST_LOWER), MUTE(2, AudioManager.ADJUST_SAME), RAISE(3, AudioManager.ADJUST_RAISE);

	private int value;
	private int direction;

	private BoxCommandBodyForVolumeType(int value, int direction) {
		this.value = value;
		this.direction = direction;
	}

	public int getValue() {
		return value;
	}

	public int getDirection() {
		return direction;
	}

	/**
	 * An unknown value returns null.
	 */
	public static BoxCommandBodyForVolumeType getBoxCommandBodyForVolumeTypeByValue(int value) {
		for (BoxCommandBodyForVolumeType volumeType : BoxCommandBodyForVolumeType.values()) {
			if (volumeType.getValue() == value)
				return volumeType;
		}
		return null;
	}
}
