/*
 * Parses an upload-token response into status, requestId and one Token per element of the tokens
 * array, kept in array order.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TokenModel extends AbsModel {

	public int status;

	public String requestId;

	public ArrayList<Token> token_list;

	public TokenModel(JSONObject json) {
		status = json.optInt("status");
		requestId = json.optString("requestId");

		// token_list stays null when tokens is absent or not an array, while an empty array gives
		// an empty list, so callers must tell null from empty.
		if (json.has("tokens")) {
			JSONArray tokens = json.optJSONArray("tokens");
			if (null != tokens) {
				token_list = new ArrayList<Token>();
				for (int i = 0; i < tokens.length(); i++) {
					token_list.add(new Token(tokens.optJSONObject(i)));
				}
			}
		}
	}

}
