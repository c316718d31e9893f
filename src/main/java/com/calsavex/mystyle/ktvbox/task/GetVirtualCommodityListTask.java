/*
 * Fetches the virtual commodity list and returns the items value as raw text, leaving parsing to
 * the caller.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaTask;

import org.json.JSONObject;

public final class GetVirtualCommodityListTask extends FenteriaTask<String> {

	public GetVirtualCommodityListTask(Context context) {
		super(context, null);
	}

	@Override
	protected String getApiMethodName() {
		return "/commodityHandler/getVirtualCommodityList";
	}

	@Override
	protected void init() {
		needLast = true;
	}

	@Override
	protected String praseJson(JSONObject json) {
		// optString returns an object or array as its JSON text, and returns an empty string when
		// items is absent.
		return json.optString("items");
	}
}
