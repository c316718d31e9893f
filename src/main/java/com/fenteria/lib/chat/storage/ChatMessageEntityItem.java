/*
 * Holds one stored chat record: the participant, the message direction, its send or read status
 * and the wrapped ChatMessage, plus a local item ID. Items round-trip through JSON. toJson writes
 * the fields, storing the enums as integer codes and the message as a nested JSON string, and
 * fromJsonObject reads them back. The item ID is filled lazily: from the message ID when a message
 * is set first, otherwise from a random UUID on the first read. Items sort by the wrapped
 * message's create time.
 */
package com.fenteria.lib.chat.storage;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageHelper;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.util.JsonUtils;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM存储类，包含参与者ID、消息方向、消息发送状态等信息
 */
public class ChatMessageEntityItem implements Comparable<ChatMessageEntityItem>, Serializable {
	private static final long serialVersionUID = -4538543836577013312L;

	/*
	 * 客户端自身内消息ID，用于指定消息记录
	 */
	private String itemId = null;

	/**
	 * 参与方ID
	 */
	private String participantId = null;
	
	/**
	 * 参与方信息
	 */
	private String userInfo = null;
	
	/**
	 * 消息方向，记录是由当前用户发出，还是接收
	 */
	private MESSAGE_DIRECTION messageDirection = MESSAGE_DIRECTION.UNKNOWN;

	/**
	 * Send or read state; it starts as UNKNOWN and is written to JSON as its integer code.
	 */
	private MESSAGE_STATUS messageStatus = MESSAGE_STATUS.UNKNOWN;
	
	private ChatMessage messageEntity = null;

	/**
	 * toJson stores these direction codes under the itemType key; the one-letter names are not
	 * written to JSON.
	 */
	public static enum MESSAGE_DIRECTION {
		UNKNOWN(0, "U"),
		OUTGOING(1, "O"),
		INCOMING(2, "I");
		
		private int type = 0;
		private String name = "";
		
