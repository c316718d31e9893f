package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaGroupCheckInfo (Gson POJO).
 */
public class RongChatMediaGroupCheckInfo extends RongChatMediaInfo {
}
