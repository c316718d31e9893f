package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.P2PChatMessage;

/**
 * Callbacks of a manager for person-to-person chat messages: received messages and the send status of outgoing ones.
 */
public interface IP2PChatManagerListener {

	void onReceiveMessage(P2PChatMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
