/*
 * Model of one recording with public name, path, author and sending fields. The JSON constructor
 * hands the object to FenteriaModel, and isSending is a boxed Boolean, so it stays null until set.
 */
package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.abs.FenteriaModel;

import org.json.JSONObject;

public final class Record extends FenteriaModel {
	private static final long serialVersionUID = 6673376391577499787L;

	public String name; // 录音文件名
	public String path; // 文件路径
	public String author; // 录音发布者
	public Boolean isSending; // 发送状态

	public Record() {
	}

	public Record(JSONObject json) {
		super(json);
	}

}
