/*
 * Carries a live-broadcast media item: the broadcaster's uid, start and end times kept as strings,
 * and an online count. fromJsonString makes an instance and passes the text to the inherited
 * fromJson. The fromJsonObject override lets the parent parse first and fills these four fields
 * only when the parent returns a non-null object. toJsonObject adds the same four keys to whatever
 * object the parent builds.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import org.json.JSONObject;

/**
 * <strong>直播信息对象</strong>。<br>
 * <br>
 * 
 * mediaType: 7
 * 
 */
public class ChatMediaLiveInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 6326517174843431451L;

    public ChatMediaLiveInfo() {
        // Every instance, including one made by fromJsonString, starts tagged LIVE before any JSON
        // is read.
        this.setMediaType(ChatMediaType.LIVE);
    }

    private String uid; // 直播人ID
    private String startTime;// 开始时间
    private String endTime; // 结束时间
    private int online; // 在线人数

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * 把一个Json字符串转换成直播信息对象
     */
    public static ChatMediaLiveInfo fromJsonString(String jsonText) {
        ChatMediaLiveInfo messageInfo = new ChatMediaLiveInfo();
        messageInfo.fromJson(jsonText);
        return messageInfo;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        // When the parent returns null, the four fields keep their previous values and null is
        // passed back to the caller.
        if (retJsonObj != null) {
            this.uid = JsonUtils.ConvertNull(retJsonObj.optString("uid"));
            this.startTime = JsonUtils.ConvertNull(retJsonObj.optString("startTime"));
            this.endTime = JsonUtils.ConvertNull(retJsonObj.optString("endTime"));
            // optInt gives 0 when the key is missing or not numeric, so an absent count reads as
            // zero people online.
            this.online = retJsonObj.optInt("online");
        }
        return retJsonObj;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObj = super.toJsonObject();
            // A null from the parent is returned as is without adding keys, and the key names here
            // match those read in fromJsonObject.
            if (jsonObj != null) {
                jsonObj.put("uid", this.uid);
                jsonObj.put("startTime", this.startTime);
                jsonObj.put("endTime", this.endTime);
                jsonObj.put("online", this.online);
            }
            return jsonObj;
        } catch (Throwable ex) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler. Any
            // exception from the parent or from put, checked or not, leaves this method unwrapped.
            throw ChatMediaLiveInfo.<RuntimeException>sneakyThrow(ex);
        }
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no checked exception has to be
        // declared. Erasure turns the cast into a no-op at run time, so the original exception
        // object is thrown.
        throw (T) thrown;
    }
}
