/*
 * Persists chat messages in SQLite through SQLiteOpenHelper. Each ChatMessage is stored as its
 * JSON text plus copied columns (participant, type, status, create time) that queries filter and
 * sort on. insertMessage also keeps a per-conversation summary row current. Every data method
 * works on the db field, which openDB sets and closeDB clears, so openDB must succeed before any
 * other call. Read methods build a WHERE clause with conversation, then page through queryItems or
 * queryLists and rebuild messages from JSON via ChatMessageHelper. Status updates and deletes of
 * single messages, of messages by status or of all messages leave summary rows and their unread
 * counts untouched.
 */
package com.fenteria.lib.chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageHelper;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_DIRECTION;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_STATUS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite tables of the chat history: one row per message (id + direction) and one row per
 * conversation (participant + message type) with its unread count. Callers hold
 * ChatMessageStorageAndroid.Lock and open/close around each call.
 */
public class ChatMessageStorageSQL extends SQLiteOpenHelper {
	private static final Logger logger = LoggerFactory.getLogger(ChatMessageStorageSQL.class);

	/**
	 * Passed to SQLiteOpenHelper, which compares it with the stored version to decide whether
	 * onCreate or onUpgrade runs.
	 */
	private static final int DB_VERSION = 1;
	private static final String T_MSG = "messages";
	private static final String T_LIST = "message_lists";
	/**
	 * The column order here fixes the cursor indexes that queryItems reads (0 item_id through 5
	 * entity), so the two must change together.
	 */
	private static final String MSG_COLUMNS = "item_id, participant_id, user_info, direction, status, entity";

	/**
	 * Set by openDB and cleared by closeDB; every query and update dereferences it without a null
	 * check, so calls made while it is null throw.
	 */
	private SQLiteDatabase db = null;

	/**
	 * dbName names the database file; SQLiteOpenHelper opens or creates it lazily on the first
	 * getWritableDatabase call, which is when onCreate runs.
	 */
	public ChatMessageStorageSQL(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Messages are keyed by id plus direction, so one id can be stored once as incoming and
		// once as outgoing, and a second insert of the same pair fails.
		db.execSQL("CREATE TABLE " + T_MSG + " (item_id TEXT NOT NULL, direction INTEGER NOT NULL, status INTEGER, "
				+ "participant_id TEXT, message_type INTEGER, create_time INTEGER, user_info TEXT, entity TEXT, "
				+ "PRIMARY KEY (item_id, direction))");
		// One summary row per participant and message type; unread_count starts at 0, and
		// insertMessage fills message_id and last_modify_time.
		db.execSQL("CREATE TABLE " + T_LIST + " (participant_id TEXT, message_type INTEGER, message_id TEXT, "
				+ "unread_count INTEGER DEFAULT 0, last_modify_time INTEGER, PRIMARY KEY (participant_id, message_type))");
	}

	/**
	 * Empty, so a higher DB_VERSION keeps the existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns false instead of throwing when the database cannot be opened; db keeps its previous
	 * value, which is null before the first successful open.
	 */
	public boolean openDB() {
		try {
			db = getWritableDatabase();
			return true;
		} catch (Exception e) {
			logger.error("open db failed", e);
			return false;
		}
	}

	/**
	 * Closes the helper's database and drops the reference, so any data call before the next
	 * openDB throws on the null db.
	 */
	public void closeDB() {
		close();
		db = null;
	}

	/**
	 * Converts each value with String.valueOf for selection arguments. For example, args("m1", 2)
	 * gives {"m1", "2"}, and a null value becomes the text "null".
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Uses the message's own create time when it is set, else the current clock, so a message
	 * without one sorts at the moment it was stored.
	 */
	private static long time(ChatMessage message) {
		return message.getCreateTime() != null ? message.getCreateTime() : System.currentTimeMillis();
	}

