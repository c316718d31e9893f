package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.TVBoxMessage;

/**
 * Sends the TV-box messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingTVBoxMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeTVBoxMessage(TVBoxMessage message, boolean requestAck) throws ChatLibException;

	void onTVBoxMessageSendSuccess(TVBoxMessage message, int resendCount);

	void onTVBoxMessageSendFailed(TVBoxMessage message, int resendCount);

	void onTVBoxMessageResend(TVBoxMessage message, int resendCount);
}
