/*
 * Reports song events from the box, such as a finished download, the start or end of playback, or
 * a completed recording, and returns whether the server accepted the report. Callers pick an event
 * from ReceiveBoxMsgBySongType and pass its getValue number as the request type. init sets
 * needRestart for the base class.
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
 * @description 歌曲状态更新
 */
public final class ReceiveBoxMsgBySongTask extends FenteriaTask<Boolean> {

	/**
	 * Pairs each event with the number sent in the request, 1 to 4 in declaration order, plus a
	 * readable description.
	 */
	public enum ReceiveBoxMsgBySongType {
		DOWNLOAD_COMPLETE(1, "下载结束"),
		PLAY_START(2, "开始播放"),
		PLAY_END(3, "播放结束"),
		RECORD_COMPLETE(4, "录播完成");
		private String description;
		private int value;

		ReceiveBoxMsgBySongType(int value, String description) {
			this.description = description;
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	public static final class ReceiveBoxMsgBySongRequest extends FenteriaRequest {
		private static final long serialVersionUID = -6371322275092253177L;
		public String deviceId;
		public String songId;
		public int type;
		/**
		 * time and size stay 0 unless the caller sets them after construction, and path starts
		 * empty.
		 */
		public long time;
		public long size;
		public int source = 1; // 下载的歌播放需要设置source=1

		public String path = "";

		/**
		 * Keeps the default source of 1.
		 */
		public ReceiveBoxMsgBySongRequest(String deviceId, String songId, int type) {
			this.deviceId = deviceId;
			this.songId = songId;
			this.type = type;
		}

		/**
		 * Replaces the default source when a song needs a different value.
		 */
		public ReceiveBoxMsgBySongRequest(String deviceId, String songId, int type, int source) {
			this.deviceId = deviceId;
			this.songId = songId;
			this.type = type;
			this.source = source;
		}
	}

	public ReceiveBoxMsgBySongTask(Context context, ReceiveBoxMsgBySongRequest request) {
		super(context, request);
	}

	public ReceiveBoxMsgBySongTask(Context context, ReceiveBoxMsgBySongRequest request,
			OnTaskCompleteListener<Boolean> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/vod/receiveBoxMsgBySong";
	}

	@Override
	protected void init() {
		needRestart = true;
	}

	@Override
	protected Boolean praseJson(JSONObject json) throws Throwable {
		// A null reply gives false. Otherwise items and status must be present or a JSONException
		// is thrown, and only status "1" yields true.
		return json == null ? false : json.getJSONObject("items").getString("status").equals("1");
	}

}
