/*
 * Sends one player command for a box, a playback mode or control chosen by type, and reports
 * whether the server accepted it. The request has no constructor, so callers fill its public
 * fields directly.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class OperaCommandTask extends FenteriaTask<Boolean>{

	public OperaCommandTask(Context context, OperaCommandRequest request) {
		super(context, request);
	}

	public static final class OperaCommandRequest extends FenteriaRequest {
		public String boxId;
		public int type; // 1：随机播放 2：单曲播放 3：列表循环播放 4：重唱 5：切歌 6：开始 7：暂停 8：原创 ， 9：伴唱
		public String groupId;
		public int source; // 1：加密歌曲 2：没加密歌曲
		/**
		 * Defaults to 1, so callers that never set it still send a value.
		 */
		public int isKtv = 1;
		public String songId;
		public String playerId;
	}

	public OperaCommandTask(Context context, OperaCommandRequest request,OnTaskCompleteListener<Boolean> listener) {
		super(context, request,listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/operaCommand";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		JSONObject jsonObject = json.optJSONObject("items");
		// Returns false when items is missing. optInt also reads a numeric string such as "1", and
		// a missing status gives 0, so only status 1 yields true.
		return jsonObject != null ? jsonObject.optInt("status") == 1 : false;
	}
	
}
