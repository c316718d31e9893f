package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Rong chat source of a P2PChatMessage (Gson POJO).
 */
public class P2PChatSource extends RongChatSource {
}
