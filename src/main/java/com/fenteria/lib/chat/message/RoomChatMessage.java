/*
 * A chat message tied to a chat room, carrying a room ID and an on-top flag on top of the base
 * ChatMessage fields. The constructor tags it as a room message, and toJsonObject and
 * fromJsonObject add the two fields to the base JSON and read them back.
 */
package com.fenteria.lib.chat.message;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * 聊天室消息
 */
public class RoomChatMessage extends ChatMessage {

    private static final long serialVersionUID = 3914030150197727718L;
    /**
     * Starts as the empty string, so a message whose room is never set still writes a roomId key.
     */
    protected String roomId = "";//聊天室ID
    protected Boolean isOnTop = false;//是否置顶消息

    public RoomChatMessage() {
        super();
        setMessageType(ChatMessageType.ROOM_MESSAGE);
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public Boolean isOnTop() {
        return isOnTop;
    }

    public void setOnTop(Boolean top) {
        isOnTop = top;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null) {
            jsonObj.put("roomId", roomId);
            jsonObj.put("isOnTop", isOnTop);
        }
        return jsonObj;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            // optString gives an empty string and optBoolean gives false when the key is absent,
            // so a payload without these keys resets both fields to their defaults instead of
            // keeping earlier values.
            roomId = retJsonObj.optString("roomId");
            isOnTop = retJsonObj.optBoolean("isOnTop");
        }
        return retJsonObj;
    }

    public static RoomChatMessage fromJsonString(String jsonText) {
        RoomChatMessage message = new RoomChatMessage();
        message.fromJson(jsonText);
        return message;
    }
}
