package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.ITVBoxChatManagerListener;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.worker.IOutgoingTVBoxMessageDelegator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TV Box chat manager
 */
public abstract class TVBoxChatManager extends ChatManagerBase implements IOutgoingTVBoxMessageDelegator {
protected final static Logger logger = LoggerFactory.getLogger(TVBoxChatManager.class); 
	
	/**
	 * This stays null until setListener is called, so check it before each callback.
	 */
	protected ITVBoxChatManagerListener chatManagerListener = null;

	public TVBoxChatManager(IChatConnection conn) { 
		super(conn);
		// This must follow super(conn), which sets messageWorker. After this, the worker reports
		// TV box send results back through this manager.
		this.messageWorker.setTVBoxMessageDelegator(this);
	 }
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setListener(ITVBoxChatManagerListener listener) {
		this.chatManagerListener = listener;
	}
	
	/**
	 * Send regular message
	 * @param msg
	 * @throws ChatLibException if fail to send the message
	 */
	public abstract void sendMessage(TVBoxMessage msg) throws ChatLibException;
	
}
