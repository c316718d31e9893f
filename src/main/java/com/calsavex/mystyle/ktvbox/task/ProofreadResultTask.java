/*
 * Reports the outcome of a verify run to the box notify-verify-result endpoint, with a status and
 * an optional request id, and returns the server's flag.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 校音结果
 *
 */
public final class ProofreadResultTask extends FenteriaTask<Boolean> {

	public static class ProofreadResult extends FenteriaRequest {
		public String status;
		public String requestId;
		public ProofreadResult(String status,String requestId) {
			this.status = status;
			this.requestId = requestId;
		}
		/**
		 * Leaves requestId null for calls that have no request id.
		 */
		public ProofreadResult(String status) {
			this.status = status;
		}
	}

	public ProofreadResultTask(Context context, ProofreadResult request) {
		super(context, request);
	}

	public ProofreadResultTask(Context context, ProofreadResult request,OnTaskCompleteListener<Boolean> listener) {
		super(context, request,listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/notifyVerifyResult";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {

		// Uses the throwing getters, so a reply without items or without a boolean flag fails the
		// parse with a JSONException instead of returning false.
		return json.getJSONObject("items").getBoolean("flag");
	}
}
