package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Rong chat source of a TVBoxMessage (Gson POJO).
 */
public class TVBoxChatSource extends RongChatSource {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
