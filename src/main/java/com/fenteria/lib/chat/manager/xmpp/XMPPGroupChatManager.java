/*
 * Carries group chat messages both ways between the library's GroupChatMessage type and Smack XMPP
 * packets. The constructor registers this object as a packet listener on the XMPP connection, with
 * a filter that passes only group-chat packets not marked offline. processPacket logs delivery
 * receipts and hands other messages, once converted and checked to be GROUP_MESSAGE, to
 * groupChatManagerListener. On the way out, sendMessage checks the connection and passes the
 * message to messageWorker. routeGroupMessage validates, converts and sends one stanza, and the
 * three onGroupMessage* callbacks forward send outcomes to the listener.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.GroupChatManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.GroupChatMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XMPPGroupChatManager extends GroupChatManager implements
        PacketListener {

    /**
     * Packets can reach processPacket from the moment the listener is added, even before any
     * groupChatManagerListener is set; processPacket simply drops messages while it is null.
     */
    public XMPPGroupChatManager(XMPPChatConnection conn) {
        super(conn);
        getXMPPConnection().addPacketListener(this, new GroupMessagePacketFilter());
    }

    /**
     * The cast holds because the constructor hands an XMPPChatConnection to super as connection.
     */
    private XMPPConnection getXMPPConnection() {
        return ((XMPPChatConnection) connection).getConnection();
    }

    /**
     * Returns a message only when XMPPMessageUtil produces one of type GROUP_MESSAGE. A null
     * result or any other type is logged and yields null, which processPacket treats as a message
     * to drop.
     */
    private GroupChatMessage convertXMPPMessageToChatMessage(Message inMessage) {
        ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
        if (chatMessage == null) {
            logger.error("createChatMessageFromXMPPMessage return null from {}", inMessage.getFrom());
            chatMessage = null;
        } else if (chatMessage.getMessageType() != ChatMessageType.GROUP_MESSAGE) {
            logger.error("GroupChatManager should not receive this type: {}",
                    chatMessage.getMessageType().getType());
            chatMessage = null;
        } else {
            chatMessage = (GroupChatMessage) chatMessage;
        }
        return (GroupChatMessage) chatMessage;
    }

    /**
     * Builds the outgoing stanza through XMPPMessageUtil with the third argument false. A null
     * result is logged with the target user id and returned as null, so routeGroupMessage can
     * raise MESSAGE_MALFORMED.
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

    /****************************** Send message ******************************/

    @Override
    public void sendMessage(GroupChatMessage message) throws ChatLibException {
        // Fails at once with CONNECTION_NOTCONNECTED instead of handing the message on while
        // offline.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Not connected");
        }
        // A missing receiver list only warns here; routeGroupMessage is where a null or empty list
        // becomes a MESSAGE_MISSING_FIELD error.
        if (message.getReceivers() == null) {
            logger.warn("No receivers in group message: messageId = {}", message.getId());
        }
        // No packet is built here; the message goes to the messageWorker inherited from
        // GroupChatManager.
        messageWorker.sendMessage(message);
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

    /****************************** IChatManger Implements ******************************/

    @Override
    public void processPacket(Packet packet)
            throws SmackException.NotConnectedException {
        // Packets that are not Message stanzas or have no packet id are logged and ignored.
        if (!(packet instanceof Message) || packet.getPacketID() == null) {
            logger.warn("Invalid message received: {}", packet.getPacketID());
            return;
        }
        // Delivery receipts are only logged; they are never converted or passed to the listener.
        if (XMPPMessageUtil.isDeliveryReceiptMessage(packet)) {
            logger.debug("[From {}][G] <-- {} ACK", packet.getFrom(), packet.getPacketID());
        } else {
            Message message = (Message) packet;
            logger.debug("[From {}][G] <-- {}", message.getFrom(), message.getBody());
            // Conversion is skipped entirely when no listener is set, so messages arriving then
            // are lost.
            if (groupChatManagerListener != null) {
                GroupChatMessage chatMessage = convertXMPPMessageToChatMessage(message);
                if (chatMessage != null) {
                    groupChatManagerListener.onReceiveMessage(chatMessage);
                }
            }
        }
    }

    @Override
    public boolean routeGroupMessage(GroupChatMessage message, boolean requestAck)
            throws ChatLibException {
        // Checks run in a fixed order: type (MESSAGE_WRONG_TYPE), then receivers
        // (MESSAGE_MISSING_FIELD), then conversion (MESSAGE_MALFORMED). Each failure throws before
        // anything is sent.
        if (message.getMessageType() != ChatMessageType.GROUP_MESSAGE) {
            logger.error("routeGroupMessage can't route this type: {}",
                    message.getMessageType().getType());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Message type not supported");
        }
        // Rejects both a null and an empty receiver list; for example, size 0 fails while size 1
        // passes.
        if (message.getReceivers() == null || message.getReceivers().size() < 1) {
            logger.error("Can't route group message without receiver: {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MISSING_FIELD, "No receiver");
        }
        Message xmppMessage = convertChatMessageToXMPPMessage(message);
        if (xmppMessage == null) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
        }
        // The receipt request is added after conversion and only when requestAck is true, so the
        // stanza carries it when sent.
        if (requestAck) {
            XMPPMessageUtil.appendDeliveryReceiptRequest(xmppMessage);
        }
        try {
            logger.debug("[To {}][G] --> {}", message.getToUserId(), message.getBody());
            getXMPPConnection().sendPacket(xmppMessage);
            // The return value echoes requestAck: true means a delivery receipt was requested for
            // this stanza, false means none was.
            return requestAck;
        } catch (SmackException.NotConnectedException e) {
            // Smack's NotConnectedException is rewrapped as a ChatLibException with
            // CONNECTION_NOTCONNECTED, the same code sendMessage uses.
            logger.error("Send xmpp message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }
    }

    /**
     * Each of the three outcome callbacks logs resendCount and forwards to
     * groupChatManagerListener when it is set; only the retry callback passes resendCount on.
     */
    @Override
    public void onGroupMessageSendFailed(GroupChatMessage message, int resendCount) {
        logger.warn("Send group message failed ({}): {}", resendCount, message.getId());
        if (groupChatManagerListener != null) {
            groupChatManagerListener.onSendMessageFailed(message);
        }
    }

    @Override
    public void onGroupMessageResend(GroupChatMessage message, int resendCount) {
        logger.warn("Resend group message ({}): {}", resendCount, message.getId());
        if (groupChatManagerListener != null) {
            groupChatManagerListener.onSendMessageRetry(message, resendCount);
        }
    }

    @Override
    public void onGroupMessageSendSuccess(GroupChatMessage message, int resendCount) {
        logger.debug("Send group message success: {}", message.getId());
        if (groupChatManagerListener != null) {
            groupChatManagerListener.onSendMessageSuccess(message);
        }
    }

    /****************************** Packet Listener ******************************/

    class GroupMessagePacketFilter implements PacketFilter {
        /**
         * A packet passes only if XMPPMessageUtil marks it as group chat and not as offline, so
         * offline-flagged packets never reach processPacket.
         */
        @Override
        public boolean accept(Packet packet) {
            return XMPPMessageUtil.isGroupChatPacket(packet) && !XMPPMessageUtil.isOfflineMessage(packet);
        }
    }

}
