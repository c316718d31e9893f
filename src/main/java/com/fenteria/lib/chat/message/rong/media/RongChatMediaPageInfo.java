/*
 * Page media payload: a title, an image value and a URL, all strings, added to the inherited
 * pushFlag with unchecked accessors.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaPageInfo (Gson POJO).
 */
public class RongChatMediaPageInfo extends RongChatMediaInfo {

    private String title;
    private String image;
    /**
     * No URL format check is made.
     */
    private String url;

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
}
