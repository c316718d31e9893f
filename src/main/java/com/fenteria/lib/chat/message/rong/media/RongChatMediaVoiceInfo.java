/*
 * Voice media payload: a file size string and a nullable Integer duration, added to the inherited
 * pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaVoiceInfo (Gson POJO).
 */
public class RongChatMediaVoiceInfo extends RongChatMediaInfo {

    private String fileSize;
    private Integer duration;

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
}
