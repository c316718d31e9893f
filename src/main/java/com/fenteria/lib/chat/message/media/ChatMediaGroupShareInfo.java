/*
 * Media details for a shared group: two IDs, name, head image, description and member counts, on
 * top of mediaType and pushFlag. toJsonObject writes every field under a key of the same name, and
 * fromJsonObject reads them back. equals compares all of them along with the media type.
 */
package com.fenteria.lib.chat.message.media;

import com.fenteria.lib.chat.util.JsonUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ChatMediaGroupShareInfo extends ChatMediaInfo
{
    private static final long serialVersionUID = 8102076222290901478L;
    /**
     * groupId and guid are separate keys and both take part in equals, so two shares that differ
     * in only one of them are unequal.
     */
    private String groupId;//群ID
    private String guid;//站内群ID
    private String groupName;//群名称
    private String groupHead;//群头像
    private String groupDesc;//群描述
    /**
     * Both counts are Integer and start as null, so they can be absent until a setter or
     * fromJsonObject fills them.
     */
    private Integer maxMember;//群最大人数
    private Integer numMember;//群当前人数

    public ChatMediaGroupShareInfo()
    {
        super();
        // Sets GROUPSHARE here. fromJsonObject replaces it only when the payload carries a
        // mediaType key.
        setMediaType(ChatMediaType.GROUPSHARE);
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }


    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getGroupHead()
    {
        return groupHead;
    }

    public void setGroupHead(String groupHead)
    {
        this.groupHead = groupHead;
    }

    public String getGroupDesc()
    {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc)
    {
        this.groupDesc = groupDesc;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public Integer getMaxMember()
    {
        return maxMember;
    }

    public void setMaxMember(Integer maxMember)
    {
        this.maxMember = maxMember;
    }

    public Integer getNumMember()
    {
        return numMember;
    }

    public void setNumMember(Integer numMember)
    {
        this.numMember = numMember;
    }

    public static ChatMediaGroupShareInfo fromJsonString(String jsonText)
    {
        // Parses into a GROUPSHARE instance through the inherited fromJson. Null or unparseable
        // text yields an instance that treats every key as absent.
        ChatMediaGroupShareInfo compositionInfo = new ChatMediaGroupShareInfo();
        compositionInfo.fromJson(jsonText);
        return compositionInfo;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj)
    {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null)
        {
            // Each string key missing from the payload gives optString's empty string, which then
            // passes through JsonUtils.ConvertNull.
            groupId = JsonUtils.ConvertNull(retJsonObj.optString("groupId"));
            guid = JsonUtils.ConvertNull(retJsonObj.optString("guid"));
            groupName = JsonUtils.ConvertNull(retJsonObj.optString("groupName"));
            groupHead = JsonUtils.ConvertNull(retJsonObj.optString("groupHead"));
            groupDesc = JsonUtils.ConvertNull(retJsonObj.optString("groupDesc"));
            // Missing counts become 0. For example, a null maxMember is omitted by toJsonObject,
            // because org.json drops null values, and is read back here as 0, so the parsed copy
            // no longer matches the original under equals.
            maxMember = retJsonObj.optInt("maxMember",0);
            numMember = retJsonObj.optInt("numMember",0);
        }
        return retJsonObj;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null)
        {
            jsonObj.put("groupId", groupId);
            jsonObj.put("guid", guid);
            jsonObj.put("groupName", groupName);
            jsonObj.put("groupHead", groupHead);
            jsonObj.put("groupDesc", groupDesc);
            // Both counts are written as numbers, which matches the optInt reads in
            // fromJsonObject.
            jsonObj.put("maxMember", maxMember);
            jsonObj.put("numMember", numMember);
        }
        return jsonObj;
    }

    /**
     * Needs mediaType and all seven fields to match, and pushFlag is not compared. Fields are
     * compared null-safely, so a freshly constructed instance with null groupId compares without
     * error. Counts compare by Integer value.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null) {
                result = false;
            } else if (o instanceof ChatMediaGroupShareInfo) {
                ChatMediaGroupShareInfo other = (ChatMediaGroupShareInfo) o;
                if (this.mediaType != other.getMediaType()
                        || !eq(this.groupId, other.getGroupId())
                        || !eq(this.guid, other.getGuid())
                        || !eq(this.groupName, other.getGroupName())
                        || !eq(this.groupHead, other.getGroupHead())
                        || !eq(this.groupDesc, other.getGroupDesc())
                        ||!eq(this.maxMember, other.getMaxMember())
                        ||!eq(this.numMember, other.getNumMember())) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
}
