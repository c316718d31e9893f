package com.fenteria.lib.chat.message.rong.media;

/**
 * Rong form of ChatMediaTextInfo (Gson POJO).
 */
public class RongChatMediaTextInfo extends RongChatMediaInfo {
}
