/*
 * Carries TV box messages between the library's chat model and an XMPP connection. The constructor
 * registers a connection-wide packet listener whose filter admits TV box packets that are not
 * offline messages, and processPacket converts each admitted packet and passes it to
 * chatManagerListener. Sending goes through sendMessage, which checks the connection and queues on
 * messageWorker, and through routeTVBoxMessage, which converts, optionally requests a delivery
 * receipt and writes the packet. The resend, failure and success callbacks forward to the same
 * listener after confirming the TVBOX_MESSAGE type.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.TVBoxChatManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.TVBoxMessage;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * TV box chat manager, implemented with xmpp
 */
public class XMPPTVBoxChatManager extends TVBoxChatManager implements PacketListener {
    /* TV box message filter */
    class TVBoxMessagePacketFilter implements PacketFilter {
        @Override
        public boolean accept(Packet packet) {
            // Both checks must pass, so an offline TV box message is never delivered to
            // processPacket.
            return (XMPPMessageUtil.isTVBoxMessage(packet) && !XMPPMessageUtil.isOfflineMessage(packet));
        }
    }

    public XMPPTVBoxChatManager(XMPPChatConnection conn) {
        super(conn);
        // Registered right after super(conn) so that getXMPPConnection can already read the
        // connection field.
        getXMPPConnection().addPacketListener(this, new TVBoxMessagePacketFilter());
    }

    private XMPPConnection getXMPPConnection() {
        return ((XMPPChatConnection) connection).getConnection();
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // Non-Message packets and messages without a packet id are ignored silently.
        if (!(packet instanceof Message) || (packet.getPacketID() == null)) {
            return;
        }

        Message message = (Message) packet;
        logger.debug("[From {}][T] <-- {}", message.getFrom(), message.getBody());
        ChatMessage chatMessage = convertXMPPMessageToChatMessage(message);
        if (chatMessage != null) {
            // With no listener set, the converted message is dropped and logged as an error
            // instead.
            if (chatManagerListener != null) {
                chatManagerListener.onReceiveMessage((TVBoxMessage) chatMessage);
            } else {
                logger.error("TVBoxChatManager can't process this type: {}", chatMessage.getMessageType().getType());
            }
        }
    }

    private ChatMessage convertXMPPMessageToChatMessage(Message inMessage) {
        // Returns the message only for TVBOX_MESSAGE; otherwise, or when the utility returns null,
        // it logs and returns null.
        ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
        if (null == chatMessage) {
            logger.error("createChatMessageFromXMPPMessage return null from {}", inMessage.getFrom());
            chatMessage = null;
        } else {
            if (chatMessage.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
                // ok
            } else {
                logger.error(
                        "TVBoxChatManager should not receive this type: {}",
                        chatMessage.getMessageType().getType());
                chatMessage = null;
            }
        }

        return chatMessage;
    }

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

    @Override
    public void sendMessage(TVBoxMessage message) throws ChatLibException {
        // Fails fast with CONNECTION_NOTCONNECTED; otherwise the message is queued on
        // messageWorker.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        messageWorker.sendMessage(message);
    }

    @Override
    public boolean routeTVBoxMessage(TVBoxMessage message, boolean requestAck) throws ChatLibException {
        // Unlike the peer-to-peer route, there is no per-peer check: the receipt request depends
        // only on requestAck, and requestAck itself is returned, so true means a receipt was asked
        // for.
        if (message.getMessageType() != ChatMessageType.TVBOX_MESSAGE) {
            logger.error("routeTVBoxMessage can't route this type: {}", message.getMessageType().getType());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Message type not supported");
        }

        Message xmppMessage = convertChatMessageToXMPPMessage(message);
        if (xmppMessage == null) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
        }

        if (requestAck) {
            XMPPMessageUtil.appendDeliveryReceiptRequest(xmppMessage);
        }

        try {
            logger.debug("[To {}][T] --> {}", xmppMessage.getTo(), message.getBody());
            getXMPPConnection().sendPacket(xmppMessage);
        } catch (SmackException.NotConnectedException e) {
            // Mapped to the same code that sendMessage uses for a closed connection.
            logger.error("Send xmpp message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        return requestAck;
    }

    @Override
    public void onTVBoxMessageResend(TVBoxMessage message, int resendCount) {
        // Only the retry callback passes resendCount to the listener; the failure and success
        // callbacks drop it after logging.
        logger.warn("Resend TVBox message ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageRetry(message, resendCount);
            }
        } else {
            logger.error("TVBoxChatManager can't process this type: {}", message.getMessageType().getType());
        }
    }

    @Override
    public void onTVBoxMessageSendFailed(TVBoxMessage message, int resendCount) {
        logger.warn("Send TVBox message failed ({}): {}", resendCount, message.getId());
        if (message.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageFailed(message);
            }
        } else {
            logger.error("TVBoxChatManager can't process this type: {}", message.getMessageType().getType());
        }
    }

    @Override
    public void onTVBoxMessageSendSuccess(TVBoxMessage message, int resendCount) {
        logger.debug("Send TVBox message success: {}", message.getId());
        if (message.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
            if (chatManagerListener != null) {
                chatManagerListener.onSendMessageSuccess(message);
            }
        } else {
            logger.error("TVBoxChatManager can't process this type: {}", message.getMessageType().getType());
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
    }

    @Override
    public void onReconnect() {
    }

    @Override
    public void onKicked() {
    }
}
