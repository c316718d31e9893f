/*
 * Carries live-broadcast messages between the library's LiveBroadcastMessage type and Smack XMPP
 * packets, mirroring the group manager but for LIVE_BROADCAST_MESSAGE. The constructor registers
 * this object as a packet listener with a filter for live-broadcast packets not marked offline.
 * processPacket converts each accepted Message and passes those of the right type to
 * chatManagerListener. sendMessage checks the connection and hands the message to messageWorker.
 * routeLiveBroadcastMessage converts, optionally adds a receipt request and sends one stanza, and
 * the three onLiveBroadcastMessage* callbacks recheck the type before forwarding send results.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.LiveBroadcastChatManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XMPPLiveBroadcastChatManager extends LiveBroadcastChatManager implements PacketListener {

    /**
     * Packets can arrive at processPacket from the moment the listener is registered, even before
     * chatManagerListener is set.
     */
    public XMPPLiveBroadcastChatManager(XMPPChatConnection conn) {
        super(conn);
        getXMPPConnection().addPacketListener(this, new LiveBroadcastMessagePacketFilter());
    }

    /**
     * The cast holds because the constructor hands an XMPPChatConnection to super as connection.
     */
    private XMPPConnection getXMPPConnection() {
        return ((XMPPChatConnection) connection).getConnection();
    }

    /****************************** IChatManager Implements ******************************/

    @Override
    public void processPacket(Packet packet)
            throws SmackException.NotConnectedException {
        // Non-Message packets and packets without an id are dropped without a log line, unlike in
        // the group manager.
        if (!(packet instanceof Message) || packet.getPacketID() == null) {
            return;
        }
        Message message = (Message) packet;
        logger.debug("[From {}][L] <-- {}", message.getFrom(), message.getBody());
        // Delivery receipts are not screened out here, so one passing the filter goes through
        // conversion and is kept only if it converts to LIVE_BROADCAST_MESSAGE.
        ChatMessage chatMessage = convertXMPPMessageToChatMessage(message);
        if (chatMessage != null) {
            // The else branch runs only when chatManagerListener is null; the converted message is
            // then logged and dropped.
            if (chatManagerListener != null) {
                chatManagerListener.onReceiveMessage((LiveBroadcastMessage) chatMessage);
            } else {
                logger.error("LiveBroadcastChatManager can't process this type: {}",
                        chatMessage.getMessageType().getType());
            }
        }
    }

    /**
     * Keeps the converted message only if its type is LIVE_BROADCAST_MESSAGE. A null result or any
     * other type is logged and becomes null, which processPacket skips.
     */
    private ChatMessage convertXMPPMessageToChatMessage(Message inMessage) {
        ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
        if (chatMessage == null) {
            logger.error("createChatMessageFromXMPPMessage return null from {}", inMessage.getFrom());
            chatMessage = null;
        } else if (chatMessage.getMessageType() != ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            logger.error("LiveBroadcastChatManager should not receive this type: {}",
                    chatMessage.getMessageType().getType());
            chatMessage = null;
        }
        return chatMessage;
    }

    /**
     * Builds the outgoing stanza through XMPPMessageUtil with the third argument false. A null
     * result is logged and returned as null, and routeLiveBroadcastMessage turns that into
     * MESSAGE_MALFORMED.
     */
    private Message convertChatMessageToXMPPMessage(ChatMessage inMessage) {
        Message xmppMessage = XMPPMessageUtil.createXMPPMessageFromChatMessage(inMessage,
                (XMPPChatConnection) connection, false);
        if (xmppMessage == null) {
            logger.error("createXMPPMessageFromChatMessage return null: to {}", inMessage.getToUserId());
            xmppMessage = null;
        }
        return xmppMessage;
    }

    @Override
    public void sendMessage(LiveBroadcastMessage message)
            throws ChatLibException {
        // Fails at once with CONNECTION_NOTCONNECTED rather than handing the message to the worker
        // while offline.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }
        // Only queues the message with the inherited messageWorker; no stanza is built in this
        // method.
        messageWorker.sendMessage(message);
    }

    @Override
    public boolean routeLiveBroadcastMessage(LiveBroadcastMessage message,
            boolean requestAck) throws ChatLibException {
        // Only the type is validated; there is no receiver check as in routeGroupMessage, and the
        // debug line logs the stanza's own To address.
        if (message.getMessageType() != ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            logger.error("routeLiveBroadcastMessage can't route this type: {}",
                    message.getMessageType().getType());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Message type not supported");
        }
        Message xmppMessage = convertChatMessageToXMPPMessage(message);
        if (xmppMessage == null) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
        }
        // The receipt request is attached after conversion, and only when requestAck is true.
        if (requestAck) {
            XMPPMessageUtil.appendDeliveryReceiptRequest(xmppMessage);
        }
        try {
            logger.debug("[To {}][L] --> {}", xmppMessage.getTo(), message.getBody());
            getXMPPConnection().sendPacket(xmppMessage);
            // Returns requestAck, so true means a delivery receipt was requested for this stanza.
            return requestAck;
        } catch (SmackException.NotConnectedException e) {
            // Smack's NotConnectedException is rewrapped with CONNECTION_NOTCONNECTED, matching
            // the code sendMessage uses.
            logger.error("Send xmpp message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }
    }

    /**
     * Each outcome callback rechecks the message type even though the parameter is a
     * LiveBroadcastMessage. When the type is not LIVE_BROADCAST_MESSAGE it logs an error instead
     * of notifying chatManagerListener.
     */
    @Override
    public void onLiveBroadcastMessageResend(LiveBroadcastMessage message, int resendCount) {
        logger.warn("Resend live message ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageRetry(message, resendCount);
            }
        } else {
            logger.error("LiveBroadcastChatManager can't process this type: {}",
                    message.getMessageType().getType());
        }
    }

    @Override
    public void onLiveBroadcastMessageSendFailed(LiveBroadcastMessage message, int resendCount) {
        // Failure is reported without resendCount; only the count appears in the log line.
        logger.warn("Send Live message failed ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageFailed(message);
            }
        } else {
            logger.error("LiveBroadcastChatManager can't process this type: {}",
                    message.getMessageType().getType());
        }
    }

    @Override
    public void onLiveBroadcastMessageSendSuccess(LiveBroadcastMessage message, int resendCount) {
        // Success goes to chatManagerListener.onSendMessageSuccess, and only when the type check
        // passes and a listener is set.
        logger.debug("Send Live message success: {}", message.getId());
        if (message.getMessageType() == ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageSuccess(message);
            }
        } else {
            logger.error("LiveBroadcastChatManager can't process this type: {}",
                    message.getMessageType().getType());
        }
    }

    /****************************** XMPP Callbacks ******************************/

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReconnect() {
    }

    /****************************** Logic Callbacks ******************************/

    @Override
    public void onKicked() {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }


    class LiveBroadcastMessagePacketFilter implements PacketFilter {
        /**
         * A packet passes only if XMPPMessageUtil marks it as live broadcast and not as offline,
         * so offline copies never reach processPacket.
         */
        @Override
        public boolean accept(Packet packet) {
            return XMPPMessageUtil.isLiveBroadcastMessage(packet)
                    && !XMPPMessageUtil.isOfflineMessage(packet);
        }
    }
}
