/*
 * Asks song/getLatestSongFileVersion for a box's song file version and returns it as a string. The
 * result is "0" whenever the reply has no items object or no fileVersion key.
 * GetKfunLastestSongFileTask is the request type here and carries the box id.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetKfunLatestSongFileVersion extends FenteriaTask<String> {

	public GetKfunLatestSongFileVersion(Context context, FenteriaRequest request,
			OnTaskCompleteListener<String> completeListener) {
		super(context, request, completeListener);
	}

	public GetKfunLatestSongFileVersion(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/song/getLatestSongFileVersion";
	}

	@Override
	protected String praseJson(JSONObject jsonObject) throws Throwable {
		JSONObject data = jsonObject.optJSONObject("items");
		if (data == null)
			return "0";
		// For example, items {"fileVersion":"12"} gives "12" and items {} gives "0".
		return data.optString("fileVersion", "0");
	}

	public static final class GetKfunLastestSongFileTask extends FenteriaRequest {
		public GetKfunLastestSongFileTask(String boxId) {
			this.boxId = boxId;
		}

		public String boxId;
	}
}
