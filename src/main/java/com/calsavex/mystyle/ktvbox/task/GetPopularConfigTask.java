/*
 * Fetches popularity level settings from vod/getPopularConfig and maps the reply with Gson into
 * BaseBoxModel<LevelList>. As a side effect it stores the level list in the static
 * Constants.list_level. init keeps the base setup by calling super.init first, then sets needLast
 * and needRestart.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.LevelList;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class GetPopularConfigTask extends FenteriaTask<BaseBoxModel<LevelList>> {

	public GetPopularConfigTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<BaseBoxModel<LevelList>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/getPopularConfig";
	}

	@Override
	protected void init() {
		super.init();
		needLast = true;
		needRestart = true;
	}

	@Override
	protected BaseBoxModel<LevelList> praseJson(JSONObject jsonObject)
			throws Throwable {
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();

		BaseBoxModel<LevelList> baseBoxModel = gson.fromJson(jsonStr,
				new TypeToken<BaseBoxModel<LevelList>>() {
				}.getType());
		// Every successful parse replaces the shared static list, so code reading
		// Constants.list_level sees the levels from the latest reply.
		Constants.list_level = baseBoxModel.getItems().getList();
		return baseBoxModel;
	}
}
