/*
 * Group variant of RongChatSource: a group's id, name and head image value, all strings held
 * through unchecked accessors.
 */
package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Rong chat source of a GroupChatMessage (Gson POJO).
 */
public class GroupChatSource extends RongChatSource {

    /**
     * Same three fields as LiveBroadcastChatSource; only the subclass type tells the two apart.
     */
    private String groupId;
    private String groupName;
    private String groupImageHead;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupImageHead() {
        return groupImageHead;
    }

    public void setGroupImageHead(String groupImageHead) {
        this.groupImageHead = groupImageHead;
    }
}
