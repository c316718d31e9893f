/*
 * Saves details of a demo video from a box, namely its name, path, size, time and author under a
 * device id, and reports whether the server stored them. Callers fill the public request fields
 * directly, and init sets needRestart for the base class.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;
import android.util.Log;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 示范视频信息保存
 * 
 * 
 */
public final class ReceiveBoxVideoTask extends FenteriaTask<Boolean> {

	public ReceiveBoxVideoTask(Context context, FenteriaRequest request, OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	public ReceiveBoxVideoTask(Context context, FenteriaRequest request) {
		super(context, request);

	}

	public static final class ReceiveBoxVideoRequest extends FenteriaRequest {

		public String deviceId;
		public String name;
		public String path;
		public long size;
		public long time;
		public String author;

	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/receiveBoxVideo";
	}

	@Override
	protected void init() {
		needRestart = true;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// Logs the full reply at info level before parsing, so the server's answer can be traced.
		Log.i("nero", "ReceiveBoxVideoTask:"+json.toString());
		// The throwing getters make a reply without items or status fail with a JSONException;
		// only status "1" yields true.
		return json.getJSONObject("items").getString("status").equals("1");
	}

}
