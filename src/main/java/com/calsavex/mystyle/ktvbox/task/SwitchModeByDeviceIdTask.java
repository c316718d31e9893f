/*
 * Switches a device between the modes chosen by the request type, and returns whether the server
 * reports status "1". Both constructors take any FenteriaRequest; SwitchModeByDeviceIdRequest
 * carries the device id and type.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @ClassName: SwitchModeByDeviceIdTask
 */

public final class SwitchModeByDeviceIdTask extends FenteriaTask<Boolean> {

	public static final class SwitchModeByDeviceIdRequest extends FenteriaRequest {

		public String deviceId;

		public int type; // 0为关闭语音模式和点歌模式1为开启点歌模式2为开启语音模式

		public SwitchModeByDeviceIdRequest(String deviceId, int type) {
			this.deviceId = deviceId;
			this.type = type;
		}

	}

	public SwitchModeByDeviceIdTask(Context context, FenteriaRequest request,
									OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
		// Sets needToast only in the listener constructor; the two-argument constructor leaves it
		// unset.
		needToast = true;
	}

	public SwitchModeByDeviceIdTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/switchModeByDeviceId";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// The "0" default means a reply without status gives false; only "1" gives true.
		return json.optJSONObject("items").optString("status", "0").equals("1");
	}

}
