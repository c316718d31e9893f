/*
 * Sends an unbind request carrying a device id to the box destroy endpoint, with the request and
 * callback flow inherited from FenteriaTask. The response body is never read, so any response that
 * reaches parsing reports true.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class UnBindTask extends FenteriaTask<Boolean> {

	public UnBindTask(Context context, DeviceId request, OnTaskCompleteListener<Boolean> completeListener) {
		super(context, request, completeListener);
	}

	public UnBindTask(Context context, DeviceId request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/destroy";
	}

	@Override
	protected Boolean praseJson(JSONObject object) throws Throwable {
		return true;
	}
	
	@Override
	protected void init() {
		// Turns on the inherited toast flag; when the toast appears is decided by the base class.
		needToast=true;
	}
	
	public static class DeviceId extends FenteriaRequest{
		public String deviceId;
		public DeviceId(String deviceId){
			this.deviceId = deviceId;
		}
	}

}
