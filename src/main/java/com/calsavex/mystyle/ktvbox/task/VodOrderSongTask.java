/*
 * Orders a song through the VOD endpoint and reports whether the server accepted it. The result is
 * read from items.status, and any other shape counts as failure.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public final class VodOrderSongTask extends FenteriaTask<Boolean> {

    public VodOrderSongTask(Context context, VodOrderSongRequest requester,
            OnTaskCompleteListener<Boolean> listener) {
        super(context, requester, listener);
    }

    public VodOrderSongTask(Context context, VodOrderSongRequest requester) {
        super(context, requester);
    }

    @Override
    protected String getApiMethodName() {
        return Constants.REQUEST_URL + "/vod/vod";
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        // Reuses the parameter for the nested items object; a missing or non-object items gives
        // null and the false result below.
        jsonObject = jsonObject.optJSONObject("items");
        if(jsonObject != null) {
            // optInt yields 0 for a missing or non-numeric status, so only exactly 1 is success;
            // for example, a status of 2 gives false.
            return jsonObject.optInt("status") == 1;
        }
        return false;
    }
    
    /**
     * Has no constructor: callers set the fields after creation, and source stays 0 if never
     * assigned.
     */
    public static final class VodOrderSongRequest extends FenteriaRequest {
        
        public int source;
        public String boxId;
        public String playerId;
        public String songId;
        public String groupId;
    }

}
