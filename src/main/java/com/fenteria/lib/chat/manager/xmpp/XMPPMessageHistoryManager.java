/*
 * Runs XEP-0013 offline-message requests (count, fetch, clear all, delete by node) against the
 * server through Smack, one request at a time, each on a new background thread. Each public
 * request method is synchronized. It rejects the call with ERROR_INVALID_STATE while
 * requestRunning is set; otherwise it records requestType (and, for deletes, the node list), sets
 * the flag and starts a thread on this object. run then dispatches on requestType. Each worker
 * method clears requestRunning before calling chatHistoryListener, so a new request can be started
 * from inside the callback. Fetched chat messages record their offline node in offlineNodes, and
 * deleteOfflineMessages uses that map to turn message ids back into nodes.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.ChatHistoryManager;
import com.fenteria.lib.chat.message.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;

public class XMPPMessageHistoryManager extends ChatHistoryManager implements Runnable {

    /**
     * UNKNOWN is the initial value; run sends it to the default branch, which only clears
     * requestRunning.
     */
    enum REQUEST_TYPE {
        UNKNOWN,
        GET_MESSAGE_COUNT,
        GET_MESSAGES,
        CLEAR_MESSAGES,
        DELETE_MESSAGES;
    }

    /**
     * A shared static instance used only for its element name and namespace when looking up the
     * offline info extension on fetched stanzas.
     */
    private static OfflineMessageInfo offlineMessageInstance = new OfflineMessageInfo();

    private OfflineMessageManager omManager = null;
    /**
     * Set under the object lock by the request methods and read by the worker in run. Thread.start
     * happens-before run, so the worker sees the value set just before the thread starts.
     */
    private REQUEST_TYPE requestType = REQUEST_TYPE.UNKNOWN;
    /**
     * Set to true when a request is accepted and cleared before each listener callback. While it is
     * true, new requests throw ERROR_INVALID_STATE.
     */
    private volatile boolean requestRunning = false;
    /**
     * Node list for the pending DELETE_MESSAGES request; each deleteOfflineMessages call rebuilds
     * it.
     */
    private List<String> messageNodes = null;
    /** Offline node of each fetched chat message, by message id. */
    private final Map<String, String> offlineNodes = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * The parameter type is IChatConnection, but getXMPPConnection casts it, so any connection
     * other than XMPPChatConnection fails with ClassCastException here.
     */
    public XMPPMessageHistoryManager(IChatConnection conn) {
        super(conn);
        omManager = new OfflineMessageManager(getXMPPConnection());
    }

    private XMPPConnection getXMPPConnection() {
        return ((XMPPChatConnection) connection).getConnection();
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

    @Override
    public void onKicked() {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    /****************************** IChatHistoryManager Implements ******************************/

    @Override
    public synchronized void getOfflineMessageCount() throws ChatLibException {
        // The check and the flag set happen inside one synchronized method, so two callers cannot
        // both start a request. The flag is cleared later by the worker thread.
        if (requestRunning) {
            throw new ChatLibException(ErrorCodeDef.ERROR_INVALID_STATE, "Request not finished");
        }
        requestType = REQUEST_TYPE.GET_MESSAGE_COUNT;
        requestRunning = true;
        // Nothing waits for the thread; results come back only through chatHistoryListener.
        new Thread(this).start();
    }

    @Override
    public synchronized void clearOfflineMessages() throws ChatLibException {
        if (requestRunning) {
            throw new ChatLibException(ErrorCodeDef.ERROR_INVALID_STATE, "Request not finished");
        }
        requestType = REQUEST_TYPE.CLEAR_MESSAGES;
        requestRunning = true;
        new Thread(this).start();
    }

    @Override
    public synchronized void deleteOfflineMessages(List<String> messageIds) throws ChatLibException {
        if (requestRunning) {
            throw new ChatLibException(ErrorCodeDef.ERROR_INVALID_STATE, "Request not finished");
        }
        // A null list is rejected before any state changes, so the flag stays clear.
        if (messageIds == null) {
            throw new ChatLibException(ErrorCodeDef.ERROR_NULL_POINTER, "null message ids");
        }
        // Maps each id to a server node. An id seen in an earlier fetch is replaced by its
        // recorded node and removed from offlineNodes; any other id is passed through as a node.
        // Example: with offlineNodes {m1=n7}, ids [m1, m2] become [n7, m2], and m1 leaves the map.
        messageNodes = new ArrayList<String>(messageIds.size());
        for (String id : messageIds) {
            messageNodes.add(offlineNodes.containsKey(id) ? offlineNodes.remove(id) : id);
        }
        requestType = REQUEST_TYPE.DELETE_MESSAGES;
        requestRunning = true;
        new Thread(this).start();
    }

    @Override
    public synchronized void getOfflineMessages() throws ChatLibException {
        if (requestRunning) {
            throw new ChatLibException(ErrorCodeDef.ERROR_INVALID_STATE, "Request not finished");
        }
        requestType = REQUEST_TYPE.GET_MESSAGES;
        requestRunning = true;
        new Thread(this).start();
    }

    /**
     * Yields -1 when the server query throws, and the listener receives that -1 rather than an
     * exception.
     */
    private int getOfflineMessageCountFromServer() {
        int ret = -1;
        try {
            ret = omManager.getMessageCount();
        } catch (Exception e) {
            logger.error("Get message count exception: " + e.getMessage());
        }
        logger.info("Offline message count: " + ret);
        requestRunning = false;
        if (chatHistoryListener != null) {
            chatHistoryListener.onReceiveHistoryMessageCount(ret);
        }
        return ret;
    }

    /**
     * Splits the fetched stanzas into delivery receipts, whose offline nodes are collected for
     * immediate removal, and chat messages, which are converted and returned. Example: five
     * stanzas holding two receipts and three convertible messages lead to one remove request for
     * two nodes, then a listener call with three messages and count 2.
     */
    private List<ChatMessage> getOfflineMessagesFromServer() {
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        List<String> ackMessageNodes = new ArrayList<String>();
        try {
            List<Message> xmppMessages = omManager.getMessages();
            if (xmppMessages != null && xmppMessages.size() > 0) {
                for (Message xmppMsg : xmppMessages) {
                    if (XMPPMessageUtil.isDeliveryReceiptMessage(xmppMsg)) {
                        PacketExtension offlineExt = xmppMsg.getExtension(offlineMessageInstance
                                .getElementName(), offlineMessageInstance.getNamespace());
                        // A receipt without the offline extension has no node to remove, so it is
                        // only logged and not counted.
                        if (offlineExt != null) {
                            OfflineMessageInfo info = (OfflineMessageInfo) offlineExt;
                            ackMessageNodes.add(info.getNode());
                        } else {
                            logger.warn("Offline message info not found: {}", xmppMsg.getPacketID());
                        }
                    } else {
                        ChatMessage chatMessage = XMPPMessageUtil
                                .createChatMessageFromXMPPMessage(xmppMsg);
                        if (chatMessage != null) {
                            chatMessages.add(chatMessage);
                            // The node is stored under the chat message id so a later
                            // deleteOfflineMessages can target this stanza. Messages without the
                            // extension get no entry, and their ids are later passed through
                            // unchanged.
                            PacketExtension ext = xmppMsg.getExtension(offlineMessageInstance.getElementName(),
                                    offlineMessageInstance.getNamespace());
                            if (ext != null) {
                                offlineNodes.put(chatMessage.getId(), ((OfflineMessageInfo) ext).getNode());
                            }
                        } else {
                            logger.warn("Convert xmpp message failed: {}", xmppMsg.getPacketID());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure during fetching stops the loop but keeps what was collected; receipts
            // gathered so far are still removed, and the messages still reach the listener.
            logger.error("Get message exception: " + e.getMessage());
        }
        logger.info("Get offline chat message size: {}", chatMessages.size());
        // All receipt nodes go in one remove request. If it fails, the error is only logged, and
        // the listener still receives ackMessageNodes.size() as the count.
        if (ackMessageNodes.size() > 0) {
            try {
                logger.info("Offline ACK message size: {}", ackMessageNodes.size());
                removeOfflineMessages(ackMessageNodes);
            } catch (Exception e) {
                logger.error("Delete message exception: " + e.getMessage());
            }
        }
        requestRunning = false;
        if (chatHistoryListener != null) {
            chatHistoryListener.onReceiveHistoryMessages(chatMessages, ackMessageNodes.size());
        }
        return chatMessages;
    }

    /**
     * Calling deleteMessages with no arguments empties the whole offline store. succ is true only
     * if it returned without throwing.
     */
    private void clearOfflineMessagesOnServer() {
        boolean succ = false;
        try {
            omManager.deleteMessages();
            succ = true;
        } catch (Exception e) {
            logger.error("Clear message exception: " + e.getMessage());
        }
        logger.info("Clear offline message: {}", succ);
        requestRunning = false;
        if (chatHistoryListener != null) {
            chatHistoryListener.onClearHistoryMessageStatus(succ);
        }
    }

    /**
     * XEP-0013 remove request. OfflineMessageManager.deleteMessages(nodes) of Smack 4.0 sends it as
     * type get, which ejabberd refuses; the XEP says set.
     */
    private void removeOfflineMessages(List<String> nodes) throws Exception {
        // One IQ carries a remove item for every node, so the whole list takes a single round
        // trip. nextResultOrThrow blocks the worker thread until the server replies and throws on
        // an error reply or on no reply; both callers catch that.
        OfflineMessageRequest request = new OfflineMessageRequest();
        request.setType(IQ.Type.SET);
        for (String node : nodes) {
            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(node);
            item.setAction("remove");
            request.addItem(item);
        }
        getXMPPConnection().createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    /**
     * Reports through onClearHistoryMessageStatus, the same callback used by a full clear, so the
     * callback alone does not say which request finished.
     */
    private void deleteOfflineMessagesOnServer(List<String> nodes) {
        boolean succ = false;
        try {
            removeOfflineMessages(nodes);
            succ = true;
        } catch (Exception e) {
            logger.error("Delete message exception: " + e.getMessage());
        }
        logger.info("Delete {} offline message: {}", nodes.size(), succ);
        requestRunning = false;
        if (chatHistoryListener != null) {
            chatHistoryListener.onClearHistoryMessageStatus(succ);
        }
    }

    @Override
    public void run() {
        // The request methods already set this flag; every branch below then clears it, either in
        // its worker method or directly.
        requestRunning = true;
        switch (requestType) {
        case GET_MESSAGE_COUNT:
            getOfflineMessageCountFromServer();
            break;
        case GET_MESSAGES:
            getOfflineMessagesFromServer();
            break;
        case CLEAR_MESSAGES:
            clearOfflineMessagesOnServer();
            break;
        case DELETE_MESSAGES:
            // Reads the messageNodes field filled by the deleteOfflineMessages call that started
            // this thread.
            deleteOfflineMessagesOnServer(messageNodes);
            break;
        default:
            // With no known request there is no callback, so the flag is cleared here to let new
            // requests start.
            requestRunning = false;
            break;
        }
    }
}
