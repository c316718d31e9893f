package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.SystemMessage;

/**
 * Sends the system messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingSystemMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeAdminMessage(SystemMessage message, boolean requestAck) throws ChatLibException;

	void onAdminMessageSendSuccess(SystemMessage message, int resendCount);

	void onAdminMessageSendFailed(SystemMessage message, int resendCount);

	void onAdminMessageResend(SystemMessage message, int resendCount);
}
