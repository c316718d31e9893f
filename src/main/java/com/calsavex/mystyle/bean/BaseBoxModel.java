package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

/**
 * Envelope of every box server reply: {"result":"success","errorCode":0,"errMsg":"","items":...}.
 * Parsed whole by Gson; only result "success" means the call went through.
 */
public class BaseBoxModel<T> extends AbsModel {
	private static final long serialVersionUID = 4186652361843620557L;

	private String result;
	private int errorCode;
	private String errMsg;
	private T items;

	public T getItems() {
		return items;
	}
}
