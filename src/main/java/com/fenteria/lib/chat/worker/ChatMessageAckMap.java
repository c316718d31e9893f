/*
 * Tracks, per message id, which receiver ids still owe an acknowledgement, in a map wrapped by
 * Collections.synchronizedMap. The put methods store the message with a fresh receiver set and
 * replace any entry under the same id. Each ack goes through removeMessageUID, which takes the
 * entry out, drops that receiver and puts the entry back only while others remain, so a fully
 * acknowledged message leaves the map. The count and list readers let a caller see who is still
 * pending before it resends.
 */
package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.message.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMessageAckMap {
	/**
	 * Keyed by ChatMessage.getId(); each value holds the message and its set of pending receivers.
	 */
	private Map<String, ChatMessageAckMapItem> ackMap = Collections.synchronizedMap(new HashMap<String, ChatMessageAckMapItem>());

	public void clear() {
		ackMap.clear();
	}

	/**
	 * Duplicate ids collapse in the set, so [A, A, B] leaves two pending receivers. A null or
	 * empty list stores nothing and keeps any earlier entry.
	 */
	public void putMessageUIDs(ChatMessage message, List<String> userUIDs) {
		if (message == null || userUIDs == null || userUIDs.size() < 1) {
			return;
		}
		Set<String> userJIDSet = new HashSet<String>();
		for (String userJID : userUIDs) {
			userJIDSet.add(userJID);
		}
		try {
			ChatMessageAckMapItem item = new ChatMessageAckMapItem(message, userJIDSet);
			ackMap.put(message.getId(), item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putMessageUID(ChatMessage message, String userID) {
		if (message == null || userID == null) {
			return;
		}
		Set<String> userJIDSet = new HashSet<String>();
		userJIDSet.add(userID);
		try {
			ChatMessageAckMapItem item = new ChatMessageAckMapItem(message, userJIDSet);
			ackMap.put(message.getId(), item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no entry exists, otherwise the message and how many receivers remain. For
	 * example, with pending {A, B}, an ack from A gives 1 and keeps the entry; a later ack from B
	 * gives 0 and the entry is gone. An id that is not in the set leaves the count unchanged.
	 */
	public ChatMessageAckStatus removeMessageUID(String messageId, String userID) {
		ChatMessageAckMapItem item;
		int jidCount = 0;
		try {
			item = ackMap.remove(messageId);
			if (item == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// receiverUIDs is null only for items built with the no-arg constructor, and then the
		// count stays 0.
		Set<String> userJIDSet = item.receiverUIDs;
		if (userJIDSet != null) {
			userJIDSet.remove(userID);
			jidCount = userJIDSet.size();
			if (jidCount > 0) {
				ackMap.put(messageId, item);
			}
		}
		ChatMessageAckStatus status = new ChatMessageAckStatus(item.message, jidCount);
		return status;
	}

	public void removeMessage(String messageId) {
		try {
			ackMap.remove(messageId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getMessageUIDCount(String messageId) {
		try {
			ChatMessageAckMapItem item = ackMap.get(messageId);
			if (item != null) {
				Set<String> userIDSet = item.receiverUIDs;
				if (userIDSet != null) {
					return userIDSet.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public List<String> getMessageUIDs(String messageId) {
		try {
			ChatMessageAckMapItem item = ackMap.get(messageId);
			if (item != null) {
				Set<String> userUIDSet = item.receiverUIDs;
				if (userUIDSet != null) {
					// The set is copied into a new list, so callers can change the list without
					// affecting the pending set. Its order follows the HashSet and is unspecified.
					List<String> userUIDList = new ArrayList<String>(userUIDSet);
					return userUIDList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getSize() {
		return ackMap.size();
	}

	class ChatMessageAckMapItem {
		public ChatMessage message = null;
		public Set<String> receiverUIDs = null;

		public ChatMessageAckMapItem() {

		}

		public ChatMessageAckMapItem(ChatMessage msg, Set<String> uids) {
			message = msg;
			receiverUIDs = uids;
		}
	}

	class ChatMessageAckStatus {
		/**
		 * Receivers still pending after the removal. It is also 0 when the entry had no receiver
		 * set.
		 */
		public int jidCount = 0;
		public ChatMessage message = null;

		public ChatMessageAckStatus(ChatMessage msg, int count) {
			message = msg;
			jidCount = count;
		}
	}
}
