/*
 * Fetches a string-to-string map from the box server-parameters endpoint with a POST that sends no
 * request object, and returns it wrapped in BaseBoxModel. init sets the method and restart flag
 * for the base class, and praseJson converts the reply with Gson.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import java.util.HashMap;

import org.json.JSONObject;

public final class GetServerUrlsTask extends FenteriaTask<BaseBoxModel<HashMap<String, String>>> {

	public GetServerUrlsTask(Context context,
							 OnTaskCompleteListener<BaseBoxModel<HashMap<String, String>>> listener) {
		// Passes null as the request because this call sends no parameters of its own.
		super(context, null, listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getServerParameters";
	}

	@Override
	protected void init() {
		method_type = HttpManger.MethodType.post;
		needRestart = false;
	}

	@Override
	protected BaseBoxModel<HashMap<String, String>> praseJson(JSONObject json) throws Throwable {
		// The anonymous TypeToken subclass keeps the nested generic type, so Gson builds a
		// HashMap<String, String> inside the model. The org.json object is turned back into text
		// first because Gson reads strings, not JSONObject.
		BaseBoxModel<HashMap<String, String>> serverUrls = new Gson().fromJson(
				json.toString(), new TypeToken<BaseBoxModel<HashMap<String, String>>>() {
				}.getType());
		return serverUrls;
	}

}
