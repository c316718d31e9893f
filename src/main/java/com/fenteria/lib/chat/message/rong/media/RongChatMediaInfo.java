package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaInfo (Gson POJO): the base media payload.
 */
public class RongChatMediaInfo {

    private String pushFlag;

    public String getPushFlag() {
        return pushFlag;
    }

    public void setPushFlag(String pushFlag) {
        this.pushFlag = pushFlag;
    }
}
