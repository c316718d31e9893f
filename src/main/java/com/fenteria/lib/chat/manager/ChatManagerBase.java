package com.fenteria.lib.chat.manager;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.worker.OutgoingMessageWorker;

/**
 * Chat Manager Base
 */
public abstract class ChatManagerBase implements IChatConnectionListener {
	
	/* ChatBaseConnection to communicate */
	protected IChatConnection connection = null;
	
	/* outgoing message worker of chat base connection */
	protected OutgoingMessageWorker messageWorker = null;
	
	/**
	 * ChatBaseManager
	 * @param conn
	 */
	public ChatManagerBase(IChatConnection conn) {
		this.connection = conn;
		// The manager is registered before the worker is read. conn must be non-null, or this line
		// throws NullPointerException.
		this.connection.addConnectionListener(this);
		// Subclass constructors read this field right after super(conn) to register themselves as
		// delegators.
		this.messageWorker = conn.getOutgoingMessageWorker();
	}
}
