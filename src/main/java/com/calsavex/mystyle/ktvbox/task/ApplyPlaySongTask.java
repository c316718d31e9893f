/*
 * Asks the vod applyPlaySong endpoint under Constants.REQUEST_URL on behalf of a device and
 * returns the "uid" string from the reply's "items" object. ApplyPlaySongRequest carries the
 * device id. praseJson turns the JSON reply into the String result given to the listener, or null
 * when the reply or items is empty.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class ApplyPlaySongTask extends FenteriaTask<String> {

	public ApplyPlaySongTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<String> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/applyPlaySong";
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		if (jsonObject == null)
			return null;
		JSONObject data = jsonObject.getJSONObject("items");
		// With items as {} the result is null. If items has fields but no "uid", getString throws
		// a JSONException instead.
		if (data != null && data.length() > 0) {
			return data.getString("uid");
		}
		return null;
	}

	public static final class ApplyPlaySongRequest extends FenteriaRequest {

		private static final long serialVersionUID = 5882610540434372723L;

		public ApplyPlaySongRequest(String deviceId) {
			this.deviceId = deviceId;
		}

		public String deviceId;
	}
}
