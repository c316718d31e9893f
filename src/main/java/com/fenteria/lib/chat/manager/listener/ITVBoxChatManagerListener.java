package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;

/**
 * Callbacks of a manager for TV-box command messages: received messages and the send status of outgoing ones.
 */
public interface ITVBoxChatManagerListener {

	void onReceiveMessage(TVBoxMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
