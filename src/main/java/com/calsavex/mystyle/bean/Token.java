/*
 * Upload token built from one JSON object. Missing keys give 0 for type and the empty string for
 * the text fields, and file is never read from JSON, so it stays null until assigned.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import java.io.File;

import org.json.JSONObject;

public class Token extends AbsModel {

	public File file;
	public int type;
	public String token;
	public String fileName;
	public String uploadUrl;

	public Token(JSONObject json) {
		this.type = json.optInt("type");
		this.token = json.optString("token");
		this.fileName = json.optString("fileName");
		this.uploadUrl = json.optString("uploadUrl");
	}

}
