package com.calsavex.mystyle.abs;

import com.obtazo.library.abs.AbsDBModel;

import org.json.JSONObject;

/**
 * Base of the app's DB models; uid (from AbsDBModel) is the row key.
 */
public abstract class FenteriaModel extends AbsDBModel {
	private static final long serialVersionUID = -5803207712640541930L;

	public FenteriaModel() {
	}

	public FenteriaModel(JSONObject json) {
		super(json);
	}
}
