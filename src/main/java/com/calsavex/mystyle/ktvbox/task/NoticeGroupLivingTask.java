/*
 * Tells the server that a group live session is in progress, sending a live id and the other
 * party's id, and reports success as a Boolean. The path is relative, with no
 * Constants.REQUEST_URL prefix.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 通知群组直播中
 */

public final class NoticeGroupLivingTask extends FenteriaTask<Boolean> {

	public static final class NoticeGroupLivingTaskRequest extends FenteriaRequest {

		public String liveid;
		public String otherId;
		public NoticeGroupLivingTaskRequest(String liveid, String otherId) {
			this.liveid = liveid;
			this.otherId = otherId;
		}
	}

	/**
	 * Takes any FenteriaRequest; the nested NoticeGroupLivingTaskRequest supplies liveid and
	 * otherId.
	 */
	public NoticeGroupLivingTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	public NoticeGroupLivingTask(Context context, FenteriaRequest request,
								 OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "/groupHandler/noticeGroupLiving";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		JSONObject jsonObject = json.optJSONObject("items");
		// Success here is status "0", unlike the tasks that test for "1". Status "0" gives true
		// and "1" gives false; a missing status reads as an empty string and gives false.
		boolean isSuccess = jsonObject.optString("status").equals("0");
		return isSuccess;
	}
}
