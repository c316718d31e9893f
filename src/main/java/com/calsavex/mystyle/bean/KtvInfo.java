package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

/**
 * A KTV store from the store lists: uid is the storeId sent on bind.
 */
public class KtvInfo extends AbsModel {
	private static final long serialVersionUID = 8531706482331407262L;

	private String uid;
	private String name;

	public KtvInfo(JSONObject json) {
		uid = json.optString("uid");
		name = json.optString("name");
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
