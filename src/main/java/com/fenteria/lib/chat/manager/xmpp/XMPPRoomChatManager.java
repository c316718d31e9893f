/*
 * Keeps the user in at most one XMPP multi-user-chat room and moves room messages between that
 * room and the library's chat model. joinRoom creates or reuses the MultiUserChat in muChat,
 * subscribes this object to its messages and records the short room name in bareRoomName;
 * leaveRoom clears both again. Outgoing messages must follow a successful join: sendMessage
 * rejects them otherwise and queues them on messageWorker, and routeRoomMessage addresses them to
 * bareRoomName and sends them through muChat. Incoming groupchat messages reach processPacket from
 * muChat and go on to roomChatManagerListener.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.RoomChatManager;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.RoomChatMessage;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Room chat manager, implemented with xmpp
 */
public class XMPPRoomChatManager extends RoomChatManager implements PacketListener {
    /**
     * Null whenever no room object is held; leaveRoom resets it once it gets past its not-joined
     * check, and joinRoom replaces it when switching rooms.
     */
    private MultiUserChat muChat = null;

    public XMPPRoomChatManager(XMPPChatConnection conn) {
        super(conn);
    }

    private XMPPConnection getXMPPConnection() {
        return ((XMPPChatConnection) connection).getConnection();
    }

    @Override
    public void joinRoom(String nickName, String roomName, Date getHistorySinceDate) throws ChatLibException {
        // A null roomName falls back to the connection's default room. With an existing muChat
        // there are three cases: same room and joined returns at once; same room but not joined
        // reuses the object and joins again; a different room is left and replaced.
        if (roomName == null) {
            roomName = ((XMPPChatConnection) connection).getDefaultChatRoom();
        }
        String fullRoomName = XMPPMessageUtil.getFullRoomName((XMPPChatConnection) connection, roomName);
        logger.info("User {} join room {}", nickName, fullRoomName);

        if (muChat != null) {
            if (muChat.getRoom().equals(fullRoomName)) {
                if (muChat.isJoined()) {
                    logger.info("Room {} already joined.", fullRoomName);
                    return;
                }
            } else {
                logger.warn("Already in another room {}, force leave.", muChat.getRoom());
                leaveRoom();
                // Needed even after leaveRoom, because leaveRoom returns early without clearing
                // muChat when the other room was never joined.
                muChat = null;
            }
        }

        if (muChat == null) {
            // The message listener is attached only when the object is created, so a reused object
            // is not subscribed a second time.
            muChat = new MultiUserChat(getXMPPConnection(), fullRoomName);
            muChat.addMessageListener(this);
        }

        // history since the given date, otherwise the last 30 stanzas
        DiscussionHistory history = new DiscussionHistory();
        if (getHistorySinceDate != null) {
            history.setSince(getHistorySinceDate);
        } else {
            history.setMaxStanzas(30);
        }
        try {
            // The join waits up to the connection's packet reply timeout; any exception becomes
            // LOGIN_FAILED carrying the cause's message, and bareRoomName is left unchanged.
            muChat.join(nickName, null, history, getXMPPConnection().getPacketReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Login exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.LOGIN_FAILED, e.getMessage());
        }

        // Set only after a successful join; this unexpanded name is what routeRoomMessage writes
        // into each message as its recipient id.
        bareRoomName = roomName;
    }

    @Override
    public void leaveRoom() {
        // Returns without touching bareRoomName when nothing is joined.
        if ((muChat == null) || !muChat.isJoined()) {
            logger.debug("Did not join room before.");
            return;
        }

        logger.info("Leave room {}", muChat.getRoom());

        if (muChat != null) {
            try {
                muChat.leave();
            } catch (SmackException.NotConnectedException e) {
                logger.error("Try leaving room while not connected!");
            } finally {
                // Cleared in finally so that even a leave attempted while disconnected drops the
                // object, and the next joinRoom builds a fresh one.
                muChat = null;
            }
        } else {
            logger.error("Did not join before.");
        }

        bareRoomName = null;
    }

    @Override
    public boolean isJoined() {
        return (muChat == null) ? false : muChat.isJoined();
    }

    private RoomChatMessage convertXMPPMessageToChatMessage(Message inMessage) {
        // Yields a RoomChatMessage only for ROOM_MESSAGE; a null from the utility or any other
        // type is logged and returned as null, which processPacket skips.
        ChatMessage chatMessage = XMPPMessageUtil.createChatMessageFromXMPPMessage(inMessage);
        if (null == chatMessage) {
            logger.error("createChatMessageFromXMPPMessage return null: {}", inMessage.toXML());
            chatMessage = null;
        } else {
            if (chatMessage.getMessageType() == ChatMessageType.ROOM_MESSAGE) {
                chatMessage = ((RoomChatMessage) chatMessage);
            } else {
                logger.error(
                        "RoomChatManager should not receive this type: {}",
                        chatMessage.getMessageType().getType());
                chatMessage = null;
            }
        }

        return (RoomChatMessage) chatMessage;
    }

