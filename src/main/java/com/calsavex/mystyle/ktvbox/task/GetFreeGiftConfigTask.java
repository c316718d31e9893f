/*
 * Fetches the free gift configuration with no request object and stores the reply's "items" object
 * as JSON text in preferences under "freegiftkeys". The result passed to the listener is always an
 * empty string.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.PreferencesUtil;

import org.json.JSONObject;

public final class GetFreeGiftConfigTask extends FenteriaTask<String> {

	public GetFreeGiftConfigTask(Context context,
			OnTaskCompleteListener<String> completeListener) {
		super(context, null, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return "/commodityHandler/getFreeGiftConfig";
	}

	@Override
	protected void init() {
		needLast = true;
		needRestart = true;
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		// optJSONObject gives null for a missing or non-object items, and then no preference is
		// written.
		JSONObject items = jsonObject.optJSONObject("items");
		if(items != null){
			PreferencesUtil.writeString("freegiftkeys", items.toString());
		}
		return "";
	}

}
