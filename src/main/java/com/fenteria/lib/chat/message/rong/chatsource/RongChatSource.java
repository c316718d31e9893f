package com.fenteria.lib.chat.message.rong.chatsource;

/**
 * Base of the Rong chat sources: the type-specific part of a Rong content body.
 */
public class RongChatSource {
}
