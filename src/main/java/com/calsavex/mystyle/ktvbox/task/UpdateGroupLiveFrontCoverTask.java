/*
 * Posts a group live cover update and maps the whole response into a BaseBoxModel with Gson. The
 * nested request type carries the ids and a map of files. It also overrides the base upload hook
 * so that an upload status is copied onto the request.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class UpdateGroupLiveFrontCoverTask extends FenteriaTask<BaseBoxModel<?>> {

    public UpdateGroupLiveFrontCoverTask(Context context, FenteriaRequest request,
            OnTaskCompleteListener<BaseBoxModel<?>> completeListener) {
        super(context, request, completeListener);
        
    }

    public UpdateGroupLiveFrontCoverTask(Context context, FenteriaRequest request) {
        super(context, request);
    }

    @Override
    protected String getApiMethodName() {
        // Returns a bare path with no Constants.REQUEST_URL prefix, unlike the other tasks in this
        // package.
        return "/groupHandler/updateGroupLiveFrontCover";
    }
    

    @Override
    protected BaseBoxModel<?> praseJson(JSONObject object) throws Throwable {
    	Gson gson = new Gson();
    	// Passing the raw BaseBoxModel class leaves its type argument unknown to Gson, so nested
    	// payload data comes back in Gson's generic forms such as maps. The raw class is why the
    	// unchecked and rawtypes warnings are suppressed.
    	return gson.fromJson(object.toString(), BaseBoxModel.class);
    }
    
    public static final class UpdateGroupLiveFrontCoverRequest extends FenteriaRequest {
        public String requestId;
        public String fileName;
        public String liveId;
        public String otherId;
        public Map<String, File> fileMap;
        public String status;
        
        public UpdateGroupLiveFrontCoverRequest(String requestId, String fileName, String liveId,
                String otherId, Map<String, File> fileMap) {
            super();
            this.requestId = requestId;
            this.fileName = fileName;
            this.liveId = liveId;
            this.otherId = otherId;
            this.fileMap = fileMap;
        }
        
        /**
         * Delegates the transfer to the base class first, so status is read only after the
         * inherited upload call returns.
         */
        @Override
        protected void uploadFile(Context context, String requestURL, File file) {
            super.uploadFile(context, requestURL, file);
            // Copies the inherited statuses value into status. If this runs once per file, each
            // call overwrites the previous value, leaving the result of the last call.
            status = statuses;
        }
    }
}
