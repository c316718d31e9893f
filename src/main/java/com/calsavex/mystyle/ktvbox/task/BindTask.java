/*
 * Calls the box/init endpoint with a device, store and room, and turns the reply's "items" object
 * into an XmppAccount through XmppAccount.getInstance. BindRequest holds the four values that are
 * sent. The two constructors differ only in whether a completion listener is given. init sets
 * needToast for the base task, and praseJson returns null when the reply is null or items is
 * empty.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class BindTask extends FenteriaTask<XmppAccount> {

	/**
	 * This constructor takes the narrower BindRequest, while the listener-free constructor below
	 * accepts any FenteriaRequest.
	 */
	public BindTask(Context context, BindRequest request,
			OnTaskCompleteListener<XmppAccount> completeListener) {
		super(context, request, completeListener);
	}

	public BindTask(Context context, FenteriaRequest request) {
		super(context, request);
	}

	@Override
	protected void init() {
		needToast = true;
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/init";
	}

	@Override
	protected XmppAccount praseJson(JSONObject json) throws Throwable {
		if (json == null)
			return null;
		JSONObject data = json.getJSONObject("items");
		if (data == null || data.length() <= 0)
			return null;
		XmppAccount account = XmppAccount.getInstance(data);
		return account;
	}

	public static final class BindRequest extends FenteriaRequest {

		public String deviceId;
		public String storeId;
		public String roomNo;
		public String roomName;

		public BindRequest(String deviceId, String storeId, String roomNo,
				String roomName) {
			super();
			this.deviceId = deviceId;
			this.storeId = storeId;
			this.roomNo = roomNo;
			this.roomName = roomName;
		}
	}

}
