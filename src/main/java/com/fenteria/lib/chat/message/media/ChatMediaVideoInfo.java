/*
 * Carries a video media item: a fileSize string plus width, height and duration as boxed integers.
 * fromJsonString makes a VIDEO-tagged instance and passes the text to the inherited fromJson.
 * fromJsonObject lets the parent parse first and sets these four fields only when the parent
 * returns non-null. toJsonObject writes the same four keys onto the parent's object. equals
 * compares the media type and all four fields.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import org.json.JSONObject;

/**
 * <strong>视频信息对象</strong>。<br>
 * <br>
 * 
 */
public class ChatMediaVideoInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 1512005767118522528L;
    private String fileSize;
    /**
     * These are boxed, so setters can leave them null. After fromJsonObject they always hold a
     * number.
     */
    private Integer imgWidth;
    private Integer imgHeight;
    private Integer duration;

    public ChatMediaVideoInfo() {
        super();
        this.setMediaType(ChatMediaType.VIDEO);
    }

    public Integer getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(Integer imgWidth) {
        this.imgWidth = imgWidth;
    }

    public Integer getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(Integer imgHeight) {
        this.imgHeight = imgHeight;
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
        if (retJsonObj != null) {
            this.fileSize = JsonUtils.ConvertNull(retJsonObj.optString("fileSize"));
            // optInt falls back to the given 0 when a key is absent or not numeric. A parsed video
            // missing its size fields reads as 0 by 0 with duration 0, never null.
            this.imgWidth = retJsonObj.optInt("imgWidth", 0);
            this.imgHeight = retJsonObj.optInt("imgHeight", 0);
            this.duration = retJsonObj.optInt("duration", 0);
        }
        return retJsonObj;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObj = super.toJsonObject();
            // A null parent object is returned without any video keys; the key names match those
            // read in fromJsonObject.
            if (jsonObj != null) {
                jsonObj.put("fileSize", this.fileSize);
                jsonObj.put("imgWidth", this.imgWidth);
                jsonObj.put("imgHeight", this.imgHeight);
                jsonObj.put("duration", this.duration);
            }
            return jsonObj;
        } catch (Throwable ex) {
            // The throw only satisfies the compiler, since sneakyThrow never returns. Any
            // exception, checked or unchecked, from the parent or put propagates unwrapped.
            throw ChatMediaVideoInfo.<RuntimeException>sneakyThrow(ex);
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
        if (!(o instanceof ChatMediaVideoInfo)) {
            return false;
        }
        ChatMediaVideoInfo other = (ChatMediaVideoInfo) o;
        // Equal only when the media types are the same constant and fileSize, imgWidth, imgHeight
        // and duration each match via the inherited eq. A subclass instance can also pass the
        // instanceof test.
        return mediaType == other.getMediaType()
                && eq(fileSize, other.getFileSize())
                && eq(imgWidth, other.getImgWidth())
                && eq(imgHeight, other.getImgHeight())
                && eq(duration, other.getDuration());
    }

    /**
     * 把一个Json字符串转换成VideoInfo对象
     */
    public static ChatMediaVideoInfo fromJsonString(String jsonText) {
        // The constructor has already set VIDEO before fromJson reads the text.
        ChatMediaVideoInfo videoInfo = new ChatMediaVideoInfo();
        videoInfo.fromJson(jsonText);
        return videoInfo;
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the caller, so checked exceptions need no
        // declaration. Erasure makes the cast a no-op, so the original exception is rethrown.
        throw (T) thrown;
    }

}
