/*
 * Background step of an AbsTask: it builds the endpoint URL, sends the request as a form body or a
 * multipart entity, and reads the reply as UTF-8 text. A reply wrapped as a one-object array is
 * unwrapped, and a full HTML page is reported as a network failure. Anything else is parsed as
 * JSON and then either reported through failed or handed to praseJson. It returns null on
 * cancellation, on a missing or finishing context, and on any failure.
 */
package com.calsavex.mystyle.abs;

import android.content.Context;
import android.util.Log;

import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a FenteriaRequest to the app server and turns a JSON reply with result "success" into T.
 */
public abstract class FenteriaTask<T extends Serializable> extends AbsTask<T> {

	public FenteriaTask(Context context, FenteriaRequest request) {
		this(context, request, null);
	}
	
	public FenteriaTask(Context context, FenteriaRequest request, OnTaskCompleteListener<T> completeListener) {
		super(context, request, completeListener);
		progressDialogType = 1;
	};
	
		@Override
		protected T doInBackground(MyThread<T> myThread) throws Throwable {
		    Context context = getContext();
			// Skips the request entirely when the task is cancelled or its screen is gone.
			if (myThread.isCancelled || context == null || isActivityFinishing(context)) {
				return null;
			}
			String methodStr;
			// A relative name such as "user/login" is appended to the app server base URL; a name
			// already starting with "http" is used as is.
			if (!getApiMethodName().startsWith("http")) {
				methodStr = getRequesturl() + getApiMethodName();
			} else {
				methodStr = getApiMethodName();
			}
			HttpResponse responses = null;
            // Multipart is used only when uploading is requested and a request exists; finish is
            // called on the request after sending.
            if (!needUploadFile || request == null) {
                responses = HttpManger.getResponse(hashCode(), methodStr, headers, request == null ? null : request.getBody(context), method_type);
            } else {
            	responses = HttpManger.getResponse(hashCode(), methodStr, headers, request.getMultipartEntity(this));
                request.finish();
            }
			// A run cancelled during the request ignores its reply.
			if (!myThread.isCancelled) {
			    if (responses != null) {
			        String contentString = EntityUtils.toString(responses.getEntity(),"UTF-8").trim();
			        // unwrap a single object sent inside an array
			        if (contentString.startsWith("[{") && contentString.endsWith("}]")) {
			            // Turns [{"a":1}] into {"a":1}.
			            contentString = contentString.substring(1);
			            contentString = contentString.substring(0, contentString.length() - 1);
			        }
                    // An error page counts as HTML only if it starts with <html or <!doctype and
                    // contains the closing head, body and html tags. Other non-JSON text makes the
                    // JSONObject constructor throw out of this method.
                    if ((contentString.toLowerCase().startsWith("<html") || contentString.toLowerCase().startsWith("<!doctype"))
                            && contentString.toLowerCase().contains("</html>") && contentString.toLowerCase().contains("</body>")
                            && contentString.toLowerCase().contains("</head>")) {
                        failed("网络异常", 0);
                    } else {
                        
                        JSONObject jsonData = new JSONObject(contentString);


                        // A reply is accepted when result equals "success" or when url_short is
                        // non-empty.
                        if (!jsonData.optString("result").equals("success")
                                && jsonData.optString("url_short").length() <= 0) {
                            int errorCode = jsonData.optInt("errorCode");
                            String errorMessage = jsonData.optString("errMsg");
                            Log.i("nero",this.getClass().getSimpleName()+":"+errorCode+":"+errorMessage);
                            // Codes above 100 show a generic data-error message; lower codes,
                            // including a missing code read as 0, show the server's errMsg.
                            if (errorCode>100)
                            	failed("网络数据异常", errorCode);
                            else
                                failed(errorMessage, errorCode);
                        } else {
                            // The raw text is cached only for first-page loads, not load-more
                            // runs.
                            if (needLast && !myThread.isLoadMore) {
                                saveLast(contentString);
                            }
                            return praseJson(jsonData);
                        }
                    }
				
				}
			} else if (responses != null) {
				responses.getEntity().consumeContent(); // frees the pooled connection of a superseded run
			}
			return null;
		}

  

	@Override
	protected String getRequesturl() {
		return Constants.SERVER_URLS.get("appServer");
	}

}
