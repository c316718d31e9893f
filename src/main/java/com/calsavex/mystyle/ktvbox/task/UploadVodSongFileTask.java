/*
 * Uploads a song file for a box to the VOD upload endpoint. init enables the inherited file-upload
 * flag, and any response that reaches parsing counts as success.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.io.File;

import org.json.JSONObject;

public final class UploadVodSongFileTask extends FenteriaTask<Boolean> {

    public UploadVodSongFileTask(Context context, UploadVodSongFileRequest requester, OnTaskCompleteListener<Boolean> listener) {
        super(context, requester, listener);
    }
    
    public UploadVodSongFileTask(Context context, UploadVodSongFileRequest requester) {
        super(context, requester);
    }

    @Override
    protected String getApiMethodName() {
        return Constants.REQUEST_URL + "/song/uploadVodSongFile";
    }

    @Override
    protected Boolean praseJson(JSONObject object) throws Throwable {
        return true;
    }
    
    @Override
    protected void init() {
        // Switches the base class into its file-upload mode for this request.
        needUploadFile = true;
    }

    /**
     * Holds the target box id and the file to send; both are public fields that the base request
     * handling reads.
     */
    public static final class UploadVodSongFileRequest extends FenteriaRequest {
        
        public String boxId;
        public File file;

        public UploadVodSongFileRequest(String boxId, File file) {
            super();
            this.boxId = boxId;
            this.file = file;
        }
    }
}
