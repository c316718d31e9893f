/*
 * Bridges system (admin) messages between the chat library and a Smack XMPP connection. Outgoing
 * messages enter through sendMessage, which checks the connection and hands them to the shared
 * outgoing worker. routeAdminMessage is the delegator hook that the base constructor registers
 * with that worker; it turns each message into an XMPP packet and sends it. The worker reports
 * outcomes back through the onAdminMessage callbacks. Incoming packets that pass
 * AdminMessagePacketFilter arrive in processPacket and are decoded for the listener, which must be
 * set through setListener before either direction reports anything.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.AdminManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.SystemMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP Admin Manager: process system message
 */
public class XMPPAdminManager extends AdminManager implements PacketListener {
	
	/**
	 * By this point the base constructors have added this manager as a connection listener and as
	 * the worker's admin delegator; this line adds it as a Smack packet listener so incoming admin
	 * packets reach processPacket.
	 */
	public XMPPAdminManager(XMPPChatConnection conn) {
		super(conn);
		this.getXMPPConnection().addPacketListener(this, new AdminMessagePacketFilter());
	}
	
	/**
	 * The cast holds because the only constructor takes an XMPPChatConnection.
	 */
	private XMPPConnection getXMPPConnection() {
		return ((XMPPChatConnection) this.connection).getConnection();
	}
	
	/**
	 * Filter of admin packets handled by this manager
	 */
	class AdminMessagePacketFilter implements PacketFilter {
		/**
		 * accept a system message except offline system message
		 */
		public boolean accept(Packet packet) {
			// Offline admin messages are excluded here, so processPacket only sees live ones.
			return XMPPMessageUtil.isAdminMessage(packet) && !XMPPMessageUtil.isOfflineMessage(packet);
		}
	}
	
	/**
	 * Returns null when the utility cannot build a message or builds one that is not a system
	 * message; both cases are logged, and processPacket skips null results.
	 */
	private SystemMessage convertXMPPMessageToChatMessage(Message inMessage) {
		ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
		if (chatMessage == null) {
			logger.error("createChatMessageFromXMPPMessage return null from {}", inMessage.getFrom());
			chatMessage = null;
		} else if (chatMessage.getMessageType() != ChatMessageType.SYSTEM_MESSAGE) {
			logger.error("AdminManager should not receive this type: {}", chatMessage.getMessageType().getType());
			chatMessage = null;
		} else {
			chatMessage = (SystemMessage) chatMessage;
		}
		return (SystemMessage) chatMessage;
	}
	
	private Message convertChatMessageToXMPPMessage(ChatMessage inMessage) {
		Message xmppMessage = XMPPMessageUtil.createXMPPMessageFromChatMessage(inMessage, ((XMPPChatConnection) this.connection), false);
		if (xmppMessage == null) {
			logger.error("createXMPPMessageFromChatMessage return null: to {}", inMessage.getToUserId());
			xmppMessage = null;
		}
		return  xmppMessage;
	}

	/**
	 * The type is rechecked, and a failed conversion becomes MESSAGE_MALFORMED. A delivery receipt
	 * request is added only when requestAck is true, and a lost connection becomes
	 * CONNECTION_NOTCONNECTED. The return value equals requestAck, so it is true only when a
	 * receipt was requested and the packet was sent.
	 */
	@Override
	public boolean routeAdminMessage(SystemMessage chatMessage, boolean requestAck) throws ChatLibException {
		if (chatMessage.getMessageType() != ChatMessageType.SYSTEM_MESSAGE) {
			logger.error("routeAdminMessage can't route this type: {}", chatMessage.getMessageType().getType());
			throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Message type not supported");
		}
		
		Message xmppMessage = convertChatMessageToXMPPMessage(chatMessage);
		if (xmppMessage == null) {
			throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
		}

		if (requestAck) {
			XMPPMessageUtil.appendDeliveryReceiptRequest(xmppMessage);
		}
		
		try {
			logger.debug("[To {}][A] --> {}", chatMessage.getToUserId(), chatMessage.getBody());
			this.getXMPPConnection().sendPacket(xmppMessage);
			return requestAck;
		} catch (SmackException.NotConnectedException ex) {
			logger.error("Send xmpp message exception: {}", ex.getMessage());
			throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
		}
	}

        /**
	 * Send message to server
	 * 
	 * @param msg ChatMessage
	 * @throws ChatLibException
	 */
	public void sendMessage(SystemMessage msg) throws ChatLibException {
		/* Error if not connected */
		if (!this.connection.isConnected()) {
			// Fails before queuing, so the worker is never handed a message while the connection
			// reports itself disconnected.
			logger.error("Send message while not connected: messageId = {}", msg.getId());
			throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Not connected");
		}
		
		/* Log if no receivers */
		if (msg.getReceivers() == null) {
			// A null receiver list is only logged; the message is still forwarded.
			logger.debug("No receivers in system message: messageId = {}", msg.getId());
		}
		
		/* Forward message to message worker */
		this.messageWorker.sendMessage(msg);
	}

	/**
	 * Each of the three worker callbacks reaches the listener only if one has been set; otherwise
	 * the outcome is just logged.
	 */
	@Override
	public void onAdminMessageSendSuccess(SystemMessage msg, int retryCount) {
		logger.debug("Send admin message success: {}", msg.getId());
		if (adminManagerListener != null) {
			this.adminManagerListener.onSendMessageSuccess(msg);
		}
	}

	@Override
	public void onAdminMessageSendFailed(SystemMessage msg, int retryCount) {
		logger.warn("Send admin message failed ({}): {}", retryCount, msg.getId());
		if (adminManagerListener != null) {
			this.adminManagerListener.onSendMessageFailed(msg);
		}
	}

	@Override
	public void onAdminMessageResend(SystemMessage msg, int retryCount) {
		logger.warn("Resend admin message ({}): {}", retryCount, msg.getId());
		if (adminManagerListener != null) {
			this.adminManagerListener.onSendMessageRetry(msg, retryCount);
		}
	}

	/**
	 * The six connection callbacks are all no-ops for this manager.
	 */
	@Override
	public void onConnected() {
		// do nothing
	}

	@Override
	public void onDisconnected() {
		// do nothing
	}

	@Override
	public void onReconnect() {
		// do nothing
	}

	@Override
	public void onKicked() {
		// do nothing
	}

	@Override
	public void onLogin() {
		// do nothing
	}

	@Override
	public void onLogout() {
		// do nothing
	}

	/**
	 * Packets that are not a Message, or that lack a packet id, are logged and dropped, and
	 * delivery receipts are only logged. Any other message is decoded and passed to the listener;
	 * with no listener set, the body is logged but never decoded.
	 */
	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		if (!(packet instanceof Message) || packet.getPacketID() == null) { 
			logger.warn("Invalid message received: {}", packet.getPacketID());
		} else if (XMPPMessageUtil.isDeliveryReceiptMessage(packet)) {
			logger.debug("[From {}][A] <-- {} ACK", packet.getFrom(), packet.getPacketID());
		} else {
			Message message = (Message) packet;
			logger.debug("[From {}][A] <-- {}", message.getFrom(), message.getBody());
			if (this.adminManagerListener != null) {
				/* Decode MESSAGE body into ChatMessage Object */
				SystemMessage chatMessage = convertXMPPMessageToChatMessage(message);
				if (chatMessage != null) {
					this.adminManagerListener.onReceiveMessage(chatMessage);
				}
			}
		}		
	}

}
