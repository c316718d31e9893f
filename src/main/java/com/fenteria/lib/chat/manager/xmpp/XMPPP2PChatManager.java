/*
 * Carries personal and user-event messages between the library's chat model and an XMPP
 * connection. The constructor registers the manager as a packet listener behind a filter that
 * admits peer-to-peer packets that are not offline messages. processPacket converts each admitted
 * packet and hands it to the personal-message or user-event listener according to its type. For
 * outgoing messages, sendMessage only checks the connection and queues them on messageWorker,
 * while routeP2PMessage does the conversion, the optional receipt request and the actual send. The
 * three onP2PMessage callbacks forward resend, failure and success reports to the same two
 * listeners, chosen by message type.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.P2PChatManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.UserEventMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * P2P chat manager, implemented with xmpp
 */
public class XMPPP2PChatManager extends P2PChatManager implements PacketListener {
    /**
     * Keyed by peer JID; onDisconnected empties it so no entry carries over to a later connection.
     */
    private Map<String, Boolean> supportACKJIDs = new ConcurrentHashMap<String, Boolean>();
    
    /* P2P message filter */
    class P2PMessagePacketFilter implements PacketFilter {
        @Override
        public boolean accept(Packet packet) {
            // Admits a packet only when both utility checks pass, so offline messages never reach
            // processPacket even when they are peer-to-peer packets.
            return (XMPPMessageUtil.isP2PChatPacket(packet) && !XMPPMessageUtil.isOfflineMessage(packet));
        }
    }

    public XMPPP2PChatManager(XMPPChatConnection conn) {
        super(conn);
        // Registration comes after super(conn) because getXMPPConnection reads the connection
        // field, which must already be set; from here on, packets can arrive on processPacket at
        // any time.
        getXMPPConnection().addPacketListener(this, new P2PMessagePacketFilter());
    }

    private XMPPConnection getXMPPConnection() {
        // The cast holds because the only constructor takes an XMPPChatConnection; it returns the
        // underlying Smack connection that is used both for the listener and for sending.
        return ((XMPPChatConnection) connection).getConnection();
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // With neither listener set, the packet is dropped before conversion, so nothing is parsed
        // or logged for it.
        if (null == chatManagerListener && null == chatManagerEventListener) {
            return;
        }

        // The cast relies on the registered filter passing only Message packets.
        Message message = (Message) packet;
        logger.debug("[From {}][P] <-- {}", message.getFrom(), message.getBody());

        // A null result means conversion failed or the type was neither personal nor user event;
        // that case was already logged, and the packet is dropped.
        ChatMessage chatMessage = convertXMPPMessageToChatMessage(message);

        if (chatMessage != null) {
            // Each type goes to its own listener; if that listener is null the message is dropped
            // silently, even when the other listener is set.
            if (chatMessage.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
                if (chatManagerListener != null) {
                    chatManagerListener.onReceiveMessage((P2PChatMessage) chatMessage);
                }
            } else if (chatMessage.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
                if (chatManagerEventListener != null) {
                    chatManagerEventListener.onReceiveMessage((UserEventMessage) chatMessage);
                }
            } else {
                logger.error("P2PChatManager can't process this type: {}", chatMessage.getMessageType().getType());
            }
        }
    }

    /**
     * Returns the converted message only for PERSONAL_MESSAGE or USER_EVENT_MESSAGE; anything
     * else, including a null from the utility, is logged and returned as null.
     */
    private ChatMessage convertXMPPMessageToChatMessage(Message inMessage) {
        ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
        if (null == chatMessage) {
            logger.error("createChatMessageFromXMPPMessage return null from {}", inMessage.getFrom());
            chatMessage = null;
        } else {
            if ((chatMessage.getMessageType() == ChatMessageType.PERSONAL_MESSAGE)
                    || (chatMessage.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE)) {
                // ok
            } else {
                logger.error("P2PChatManager should not receive this type: {}", chatMessage.getMessageType().getType());
                chatMessage = null;
            }
        }

        return chatMessage;
    }

