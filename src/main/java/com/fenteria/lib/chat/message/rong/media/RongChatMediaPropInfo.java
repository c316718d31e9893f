package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaPropInfo (Gson POJO).
 */
public class RongChatMediaPropInfo extends RongChatMediaInfo {
}
