package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IGroupChatManagerListener;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.worker.IOutgoingGroupMessageDelegator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group Chat Manager: send group message
 * 
 * <p>
 * Asynchronous send: returned immediately --> onMessageFailed / onMessageSuccess
 */
public abstract class GroupChatManager extends ChatManagerBase implements IOutgoingGroupMessageDelegator {
	protected final static Logger logger = LoggerFactory.getLogger(GroupChatManager.class);
	
	/**
	 * This stays null until setListener is called, so every callback must check it first.
	 */
	protected IGroupChatManagerListener groupChatManagerListener = null;
	
	public GroupChatManager(IChatConnection conn) { 
		super(conn);
		// This must follow super(conn), which sets messageWorker. The worker reports group send
		// results back through this manager, because sending is asynchronous.
		this.messageWorker.setGroupMessageDelegator(this);
	}
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setListener(IGroupChatManagerListener listener) {
		this.groupChatManagerListener = listener;
	}
	
	/**
	 * Asynchronous
	 * 
	 * @param msg
	 * @throws ChatLibException
	 */
	public abstract void sendMessage(GroupChatMessage msg) throws ChatLibException;
}
