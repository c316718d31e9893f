/*
 * Tells the server that a box has connected to or disconnected from the song-request list, and
 * treats any reply that reaches parsing as success. The request carries the box id and a status,
 * with CLOSED and CONNECTED as its two values.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * @ClassName: 连接／断开VOD名单通知类
 * 
 */
public final class SetBoxLinkVODStatusTask extends FenteriaTask<Boolean> {

	public static final class SetBoxLinkVODStatusRequest extends FenteriaRequest {

		/**
		 * Pass CLOSED or CONNECTED as the status argument; both constants are marked
		 * NotRequestValue.
		 */
		@NotRequestValue
		public static final int CLOSED = 0;
		@NotRequestValue
		public static final int CONNECTED = 1;

		public String boxId;

		public int status; // 连接状态 1：已连接、0：已断开

		public SetBoxLinkVODStatusRequest(int status, String boxId) {
			this.status = status;
			this.boxId = boxId;
		}

	}

	public SetBoxLinkVODStatusTask(Context context, FenteriaRequest request,
								   OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	public SetBoxLinkVODStatusTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/song/setBoxLinkVODStatus";
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// Ignores the body and returns true, so the listener sees success whenever parsing is
		// reached, whatever status the server sends.
		return true;
	}

}
