package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.GroupChatMessage;

/**
 * Sends the group messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingGroupMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeGroupMessage(GroupChatMessage message, boolean requestAck) throws ChatLibException;

	void onGroupMessageSendSuccess(GroupChatMessage message, int resendCount);

	void onGroupMessageSendFailed(GroupChatMessage message, int resendCount);

	void onGroupMessageResend(GroupChatMessage message, int resendCount);
}
