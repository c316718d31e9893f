/*
 * Group share media payload: the identifying, display and membership fields of a group, added to
 * the inherited pushFlag and held through unchecked accessors.
 */
package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaGroupShareInfo (Gson POJO).
 */
public class RongChatMediaGroupShareInfo extends RongChatMediaInfo {

    private String groupId;
    private String guid;
    private String groupName;
    /**
     * Named groupHead here, while the group and live broadcast chat sources use groupImageHead, so
     * their JSON keys differ.
     */
    private String groupHead;
    private String groupDesc;
    /**
     * maxMember and numMember are boxed Integers, so they stay null when unset, and nothing here
     * checks numMember against maxMember.
     */
    private Integer maxMember;
    private Integer numMember;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupHead() {
        return groupHead;
    }

    public void setGroupHead(String groupHead) {
        this.groupHead = groupHead;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public Integer getMaxMember() {
        return maxMember;
    }

    public void setMaxMember(Integer maxMember) {
        this.maxMember = maxMember;
    }

    public Integer getNumMember() {
        return numMember;
    }

    public void setNumMember(Integer numMember) {
        this.numMember = numMember;
    }
}
