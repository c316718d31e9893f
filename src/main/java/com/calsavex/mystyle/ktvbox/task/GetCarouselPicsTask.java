/*
 * Requests carousel pictures from box/getCarouselPics under Constants.REQUEST_URL and maps the
 * reply with Gson into BaseBoxModel<AdvEntity>. The listener-free constructor serves callers that
 * need no callback. In either case praseJson turns the raw reply into the result.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.AdvEntity;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetCarouselPicsTask extends FenteriaTask<BaseBoxModel<AdvEntity>> {

	public GetCarouselPicsTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<BaseBoxModel<AdvEntity>> completeListener) {
		super(context, request, completeListener);
	}

	public GetCarouselPicsTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getCarouselPics";
	}

	@Override
	protected BaseBoxModel<AdvEntity> praseJson(JSONObject jsonObject)
			throws Throwable {
		// Logs the full raw reply at info level under the "jitx" tag before parsing, so toString
		// runs twice for each reply.
		Log.i("jitx", "GetCarouselPics:" + jsonObject.toString());
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<AdvEntity> advList = gson.fromJson(jsonStr,
				new TypeToken<BaseBoxModel<AdvEntity>>() {
				}.getType());
		return advList;
	}

}
