package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;

/**
 * Callbacks of a manager for live-broadcast messages: received messages and the send status of outgoing ones.
 */
public interface ILiveBroadcastChatManagerListener {

	void onReceiveMessage(LiveBroadcastMessage message);

	void onSendMessageSuccess(ChatMessage message);

	void onSendMessageFailed(ChatMessage message);

	void onSendMessageRetry(ChatMessage message, int retryCount);
}
