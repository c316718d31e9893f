package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.RoomChatMessage;

/**
 * Sends the room messages the outgoing worker dequeues and hears how each ended.
 */
public interface IOutgoingRoomMessageDelegator {

	/**
	 * Sends the message on the connection.
	 * @return true when a receipt is expected for it
	 * @throws ChatLibException when it cannot be sent
	 */
	boolean routeRoomMessage(RoomChatMessage message, boolean requestAck) throws ChatLibException;

	void onRoomMessageSendSuccess(RoomChatMessage message, int resendCount);

	void onRoomMessageSendFailed(RoomChatMessage message, int resendCount);

	void onRoomMessageResend(RoomChatMessage message, int resendCount);
}
