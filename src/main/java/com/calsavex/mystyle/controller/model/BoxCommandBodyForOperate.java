package com.calsavex.mystyle.controller.model;

/**
 * 点歌台指令: {"type":n,"item":{...}}; type is a BoxCommandBodyForOperateType value.
 */
public class BoxCommandBodyForOperate<T> {
	private int type;
	private T item;

	/**
	 * item stays null with this constructor.
	 */
	public BoxCommandBodyForOperate(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public T getItem() {
		return item;
	}
}
