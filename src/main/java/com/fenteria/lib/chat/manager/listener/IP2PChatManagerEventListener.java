package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.UserEventMessage;

/**
 * Callbacks of a manager for user-event messages: received messages and the send status of outgoing ones.
 */
public interface IP2PChatManagerEventListener {

	void onReceiveMessage(UserEventMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
