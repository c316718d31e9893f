/*
 * Enumerates the song console command types. Each has an int code and a label, and
 * getBoxCommandBodyForOperateTypeByValue resolves a command from its code. The setters mutate the
 * shared constants, so later lookups see the change.
 */
package com.calsavex.mystyle.controller.model;

/**
 * 点歌台指令参数
 */
public enum BoxCommandBodyForOperateType {

	/**
	 * Codes 1 to 9 map to single operations, and 99 (MULTI) stands for a batch of several
	 * commands.
	 */
	ADD(1, "点歌"), NEXT(2, "切歌"), REPLAY(3, "重唱"), MUTE(4, "静音"), TOP(5, "置顶"), DELETE(6, "删除"), RESUME_OR_PAUSE(7, "播放/暂停"), RECORDED_VIDEO_OPEN(8, "录像回放"), RECORDED_VIDEO_CLOSE(9, "录像关闭"), MULTI(99, "多个指令");

	private String description;
	private int value;

	private BoxCommandBodyForOperateType(int value, String description) {
		this.description = description;
		this.value = value;
	}

	private BoxCommandBodyForOperateType(String description, int value) {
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

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Returns null for any code not listed, for example 10, so callers must handle a missing
	 * command.
	 */
	public static BoxCommandBodyForOperateType getBoxCommandBodyForOperateTypeByValue(int value) {
		for (BoxCommandBodyForOperateType operateType : BoxCommandBodyForOperateType.values()) {
			if (operateType.getValue() == value)
				return operateType;
		}
		return null;
	}
}
