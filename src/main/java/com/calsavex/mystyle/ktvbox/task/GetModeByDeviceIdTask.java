/*
 * Looks up a box's mode by device id from box/getModeByDeviceId and returns the integer "mode"
 * from the reply's items. init sets needRestart, and GetModeByDeviceIdRequest carries the device
 * id.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetModeByDeviceIdTask extends FenteriaTask<Integer> {

	public GetModeByDeviceIdTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<Integer> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getModeByDeviceId";
	}

	@Override
	protected void init() {
		needRestart = true;
	}

	@Override
	protected Integer praseJson(JSONObject jsonObject) throws Throwable {
		// getJSONObject and getInt throw JSONException when items or mode is missing. getInt also
		// accepts a numeric string, so "2" returns 2.
		JSONObject jsonOjb = jsonObject.getJSONObject("items");
		int mode = jsonOjb.getInt("mode");
		return mode;
	}

	public static class GetModeByDeviceIdRequest extends FenteriaRequest {

		public GetModeByDeviceIdRequest(String deviceId) {
			super();
			this.deviceId = deviceId;
		}

		private static final long serialVersionUID = 4644333867710803258L;
		public String deviceId;
	}

}
