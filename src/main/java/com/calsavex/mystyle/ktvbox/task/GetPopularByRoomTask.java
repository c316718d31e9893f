/*
 * Fetches a room-level popularity list from vod/getPopularByRoom and maps the reply with Gson into
 * BaseBoxModel<CommonList<KtvPlayerModel>>. GetPoPularRequest extends LoadMoreRequest, adds the
 * device id and sets count to 10. GetPopularByKtvTask takes the same request type.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.abs.LoadMoreRequest;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.CommonList;
import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetPopularByRoomTask extends
		FenteriaTask<BaseBoxModel<CommonList<KtvPlayerModel>>> {

	public GetPopularByRoomTask(Context context,
			GetPoPularRequest request,
			OnTaskCompleteListener<BaseBoxModel<CommonList<KtvPlayerModel>>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/getPopularByRoom";
	}

	@Override
	protected BaseBoxModel<CommonList<KtvPlayerModel>> praseJson(
			JSONObject jsonObject) throws Throwable {
		// The whole reply is parsed, not only items, so the wrapper's other fields reach the
		// listener too.
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<CommonList<KtvPlayerModel>> baseBoxModel = gson
				.fromJson(
						jsonStr,
						new TypeToken<BaseBoxModel<CommonList<KtvPlayerModel>>>() {
						}.getType());
		return baseBoxModel;
	}

	public static class GetPoPularRequest extends LoadMoreRequest {

		public String deviceId;

		public GetPoPularRequest(String deviceId) {
			super();
			this.deviceId = deviceId;
			// This assignment comes after super(), so count is 10 on every request built here,
			// whatever default LoadMoreRequest sets.
			this.count=10;
		}

	}
}