	/** Stores the message and refreshes its conversation; false when it is already stored or fails. */
	public boolean insertMessage(ChatMessage message, MESSAGE_DIRECTION direction, MESSAGE_STATUS status,
			String participantId, String messageInfo) {
		ContentValues values = new ContentValues();
		values.put("item_id", message.getId());
		values.put("direction", direction.getType());
		values.put("status", status.getType());
		values.put("participant_id", participantId);
		values.put("message_type", message.getMessageType().getType());
		values.put("create_time", time(message));
		values.put("user_info", messageInfo);
		values.put("entity", message.toJsonString());
		// The message row and the summary row change in one transaction, so if either step fails
		// neither is kept.
		db.beginTransaction();
		try {
			// SQLiteDatabase.insert returns -1 on failure, including a duplicate (item_id,
			// direction) key. Returning here skips setTransactionSuccessful, so endTransaction
			// rolls back.
			if (db.insert(T_MSG, null, values) == -1) {
				return false;
			}
			// Only an incoming unread message raises the count. An incoming UNREAD message adds 1;
			// an outgoing or read message adds 0 but still moves the conversation's last message
			// id and time.
			int unread = (direction == MESSAGE_DIRECTION.INCOMING && status == MESSAGE_STATUS.UNREAD) ? 1 : 0;
			// Creates the summary row with count 0 the first time this participant and type
			// appear; an existing row is left as it is.
			db.execSQL("INSERT OR IGNORE INTO " + T_LIST + " (participant_id, message_type, unread_count) VALUES (?, ?, 0)",
					new Object[] { participantId, message.getMessageType().getType() });
			// IS matches a null participant as well, where = would not. last_modify_time is the
			// write time, not the message's create time, so conversations order by when they were
			// last stored.
			db.execSQL("UPDATE " + T_LIST + " SET message_id = ?, last_modify_time = ?, unread_count = unread_count + ? "
					+ "WHERE participant_id IS ? AND message_type = ?", new Object[] { message.getId(),
					System.currentTimeMillis(), unread, participantId, message.getMessageType().getType() });
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/** Rewrites the stored message; a null participant or info keeps the stored one. */
	public boolean updateMessage(ChatMessage message, MESSAGE_DIRECTION direction, MESSAGE_STATUS status,
			String participantId, String messageInfo) {
		// Matches by id and direction only and touches no summary row, so the unread counts and
		// the conversation's last message id stay as they were.
		ContentValues values = new ContentValues();
		values.put("status", status.getType());
		values.put("message_type", message.getMessageType().getType());
		values.put("create_time", time(message));
		values.put("entity", message.toJsonString());
		if (participantId != null) {
			values.put("participant_id", participantId);
		}
		if (messageInfo != null) {
			values.put("user_info", messageInfo);
		}
		// update returns the number of changed rows; 0 means no stored message has this id and
		// direction, and nothing is inserted in that case.
		return db.update(T_MSG, values, "item_id = ? AND direction = ?", args(message.getId(), direction.getType())) > 0;
	}

	/**
	 * Returns null when no row matches; otherwise rebuilds the message from the stored entity JSON
	 * through ChatMessageHelper.
	 */
	public ChatMessage getMessage(String id, MESSAGE_DIRECTION direction) {
		Cursor c = db.rawQuery("SELECT entity FROM " + T_MSG + " WHERE item_id = ? AND direction = ?",
				args(id, direction.getType()));
		try {
			return c.moveToFirst() ? ChatMessageHelper.createChatMessageFromJsonString(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Changes only the status column. The entity JSON and the summary unread_count are not
	 * adjusted, so marking an incoming message read here leaves the conversation's count as it
	 * was.
	 */
	public boolean updateMessageStatus(String id, MESSAGE_DIRECTION direction, MESSAGE_STATUS status) {
		ContentValues values = new ContentValues();
		values.put("status", status.getType());
		return db.update(T_MSG, values, "item_id = ? AND direction = ?", args(id, direction.getType())) > 0;
	}

	/**
	 * Read-modify-write on the outgoing row: loads the stored message, replaces its body and
	 * writes back only the entity JSON, so the copied columns keep their values. Returns false
	 * when no outgoing message has the id.
	 */
	public boolean updateOutgoingMessageBody(String id, String body) {
		ChatMessage message = getMessage(id, MESSAGE_DIRECTION.OUTGOING);
		if (message == null) {
			return false;
		}
		message.setBody(body);
		ContentValues values = new ContentValues();
		values.put("entity", message.toJsonString());
		return db.update(T_MSG, values, "item_id = ? AND direction = ?",
				args(id, MESSAGE_DIRECTION.OUTGOING.getType())) > 0;
	}

	/** Builds the WHERE clause for a conversation; a null participant or type is not filtered on. */
	private static String conversation(String participantId, ChatMessageType type, List<String> selArgs) {
		// Starts from the always-true 1 = 1 so that each filter can be appended with AND, and with
		// both arguments null it matches every row. For example, participant "u1" plus a type
		// gives "1 = 1 AND participant_id = ? AND message_type = ?" with selArgs ["u1", the type
		// code as text].
		StringBuilder where = new StringBuilder("1 = 1");
		if (participantId != null) {
			where.append(" AND participant_id = ?");
			// Arguments are added in placeholder order, so callers appending more conditions must
			// add their arguments after these.
			selArgs.add(participantId);
		}
		if (type != null) {
			where.append(" AND message_type = ?");
			selArgs.add(String.valueOf(type.getType()));
		}
		return where.toString();
	}

	/**
	 * Only values go through bound arguments; where and order are pasted in as SQL text. A count
	 * of 0 or less becomes LIMIT -1, which SQLite treats as no limit, and a negative start becomes
	 * OFFSET 0. For example, start 20 and count 10 give LIMIT 10 OFFSET 20.
	 */
	private List<ChatMessageEntityItem> queryItems(String where, List<String> selArgs, String order, int start,
			int count) {
		String sql = "SELECT " + MSG_COLUMNS + " FROM " + T_MSG + " WHERE " + where + " ORDER BY " + order
				+ " LIMIT " + (count > 0 ? count : -1) + " OFFSET " + Math.max(start, 0);
		List<ChatMessageEntityItem> items = new ArrayList<ChatMessageEntityItem>();
		Cursor c = db.rawQuery(sql, selArgs.toArray(new String[0]));
		try {
			while (c.moveToNext()) {
				ChatMessageEntityItem item = new ChatMessageEntityItem();
				item.setItemId(c.getString(0));
				item.setParticipantId(c.getString(1));
				item.setUserInfo(c.getString(2));
				item.setMessageDirection(MESSAGE_DIRECTION.fromInt(c.getInt(3)));
				item.setMessageStatus(MESSAGE_STATUS.fromInt(c.getInt(4)));
				ChatMessage entity = ChatMessageHelper.createChatMessageFromJsonString(c.getString(5));
				// When the helper returns null, the item is still added, only without a message
				// entity, so the list keeps one item per row.
				if (entity != null) {
					item.setMessageEntity(entity);
				}
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	/**
	 * Messages of a conversation between the two times (0 = unbounded), oldest first: the first
	 * count after afterTs, else the last count before beforeTs (or the latest page).
	 */
	public List<ChatMessageEntityItem> readMessagesByTimestamp(long afterTs, long beforeTs, int count,
			String participantId, ChatMessageType type) {
		List<String> selArgs = new ArrayList<String>();
		String where = conversation(participantId, type, selArgs);
		// A bound of 0 or less is skipped, and both bounds are exclusive.
		if (afterTs > 0) {
			where += " AND create_time > ?";
			selArgs.add(String.valueOf(afterTs));
		}
		if (beforeTs > 0) {
			where += " AND create_time < ?";
			selArgs.add(String.valueOf(beforeTs));
		}
		// Given a lower bound, the query runs ascending from it, so the result is the count
		// messages right after afterTs.
		if (afterTs > 0) {
			return queryItems(where, selArgs, "create_time ASC", 0, count);
		}
		// Otherwise it takes the newest count rows descending and reverses them. For example, with
		// messages at times 1 to 5, beforeTs 5 and count 2, the query returns 4 and 3, and the
		// method returns 3, 4.
		List<ChatMessageEntityItem> items = queryItems(where, selArgs, "create_time DESC", 0, count);
		Collections.reverse(items);
		return items;
	}

	/**
	 * Pages oldest first by create time; start 0 and count 20 return the 20 earliest messages of
	 * the conversation.
	 */
	public List<ChatMessageEntityItem> readMessagesByIndex(int start, int count, String participantId,
			ChatMessageType type) {
		List<String> selArgs = new ArrayList<String>();
		return queryItems(conversation(participantId, type, selArgs), selArgs, "create_time ASC", start, count);
	}

	/**
	 * Pages newest first; start 0 and count 1 return the latest message, which is how queryLists
	 * finds each conversation's last entry.
	 */
	public List<ChatMessageEntityItem> readMessagesByIndexReversed(int start, int count, String participantId,
			ChatMessageType type) {
		List<String> selArgs = new ArrayList<String>();
		return queryItems(conversation(participantId, type, selArgs), selArgs, "create_time DESC", start, count);
	}

	/**
	 * The type is passed as null, so this filters by participant and status across every message
	 * type.
	 */
	public List<ChatMessageEntityItem> readMessagesByStatus(int start, int count, String participantId,
			MESSAGE_STATUS status) {
		List<String> selArgs = new ArrayList<String>();
		String where = conversation(participantId, null, selArgs) + " AND status = ?";
		selArgs.add(String.valueOf(status.getType()));
		return queryItems(where, selArgs, "create_time ASC", start, count);
	}

	/**
	 * Removes only the message row; the summary row may still name it in message_id and keep
	 * counting it as unread.
	 */
	public boolean deleteMessage(String id, MESSAGE_DIRECTION direction) {
		return db.delete(T_MSG, "item_id = ? AND direction = ?", args(id, direction.getType())) > 0;
	}

	/**
	 * Removes the messages and the summary row of one conversation. A null participant is bound as
	 * the text "null", so it does not match rows whose participant_id is SQL NULL.
	 */
	public void deleteMessages(String participantId, ChatMessageType type) {
		db.delete(T_MSG, "participant_id = ? AND message_type = ?", args(participantId, type.getType()));
		db.delete(T_LIST, "participant_id = ? AND message_type = ?", args(participantId, type.getType()));
	}

	/**
	 * Removes every message and every summary row of the type.
	 */
	public void deleteMessages(ChatMessageType type) {
		db.delete(T_MSG, "message_type = ?", args(type.getType()));
		db.delete(T_LIST, "message_type = ?", args(type.getType()));
	}

	/**
	 * A null participant puts no filter on the conversation, so the status filter then covers all
	 * conversations; summary unread counts are not changed.
	 */
	public void deleteMessagesByStatus(String participantId, MESSAGE_STATUS status) {
		List<String> selArgs = new ArrayList<String>();
		String where = conversation(participantId, null, selArgs) + " AND status = ?";
		selArgs.add(String.valueOf(status.getType()));
		db.delete(T_MSG, where, selArgs.toArray(new String[0]));
	}

	/** Conversation rows, newest first, each with its last message. */
	private List<ChatMessageMessageListItem> queryLists(String sql, String[] selArgs) {
		// Reads columns by position 0 to 4, so each caller's SELECT must list participant, type,
		// message id, unread count and time in that order. Each row costs one more query for its
		// newest message, so n rows take n + 1 queries.
		List<ChatMessageMessageListItem> lists = new ArrayList<ChatMessageMessageListItem>();
		Cursor c = db.rawQuery(sql, selArgs);
		try {
			while (c.moveToNext()) {
				ChatMessageMessageListItem item = new ChatMessageMessageListItem();
				item.setParticipantId(c.getString(0));
				item.setMessageType(ChatMessageType.fromInt(c.getInt(1)));
				item.setMessageId(c.getString(2));
				item.setUnreadMessageCount(c.getInt(3));
				item.setLastModifyTime(c.getLong(4));
				// A row with a null participant applies no participant filter, so it gets the
				// newest message of that type from any participant. A conversation with no stored
				// messages gets no entity item.
				List<ChatMessageEntityItem> last = readMessagesByIndexReversed(0, 1, item.getParticipantId(),
						item.getMessageType());
				if (!last.isEmpty()) {
					item.setEntityItem(last.get(0));
				}
				lists.add(item);
			}
		} finally {
			c.close();
		}
		return lists;
	}

	/**
	 * Lists every conversation, most recently stored first.
	 */
	public List<ChatMessageMessageListItem> getMessageLists() {
		return queryLists("SELECT participant_id, message_type, message_id, unread_count, last_modify_time FROM "
				+ T_LIST + " ORDER BY last_modify_time DESC", null);
	}

	/** One row per message type: its newest conversation, with the unread count of the whole type. */
	public List<ChatMessageMessageListItem> getMessageListsGroupByType() {
		// In SQLite, the bare columns of a query with MAX take their values from the row holding
		// the maximum, so each type shows its most recently stored conversation. The subquery sums
		// unread counts over all conversations of that type; counts 2 and 3 give one row with 5.
		return queryLists("SELECT participant_id, message_type, message_id, (SELECT SUM(unread_count) FROM " + T_LIST
				+ " t WHERE t.message_type = l.message_type), MAX(last_modify_time) FROM " + T_LIST
				+ " l GROUP BY message_type ORDER BY last_modify_time DESC", null);
	}

	/**
	 * Returns conversation summary rows of one type, not messages, most recently stored first,
	 * with the same LIMIT -1 and OFFSET rules as queryItems.
	 */
	public List<ChatMessageMessageListItem> readMessagesByTypeReversed(int start, int count, ChatMessageType type) {
		return queryLists("SELECT participant_id, message_type, message_id, unread_count, last_modify_time FROM "
				+ T_LIST + " WHERE message_type = ? ORDER BY last_modify_time DESC LIMIT " + (count > 0 ? count : -1)
				+ " OFFSET " + Math.max(start, 0), args(type.getType()));
	}

	/**
	 * Deletes the message rows only, so getMessageLists still returns the conversations with their
	 * unread counts but without entity items.
	 */
	public void clearAllMessages() {
		db.delete(T_MSG, null, null);
	}

	/**
	 * Deletes the summary rows only; the messages stay and can still be read by conversation.
	 */
	public void clearMessageLists() {
		db.delete(T_LIST, null, null);
	}

	/** Marks the unread messages of the conversation read and resets its unread count. */
	public boolean setStatusToReadByMessageIdentity(String participantId, ChatMessageType type) {
		// The return value reflects only the summary update, so it is false when the conversation
		// has no summary row, even if messages were marked read.
		ContentValues status = new ContentValues();
		status.put("status", MESSAGE_STATUS.READ.getType());
		db.update(T_MSG, status, "participant_id = ? AND message_type = ? AND status = ?",
				args(participantId, type.getType(), MESSAGE_STATUS.UNREAD.getType()));
		ContentValues unread = new ContentValues();
		unread.put("unread_count", 0);
		return db.update(T_LIST, unread, "participant_id = ? AND message_type = ?",
				args(participantId, type.getType())) > 0;
	}

	/**
	 * COUNT(*) always yields one row, and the 0 fallback only covers a cursor with no rows.
	 */
	private long count(String where, String[] selArgs) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + T_MSG + " WHERE " + where, selArgs);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/** UNKNOWN status counts every status. */
	public long getMessageCountByStatus(MESSAGE_DIRECTION direction, MESSAGE_STATUS status) {
		if (status == MESSAGE_STATUS.UNKNOWN) {
			return count("direction = ?", args(direction.getType()));
		}
		return count("direction = ? AND status = ?", args(direction.getType(), status.getType()));
	}

	/**
	 * Counts message rows, not the summary unread_count, so the two can differ after
	 * updateMessageStatus or a message delete.
	 */
	private int unreadIncoming(ChatMessageType type) {
		return (int) count("direction = ? AND status = ? AND message_type = ?", args(
				MESSAGE_DIRECTION.INCOMING.getType(), MESSAGE_STATUS.UNREAD.getType(), type.getType()));
	}

	/**
	 * Counts incoming unread personal messages across all participants.
	 */
	public int getUnReadP2PMessageCount() {
		return unreadIncoming(ChatMessageType.PERSONAL_MESSAGE);
	}

	/** Unread messages of all groups. */
	public int getGroupHallUnreadMsgCount() {
		return unreadIncoming(ChatMessageType.GROUP_MESSAGE);
	}
}
