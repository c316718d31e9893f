/*
 * Persists chat messages for an Android app through a ChatMessageStorageSQL helper, and builds the
 * conversation list that a chat screen shows. Each public operation follows the same order: take
 * the shared static lock, open a fresh helper for the database name fixed at construction, make
 * one helper call, close the helper, and return the result. getParticipantId decides which
 * conversation a message is filed under before it is written. The two category methods take the
 * helper's conversation lists, move public-room entries to the front, and add a placeholder room
 * entry when the database has none.
 */
package com.fenteria.lib.chat.storage;

import android.content.Context;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_DIRECTION;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_STATUS;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天消息本地数据库存储类
 *
 */
public class ChatMessageStorageAndroid implements IChatMessageStorage {
	/**
	 * Only error paths log here: null messages and failed writes in a batch.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ChatMessageStorageAndroid.class);
	/**
	 * A public static String literal, so every instance, and any other class that synchronizes on
	 * it, is serialized on one monitor; Java interns string literals, so the same text used
	 * elsewhere as a lock gives the same object.
	 */
	public static final String Lock = "dblock"; // 数据库操作的互斥锁
	/**
	 * Non-null only between an openStorage call and the matching closeStorage; every method below
	 * opens and closes it inside the lock, so nothing keeps a connection open between calls.
	 */
	private ChatMessageStorageSQL sqlHelper = null;
	private Context context;
	/**
	 * The only database name ever opened; the dbName argument of openStorage is ignored in favour
	 * of this value.
	 */
	private final String dbName;
	
