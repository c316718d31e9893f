/*
 * Request base that builds its form body by reflecting over its own fields. Null values and
 * progress listeners are skipped, Booleans become "1" or "0", and any other value uses toString.
 * Map fields are treated as token-to-file pairs, and each file goes through FileUploader. Each
 * upload starts on the Activity's UI thread while the calling thread waits on this request's
 * monitor until a callback marks it done. addParams therefore must not run on the UI thread. Each
 * upload's outcome is appended to statuses.
 */
package com.calsavex.mystyle.abs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chinanetcenter.wcs.android.api.FileUploader;
import com.chinanetcenter.wcs.android.entity.OperationMessage;
import com.chinanetcenter.wcs.android.listener.FileUploaderListener;
import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.entity.CustomMultipartEntity;
import com.obtazo.library.interfaces.NotRequestValue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class FenteriaRequest extends AbsRequest {

    public static enum UploadType {
        chat, photo, composition, head
    };

    @NotRequestValue
    public UploadType uploadType;


    /**
     * HTTP results of the uploads joined by '#', with failures recorded as 500; a success and then
     * a failure give "200#500".
     */
    @NotRequestValue
    public String statuses;
    
    public FenteriaRequest(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    public FenteriaRequest() {
    }
    
    @Override
    public List<NameValuePair> getBody(Context context) {
    	// Logs every pair and returns the list unchanged.
    	List<NameValuePair> pairs = super.getBody(context);
    	int nSize = pairs.size();
    	for (int i = 0; i < nSize; i++) {
    		NameValuePair v = pairs.get(i);
			Log.e(v.getName(), v.getValue()+"");
		}
    	return pairs;
    }
    
    @Override
    protected void addParams(Context context,final ArrayList<NameValuePair> parmans,Field[] fields){
		for (Field field:fields) {
			Object obj=null;
			try {
				// Needed to read private fields; when access fails, obj stays null and the field
				// is skipped.
				field.setAccessible(true);
				obj = field.get(this);
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			}
			if(obj==null||obj instanceof CustomMultipartEntity.OnFileUploadProgressListener){
				
			}else
			if(obj instanceof Boolean){
				parmans.add(new BasicNameValuePair(field.getName(), ((Boolean) obj)?"1":"0"));
			}else
			if(obj instanceof File){
                uploadFile(context, parmans, field, (File) obj);
			}else if(obj instanceof Map<?,?>) {
				// map keys are upload tokens, values are the files to upload
				Set<String> s = ((Map<String,File>)obj).keySet();
				for (String key : s) {
					// Each upload blocks until it finishes, so entries upload one after another.
					uploadFile(context, key, ((Map<String,File>)obj).get(key));
				}
			}else{
				parmans.add(new BasicNameValuePair(field.getName(), obj.toString()));
			}
			
		}
	}
    
    private void uploadFile(Context context, final ArrayList<NameValuePair> parmans, Field field, File file) {
    }

    // Uploads on the UI thread and blocks the calling thread until the upload reports back
    protected void uploadFile(Context context,final String token,final File file){
		// A one-element array lets the anonymous callbacks set the flag that the waiting thread
		// reads.
		final boolean[] done = new boolean[1];
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 FileUploader.upload(token, file, new FileUploaderListener() {

			            @Override
			            public void onSuccess(int http_status, JSONObject responseJson) {
			                Log.i("tyler", "status:" + statuses + " responseJson:" + responseJson);
			                if (statuses == null) {
			                    statuses = http_status + "";
			                } else {
			                    statuses += "#" + http_status;
			                }
			                // Uses the same monitor as the wait below, so the flag change and the
			                // wake-up cannot be missed.
			                synchronized (FenteriaRequest.this) {
			                    done[0] = true;
			                    FenteriaRequest.this.notifyAll();
			                }
			            }

			            @Override
			            public void onProgress(int uploadedBytes, int totalBytes) {
			            	if(listener!=null){
			            		// Progress is a percentage: 512 of 2048 bytes gives 25, and a
			            		// total of 0 gives 0 instead of dividing by zero.
			            		Log.i("tyler", ""+(totalBytes > 0 ? ((float)uploadedBytes / totalBytes) * 100 : 0.0F));
			            		listener.transferred(totalBytes, uploadedBytes, (int) ((totalBytes > 0 ? ((float) uploadedBytes / totalBytes * 100) : 0)));
			            	}
			            }

			            @Override
			            public void onFailure(OperationMessage message) {
			                Log.i("tyler", "errorMessage : " + message.toString());
			                if (statuses == null) {
			                    // Failures are recorded with 500 so they fit the same '#'-joined
			                    // format as real HTTP codes.
			                    statuses = 500+"";
			                } else {
			                    statuses += "#" + 500;
			                }
			                synchronized (FenteriaRequest.this) {
			                    done[0] = true;
			                    FenteriaRequest.this.notifyAll();
			                }
			            }
			        });
			}
		});
		 synchronized (FenteriaRequest.this) {
             try {
                 // The loop handles both spurious wake-ups and a callback that finished before
                 // waiting began.
                 while (!done[0]) {
                     wait();
                 }
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
         }
    }
}