    private Message convertChatMessageToXMPPMessage(ChatMessage inMessage) {
        // A null from the utility is logged and passed on; routeRoomMessage raises
        // MESSAGE_MALFORMED for it.
        Message xmppMessage = XMPPMessageUtil.createXMPPMessageFromChatMessage(inMessage,
                (XMPPChatConnection) connection, false);
        if (xmppMessage == null) {
            logger.error("createXMPPMessageFromChatMessage return null: to {}", inMessage.getToUserId());
            xmppMessage = null;
        }

        return xmppMessage;
    }

    @Override
    public void sendMessage(RoomChatMessage message) throws ChatLibException {
        // Two gates, in order: the connection must be up (CONNECTION_NOTCONNECTED), then a room
        // must be joined (MESSAGE_NOT_LOGIN); only then is the message queued on messageWorker.
        if (!connection.isConnected()) {
            logger.error("Send message while not connected: messageId = {}", message.getId());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, "Chat not connected");
        }

        if ((muChat == null) || !muChat.isJoined()) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_NOT_LOGIN, "Room not joined");
        }

        messageWorker.sendMessage(message);
    }

    @Override
    public boolean routeRoomMessage(RoomChatMessage message, boolean requestAck) throws ChatLibException {
        // Checks only that muChat exists, not that it is joined. The method returns false whatever
        // requestAck is, so no receipt is awaited for room messages.
        if (muChat == null) {
            throw new ChatLibException(ErrorCodeDef.ERROR_NULL_POINTER, "null muc chat");
        }

        // Overwrites whatever recipient the caller set, and does so before conversion, so the
        // stanza is built for the current room.
        message.setToUserId(bareRoomName);

        Message xmppMessage = convertChatMessageToXMPPMessage(message);
        if (xmppMessage == null) {
            throw new ChatLibException(ErrorCodeDef.MESSAGE_MALFORMED, "null message returned");
        }

        try {
            logger.debug("[To {}][R] --> {}", message.getToUserId(), message.getBody());
            muChat.sendMessage(xmppMessage);
        } catch (SmackException.NotConnectedException e) {
            logger.error("Send xmpp muc message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, e.getMessage());
        } catch (Exception e) {
            // Any other failure from the room send becomes MESSAGE_FAILED instead of a connection
            // error.
            logger.error("Send xmpp muc message exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.MESSAGE_FAILED, e.getMessage());
        }

        return false;// no ack needed
    }

    @Override
    public void onRoomMessageResend(RoomChatMessage message, int resendCount) {
        // Only logs; the room listener receives no retry notice.
        logger.error("Room message should not be resend.");
    }

    @Override
    public void onRoomMessageSendFailed(RoomChatMessage message, int resendCount) {
        logger.warn("Send room message failed: {}", message.getId());
        if (roomChatManagerListener != null) {
            roomChatManagerListener.onSendMessageFailed(message);
        }
    }

    @Override
    public void onRoomMessageSendSuccess(RoomChatMessage message, int resendCount) {
        logger.debug("Send room message success: {}", message.getId());
        if (roomChatManagerListener != null) {
            roomChatManagerListener.onSendMessageSuccess(message);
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
        // If a room is still marked joined, leaveRoom sends the leave, drops muChat and clears
        // bareRoomName; otherwise this does nothing.
        leaveRoom(); // if in chat room
    }

    @Override
    public void onReconnect() {
    }
    
    @Override
    public void onKicked() {
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // Reached through the listener added to muChat, not through a connection-wide filter, so
        // the packet is checked here: it must be a Message with a packet id and of type groupchat.
        // Conversion happens only when a listener is set.
        if ((packet instanceof Message) && (packet.getPacketID() != null)) {
            Message message = (Message) packet;
            if (message.getType() == Message.Type.groupchat) {
                logger.debug("[From {}][R] <-- {}", message.getFrom(), message.getBody());
                if (roomChatManagerListener != null) {
                    RoomChatMessage chatMessage = convertXMPPMessageToChatMessage(message);
                    if (chatMessage != null) {
                        roomChatManagerListener.onReceiveMessage(chatMessage);
                    }
                }
            } else {
                logger.warn("Not a room message: {}", message.getPacketID());
            }
        } else {
            logger.warn("Invalid message received: {}", packet.getPacketID());
        }
    }
}
