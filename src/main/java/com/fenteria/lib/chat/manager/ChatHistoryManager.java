package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IChatHistoryManagerListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offline message manager
 */
public abstract class ChatHistoryManager extends ChatManagerBase {
	protected static final Logger logger = LoggerFactory.getLogger(ChatHistoryManager.class);
	
	/**
	 * This stays null until setChatHistoryListener is called, so implementations must check it for
	 * null before each callback.
	 */
	protected IChatHistoryManagerListener chatHistoryListener = null;

	/**
	 * Unlike the other managers, this one registers no delegator with the outgoing worker. The
	 * base constructor only adds it as a connection listener.
	 */
	protected ChatHistoryManager(IChatConnection conn) {
		super(conn);
	}
	
	/**
	 * Set listener, AFTER connection established.
	 * @param chatHistoryListener to set
	 */
	public void setChatHistoryListener(IChatHistoryManagerListener chatHistoryListener) {
		this.chatHistoryListener = chatHistoryListener;
	}
	
	/**
	 * Get offline message count, even without listener set, it is safe to call this method
	 * 
	 * @throws ChatLibException
	 */
	public abstract void getOfflineMessageCount() throws ChatLibException;

	/**
	 * Get list of offline messages
	 * 
	 * @throws ChatLibException
	 */
	public abstract void getOfflineMessages() throws ChatLibException;
	
	
	/**
	 * Delete offline message
	 * 
	 * @param idList list of the message to be deleted
	 * @throws ChatLibException is thrown in synchronize call only
	 */
	public abstract void deleteOfflineMessages(List<String> idList) throws ChatLibException;

	
	/**
	 * Clear all offline messages
	 * 
	 * @throws ChatLibException is thrown in synchronize call only
	 */
	public abstract void clearOfflineMessages() throws ChatLibException;
}
