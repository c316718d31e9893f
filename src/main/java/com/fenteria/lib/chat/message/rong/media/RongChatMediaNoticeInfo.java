package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaNoticeInfo (Gson POJO).
 */
public class RongChatMediaNoticeInfo extends RongChatMediaInfo {
}
