/*
 * Reports a box's IP, Wi-Fi IP and Wi-Fi SSID, keyed by device id, to the set-IP endpoint. The
 * body is ignored, so reaching parsing yields true.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class UploadBoxIpTask extends FenteriaTask<Boolean> {

    public UploadBoxIpTask(Context context, FenteriaRequest requester) {
        // Delegates to the three-argument constructor with a null listener, so the needRestart
        // setting below applies to both constructors.
        this(context, requester, null);
    }

    public UploadBoxIpTask(Context context, FenteriaRequest requester, OnTaskCompleteListener<Boolean> listener) {
        super(context, requester, listener);
        // Assigned after super returns, so by Java's construction order it overrides any value the
        // base constructor gives this field.
        needRestart = true;
    }

    @Override
    protected String getApiMethodName() {
        return Constants.REQUEST_URL + "/box/setIPByDeviceId";
    }

    @Override
    protected Boolean praseJson(JSONObject jsonObject) throws Throwable {
        return true;
    }

    public static final class UploadBoxIpRequest extends FenteriaRequest {
        
        public String deviceId;
        public String ip;
        public String wifiIP;
        public String wifiSSID;
        
        public UploadBoxIpRequest(String deviceId, String ip, String wifiIP, String wifiSSID) {
            super();
            this.deviceId = deviceId;
            this.ip = ip;
            this.wifiIP = wifiIP;
            this.wifiSSID = wifiSSID;
        }
    }
}
