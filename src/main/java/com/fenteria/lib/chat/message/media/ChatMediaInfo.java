/*
 * Base class for chat media details, holding the media type and a push flag and implementing a
 * JSON round trip that the shown subclasses extend by calling super first. fromJson parses text
 * and hands the object to fromJsonObject, and toJsonString renders toJsonObject. Subclasses
 * override the two object methods to add their own keys.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.message.IJsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMediaInfo implements IJsonSerializable {

    private static final long serialVersionUID = 126375114793163649L;

    protected ChatMediaType mediaType = ChatMediaType.UNKNOWN;
    // 是否推送标识 0=不推送终端消息，1=推送终端消息
    protected String pushFlag = "1";

    public ChatMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(ChatMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    public void setPushFlag(String pushFlag) {
        this.pushFlag = pushFlag;
    }

    @Override
    public JSONObject fromJson(String jsonText) {
        JSONObject jsonObj;
        try {
            // Null or unparseable text becomes an empty object, so fromJson does not throw. That
            // leaves mediaType unchanged and resets pushFlag to 1.
            jsonObj = new JSONObject(jsonText == null ? "" : jsonText);
        } catch (JSONException e) {
            jsonObj = new JSONObject();
        }
        return fromJsonObject(jsonObj);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("mediaType", this.mediaType.getType());
            // A null flag is written as "1", and any other value is trimmed, so " 0 " goes out as
            // "0".
            json.put("pushFlag", this.pushFlag == null ? "1" : this.pushFlag.trim());
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public String toJsonString() {
        return toJsonObject().toString();
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        // Because of this key check, a GIFT or IMAGE instance keeps the type its constructor set
        // when the payload lacks mediaType.
        if (jsonObj.has("mediaType")) {
            this.mediaType = ChatMediaType.fromInt(jsonObj.optInt("mediaType", 0));
        }
        if (jsonObj.has("pushFlag")) {
            this.pushFlag = jsonObj.optString("pushFlag", "1");
        } else {
            this.pushFlag = "1";
        }
        return jsonObj;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null) {
                result = false;
            } else if (o instanceof ChatMediaInfo) {
                ChatMediaInfo other = (ChatMediaInfo) o;
                // Only the media type and the push flag are compared. Subclasses that override
                // equals drop the push flag and compare their own fields instead.
                if (this.mediaType != other.getMediaType()
                        || !((ChatMediaInfo) o).getPushFlag().equals(
                        this.getPushFlag())) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * This factory skips fromJson for null text, leaving the defaults UNKNOWN and "1".
     */
    public static ChatMediaInfo fromJsonString(String jsonText) {
        ChatMediaInfo info = new ChatMediaInfo();
        if (jsonText != null) {
            info.fromJson(jsonText);
        }
        return info;
    }

    // null-safe equality of two field values
    protected static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
