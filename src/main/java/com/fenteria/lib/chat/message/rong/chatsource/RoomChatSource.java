/*
 * Room variant of RongChatSource holding a room id and an on-top flag.
 */
package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Rong chat source of a RoomChatMessage (Gson POJO).
 */
public class RoomChatSource extends RongChatSource {

    private String roomId;
    /**
     * Boxed, so it stays null when unset, and isOnTop then returns null rather than false.
     */
    private Boolean onTop;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Boolean isOnTop() {
        return onTop;
    }

    public void setOnTop(Boolean onTop) {
        this.onTop = onTop;
    }
}
