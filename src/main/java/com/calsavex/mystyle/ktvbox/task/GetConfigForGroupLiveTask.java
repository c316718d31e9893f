/*
 * Fetches group-live configuration for a box from the groupHandler getConfigForGroupLive path and
 * returns the "items" part of the reply as a string-to-string map. Gson reads the reply into
 * BaseBoxModel<HashMap<String,String>>, and only the map is passed on. The three public constants
 * are key strings, such as "playVideoUrl", that can be used with get on that map.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.HashMap;

import org.json.JSONObject;

public class GetConfigForGroupLiveTask extends
		FenteriaTask<HashMap<String, String>> {

	public GetConfigForGroupLiveTask(Context context, FenteriaRequest request) {
		super(context, request);
	}
	public GetConfigForGroupLiveTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<HashMap<String, String>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return "/groupHandler/getConfigForGroupLive";
	}

	@Override
	protected HashMap<String, String> praseJson(JSONObject jsonObject)
			throws Throwable {
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<HashMap<String, String>> rtmpUrls = gson
				.fromJson(
						jsonStr,
						new TypeToken<BaseBoxModel<HashMap<String, String>>>() {
						}.getType());
		// Only the map from getItems reaches the listener. Any other fields Gson read into the
		// wrapper are dropped here.
		return rtmpUrls.getItems();
	}

	/**
	 * Each constant's value is the literal key as it appears inside the reply's items object.
	 */
	public static final String RTMP_UPLOAD_VIDEO_URL_4_H5 = "uploadVideoUrl4H5";
	public static final String RTMP_UPLOAD_VIDEO_URL = "uploadVideoUrl";
	public static final String RTMP_PLAY_VIDEO_URL = "playVideoUrl";

	public static final class GetConfigForGroupLiveTaskRequest extends
			FenteriaRequest {

		public GetConfigForGroupLiveTaskRequest(String boxId) {
			this.boxId = boxId;
		}

		public String boxId;

	}

}
