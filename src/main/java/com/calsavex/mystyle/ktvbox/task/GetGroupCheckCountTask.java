/*
 * Gets the invite, apply and total counts for a group from groupHandler getGroupCheckCount and
 * wraps them in GetGroupCheckCountResult. praseJson passes the reply's "items" object to the
 * result's JSON constructor, which reads the three integers with optInt.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetGroupCheckCountTask extends
		FenteriaTask<GetGroupCheckCountTask.GetGroupCheckCountResult> {

	public GetGroupCheckCountTask(Context context, GetGroupCheckCountRequest request,
			OnTaskCompleteListener<GetGroupCheckCountResult> completeListener) {
		super(context, request, completeListener);
	}

	public GetGroupCheckCountTask(Context context, GetGroupCheckCountRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return "/groupHandler/getGroupCheckCount";
	}

	@Override
	protected GetGroupCheckCountResult praseJson(JSONObject json) {
		return new GetGroupCheckCountResult(json.optJSONObject("items"));
	}

	public static final class GetGroupCheckCountRequest extends FenteriaRequest {
		public GetGroupCheckCountRequest(String groupId) {
			this.groupId = groupId;
		}

		public String groupId;

	}
	
	public static final class GetGroupCheckCountResult extends AbsModel {


		public int inviteCount;
		public int applyCount;
		public int totalCount;

		/**
		 * The no-argument constructor leaves all three counts at 0.
		 */
		public GetGroupCheckCountResult() {
			super();
		}

		public GetGroupCheckCountResult(JSONObject json) {
			super(json);
			// optInt gives 0 for a missing or non-numeric key, so absent counts read as 0. For
			// example, {"inviteCount":2} gives 2, 0, 0.
			this.inviteCount = json.optInt("inviteCount");
			this.applyCount = json.optInt("applyCount");
			this.totalCount = json.optInt("totalCount");
		}
	}
}
