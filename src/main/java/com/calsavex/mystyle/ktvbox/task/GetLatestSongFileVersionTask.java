/*
 * Calls the same song/getLatestSongFileVersion endpoint for a box and returns the "version" value
 * from the reply's items object. Unlike the fileVersion reader, it supplies no fallback value.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class GetLatestSongFileVersionTask extends FenteriaTask<String> {

	public GetLatestSongFileVersionTask(Context context,
			GetLatestSongFileVersionRequest request,
			OnTaskCompleteListener<String> completeListener) {
		super(context, request, completeListener);
	}

	public GetLatestSongFileVersionTask(Context context,
			GetLatestSongFileVersionRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/song/getLatestSongFileVersion";
	}

	@Override
	protected String praseJson(JSONObject json) throws Throwable {
		JSONObject items = json.optJSONObject("items");
		// optString returns "" when version is absent, so a reply with items {} yields an empty
		// string rather than "0".
		return items.optString("version");
	}

	public static final class GetLatestSongFileVersionRequest extends
			FenteriaRequest {
		public GetLatestSongFileVersionRequest(String boxId) {
			this.boxId = boxId;
		}

		public String boxId;

	}
}
