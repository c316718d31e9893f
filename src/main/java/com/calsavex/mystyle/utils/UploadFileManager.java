/*
 * Requests an upload token for a file extension and type through an asynchronous task, then passes
 * the outcome to the caller's OnGetToken callback.
 */
package com.calsavex.mystyle.utils;

import android.content.Context;

import com.calsavex.mystyle.bean.TokenModel;
import com.calsavex.mystyle.ktvbox.task.GetUploadPhotosTokenTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

final public class UploadFileManager {

	public interface OnGetToken {
		public abstract void GetToken(TokenModel token);

		public abstract void GetTokenFailed();
	}

	public static void GetUploadPhotosToken(Context context, String ext, int type,
			final Object obj) {
		// obj is used only if it implements OnGetToken; for any other object the result goes
		// nowhere.
		GetUploadPhotosTokenTask task = new GetUploadPhotosTokenTask(context, new GetUploadPhotosTokenTask.GetUploadPhotosTokenRequest(ext, type),
				new OnTaskCompleteListener<TokenModel>() {

					@Override
					public void onTaskLoadMoreComplete(TokenModel result) {
					}

					@Override
					public void onTaskFailed(String errorMsg, int errorCode) {
						// A failure is reported the same way as a cancel, through GetTokenFailed,
						// so the callback never sees the error message or code.
						onTaskCancel();
					}

					@Override
					public void onTaskComplete(TokenModel result) {
						if (obj != null && obj instanceof UploadFileManager.OnGetToken) {
							UploadFileManager.OnGetToken getToken = (UploadFileManager.OnGetToken) obj;
							getToken.GetToken(result);
						}
					}

					@Override
					public void onTaskCancel() {
						if (obj != null && obj instanceof UploadFileManager.OnGetToken) {
							UploadFileManager.OnGetToken getToken = (UploadFileManager.OnGetToken) obj;
							getToken.GetTokenFailed();
						}
					}
				});
		task.start();
	}
}
