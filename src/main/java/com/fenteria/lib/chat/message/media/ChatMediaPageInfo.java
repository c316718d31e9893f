/*
 * Carries a shared-page media item with a title, an image string and a url. fromJsonString makes a
 * PAGE-tagged instance and hands the text to the inherited fromJson. fromJsonObject reads the
 * three keys after the parent has parsed, and only if the parent returned a non-null object.
 * toJsonObject writes the same keys onto the parent's object, and equals compares the media type
 * and these three strings.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import org.json.JSONObject;

/**
 * 页面分享
 * */
public class ChatMediaPageInfo extends ChatMediaInfo {

    private static final long serialVersionUID = 8102076222290901478L;
    private String title; // 标题
    private String image; // 图像
    private String url; // url

    public ChatMediaPageInfo() {
        super();
        // Every instance, including one made by fromJsonString, starts tagged PAGE.
        this.setMediaType(ChatMediaType.PAGE);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 把一个Json字符串转换成ChatMediaPageInfo对象
     * */
    public static ChatMediaPageInfo fromJsonString(String jsonText) {
        ChatMediaPageInfo compositionInfo = new ChatMediaPageInfo();
        compositionInfo.fromJson(jsonText);
        return compositionInfo;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        // A null from the parent leaves title, image and url as they were, and null goes back to
        // the caller.
        if (retJsonObj != null) {
            // optString gives an empty string for a missing key; that result then goes through
            // JsonUtils.ConvertNull before it is stored.
            this.title = JsonUtils.ConvertNull(retJsonObj.optString("title"));
            this.image = JsonUtils.ConvertNull(retJsonObj.optString("image"));
            this.url = JsonUtils.ConvertNull(retJsonObj.optString("url"));
        }
        return retJsonObj;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObj = super.toJsonObject();
            // Nothing is added when the parent returns null; the three key names mirror those read
            // in fromJsonObject.
            if (jsonObj != null) {
                jsonObj.put("title", this.title);
                jsonObj.put("image", this.image);
                jsonObj.put("url", this.url);
            }
            return jsonObj;
        } catch (Throwable ex) {
            // Any exception from the parent or from put escapes unwrapped, checked or not.
            throw ChatMediaPageInfo.<RuntimeException>sneakyThrow(ex);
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
        if (!(o instanceof ChatMediaPageInfo)) {
            return false;
        }
        ChatMediaPageInfo other = (ChatMediaPageInfo) o;
        // Equal when the media types are the same constant and title, image and url each match
        // through the inherited eq. A subclass instance passes the instanceof test as well.
        return mediaType == other.getMediaType()
                && eq(title, other.getTitle())
                && eq(image, other.getImage())
                && eq(url, other.getUrl());
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Inferring T as RuntimeException removes the need to declare checked exceptions, and the
        // erased cast rethrows the original object unchanged.
        throw (T) thrown;
    }

}
