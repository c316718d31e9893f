package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;

/**
 * Callbacks of a manager for room (MUC) chat messages: received messages and the send status of outgoing ones.
 */
public interface IRoomChatManagerListener {

	void onReceiveMessage(RoomChatMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