	public ChatMessageStorageAndroid(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	/**
	 * 打开消息存储数据库
	 * 
	 * @param dbName
	 *            ： 未使用，始终打开构造时指定的数据库
	 * @return 是否成功打开
	 */
	@Override
	public boolean openStorage(String dbName) {
		// Closing first releases any helper left open, for example when a previous helper call
		// threw before its closeStorage ran, so a new helper never replaces a live one without
		// closing it.
		closeStorage();
		sqlHelper = new ChatMessageStorageSQL(context, this.dbName);
		return sqlHelper.openDB();
	}

	/**
	 * Safe to call repeatedly: the null check makes a second call a no-op, and nulling the field
	 * lets openStorage create a new helper next time.
	 */
	@Override
	public void closeStorage() {
		if (sqlHelper != null) {
			sqlHelper.closeDB();
			sqlHelper = null;
		}
	}

	/**
	 * Deletes both the stored messages and the conversation lists inside a single lock hold, so no
	 * reader can see one cleared and the other not.
	 */
	public void flushStorage() {
		synchronized (Lock) {
			openStorage(dbName);
			sqlHelper.clearAllMessages();
			sqlHelper.clearMessageLists();
			closeStorage();
		}
	}

	/**
	 * 获取消息的会话参与者Id
	 * 
	 * @param message
	 *            消息本身
	 * @param messageIdentity
	 *            会话标识，不为null时直接使用
	 * @param messageDirection
	 *            消息方向
	 * @return 对话参与者ID
	 */
	private String getParticipantId(ChatMessage message, String messageIdentity, MESSAGE_DIRECTION messageDirection) {
		// An explicit identity wins outright; the instanceof chain below runs only when the caller
		// passed null, and the first matching branch decides.
		String participantId = messageIdentity;
		if (participantId == null) {
			if (message instanceof RoomChatMessage) {
				// Example: a RoomChatMessage whose room id is null or empty is filed under
				// "public", the same id the placeholder room entry in getMessageCategory uses.
				participantId = ((RoomChatMessage) message).getRoomId();
				/*公共聊天房间，roomId可以是null，统一改为：public*/
				if (participantId == null || participantId.length() == 0)
					participantId = "public";
			} else if (message instanceof GroupChatMessage) {
				participantId = ((GroupChatMessage) message).getGroupId();
			} else if (message instanceof LiveBroadcastMessage) {
				participantId = ((LiveBroadcastMessage) message).getGroupId();
			} else if (message instanceof UserEventMessage) {
				// Event and system messages are grouped per category rather than per sender, as
				// "user_" or "system_" followed by the category's type value.
				participantId = "user_" + message.getMessageCategory().getType();
			} else if (message instanceof SystemMessage) {
				participantId = "system_" + message.getMessageCategory().getType();
			} else {
				// For a plain one-to-one message the other party depends on direction: a message
				// incoming from user u1 to u2 is filed under u1, and the same message outgoing is
				// filed under u2.
				if (messageDirection == MESSAGE_DIRECTION.INCOMING) {
					participantId = message.getFromUserId();
				} else {
					participantId = message.getToUserId();
				}
			}
		}

		return participantId;
	}

	/**
	 * 更新接收到的消息到本地数据库，消息状态设为已读。
	 * 
	 * @param message
	 *            接收到的消息实体
	 * @return 是否成功
	 */
	public boolean updateIncomingMessage(ChatMessage message) {
		// Rejects null before the lock is taken; getParticipantId would otherwise dereference it.
		if (message == null) {
			logger.error("message null");
			return false;
		}

		// 消息的对话参与者
		String participantId = getParticipantId(message, null, MESSAGE_DIRECTION.INCOMING);

		synchronized (Lock) {
			openStorage(dbName);
			// Updates an existing row rather than inserting, and forces its status to READ
			// whatever status it had; no extra info string is stored.
			boolean result = sqlHelper.updateMessage(message, MESSAGE_DIRECTION.INCOMING, MESSAGE_STATUS.READ,
					participantId, null);
			closeStorage();
			return result;
		}
	}

	/**
	 * 写入接收到的消息到本地数据库。消息状态默认为未读。
	 * 
	 * @param message
	 *            接收到的消息实体
	 * @return 是否成功
	 */
	@Override
	public boolean writeIncomingMessage(ChatMessage message) {
		// Returns false without touching the database; writeIncomingMessages relies on this for
		// null entries in its list.
		if (message == null) {
			logger.error("message null");
			return false;
		}

		// 消息的对话参与者
		String participantId = getParticipantId(message, null, MESSAGE_DIRECTION.INCOMING);

		synchronized (Lock) {
			openStorage(dbName);
			// New incoming rows start as UNREAD; getUnreadIncomingMessages and
			// setAllUnreadMessagesToReadStatus operate on this status later.
			boolean result = sqlHelper.insertMessage(message, MESSAGE_DIRECTION.INCOMING, MESSAGE_STATUS.UNREAD,
					participantId, null);
			closeStorage();
			return result;
		}
	}

	/**
	 * 写入多条消息
	 * 
	 * @param messages
	 *            接收到的消息列表
	 * @return 是否成功
	 */
	@Override
	public boolean writeIncomingMessages(List<ChatMessage> messages) {
		// A null or empty list is treated as a failure and returns false.
		if (messages == null || messages.size() <= 0) {
			logger.error("messages null");
			return false;
		}

		// Each message takes the lock and opens and closes the database on its own, so a list of
		// 20 messages costs 20 open/close cycles, and other threads may interleave between them.
		for (ChatMessage message : messages) {
			if (!writeIncomingMessage(message)) {
				logger.error("Write in message fail: " + (message == null ? null : message.getId()));
			}
		}
		// Returns true once the list is non-empty, even if every individual write failed;
		// per-message failures are only logged, with a null id for a null entry.
		return true;
	}

	/**
	 * 读取接收到的消息记录
	 * 
	 * @param messageId
	 *            消息记录的ID=ChatMessage.getID()
	 * @return 消息实体
	 */
	@Override
	public ChatMessage readIncomingMessage(String messageId) {
		synchronized (Lock) {
			openStorage(dbName);
			// The direction is part of the lookup, so an id stored as an outgoing message is not
			// found here.
			ChatMessage result = sqlHelper.getMessage(messageId, MESSAGE_DIRECTION.INCOMING);
			closeStorage();
			return result;
		}
	}

	/**
	 * 更新接收到的消息记录 ,改变消息的状态
	 * 
	 * @param id
	 *            消息记录ID
	 * @param messageStatus
	 *            消息状态
	 * @return 是否更新成功
	 */
	@Override
	public boolean updateIncomingMessageStatus(String id, MESSAGE_STATUS messageStatus) {
		synchronized (Lock) {
			openStorage(dbName);
			// Only the status column changes; use updateIncomingMessage to rewrite the whole
			// message.
			boolean result = sqlHelper.updateMessageStatus(id, MESSAGE_DIRECTION.INCOMING, messageStatus);
			closeStorage();
			return result;
		}
	}

	/**
	 * 写入发送的消息到本地数据库。
	 * 
	 * @param message
	 *            发送的消息实体
	 * @param toUserId
	 *            接收消息的用户ID或者房间ID等，不为null时作为会话参与者ID
	 * @param messageInfo
	 *            对于方的实例保存一些信息
	 * @return 是否成功
	 */
	@Override
	public boolean writeOutgoingMessage(ChatMessage message, String toUserId, String messageInfo) {
		synchronized (Lock) {
			// Unlike the incoming writers, the null check runs inside the lock; the result is the
			// same false return.
			if (message == null) {
				logger.error("message null");
				return false;
			}

			// 消息的对话参与者
			String participantId = getParticipantId(message, toUserId, MESSAGE_DIRECTION.OUTGOING);

			openStorage(dbName);
			// Outgoing rows start as SENDING, so a message whose send result never arrives stays
			// listed by getSuspiciousOutgoingMessages until updateOutgoingMessageStatus changes
			// it.
			boolean result = sqlHelper.insertMessage(message, MESSAGE_DIRECTION.OUTGOING, MESSAGE_STATUS.SENDING,
					participantId, messageInfo);
			closeStorage();
			return result;
		}
	}

	/**
	 * 写入发送的消息到本地数据库。
	 * 
	 * @param message
	 *            发送的消息实体
	 * @param toUserId
	 *            接收消息的用户ID或者房间ID等，不为null时作为会话参与者ID
	 * @param messageInfo
	 *            对于方的实例保存一些信息
	 * @param status
	 *            消息状态
	 * @return 是否成功
	 */
	@Override
	public boolean writeOutgoingMessageWithStatus(ChatMessage message, String toUserId, String messageInfo,
			MESSAGE_STATUS status) {
		synchronized (Lock) {
			if (message == null) {
				logger.error("message null");
				return false;
			}

			// 消息的对话参与者
			String participantId = getParticipantId(message, toUserId, MESSAGE_DIRECTION.OUTGOING);

			openStorage(dbName);
			// Same as writeOutgoingMessage except the caller picks the initial status, for example
			// to store a message already known to have failed.
			boolean result = sqlHelper.insertMessage(message, MESSAGE_DIRECTION.OUTGOING, status, participantId,
					messageInfo);
			closeStorage();
			return result;
		}
	}

	/**
	 * 读取发送的消息记录
	 * 
	 * @param messageId
	 *            消息记录的ID=ChatMessage.getID()
	 * @return 消息实体
	 */
	@Override
	public ChatMessage readOutgoingMessage(String messageId) {
		synchronized (Lock) {
			openStorage(dbName);
			// Looks only among OUTGOING rows, mirroring readIncomingMessage.
			ChatMessage result = sqlHelper.getMessage(messageId, MESSAGE_DIRECTION.OUTGOING);
			closeStorage();
			return result;
		}
	}

	/**
	 * 更新发送的消息记录
	 * 
	 * @param id
	 *            消息记录ID
	 * @param messageStatus
	 *            消息状态
	 * @return 是否更新成功
	 */
	@Override
	public boolean updateOutgoingMessageStatus(String id, MESSAGE_STATUS messageStatus) {
		synchronized (Lock) {
			openStorage(dbName);
			// The usual follow-up to writeOutgoingMessage, moving a row out of SENDING once the
			// send result is known.
			boolean result = sqlHelper.updateMessageStatus(id, MESSAGE_DIRECTION.OUTGOING, messageStatus);
			closeStorage();
			return result;
		}
	}

	/**
	 * 从timestamp开始读取消息记录，获取count条。
	 * 
	 * @param timestamp
	 *            消息读取起始时间戳
	 * @param count
	 *            最多读取的消息数
	 * @param participantId
	 *            消息参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	@Override
	public List<ChatMessageEntityItem> readMessagesAfterTimestamp(long timestamp, int count, String participantId,
			ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// The three timestamp readers share one helper query: this one passes the timestamp as
			// the first bound and 0 as the second.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByTimestamp(timestamp, 0, count, participantId,
					messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 读取timestamp之前的消息, 获取count条。
	 * 
	 * @param timestamp
	 *            消息读取截至时间戳
	 * @param count
	 *            最多读取的消息数
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	@Override
	public List<ChatMessageEntityItem> readMessagesBeforeTimestamp(long timestamp, int count, String participantId,
			ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// Here the bounds are swapped: 0 first and the timestamp second.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByTimestamp(0, timestamp, count, participantId,
					messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 读消息记录的最新页
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @param messageCount
	 *            消息页中消息的个数
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	@Override
	public List<ChatMessageEntityItem> readLatestPageOfMessages(String participantId, ChatMessageType messageType,
			int messageCount) {
		synchronized (Lock) {
			openStorage(dbName);
			// Both bounds are 0, so the page is limited only by messageCount, participant and
			// type.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByTimestamp(0, 0, messageCount, participantId,
					messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 根据会话ID读取消息记录(从前向后). 总共count条
	 * 
	 * @param startIndex
	 *            起始位置
	 * @param count
	 *            读取的最多消息数
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	public List<ChatMessageEntityItem> readMessagesByIndex(int startIndex, int count, String participantId,
			ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// Paging goes by row position instead of time: startIndex 20 with count 10 asks for
			// the next 10 rows after the first 20.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByIndex(startIndex, count, participantId,
					messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 根据会话ID读取消息记录(从后向前). 总共count条
	 * 
	 * @param startIndex
	 *            起始位置
	 * @param count
	 *            读取的最多消息数
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	public List<ChatMessageEntityItem> readMessagesByIndexReversed(int startIndex, int count, String participantId,
			ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// Same paging as readMessagesByIndex but counted from the other end of the ordering.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByIndexReversed(startIndex, count,
					participantId, messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * Pages conversation-list items of one message type across all participants, counted from the
	 * reversed end.
	 */
	public List<ChatMessageMessageListItem> readMessagesByTypeReversed(int startIndex, int count,
			ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// Returns list items, not message rows, so the result has the same shape as
			// getMessageCategory's entries.
			List<ChatMessageMessageListItem> result = sqlHelper.readMessagesByTypeReversed(startIndex, count,
					messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 根据房间ID读取房间消息表中的消息最大日期
	 * 
	 * @param roomID
	 *            房间ID
	 * @return 最新一条房间消息的创建时间，没有消息时为0
	 */
	@Override
	public Long getLastRoomMessageDate(String roomID) {
		// Declared outside the lock so the list can be inspected after the database is closed.
		List<ChatMessageEntityItem> listMessageItems = null;
		synchronized (Lock) {
			openStorage(dbName);
			// Reads one row, at index 0, from the reversed ordering of the room's ROOM_MESSAGE
			// rows; the doc comment treats that row as the newest.
			listMessageItems = sqlHelper.readMessagesByIndexReversed(0, 1, roomID, ChatMessageType.ROOM_MESSAGE);
			closeStorage();
		}

		// Runs outside the lock because it only reads the list already returned; a null or empty
		// result gives 0.
		if ((listMessageItems != null) && (listMessageItems.size() > 0)) {
			ChatMessageEntityItem messageItem = listMessageItems.get(0);
			return messageItem.getMessageEntity().getCreateTime();
		}

		return 0L;
	}

	/**
	 * 删除单条消息记录
	 * 
	 * @param messageId
	 *            消息记录的ID=ChatMessage.getID()
	 * @param messageDirection
	 *            消息的流向
	 * @return 是否删除成功
	 */
	@Override
	public boolean removeMessage(String messageId, MESSAGE_DIRECTION messageDirection) {
		synchronized (Lock) {
			openStorage(dbName);
			// The caller supplies the direction; deleteMessageByMessageId below fixes it to
			// INCOMING.
			boolean result = sqlHelper.deleteMessage(messageId, messageDirection);
			closeStorage();
			return result;
		}
	}

	/**
	 * 根据会话参与者ID和消息类型删除消息
	 * 
	 * @param messageIdentity
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 */
	@Override
	public void deleteMessagesByIdentity(String messageIdentity, ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// Removes every message of the given type filed under this participant id, the same id
			// getParticipantId produced at write time.
			sqlHelper.deleteMessages(messageIdentity, messageType);
			closeStorage();
		}
	}

	/**
	 * Deletes by type alone, across all participants.
	 */
	public void deleteMessageByType(ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			sqlHelper.deleteMessages(messageType);
			closeStorage();
		}
	}

	/**
	 * 删除单条接收的消息
	 * 
	 * @param messageId
	 *            消息记录的ID
	 */
	public void deleteMessageByMessageId(String messageId) {
		synchronized (Lock) {
			openStorage(dbName);
			// Always targets the incoming copy; an outgoing message with this id is left in place.
			sqlHelper.deleteMessage(messageId, MESSAGE_DIRECTION.INCOMING);
			closeStorage();
		}
	}

	/**
	 * 获取失败而未发送成功的消息
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageStart
	 *            从第几条消息开始
	 * @param messageCount
	 *            最多读取的消息数
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	@Override
	public List<ChatMessageEntityItem> getFailedOutgoingMessages(String participantId, int messageStart,
			int messageCount) {
		synchronized (Lock) {
			openStorage(dbName);
			// Lists outgoing messages whose status was set to FAILED, paged from messageStart.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByStatus(messageStart, messageCount,
					participantId, MESSAGE_STATUS.FAILED);
			closeStorage();
			return result;
		}
	}

	/**
	 * 清除失败的消息
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 */
	@Override
	public void clearFailedOutgoingMessages(String participantId) {
		synchronized (Lock) {
			openStorage(dbName);
			// Deletes, rather than resets, every FAILED message of the participant.
			sqlHelper.deleteMessagesByStatus(participantId, MESSAGE_STATUS.FAILED);
			closeStorage();
		}
	}

	/**
	 * 获取消息分类列表
	 * 
	 * @return 消息分类列表
	 */
	@Override
	public List<ChatMessageMessageListItem> getMessageCategory() {
		// Declared outside the lock so the sorting below runs after the database is closed.
		List<ChatMessageMessageListItem> messageListItems = null;
		synchronized (Lock) {
			openStorage(dbName);
			messageListItems = sqlHelper.getMessageLists();
			closeStorage();
		}


		if ((messageListItems != null) && (messageListItems.size() > 0)) {
			boolean hasRoomItem = false;

			List<ChatMessageMessageListItem> sortedMessageListItems = new ArrayList<ChatMessageMessageListItem>();

			// Each room entry is inserted at index 0 and the others appended, so room entries end
			// up first in reverse of the order found: [A, R1, B, R2] becomes [R2, R1, A, B].
			for (ChatMessageMessageListItem item : messageListItems) {
				if (item.getMessageType() == ChatMessageType.ROOM_MESSAGE) {
					hasRoomItem = true;

					sortedMessageListItems.add(0, item);
				} else {
					sortedMessageListItems.add(item);
				}
			}

			// Guarantees a public-room entry always exists so the public room shows at the top of
			// the list even before any room message is stored.
			if (!hasRoomItem) {
				// The placeholder carries empty strings instead of nulls for sender, subject,
				// body, nickname and avatar, so code that reads these fields gets empty text.
				RoomChatMessage roomChatMessage = new RoomChatMessage();
				roomChatMessage.setFromUserId("");
				roomChatMessage.setToUserId("public");
				roomChatMessage.setSubject("");
				roomChatMessage.setBody("");
				roomChatMessage.setFromUserNickName("");
				roomChatMessage.setFromUserHeadImgPath("");
				// Marked on top, matching its first position in the returned list.
				roomChatMessage.setOnTop(true);

				ChatMessageEntityItem messageEntityItem = new ChatMessageEntityItem();
				messageEntityItem.setMessageEntity(roomChatMessage);
				// The placeholder never reaches the database; these direction and status values
				// only fill the in-memory item.
				messageEntityItem.setMessageDirection(MESSAGE_DIRECTION.OUTGOING);
				messageEntityItem.setMessageStatus(MESSAGE_STATUS.SENDING);
				messageEntityItem.setParticipantId("public");

				ChatMessageMessageListItem messageListItem = new ChatMessageMessageListItem();
				messageListItem.setEntityItem(messageEntityItem);
				// Stamped with the current time on every call, so its modify time changes each
				// time the list is built.
				messageListItem.setLastModifyTime(System.currentTimeMillis());
				messageListItem.setParticipantId("public");
				messageListItem.setUnreadMessageCount(0);
				messageListItem.setMessageType(ChatMessageType.ROOM_MESSAGE);
				sortedMessageListItems.add(0, messageListItem);
			}

			return sortedMessageListItems;
		} else {
			// With no stored lists the same placeholder is built, and it becomes the only entry of
			// the list the helper returned.
			RoomChatMessage roomChatMessage = new RoomChatMessage();
			roomChatMessage.setFromUserId("");
			roomChatMessage.setToUserId("public");
			roomChatMessage.setSubject("");
			roomChatMessage.setBody("");
			roomChatMessage.setFromUserNickName("");
			roomChatMessage.setFromUserHeadImgPath("");
			roomChatMessage.setOnTop(true);

			ChatMessageEntityItem messageEntityItem = new ChatMessageEntityItem();
			messageEntityItem.setMessageEntity(roomChatMessage);
			messageEntityItem.setMessageDirection(MESSAGE_DIRECTION.OUTGOING);
			messageEntityItem.setMessageStatus(MESSAGE_STATUS.SENDING);
			messageEntityItem.setParticipantId("public");

			ChatMessageMessageListItem messageListItem = new ChatMessageMessageListItem();
			messageListItem.setEntityItem(messageEntityItem);
			messageListItem.setLastModifyTime(System.currentTimeMillis());
			messageListItem.setParticipantId("public");
			messageListItem.setUnreadMessageCount(0);
			messageListItem.setMessageType(ChatMessageType.ROOM_MESSAGE);

			messageListItems.add(0, messageListItem);
			return messageListItems;
		}
	}

	/**
	 * Same sorting and placeholder logic as getMessageCategory, applied to the helper's lists
	 * grouped by message type.
	 */
	public List<ChatMessageMessageListItem> getMessageCategoryGroupByType() {
		List<ChatMessageMessageListItem> messageListItems = null;
		synchronized (Lock) {
			openStorage(dbName);
			// Only the helper query differs from getMessageCategory; everything after the lock is
			// the same.
			messageListItems = sqlHelper.getMessageListsGroupByType();
			closeStorage();
		}

		if ((messageListItems != null) && (messageListItems.size() > 0)) {
			boolean hasRoomItem = false;

			List<ChatMessageMessageListItem> sortedMessageListItems = new ArrayList<ChatMessageMessageListItem>();

			// Room entries move to the front in reverse of the order found; other entries keep
			// their relative order.
			for (ChatMessageMessageListItem item : messageListItems) {
				if (item.getMessageType() == ChatMessageType.ROOM_MESSAGE) {
					hasRoomItem = true;

					sortedMessageListItems.add(0, item);
				} else {
					sortedMessageListItems.add(item);
				}
			}

			// Adds the public-room placeholder only when no ROOM_MESSAGE entry was found.
			if (!hasRoomItem) {
				RoomChatMessage roomChatMessage = new RoomChatMessage();
				roomChatMessage.setFromUserId("");
				roomChatMessage.setToUserId("public");
				roomChatMessage.setSubject("");
				roomChatMessage.setBody("");
				roomChatMessage.setFromUserNickName("");
				roomChatMessage.setFromUserHeadImgPath("");
				roomChatMessage.setOnTop(true);

				ChatMessageEntityItem messageEntityItem = new ChatMessageEntityItem();
				messageEntityItem.setMessageEntity(roomChatMessage);
				messageEntityItem.setMessageDirection(MESSAGE_DIRECTION.OUTGOING);
				messageEntityItem.setMessageStatus(MESSAGE_STATUS.SENDING);
				messageEntityItem.setParticipantId("public");

				ChatMessageMessageListItem messageListItem = new ChatMessageMessageListItem();
				messageListItem.setEntityItem(messageEntityItem);
				messageListItem.setLastModifyTime(System.currentTimeMillis());
				messageListItem.setParticipantId("public");
				messageListItem.setUnreadMessageCount(0);
				messageListItem.setMessageType(ChatMessageType.ROOM_MESSAGE);
				sortedMessageListItems.add(0, messageListItem);
			}

			return sortedMessageListItems;
		} else {
			// Empty case: the placeholder is prepended to the helper's own list and that list is
			// returned.
			RoomChatMessage roomChatMessage = new RoomChatMessage();
			roomChatMessage.setFromUserId("");
			roomChatMessage.setToUserId("public");
			roomChatMessage.setSubject("");
			roomChatMessage.setBody("");
			roomChatMessage.setFromUserNickName("");
			roomChatMessage.setFromUserHeadImgPath("");
			roomChatMessage.setOnTop(true);

			ChatMessageEntityItem messageEntityItem = new ChatMessageEntityItem();
			messageEntityItem.setMessageEntity(roomChatMessage);
			messageEntityItem.setMessageDirection(MESSAGE_DIRECTION.OUTGOING);
			messageEntityItem.setMessageStatus(MESSAGE_STATUS.SENDING);
			messageEntityItem.setParticipantId("public");


			ChatMessageMessageListItem messageListItem = new ChatMessageMessageListItem();
			messageListItem.setEntityItem(messageEntityItem);
			messageListItem.setLastModifyTime(System.currentTimeMillis());
			messageListItem.setParticipantId("public");
			messageListItem.setUnreadMessageCount(0);
			messageListItem.setMessageType(ChatMessageType.ROOM_MESSAGE);

			messageListItems.add(0, messageListItem);

			return messageListItems;
		}
	}

	/**
	 * 获取仍处于发送中状态的消息
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageStart
	 *            从第几条消息开始
	 * @param messageCount
	 *            最多读取的消息数
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	public List<ChatMessageEntityItem> getSuspiciousOutgoingMessages(String participantId, int messageStart,
			int messageCount) {
		synchronized (Lock) {
			openStorage(dbName);
			// SENDING rows are outgoing messages never moved to SUCCESS or FAILED, so this lists
			// sends whose outcome was not recorded.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByStatus(messageStart, messageCount,
					participantId, MESSAGE_STATUS.SENDING);
			closeStorage();
			return result;
		}
	}

	/**
	 * 获取未读的收到的消息
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageStart
	 *            从第几条消息开始
	 * @param messageCount
	 *            最多读取的消息数
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	public List<ChatMessageEntityItem> getUnreadIncomingMessages(String participantId, int messageStart,
			int messageCount) {
		synchronized (Lock) {
			openStorage(dbName);
			// Lists rows still UNREAD, the status writeIncomingMessage assigns on insert.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByStatus(messageStart, messageCount,
					participantId, MESSAGE_STATUS.UNREAD);
			closeStorage();
			return result;
		}
	}

	/**
	 * 获取已读的收到的消息
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageStart
	 *            从第几条消息开始
	 * @param messageCount
	 *            最多读取的消息数
	 * @return List<ChatMessageEntityItem> 消息列表
	 */
	public List<ChatMessageEntityItem> getReadIncomingMessages(String participantId, int messageStart, int messageCount) {
		synchronized (Lock) {
			openStorage(dbName);
			// Lists rows moved to READ by updateIncomingMessage, updateIncomingMessageStatus or
			// setAllUnreadMessagesToReadStatus.
			List<ChatMessageEntityItem> result = sqlHelper.readMessagesByStatus(messageStart, messageCount,
					participantId, MESSAGE_STATUS.READ);
			closeStorage();
			return result;
		}
	}

	/**
	 * 设置该消息类剩余的所有未读消息为已读状态
	 * 
	 * @param participantId
	 *            消息的参与者ID，如UserID、RoomID等
	 * @param messageType
	 *            消息类型，MESSAGE_TYPE
	 * @return 是否成功
	 */
	public boolean setAllUnreadMessagesToReadStatus(String participantId, ChatMessageType messageType) {
		synchronized (Lock) {
			openStorage(dbName);
			// One helper call marks the whole conversation read, instead of calling
			// updateIncomingMessageStatus for each message.
			boolean result = sqlHelper.setStatusToReadByMessageIdentity(participantId, messageType);
			closeStorage();
			return result;
		}
	}

	/**
	 * 统计服务器返回发送成功的消息记录数
	 * 
	 * @return 消息记录数
	 */
	public long getTotalMessageSentSuccess() {
		synchronized (Lock) {
			openStorage(dbName);
			// Counts only OUTGOING rows whose status is SUCCESS; SENDING and FAILED rows are not
			// included.
			long result = sqlHelper.getMessageCountByStatus(MESSAGE_DIRECTION.OUTGOING, MESSAGE_STATUS.SUCCESS);
			closeStorage();
			return result;
		}
	}

	/**
	 * 统计收到的消息记录数
	 * 
	 * @return 消息记录数
	 */
	public long getTotalMessageReceived() {
		synchronized (Lock) {
			openStorage(dbName);
			// Passes UNKNOWN as the status argument, unlike the sent count, which filters on
			// SUCCESS.
			long result = sqlHelper.getMessageCountByStatus(MESSAGE_DIRECTION.INCOMING, MESSAGE_STATUS.UNKNOWN);
			closeStorage();
			return result;
		}
	}

	/**
	 * 获取未读p2p消息数
	 */
	public int getUnReadP2PMessageCount() {
		synchronized (Lock) {
			openStorage(dbName);
			// The count is computed by the helper; this method only adds the lock and the
			// open/close cycle.
			int count = sqlHelper.getUnReadP2PMessageCount();
			closeStorage();
			return count;
		}
	}

	/**
	 * 获取群组大厅未读消息数
	 */
	public int getUnreadGroupHallMsgCount() {
		synchronized (Lock) {
			openStorage(dbName);
			// Unlike the other readers, the method name and the helper method name differ in word
			// order here.
			int count = sqlHelper.getGroupHallUnreadMsgCount();
			closeStorage();
			return count;
		}
	}

	/**
	 * Updates only the body text of an outgoing message found by id; its status is not changed.
	 */
	public boolean updateOutgoingMessageBody(String id, String body) {
		synchronized (Lock) {
			openStorage(dbName);
			boolean result = sqlHelper.updateOutgoingMessageBody(id, body);
			closeStorage();
			return result;
		}
	}

	/**
	 * Despite its name, this rewrites the whole outgoing message and sets its status to FAILED,
	 * passing null for participant and extra info.
	 */
	public boolean updateOutgoingMessageBody(ChatMessage chatMessage) {
		synchronized (Lock) {
			openStorage(dbName);
			boolean result = sqlHelper.updateMessage(chatMessage, MESSAGE_DIRECTION.OUTGOING, MESSAGE_STATUS.FAILED, null,
					null);
			closeStorage();
			return result;
		}
	}

}
