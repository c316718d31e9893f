/*
 * Fetches a KTV-wide popularity list from vod/getPopularByKtv and maps the reply with Gson into
 * BaseBoxModel<CommonList<KtvPlayerModel>>. It reuses GetPopularByRoomTask.GetPoPularRequest as
 * its request, so it sends the same device id and count of 10 as the room-level list.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.CommonList;
import com.calsavex.mystyle.bean.KtvPlayerModel;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetPopularByKtvTask extends
		FenteriaTask<BaseBoxModel<CommonList<KtvPlayerModel>>> {

	public GetPopularByKtvTask(Context context,
			GetPopularByRoomTask.GetPoPularRequest request,
			OnTaskCompleteListener<BaseBoxModel<CommonList<KtvPlayerModel>>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/getPopularByKtv";
	}

	@Override
	protected BaseBoxModel<CommonList<KtvPlayerModel>> praseJson(
			JSONObject jsonObject) throws Throwable {
		// The TypeToken subclass keeps the nested generic types, so Gson builds KtvPlayerModel
		// entries instead of generic maps.
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<CommonList<KtvPlayerModel>> baseBoxModel = gson
				.fromJson(
						jsonStr,
						new TypeToken<BaseBoxModel<CommonList<KtvPlayerModel>>>() {
						}.getType());
		return baseBoxModel;
	}

}
