package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IRoomChatManagerListener;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.worker.IOutgoingRoomMessageDelegator;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Room chat manager
 */
public abstract class RoomChatManager extends ChatManagerBase implements IOutgoingRoomMessageDelegator {
	protected final static Logger logger = LoggerFactory.getLogger(RoomChatManager.class);
	
	/**
	 * This stays null until setListener is called, so callbacks must check it first.
	 */
	protected IRoomChatManagerListener roomChatManagerListener = null;

	/**
	 * This is null until a subclass sets it when a room is joined.
	 */
	protected String bareRoomName = null;

	public RoomChatManager(IChatConnection conn) { 
		super(conn);
		// This must follow super(conn), which sets messageWorker. After this, the worker reports
		// room send results back through this manager.
		this.messageWorker.setRoomMessageDelegator(this);
	 }
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setListener(IRoomChatManagerListener listener) {
		this.roomChatManagerListener = listener;
	}
	
	/**
	 * Send room chat message
	 * @param msg
	 * @throws ChatLibException if fail to send the message
	 */
	public abstract void sendMessage(RoomChatMessage msg) throws ChatLibException;
	
	/**
	 * Join room chat.  user joined result is returned as ChatRoomEvent.
	 * @param roomName
	 * @param nick
	 * @param lastHistoryTimestamp
	 */
	public abstract void joinRoom(String roomName, String nick, Date lastHistoryTimestamp) throws ChatLibException;

	/**
	 * Leave room chat. user left result is returned as ChatRoomEvent.
	 */
	public abstract void leaveRoom();

	/**
	 * Get room name. this method is valid only after room chat has been joined.
	 * @return room name, bared room name
	 */
	public String getRoomName() {
		// This returns null before any room has been joined, because only subclasses assign the
		// field.
		return this.bareRoomName;
	}
	
	/**
	 * Is user joined room
	 * @return true if has joined room, false otherwise
	 */
	public abstract boolean isJoined();
}
