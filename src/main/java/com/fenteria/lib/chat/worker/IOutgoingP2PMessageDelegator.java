package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.ChatMessage;

/**
 * Sends the person-to-person and user-event messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingP2PMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeP2PMessage(ChatMessage message, boolean requestAck) throws ChatLibException;

	void onP2PMessageSendSuccess(ChatMessage message, int resendCount);

	void onP2PMessageSendFailed(ChatMessage message, int resendCount);

	void onP2PMessageResend(ChatMessage message, int resendCount);
}
