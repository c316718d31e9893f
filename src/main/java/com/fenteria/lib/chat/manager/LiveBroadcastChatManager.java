package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.ILiveBroadcastChatManagerListener;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.worker.IOutgoingLiveBroadcastMessageDelegator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live Broadcast chat manager
 * 
 */
public abstract class LiveBroadcastChatManager extends ChatManagerBase implements IOutgoingLiveBroadcastMessageDelegator {
	protected final static Logger logger = LoggerFactory.getLogger(LiveBroadcastChatManager.class);
	
	/**
	 * This stays null until setListener is called, so implementations must check it before each
	 * callback.
	 */
	protected ILiveBroadcastChatManagerListener chatManagerListener = null;

	public LiveBroadcastChatManager(IChatConnection conn) { 
		super(conn);
		// This must follow super(conn), which sets messageWorker. After this, the worker hands
		// live broadcast send results to this manager.
		this.messageWorker.setLiveBroadcastMessageDelegator(this);
	 }
	
	/**
	 * set listener AFTER connection established
	 * @param listener to set
	 */
	public void setListener(ILiveBroadcastChatManagerListener listener) {
		this.chatManagerListener = listener;
	}
	
	/**
	 * Send regular message
	 * @param msg - live video
	 * @throws ChatLibException if fail to send the message
	 */
	public abstract void sendMessage(LiveBroadcastMessage msg) throws ChatLibException;
}
