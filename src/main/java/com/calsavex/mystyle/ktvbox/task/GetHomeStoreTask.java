/*
 * Gets the home store from box/getHomeStore under Constants.REQUEST_URL and builds a KtvInfo from
 * the "store" object nested in the reply's "items". GetHomeStoreRequest adds no fields of its own.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetHomeStoreTask extends FenteriaTask<KtvInfo> {

	public GetHomeStoreTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<KtvInfo> completeListener) {
		super(context, request, completeListener);
	}

	public GetHomeStoreTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getHomeStore";
	}

	@Override
	protected KtvInfo praseJson(JSONObject jsonObject) throws Throwable {
		// A missing "store" inside items passes null to the KtvInfo constructor.
		return new KtvInfo(
				jsonObject.optJSONObject("items").optJSONObject("store"));
	}

	public static class GetHomeStoreRequest extends FenteriaRequest {

		public GetHomeStoreRequest() {
			super();
		}

	}

}
