/*
 * Plain data holder pairing a sender id and a list of receiver ids with a RongBaseContentBody,
 * through unchecked accessors.
 */
package com.fenteria.lib.chat.message.rong;

import java.util.List;

/**
 * Rong message envelope: sender, receivers and content body (Gson POJO).
 */
public class RongMessage {

    private String fromUserId;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<String> toUserIds;
    private RongBaseContentBody content;

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public List<String> getToUserIds() {
        return toUserIds;
    }

    public void setToUserIds(List<String> toUserIds) {
        this.toUserIds = toUserIds;
    }

    public RongBaseContentBody getContent() {
        return content;
    }

    public void setContent(RongBaseContentBody content) {
        this.content = content;
    }
}
