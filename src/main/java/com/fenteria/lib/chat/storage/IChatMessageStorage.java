package com.fenteria.lib.chat.storage;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_DIRECTION;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_STATUS;

import java.util.List;

/**
 * Local store of the chat history: incoming and outgoing messages with their status, grouped in
 * conversations (participant id + message type).
 */
public interface IChatMessageStorage {

	boolean openStorage(String dbName);

	void closeStorage();

	/** Stores a received message as unread; false when it was not stored (the message is then not dispatched). */
	boolean writeIncomingMessage(ChatMessage message);

	boolean writeIncomingMessages(List<ChatMessage> messages);

	ChatMessage readIncomingMessage(String messageId);

	boolean updateIncomingMessageStatus(String id, MESSAGE_STATUS messageStatus);

	/** @param toUserId conversation id to use instead of the one derived from the message, or null */
	boolean writeOutgoingMessage(ChatMessage message, String toUserId, String messageInfo);

	boolean writeOutgoingMessageWithStatus(ChatMessage message, String toUserId, String messageInfo,
			MESSAGE_STATUS status);

	ChatMessage readOutgoingMessage(String messageId);

	boolean updateOutgoingMessageStatus(String id, MESSAGE_STATUS messageStatus);

	List<ChatMessageEntityItem> readMessagesAfterTimestamp(long timestamp, int count, String participantId,
			ChatMessageType messageType);

	List<ChatMessageEntityItem> readMessagesBeforeTimestamp(long timestamp, int count, String participantId,
			ChatMessageType messageType);

	List<ChatMessageEntityItem> readLatestPageOfMessages(String participantId, ChatMessageType messageType,
			int messageCount);

	/** Creation time of the newest stored message of the room, 0 when there is none. */
	Long getLastRoomMessageDate(String roomID);

	boolean removeMessage(String messageId, MESSAGE_DIRECTION messageDirection);

	void deleteMessagesByIdentity(String messageIdentity, ChatMessageType messageType);

	List<ChatMessageEntityItem> getFailedOutgoingMessages(String participantId, int messageStart, int messageCount);

	void clearFailedOutgoingMessages(String participantId);

	List<ChatMessageMessageListItem> getMessageCategory();
}
