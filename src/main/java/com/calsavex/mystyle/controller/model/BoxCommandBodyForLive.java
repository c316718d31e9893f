/*
 * Models a live video request. type selects pulling (FOR_PLAY) or pushing (FOR_PUBLISH) a stream,
 * and position is an optional string, since the one-argument constructor leaves it null.
 * DisplayType maps string codes to on-screen placements and finds a placement by its code.
 */
package com.calsavex.mystyle.controller.model;

/**
 * 实时视频的类型
 */
public class BoxCommandBodyForLive {
	public static final int FOR_PLAY = 1;// 用于拉流
	public static final int FOR_PUBLISH = 2;// 用于推流

	private int type;
	private String position;

	public BoxCommandBodyForLive(int type) {
		this.type = type;
	}

	public BoxCommandBodyForLive(int type, String position) {
		this.type = type;
		this.position = position;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public enum DisplayType {
		/**
		 * Codes run from "0" (off) through "6" (right side). Lookups compare these strings, not
		 * the ordinal.
		 */
		LIVE_DISPLAY_OFF("0", "关闭"), LIVE_DISPLAY_TOP_LEFT("1", "左上"), LIVE_DISPLAY_TOP_RIGHT("2", "右上"), LIVE_DISPLAY_BOTTOM_LEFT("3", "左下"), LIVE_DISPLAY_BOTTOM_RIGHT("4", "右下"), LIVE_DISPLAY_CENTER("5", "全屏"), LIVE_DISPLAY_RIGHT("6", "右侧");

		private String description;
		private String value;

		private DisplayType(String value, String description) {
			this.description = description;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Linear scan using equals on each constant's code, so an unknown code such as "7" or a
		 * null argument returns null. Callers must check for null.
		 */
		public static DisplayType getBoxCommandLiveDisplayByValue(String value) {
			for (DisplayType modeType : DisplayType.values()) {
				if (modeType.getValue().equals(value))
					return modeType;
			}
			return null;
		}
	}
}
