/*
 * System-message variant of RongChatSource holding a related user id and an integer command code.
 */
package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Rong chat source of a SystemMessage (Gson POJO).
 */
public class SystemChatSource extends RongChatSource {

    private String commandRelatedUid;
    /**
     * Primitive int, so it reads 0 when it is never set or is absent from the JSON.
     */
    private int commandType;

    public String getCommandRelatedUid() {
        return commandRelatedUid;
    }

    public void setCommandRelatedUid(String commandRelatedUid) {
        this.commandRelatedUid = commandRelatedUid;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }
}
