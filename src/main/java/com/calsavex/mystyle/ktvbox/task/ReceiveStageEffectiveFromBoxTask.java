/*
 * Sends a stage effect choice for a box, given as a box id, an effect id and a charset, and
 * returns whether the server accepted it. The path is relative with no Constants.REQUEST_URL
 * prefix, and init sets needRestart for the base class.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 
 * 设置道具效果
 */

public class ReceiveStageEffectiveFromBoxTask extends FenteriaTask<Boolean> {



	public static class ReceiveStageEffectiveFromBoxRequest extends FenteriaRequest {
		private static final long serialVersionUID = 4213082947743650512L;
		public String boxId;
		public String effectiveId;
		public String charset;

		public ReceiveStageEffectiveFromBoxRequest(String boxId, String effectiveId, String charset) {
			this.boxId = boxId;
			this.charset = charset;
			this.effectiveId = effectiveId;
		}
	}

	/**
	 * Takes any FenteriaRequest; ReceiveStageEffectiveFromBoxRequest is the nested type that
	 * carries the three fields.
	 */
	public ReceiveStageEffectiveFromBoxTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	public ReceiveStageEffectiveFromBoxTask(Context context, FenteriaRequest request, OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "/propHandler/receiveStageEffectiveFromBox";
	}

	@Override
	protected void init() {
		needRestart = true;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// optString reads a missing status as an empty string, so only status "1" yields true.
		return json.optJSONObject("items").optString("status").equals("1");
	}

}