		private MESSAGE_DIRECTION(int type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public int getType() {
			return this.type;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Maps a stored code back to a direction: 1 gives OUTGOING, 2 gives INCOMING, and 0 or any
		 * other value, such as 7, gives UNKNOWN.
		 */
		public static MESSAGE_DIRECTION fromInt(int type) {
			MESSAGE_DIRECTION itemType = MESSAGE_DIRECTION.UNKNOWN;
			switch (type) {
				case 1:
					itemType = OUTGOING;
					break;
				case 2:
					itemType = INCOMING;
					break;
				default:
					break;
			}
			return itemType;
		}
	};

	public static enum MESSAGE_STATUS {
		UNKNOWN(0, "UNKNOWN"),
		SUCCESS(1, "SUCC"),
		FAILED(2, "FAIL"),
		SENDING(3, "SENDING"),
		UNREAD(4, "UNREAD"),
		READ(5, "READ");

		private int status = 0;
		private String name = "";
		
		private MESSAGE_STATUS(int status, String name) {
			this.status = status;
			this.name = name;
		}
		
		/**
		 * Returns the numeric status code, which toJson writes under messageStatus and fromInt
		 * reads back.
		 */
		public int getType() {
			return this.status;
		}
		
		public String getName() {
			return this.name;
		}
		
		/**
		 * Any code outside 1 to 5 yields UNKNOWN, including the default 0 used when the key is
		 * missing; for example, 4 gives UNREAD and 9 gives UNKNOWN.
		 */
		public static MESSAGE_STATUS fromInt(int status) {
			MESSAGE_STATUS ret = MESSAGE_STATUS.UNKNOWN;
			switch (status) {
				case 1:
					ret = SUCCESS;
					break;
				case 2:
					ret = FAILED;
					break;
				case 3:
					ret = SENDING;
					break;
				case 4:
					ret = UNREAD;
					break;
				case 5:
					ret = READ;
					break;
				default:
					break;
			}
			return ret;
		}
	};

	public ChatMessageEntityItem() {

	}
	
	public void setItemId(String id) {
		this.itemId = id;
	}
	
	/**
	 * When no ID was set, the first call generates a random UUID and keeps it, so later calls and
	 * every toJson return the same value. Calling this before setMessageEntity therefore stops the
	 * message ID from becoming the item ID.
	 */
	public String getItemId() {
		if (null == this.itemId) {
			this.itemId = UUID.randomUUID().toString();
		}
		return this.itemId;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}
	
	public String getUserInfo() {
		return this.userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
	

	public MESSAGE_DIRECTION getMessageDirection() {
		return messageDirection;
	}

	public void setMessageDirection(MESSAGE_DIRECTION direction) {
		this.messageDirection = direction;
	}

	/**
	 * The type is derived from the wrapped message rather than stored, so it is UNKNOWN until a
	 * message is set.
	 */
	public ChatMessageType getMessageType() {
		return messageEntity != null ? messageEntity.getMessageType() : ChatMessageType.UNKNOWN;
	}
	
	public MESSAGE_STATUS getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(MESSAGE_STATUS messageStatus) {
		this.messageStatus = messageStatus;
	}
	
	public ChatMessage getMessageEntity() {
		return this.messageEntity;
	}
	
	/**
	 * The message ID is adopted only when no item ID exists yet; an ID set earlier, or generated
	 * by getItemId, is kept.
	 */
	public void setMessageEntity(ChatMessage messageEntity) {
		this.messageEntity = messageEntity;
		// 不存在itemId时
		if (null == this.itemId) {
			// 默认使用消息ID
			this.itemId = messageEntity.getId();
		}
	}
	

	/**
	 * On unparsable text this prints the stack trace and returns null without touching any field;
	 * otherwise it loads the fields and returns the parsed object.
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

	/**
	 * Any JSONException is swallowed, so the result may hold only the keys written before the
	 * failure. The message goes in as a string, not a nested object, and fromJsonObject hands that
	 * string to ChatMessageHelper.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("itemId", getItemId());
			if (null != participantId) {
				json.put("participantId", participantId);
			}
			if (null != this.userInfo) {
				json.put("userInfo", userInfo);
			}
			json.put("itemType", messageDirection.getType());
			json.put("messageStatus", getMessageStatus().getType());
			if (null != messageEntity) {
				json.put("messageEntity", messageEntity.toJsonString());
			}
		} catch (JSONException e) {
		}		
		return json;
	}
	
	public JSONObject fromJsonObject(JSONObject jsonObj) {
		// Every field is overwritten, so keys missing from the JSON reset state; for example,
		// absent direction and status codes default to 0 and thus to UNKNOWN.
		itemId = JsonUtils.ConvertNull(jsonObj.optString("itemId"));
		participantId = JsonUtils.ConvertNull(jsonObj.optString("participantId"));
		userInfo = JsonUtils.ConvertNull(jsonObj.optString("userInfo"));
		messageDirection = MESSAGE_DIRECTION.fromInt(jsonObj.optInt("itemType", 0));
		messageStatus = MESSAGE_STATUS.fromInt(jsonObj.optInt("messageStatus", 0));
		messageEntity = ChatMessageHelper.createChatMessageFromJsonString(jsonObj.optString("messageEntity"));
		
		return jsonObj;
	}
	
	/**
	 * Returns a new item even when parsing fails, in which case the item keeps its defaults.
	 */
	public static ChatMessageEntityItem fromJsonString(String jsonText) {
		ChatMessageEntityItem message = new ChatMessageEntityItem();
		message.fromJson(jsonText);
		return message;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Orders by message create time, oldest first. For example, 100 vs 200 gives -1, equal times
	 * give 0, and 200 vs 100 gives 1. An item with a message sorts before one without. An item
	 * without a message returns 1, or 0 against another item without a message.
	 */
	@Override
	public int compareTo(ChatMessageEntityItem o) {
		int i = 1;
		
		if (null == this.messageEntity && null == o.messageEntity) {
			return 0;
		}
		
		// Reached only when at least one side has a message; i stays 1 when only o has one, or
		// when this message is newer than o's.
		if (null != this.messageEntity) {
			if (null == o.messageEntity) {
				return -1;
			}
			
			if (this.messageEntity.getCreateTime() <= o.messageEntity.getCreateTime()) {
				i = this.messageEntity.getCreateTime() < o.messageEntity.getCreateTime() ? -1 : 0;
			}
		}

		return i;
	}

}
