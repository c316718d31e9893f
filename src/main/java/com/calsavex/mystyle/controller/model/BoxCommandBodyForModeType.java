/*
 * Enumerates the song console's play modes. Each mode has an int code and a label, and
 * getBoxCommandBodyForOperateTypeByValue finds a mode by its code. The public setters change the
 * shared enum constants themselves.
 */
package com.calsavex.mystyle.controller.model;

/**
 * 点歌台的播放模式
 */
public enum BoxCommandBodyForModeType {

	/**
	 * Codes are not contiguous: 0, 1, 4, 5, 6. Values 2 and 3 match no mode.
	 */
	INIT(0, "关闭"), LIVE(1, "点歌台点歌模式"), LIVE_AND_VOD(4, "直播点歌模式"), VIDEO_AND_VOD(5, "手机点歌模式"), PREVIEW(6, "预览模式");

	private String description;
	private int value;

	private BoxCommandBodyForModeType(int value, String description) {
		this.description = description;
		this.value = value;
	}

	private BoxCommandBodyForModeType(String description, int value) {
		this.description = description;
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Changing a constant's value affects every user, and later lookups match the new number.
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Unlike the other lookups, an unmatched code falls back to INIT instead of null. For example,
	 * 2 returns INIT.
	 */
	public static BoxCommandBodyForModeType getBoxCommandBodyForOperateTypeByValue(int value) {
		for (BoxCommandBodyForModeType modeType : BoxCommandBodyForModeType.values()) {
			if (modeType.getValue() == value)
				return modeType;
		}
		return INIT;
	}
}
