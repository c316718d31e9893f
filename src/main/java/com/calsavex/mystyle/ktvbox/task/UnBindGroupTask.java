/*
 * Unbinds a device from its group, with the device id as the only request field, and reports
 * success without reading the reply. The sole constructor requires a listener and sets needToast.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @ClassName: UnBindGroupTask
 * @Description:解除设备与群组的绑定
 * 
 */
public final class UnBindGroupTask extends FenteriaTask<Boolean> {

	public static final class UnBindGroupRequest extends FenteriaRequest {
		public String deviceId;

		public UnBindGroupRequest(String deviceId) {
			this.deviceId = deviceId;
		}

	}

	public UnBindGroupTask(Context context, FenteriaRequest request,
						   OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
		needToast = true;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/unbinding";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// Returns true for any body, so the listener learns only that parsing was reached.
		return true;
	}

}
