/*
 * Holds a parsed game display command: the position string becomes a DisplayType through
 * getBoxCommandGameDisplayByValue, and url is kept as received.
 */
package com.calsavex.mystyle.controller.model;

/**
 * 游戏显示指令: {"position":"0".."5","url":"..."}.
 */
public class BoxCommandBodyForGameDisplay {
	private String position;
	private String url;

	public String getPosition() {
		return position;
	}

	public String getUrl() {
		return url;
	}

	public enum DisplayType {
		GAME_DISPLAY_OFF("0", "关闭"), GAME_DISPLAY_TOP_LEFT("1", "左上"), GAME_DISPLAY_TOP_RIGHT("2", "右上"), GAME_DISPLAY_BOTTOM_LEFT("3", "左下"), GAME_DISPLAY_BOTTOM_RIGHT("4", "右下"), GAME_DISPLAY_CENTER("5", "全屏");

		private String description;
		private String value;

		private DisplayType(String value, String description) {
			this.description = description;
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * An unknown or null value falls back to GAME_DISPLAY_OFF.
		 */
		public static DisplayType getBoxCommandGameDisplayByValue(String value) {
			// Linear scan over the six constants: "3" matches GAME_DISPLAY_BOTTOM_LEFT, while "7"
			// matches none.
			for (DisplayType displayType : DisplayType.values()) {
				// Every constant has a non-null value, so a null argument makes equals return
				// false instead of throwing.
				if (displayType.getValue().equals(value))
					return displayType;
			}
			return GAME_DISPLAY_OFF;
		}
	}
}
