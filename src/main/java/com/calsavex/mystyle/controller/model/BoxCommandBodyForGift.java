/*
 * Read-only holder for a gift request's action and position ints, exposed through getters only.
 */
package com.calsavex.mystyle.controller.model;

/**
 * 送礼物请求的类型
 */
public class BoxCommandBodyForGift {

	private int action;
	private int position;

	public int getAction() {
		return action;
	}

	public int getPosition() {
		return position;
	}
}
