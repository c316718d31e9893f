/*
 * Fetches every stage effect for a store from the propHandler getAllStageEffective path and maps
 * the full reply with Gson into a BaseBoxModel wrapping a list of Effective.
 * GetAllStageEffectiveRequest carries the store id. praseJson makes no field checks, so whatever
 * shape Gson reads goes to the listener as is.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.Effective;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.List;

import org.json.JSONObject;

public class GetAllStageEffectiveTask extends
		FenteriaTask<BaseBoxModel<List<Effective>>> {

	public GetAllStageEffectiveTask(
			Context context,
			FenteriaRequest request,
			OnTaskCompleteListener<BaseBoxModel<List<Effective>>> completeListener) {
		super(context, request, completeListener);
	}

	/**
	 * init is overridden with an empty body, so the base implementation is not invoked and no
	 * request flags are set.
	 */
	@Override
	protected void init() {
	}

	@Override
	protected String getApiMethodName() {
		return "/propHandler/getAllStageEffective";
	}

	@Override
	protected BaseBoxModel<List<Effective>> praseJson(JSONObject jsonObject)
			throws Throwable {
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<List<Effective>> effective = gson.fromJson(
				jsonStr,
				new TypeToken<BaseBoxModel<List<Effective>>>() {
				}.getType());
		return effective;
	}

	public static class GetAllStageEffectiveRequest extends FenteriaRequest {
		private static final long serialVersionUID = 5682275085779437823L;

		public GetAllStageEffectiveRequest(String storeId) {
			this.storeId = storeId;
		}

		public String storeId;
	}

}
