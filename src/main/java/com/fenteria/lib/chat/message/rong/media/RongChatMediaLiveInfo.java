/*
 * Live media payload: a user id, start and end times as strings, and an online value, added to the
 * inherited pushFlag.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaLiveInfo (Gson POJO).
 */
public class RongChatMediaLiveInfo extends RongChatMediaInfo {

    private String uid;
    /**
     * Times are kept as strings, with no format check and no ordering check between start and end.
     */
    private String startTime;
    private String endTime;
    /**
     * Primitive int, so it is 0 when unset.
     */
    private int online;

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
}
