/*
 * Image media payload: file size, width and height, added to the inherited pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaImageInfo (Gson POJO).
 */
public class RongChatMediaImageInfo extends RongChatMediaInfo {

    /**
     * fileSize is a String, while width and height are nullable Integers, so missing dimensions
     * stay null rather than 0.
     */
    private String fileSize;
    private Integer width;
    private Integer height;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
