package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerEventListener;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerListener;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.worker.IOutgoingP2PMessageDelegator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One to one chat manager
 */
public abstract class P2PChatManager extends ChatManagerBase implements IOutgoingP2PMessageDelegator {
	protected final static Logger logger = LoggerFactory.getLogger(P2PChatManager.class); 

	/**
	 * This listener is for regular chat messages. It is set separately from the event listener,
	 * and either one may still be null.
	 */
	protected IP2PChatManagerListener chatManagerListener = null;
	
	/**
	 * This listener is for user event messages. It stays null until setChatEventListener is
	 * called, so check it before use.
	 */
	protected IP2PChatManagerEventListener chatManagerEventListener = null;
	
	public P2PChatManager(IChatConnection conn) { 
		super(conn);
		// This must follow super(conn), which sets messageWorker. After this, the worker reports
		// P2P send results back through this manager.
		this.messageWorker.setP2PMessageDelegator(this);
	}
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setChatListener(IP2PChatManagerListener listener) {
		this.chatManagerListener = listener;
	}
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setChatEventListener(IP2PChatManagerEventListener listener) {
		this.chatManagerEventListener = listener;
	}
	
	/**
	 * Send regular message
	 * @param msg
	 * @throws ChatLibException if fail to send the message
	 */
	public abstract void sendMessage(P2PChatMessage msg) throws ChatLibException;
	
	/**
	 * Send event message
	 * @param msg
	 * @throws ChatLibException if fail to send the message
	 */
	public abstract void sendMessage(UserEventMessage msg) throws ChatLibException;
}