    /**
     * Returns null when the utility cannot build a stanza; routeP2PMessage turns that null into a
     * MESSAGE_MALFORMED exception.
     */
    private Message convertChatMessageToXMPPMessage(ChatMessage inMessage) {
        // create message
        Message xmppMessage = XMPPMessageUtil.createXMPPMessageFromChatMessage(inMessage,
                (XMPPChatConnection) connection, false);
        if (xmppMessage == null) {
            logger.error("createXMPPMessageFromChatMessage return null: to {}", inMessage.getToUserId());
            xmppMessage = null;
        }

        return xmppMessage;
    }

    private boolean isPeerSupportAck(String peerFullJID) {
        // every peer is assumed to support delivery receipts
        return true;
    }

    @Override
    public void sendMessage(P2PChatMessage message) throws ChatLibException {
        // Checks only the connection state, failing fast with CONNECTION_NOTCONNECTED; otherwise
        // the message is handed to messageWorker unchanged.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        messageWorker.sendMessage(message);
    }

    @Override
    public void sendMessage(UserEventMessage message) throws ChatLibException {
        // Same connection gate as the personal-message overload, applied to user events.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        messageWorker.sendMessage(message);
    }

    @Override
    public boolean routeP2PMessage(ChatMessage message, boolean requestAck) throws ChatLibException {
        // Works in a fixed order: type check, conversion, optional delivery-receipt request, then
        // the packet write. The return value tells the caller whether a receipt was requested:
        // requestAck true adds the receipt element and returns true, while requestAck false adds
        // nothing and returns false.
        if ((message.getMessageType() != ChatMessageType.PERSONAL_MESSAGE)
                && (message.getMessageType() != ChatMessageType.USER_EVENT_MESSAGE)) {
            logger.error("routeP2PMessage can't route this type: {}", message.getMessageType().getType());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Message type not supported");
        }
        Message xmppMessage = convertChatMessageToXMPPMessage(message);
        if (xmppMessage == null) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
        }

        // check for ack feasible
        boolean needAck = false;
        // The full JID is derived from the recipient id only for the receipt decision; the
        // stanza's own address comes from the conversion above.
        String toUserJID = XMPPMessageUtil.getFullJID((XMPPChatConnection) connection, message.getToUserId());
        if (requestAck && isPeerSupportAck(toUserJID)) {
            // The receipt request has to be appended before sendPacket, because the stanza is
            // written out as it stands at that moment.
            XMPPMessageUtil.appendDeliveryReceiptRequest(xmppMessage);
            needAck = true;
        }

        try {
            logger.debug("[To {}][P] --> {}", xmppMessage.getTo(), message.getBody());
            getXMPPConnection().sendPacket(xmppMessage);
        } catch (SmackException.NotConnectedException e) {
            logger.error("Send xmpp message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        return needAck;
    }

    @Override
    public void onP2PMessageResend(ChatMessage message, int resendCount) {
        // Only this retry notice passes resendCount on to the listener; the failure and success
        // callbacks below log it but do not forward it.
        logger.warn("Resend P2P message ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageRetry(message, resendCount);
            }
        } else if (message.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
            if (chatManagerEventListener != null) {
                chatManagerEventListener.onSendMessageRetry(message, resendCount);
            }
        } else {
            logger.error("P2PChatManager can't process this type: {}", message.getMessageType().getType());
        }
    }

    @Override
    public void onP2PMessageSendFailed(ChatMessage message, int resendCount) {
        logger.warn("Send P2P message failed ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageFailed(message);
            }
        } else if (message.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
            if (chatManagerEventListener != null) {
                chatManagerEventListener.onSendMessageFailed(message);
            }
        } else {
            logger.error("P2PChatManager can't process this type: {}", message.getMessageType().getType());
        }
    }

    @Override
    public void onP2PMessageSendSuccess(ChatMessage message, int resendCount) {
        logger.debug("Send P2P message success: {}", message.getId());
        if (message.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageSuccess(message);
            }
        } else if (message.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
            if (chatManagerEventListener != null) {
                chatManagerEventListener.onSendMessageSuccess(message);
            }
        } else {
            logger.error("P2PChatManager can't process this type: {}", message.getMessageType().getType());
        }
    }

	@Override
	public void onLogin() {
	}

	@Override
	public void onLogout() {
	}

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        // Empties the per-JID map so nothing from the old session is reused after reconnecting.
        supportACKJIDs.clear();
    }

    @Override
    public void onReconnect() {
    }

    @Override
    public void onKicked() {
    }
}
