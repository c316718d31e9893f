/*
 * Asks the server for an image-upload token for the given image extensions and type, and wraps the
 * items object of the reply in a TokenModel. Its path has no Constants.REQUEST_URL prefix, and
 * init sets no flags.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.TokenModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 通过服务端获取图片上传的token
 *
 */
public class GetUploadPhotosTokenTask extends FenteriaTask<TokenModel> {

	public static final  class GetUploadPhotosTokenRequest extends FenteriaRequest{
		public String imageExts;
		public int type;
		public GetUploadPhotosTokenRequest(String imageExts, int type){
			this.imageExts = imageExts;
			this.type = type;
		}
	}
	public GetUploadPhotosTokenTask(Context context, GetUploadPhotosTokenRequest request) {
		super(context, request);
	}

	public GetUploadPhotosTokenTask(Context context, GetUploadPhotosTokenRequest request, OnTaskCompleteListener<TokenModel> listener) {
		super(context, request, listener);
	}

	@Override
	protected String getApiMethodName() {
		return "/tokenHandler/getUploadPhotosToken";
	}

	@Override
	protected TokenModel praseJson(JSONObject json) throws Throwable {
		// optJSONObject yields null when items is missing or not an object, and that value is
		// passed to TokenModel as is.
		JSONObject jsonObject = json.optJSONObject("items");
		return new TokenModel(jsonObject);
	}

	@Override
	protected void init() {

	}
}
