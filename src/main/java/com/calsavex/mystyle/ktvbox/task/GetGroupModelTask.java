/*
 * Fetches temp/temp.json by GET from the "mediaUrl" base in Constants.SERVER_URLS, with no request
 * object, and returns the reply's "items" value as a string.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import org.json.JSONObject;

public final class GetGroupModelTask extends FenteriaTask<String> {

	public GetGroupModelTask(Context context) {
		super(context, null);
	}

	public GetGroupModelTask(Context context,
			OnTaskCompleteListener<String> completeListener) {
		super(context, null, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.SERVER_URLS.get("mediaUrl") + "temp/temp.json";
	}

	@Override
	protected String praseJson(JSONObject json) {
		// optString returns "" when items is absent. A nested object or array comes back as its
		// JSON text.
		String items = json.optString("items");
		return items;
	}

	@Override
	protected void init() {
		needRestart = true;
		method_type = HttpManger.MethodType.get;
	}
}
