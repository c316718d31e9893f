package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.GroupChatMessage;

/**
 * Callbacks of a manager for group chat messages: received messages and the send status of outgoing ones.
 */
public interface IGroupChatManagerListener {

	void onReceiveMessage(GroupChatMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
