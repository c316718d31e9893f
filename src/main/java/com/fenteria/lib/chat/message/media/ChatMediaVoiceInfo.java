/*
 * Carries a voice media item holding a fileSize string and a duration. fromJsonString makes a
 * VOICE-tagged instance and hands the text to the inherited fromJson. fromJsonObject lets the
 * parent parse first and fills the two fields only when the parent returns non-null. toJsonObject
 * adds the same two keys, and equals compares the media type and both fields.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import org.json.JSONObject;

/**
 * <strong>语音信息对象</strong>。<br>
 * <br>
 * 
 */
public class ChatMediaVoiceInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 638571515142090971L;
    private String fileSize;
    /**
     * Boxed, so a setter can leave it null, but parsing always stores a number.
     */
    private Integer duration;

    public ChatMediaVoiceInfo() {
        super();
        this.setMediaType(ChatMediaType.VOICE);
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        // A null from the parent leaves fileSize and duration untouched and is returned as is.
        if (retJsonObj != null) {
            this.fileSize = JsonUtils.ConvertNull(retJsonObj.optString("fileSize"));
            // A missing or non-numeric duration becomes 0 through optInt's default.
            this.duration = retJsonObj.optInt("duration", 0);
        }
        return retJsonObj;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObj = super.toJsonObject();
            // No keys are added when the parent gives null; the two key names mirror those read in
            // fromJsonObject.
            if (jsonObj != null) {
                jsonObj.put("fileSize", this.fileSize);
                jsonObj.put("duration", this.duration);
            }
            return jsonObj;
        } catch (Throwable ex) {
            throw ChatMediaVoiceInfo.<RuntimeException>sneakyThrow(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ChatMediaVoiceInfo)) {
            return false;
        }
        ChatMediaVoiceInfo other = (ChatMediaVoiceInfo) o;
        // Equal when the media types are the same constant and both fileSize and duration match
        // via the inherited eq.
        return mediaType == other.getMediaType()
                && eq(fileSize, other.getFileSize())
                && eq(duration, other.getDuration());
    }

    /**
     * 把一个Json字符串转换成语音消息体对象
     */
    public static ChatMediaVoiceInfo fromJsonString(String jsonText) {
        ChatMediaVoiceInfo voiceInfo = new ChatMediaVoiceInfo();
        voiceInfo.fromJson(jsonText);
        return voiceInfo;
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Inferring T as RuntimeException lets checked exceptions pass undeclared, and the erased
        // cast rethrows the original object.
        throw (T) thrown;
    }
}
