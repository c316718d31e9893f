/*
 * Requests part of the song list for one device, selected by deviceId together with start and
 * count. It deserializes the whole reply with Gson into BaseBoxModel<VodList>. The two
 * constructors differ only in whether a completion listener is attached, and the URL is built from
 * Constants.REQUEST_URL.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.VodList;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetVodListByDeviceIdTask extends
		FenteriaTask<BaseBoxModel<VodList>> {

	public static final class GetVodListByDeviceIdRequest extends
			FenteriaRequest {
		private static final long serialVersionUID = 366769325084510292L;
		public int count;
		public String deviceId;
		public int start;

		/**
		 * Arguments come in the order deviceId, start, count, which differs from the field order.
		 * For example, (id, 20, 10) sets start to 20 and count to 10.
		 */
		public GetVodListByDeviceIdRequest(String deviceId, int start, int count) {
			this.count = count;
			this.deviceId = deviceId;
			this.start = start;
		}

	}

	public GetVodListByDeviceIdTask(Context context,
			GetVodListByDeviceIdRequest request) {
		super(context, request);
	}

	public GetVodListByDeviceIdTask(Context context,
			GetVodListByDeviceIdRequest request,
			OnTaskCompleteListener<BaseBoxModel<VodList>> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/getVodListByDeviceId";
	}

	@Override
	protected BaseBoxModel<VodList> praseJson(JSONObject json) throws Throwable {
		// Serializes the org.json object back to a string because Gson parses text. The TypeToken
		// keeps the VodList type argument, so the payload is not read as a generic map.
		BaseBoxModel<VodList> list = new Gson().fromJson(json.toString(),
				new TypeToken<BaseBoxModel<VodList>>() {
				}.getType());
		return list;
	}

}
