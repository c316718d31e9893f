package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaGiftInfo (Gson POJO).
 */
public class RongChatMediaGiftInfo extends RongChatMediaInfo {
}
