package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;

/**
 * Sends the live-broadcast messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingLiveBroadcastMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeLiveBroadcastMessage(LiveBroadcastMessage message, boolean requestAck) throws ChatLibException;

	void onLiveBroadcastMessageSendSuccess(LiveBroadcastMessage message, int resendCount);

	void onLiveBroadcastMessageSendFailed(LiveBroadcastMessage message, int resendCount);

	void onLiveBroadcastMessageResend(LiveBroadcastMessage message, int resendCount);
}
