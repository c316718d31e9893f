/*
 * Notifies the server that a box's song list has changed, sending the box, the group, the song ids
 * and the source, and reports success without reading the reply. There is no constructor, so
 * callers fill the public request fields.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 
 * 点歌名单同步通知
 */

public final class SynchronizeVodListTask extends FenteriaTask<Boolean> {

	public static final class SynchronizeVodListRequest extends FenteriaRequest {

		public String boxId;

		public String groupId;
		public String songIds;
		public int source;// 音源 1：加密歌曲 2：没加密歌曲

	}

	public SynchronizeVodListTask(Context context, SynchronizeVodListRequest request) {
		super(context, request);
	}

	public SynchronizeVodListTask(Context context, SynchronizeVodListRequest request,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/synchronizeVodList";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// Returns true for any body, so success only shows that parsing was reached.
		return true;
	}

}
