/*
 * Queries the groupHandler checkGroupLive path for a group id and maps the whole JSON reply with
 * Gson into BaseBoxModel<GroupLiveCheck>. After mapping, it copies the reply's status into the
 * nested live message, so that object carries its own online value.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class CheckGroupLiveTask extends FenteriaTask<BaseBoxModel<GroupLiveCheck>> {

	public CheckGroupLiveTask(Context context, FenteriaRequest request,
			OnTaskCompleteListener<BaseBoxModel<GroupLiveCheck>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return "/groupHandler/checkGroupLive";
	}

	@Override
	protected BaseBoxModel<GroupLiveCheck> praseJson(JSONObject jsonObject)
			throws Throwable {
		// The reply is turned back into text with toString and parsed by Gson. The anonymous
		// TypeToken keeps the generic GroupLiveCheck type, which a plain class literal would
		// erase.
		Gson gson = new Gson();
		String jsonStr = jsonObject.toString();
		BaseBoxModel<GroupLiveCheck> groupLiveCheck = gson
				.fromJson(
						jsonStr,
						new TypeToken<BaseBoxModel<GroupLiveCheck>>() {
						}.getType());
		// This runs only when a live message is present. A status of "1" sets online to 1, and
		// Integer.parseInt throws NumberFormatException for a status that is not an integer.
		if (groupLiveCheck.getItems().getLiveMessage() != null) {
			groupLiveCheck.getItems().getLiveMessage()
			.setOnline(Integer.parseInt(groupLiveCheck.getItems().getStatus()));
		}
		return groupLiveCheck;
	}

	public static final class CheckGroupLiveTaskRequest extends FenteriaRequest {
		public CheckGroupLiveTaskRequest(String groupid) {
			this.groupid = groupid;
		}

		public String groupid;
	}

}
