package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IAdminManagerListener;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.worker.IOutgoingSystemMessageDelegator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin Manager, providing helper class to handle system message
 * 
 */
public abstract class AdminManager extends ChatManagerBase implements IOutgoingSystemMessageDelegator {
	protected final static Logger logger = LoggerFactory.getLogger(AdminManager.class);
	
	/**
	 * This stays null until setListener is called, so subclasses must check it before every
	 * callback.
	 */
	protected IAdminManagerListener adminManagerListener = null;
	
	public AdminManager(IChatConnection conn) { 
		super(conn);
		// This must run after super(conn), which sets messageWorker. The worker then calls back
		// into this manager with the results of sending system messages.
		this.messageWorker.setAdminMessageDelegator(this);
	 }

	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setListener(IAdminManagerListener listener) {
		this.adminManagerListener = listener;
	}
	
	/**
	 * Send a system message.
	 * @param msg - must be a system message
	 * @throws ChatLibException if fail to send the message or invalid message type
	 */
	public abstract void sendMessage(SystemMessage msg) throws ChatLibException;

}
