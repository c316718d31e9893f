package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;

/**
 * Callbacks of a manager for system (admin) messages: received messages and the send status of outgoing ones.
 */
public interface IAdminManagerListener {

	void onReceiveMessage(SystemMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
