/*
 * A user event message that records which user a command concerns and the command type, layered on
 * the base ChatMessage fields. toJsonObject adds both fields to the base JSON and fromJsonObject
 * restores them. toString prints the subject, body and these two fields.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.util.JsonUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 用户事件消息
 */
public class UserEventMessage extends ChatMessage {

    private static final long serialVersionUID = 8004670962253113983L;
    protected String commandRelatedUid = null;// 指令相关人员
    protected ChatMessageCommandType commandType = ChatMessageCommandType.COMMAND_UNKNOWN;// 指令类型

    public UserEventMessage() {
        super();
        setMessageType(ChatMessageType.USER_EVENT_MESSAGE);
    }

    public String getCommandRelatedUid() {
        return commandRelatedUid;
    }

    public void setCommandRelatedUid(String commandRelatedUid) {
        this.commandRelatedUid = commandRelatedUid;
    }

    public ChatMessageCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(ChatMessageCommandType commandType) {
        this.commandType = commandType;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null) {
            // No null check precedes this put. org.json removes the key when it is given a null
            // value, so a null uid is simply omitted from the output.
            jsonObj.put("commandRelatedUid", commandRelatedUid);
            jsonObj.put("commandType", commandType.getType());
        }
        return jsonObj;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            commandRelatedUid = JsonUtils.ConvertNull(retJsonObj.optString("commandRelatedUid"));
            // A missing or non-numeric commandType reads as 0, and fromInt then maps that 0 to a
            // command type.
            commandType = ChatMessageCommandType.fromInt(retJsonObj.optInt("commandType",
                    0));
        }
        return retJsonObj;
    }

    public static UserEventMessage fromJsonString(String jsonText) {
        UserEventMessage message = new UserEventMessage();
        message.fromJson(jsonText);
        return message;
    }

    @Override
    public String toString() {
        // Subject and body come from the inherited getters, so the output also reflects state held
        // by the base class.
        final StringBuilder sb = new StringBuilder("UserEventMessage{");
        sb.append("subject='").append(getSubject()).append('\'');
        sb.append("body='").append(getBody()).append('\'');
        sb.append("commandRelatedUid='").append(commandRelatedUid).append('\'');
        sb.append(", commandType=").append(commandType);
        sb.append('}');
        return sb.toString();
    }
}
