/*
 * Video media payload: file size, image width and height, and a duration, added to the inherited
 * pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaVideoInfo (Gson POJO).
 */
public class RongChatMediaVideoInfo extends RongChatMediaInfo {

    /**
     * fileSize is a String, unlike the Integer fields below.
     */
    private String fileSize;
    private Integer imgWidth;
    private Integer imgHeight;
    /**
     * Boxed like the dimensions, so it stays null when unset; its unit is not fixed by this class.
     */
    private Integer duration;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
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

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }
}
