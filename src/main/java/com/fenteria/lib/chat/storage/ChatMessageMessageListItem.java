/*
 * Holds one row of a conversation list: the participant, the last message's ID and type, an unread
 * count and the last update time, plus an optional stored entity item. toJson and fromJsonObject
 * move the five scalar fields to and from JSON, with the message type as its integer code. The
 * entity item is kept in memory only and is not part of the JSON form. Rows sort by
 * lastModifyTime, oldest first.
 */
package com.fenteria.lib.chat.storage;

import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageMessageListItem implements Comparable<ChatMessageMessageListItem>, Serializable {
	private static final long serialVersionUID = 1898721481562277516L;

	/**
	 * 参与方ID
	 */
	private String participantId = null;
	
	/**
	 * 消息ID
	 */
	private String messageId = null;
	
	/**
	 * 消息的类型
	 */
	private ChatMessageType messageType = ChatMessageType.UNKNOWN;
		
	
	/**
	 * 消息存储项
	 */
	private ChatMessageEntityItem entityItem = null;

	
	/**
	 * 未读消息数
	 */
	private Integer unreadMessageCount = 0;
	
	/**
	 * 上次的更新时间
	 */
	private Long lastModifyTime = 0L;

	public ChatMessageMessageListItem() {
		
	}
	
	public void setParticipantId(String id) {
		participantId = id;
	}
	
	public String getParticipantId() {
		return participantId;
	}
	
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public ChatMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(ChatMessageType messageType) {
		this.messageType = messageType;
	}

	public ChatMessageEntityItem getEntityItem() {
		return entityItem;
	}

	public void setEntityItem(ChatMessageEntityItem entityItem) {
		this.entityItem = entityItem;
	}

	
	public Integer getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(Integer unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public Long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	/**
	 * Returns null and leaves every field untouched when the text is not valid JSON.
	 */
	public JSONObject fromJson(String jsonText) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonText);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return fromJsonObject(jsonObj);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if (null != participantId) {
				json.put("participantId", participantId);
			}
			if (null != messageId) {
				json.put("messageId", messageId);
			}
			// Type, count and time are written even at their zero defaults, unlike the two ID
			// strings, which are skipped when null.
			json.put("messageType", messageType.getType());
			json.put("unreadMessageCount", unreadMessageCount);
			json.put("lastModifyTime", lastModifyTime);
		} catch (JSONException e) {
		}		
		return json;
	}
	
	/**
	 * Missing keys reset fields to their defaults: unread count 0, time 0 and the type for code 0.
	 * entityItem is not read and keeps its current value.
	 */
	public JSONObject fromJsonObject(JSONObject jsonObj) {
		participantId = JsonUtils.ConvertNull(jsonObj.optString("participantId"));
		messageId = JsonUtils.ConvertNull(jsonObj.optString("messageId"));
		messageType = ChatMessageType.fromInt(jsonObj.optInt("messageType", 0));
		unreadMessageCount = jsonObj.optInt("unreadMessageCount", 0);
		lastModifyTime = jsonObj.optLong("lastModifyTime", 0);
		
		return jsonObj;
	}
	
	/**
	 * Yields a default row, never null, when parsing fails.
	 */
	public static ChatMessageMessageListItem fromJsonString(String jsonText) {
		ChatMessageMessageListItem message = new ChatMessageMessageListItem();
		message.fromJson(jsonText);
		return message;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public int compareTo(ChatMessageMessageListItem o) {
		int i = 1;
		
		// The Long values unbox for comparison; for example, 300 against 200 leaves i at 1, 200
		// against 300 gives -1, and equal times give 0. A row with a time sorts before one whose
		// time is null.
		if (null != this.lastModifyTime) {
			if (null == o.lastModifyTime) {
				return -1;
			}
			
			if (this.lastModifyTime <= o.lastModifyTime) {
				i = this.lastModifyTime < o.lastModifyTime ? -1 : 0;
			}
		}

		return i;
	}
}
