/*
 * Wraps a Smack XMPPTCPConnection as an IChatConnection. The constructor builds the connection
 * configuration and wires this object in as the connection, packet, ping, history and
 * outgoing-worker listener, and events from each become calls on the registered
 * IChatConnectionListener objects. Callers call connect(), then login(). Login fetches the offline
 * message count, then the messages, stores and deletes them and refetches up to a retry limit, and
 * only then fires onLogin. Outgoing messages go through an OutgoingMessageWorker that is started
 * on each connected() callback and stopped on close, and server receipts and error messages are
 * routed back to it. The volatile isConnected flag records whether the caller wants to stay
 * connected and gates a reconnection thread with growing delays.
 */
package com.fenteria.lib.chat.connection.xmpp;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.ChatHistoryManager;
import com.fenteria.lib.chat.manager.listener.IChatHistoryManagerListener;
import com.fenteria.lib.chat.manager.xmpp.XMPPChatManagerFactory;
import com.fenteria.lib.chat.manager.xmpp.XMPPMessageUtil;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.storage.IChatMessageStorage;
import com.fenteria.lib.chat.worker.IOutgoingMessageWorkerStateListener;
import com.fenteria.lib.chat.worker.OutgoingMessageWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMPPChatConnection implements IChatConnection, IChatHistoryManagerListener, ConnectionListener,
        IOutgoingMessageWorkerStateListener, PacketListener, PingFailedListener {

    /**
     * Upper bound on refetches of the offline history when fewer messages arrive than the server
     * reported. It is checked with a post-increment in retryGetHistoryOrSuccess, so at most three
     * refetches follow the first fetch.
     */
    private static final int MAX_HISTORY_RETRY = 3;
    private static final Logger logger = LoggerFactory.getLogger(XMPPChatConnection.class);
    private XMPPTCPConnection conn = null;
    private ConnectionConfiguration config = null;
    /**
     * Resource used by login when the caller passes a null or empty client string.
     */
    private String loginResource = "ych";
    /**
     * Only exposed through getDefaultChatRoom; nothing in this class joins it.
     */
    private String defaultChatRoom = "public";
    private XMPPChatConfiguration chatConfig = null;

    private ChatHistoryManager historyManager = null;
    private IChatMessageStorage messageStorage = null;

    /**
     * Refetch counter for the current login; reset in login and incremented only when a batch fell
     * short of the server count.
     */
    private int historyMessageRetrivalRetryCount = 0;
    /**
     * Count reported in onReceiveHistoryMessageCount; the target the retry check compares each
     * batch against.
     */
    private int numOfHistoryMessageOnServer = 0;
    /**
     * Messages plus acknowledgement entries in the latest batch, e.g. 4 messages and 2 acks give
     * 6.
     */
    private int numOfHistoryMessageReceivedOnLastGet = 0;
    /**
     * Running total of history messages received since the last login, returned by
     * getHistoryMessageCount; acks are not included.
     */
    private int numOfHistoryMessageReceivedTotally = 0;

    /**
     * The caller's intent to stay connected, not the socket state. connect sets it and disconnect
     * sets it to doReconnect, while the reconnection thread reads it from another thread, hence
     * volatile.
     */
    private volatile boolean isConnected = false;
    /**
     * Kept so startReconnectionIfNecessary can tell whether an earlier thread is still alive and
     * avoid starting a second one.
     */
    private Thread reconnectionThread = null;
    /**
     * Base delay in seconds for the reconnection thread, fixed per instance; timeDelay multiplies
     * it as attempts grow.
     */
    private int randomBase = new Random().nextInt(11) + 5; // Between 5 and 15 seconds

    /**
     * Copy-on-write, so the notify loops iterate a snapshot and a listener may add or remove
     * listeners inside a callback without ConcurrentModificationException.
     */
    private final Collection<IChatConnectionListener> chatConnectionListeners = new CopyOnWriteArrayList<IChatConnectionListener>();

    private OutgoingMessageWorker messageWorker = null;

    public XMPPChatConnection(XMPPChatConfiguration chatConfig) {
        this.chatConfig = chatConfig;

        // The worker is configured here but only started later, in connected().
        messageWorker = new OutgoingMessageWorker();
        messageWorker.setWorkerStateChangeListener(this);
        // Receipt requests, resend interval and resend count come from the chat configuration and
        // govern how the worker waits for the acks that processPacket hands it.
        messageWorker.setNeedAck(chatConfig.isSendReceiptRequestEnabled());
        messageWorker.setAckToleranceTime(chatConfig.getMessageResendInterval());
        messageWorker.setMaxResendCount(chatConfig.getMaxMessageResendCount());

        // The three-argument form sets the XMPP service domain separately from the host that is
        // dialled.
        if (chatConfig.getServerDomain() != null) {
            config = new ConnectionConfiguration(chatConfig.getServerName(), chatConfig.getServerPort(),
                    chatConfig.getServerDomain());
        } else {
            config = new ConnectionConfiguration(chatConfig.getServerName(), chatConfig.getServerPort());
        }
        config.setReconnectionAllowed(chatConfig.isAutoReconnectEnabled());
        config.setCompressionEnabled(chatConfig.isCompressEnabled());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // Presence is held back at login; onReceiveHistoryMessageCount sends the available
        // presence once the offline count has come back.
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);

        conn = new XMPPTCPConnection(config);
        conn.addConnectionListener(this);
        // Only stanzas accepted by MessageACKPacketFilter, delivery receipts and error messages,
        // reach processPacket.
        conn.addPacketListener(this, new MessageACKPacketFilter());

        // The history manager reports back through the IChatHistoryManagerListener methods below,
        // which drive the login sequence.
        this.historyManager = XMPPChatManagerFactory.getHistoryManagerInstance(this);
        this.historyManager.setChatHistoryListener(this);
    }

    /**
     * Only host and port are set; every other option keeps the defaults of XMPPChatConfiguration.
     */
    static public XMPPChatConfiguration getDefaultConfiguration(String remoteHost, int remotePort) {
        XMPPChatConfiguration config = new XMPPChatConfiguration();
        config.setServerName(remoteHost);
        config.setServerPort(remotePort);
        return config;
    }

    public XMPPChatConfiguration getChatConfig() {
        return chatConfig;
    }

    @Override
    public void addConnectionListener(IChatConnectionListener listener) {
        // Null and already-registered listeners are ignored, so each listener receives each event
        // once.
        if (listener != null && !this.chatConnectionListeners.contains(listener)) {
            this.chatConnectionListeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(IChatConnectionListener listener) {
        this.chatConnectionListeners.remove(listener);
    }

    public void setMessageStorage(IChatMessageStorage storage) {
        this.messageStorage = storage;
    }

    /**
     * Each notifier calls the listeners in registration order on whatever thread raised the event;
     * an exception from one listener stops the rest of the loop.
     */
    private void callConnectionConnectedListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onConnected();
        }
    }

    private void callConnectionDisconnectedListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onDisconnected();
        }
    }

    private void callConnectionLoginListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onLogin();
        }
    }

    private void callConnectionLogoutListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onLogout();
        }
    }

    private void callConnectionReconnectListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onReconnect();
        }
    }

    /**
     * Fired instead of the disconnected event when the server closes the stream with a conflict
     * error.
     */
    private void callConnectionKickedListener() {
        for (IChatConnectionListener listener : this.chatConnectionListeners) {
            listener.onKicked();
        }
    }

    public String getLoginResource() {
        return loginResource;
    }

    public String getDefaultChatRoom() {
        return defaultChatRoom;
    }

    @Override
    public void connect() throws ChatLibException {
        // Does nothing when the connection is already up.
        if (!conn.isConnected()) {
            try {
                // The intent flag is raised before connecting, so that a later close lets
                // startReconnectionIfNecessary run.
                isConnected = true;
                // Needed because disconnect(false) turns auto reconnection off in the shared
                // configuration.
                config.setReconnectionAllowed(chatConfig.isAutoReconnectEnabled()); // Re-enable auto reconnection
                conn.connect();
            } catch (SmackException.AlreadyLoggedInException e) {
                logger.warn("AlreadyLoggedInException: {}", e.getMessage());
            } catch (Exception e) {
                logger.error("Exception: {} - {}", e.getMessage(), e.getCause());
                // Any other failure is wrapped as CONNECTION_FAILED.
                throw new ChatLibException(ErrorCodeDef.CONNECTION_FAILED, e.getMessage());
            }
        }
    }

    @Override
    public void disconnect(boolean doReconnect) throws ChatLibException {
        try {
            // With doReconnect true the intent flag stays raised, so the connectionClosed callback
            // may start the reconnection thread. With false it is cleared, which also ends that
            // thread's loops.
            isConnected = doReconnect;
            if (!doReconnect) {
                config.setReconnectionAllowed(false); // No auto reconnection if disconnect manually
            }
            conn.disconnect();
        } catch (SmackException.NotConnectedException e) {
            logger.error("Exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, e.getMessage());
        } catch (Exception e) {
            logger.error("Exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_FAILED, e.getMessage());
        }
    }

    public XMPPConnection getConnection() {
        return conn;
    }

    public int getHistoryMessageCount() {
        return numOfHistoryMessageReceivedTotally;
    }

    @Override
    public boolean isConnected() {
        // True only when the caller wants a connection and the socket is actually up, so it reads
        // false during a reconnection wait.
        return isConnected && conn.isConnected();
    }

    @Override
    public void login(final String name, final String password, final String client) throws ChatLibException {

        try {
            // An already-authenticated connection skips the login call but still resets the
            // counters and restarts the history fetch below.
            if (!conn.isAuthenticated()) {
                // Example: client null or empty logs in with resource ych, while client "web" uses
                // web.
                String s = (client == null || client.isEmpty()) ? loginResource : client;
                conn.login(name, password, s);
            }
        } catch (XMPPException e) {
            logger.error("XMPPException: {} for user {}", e.getMessage(), name);
            // XMPPException becomes LOGIN_TIMEOUT and any other failure LOGIN_FAILED. In both
            // cases no history fetch starts and no login event fires.
            throw new ChatLibException(ErrorCodeDef.LOGIN_TIMEOUT, e.getMessage());
        } catch (Exception e) {
            logger.error("Login Exception: {} for user {}", e.getMessage(), name);
            throw new ChatLibException(ErrorCodeDef.LOGIN_FAILED, e.getMessage());
        }

        // Counters are reset per login because the retry logic compares them against the freshly
        // fetched server count.
        this.historyMessageRetrivalRetryCount = 0;
        this.numOfHistoryMessageReceivedOnLastGet = 0;
        this.numOfHistoryMessageOnServer = 0;
        this.numOfHistoryMessageReceivedTotally = 0;

        // Now get the history count and then the history messages
        this.historyManager.getOfflineMessageCount();
    }

    @Override
    public void logout() throws ChatLibException {

        try {
            // Only the presence changes to unavailable and the socket stays open. Listeners hear
            // onLogout only if the packet was sent.
            conn.sendPacket(new Presence(Presence.Type.unavailable));
        } catch (SmackException.NotConnectedException e) {
            logger.error("sendPacket Exception: {}", e.getMessage());
            throw new ChatLibException(ErrorCodeDef.CONNECTION_NOTCONNECTED, e.getMessage());
        }

        callConnectionLogoutListener();
    }

    public void sendMessage(ChatMessage message) throws ChatLibException {
        // Delivery, ack waiting and resends are left to the worker, which connected() starts.
        messageWorker.sendMessage(message);
    }

    @Override
    public void onReceiveHistoryMessages(List<ChatMessage> messages, int ackMessageNum) {
        // A null list counts as zero messages.
        int messageNumber = ((messages == null) ? 0 : messages.size());
        numOfHistoryMessageReceivedTotally += messageNumber;
        // Acks count toward the last-batch figure but not toward the total.
        numOfHistoryMessageReceivedOnLastGet = messageNumber + ackMessageNum;

        // Offline messages are deleted only when some arrived and either no storage is set or
        // storage accepted them. A storage failure leaves them on the server and goes straight to
        // the retry check.
        if ((messageNumber > 0)
                && (this.messageStorage == null || this.messageStorage.writeIncomingMessages(messages))) {

            // Now we got all the offline messages, clear them
            try {
                List<String> nodeList = new ArrayList<String>(messageNumber);
                for (ChatMessage message : messages) {
                    // One message id per received message; the history manager maps it to the
                    // server's offline node.
                    nodeList.add(message.getId());
                }
                // On this path the retry check is made in onClearHistoryMessageStatus rather than
                // here.
                historyManager.deleteOfflineMessages(nodeList);
            } catch (ChatLibException e) {
                logger.error("Clear offline message failed: {}", e.getErrorCause());
                // If deletion cannot even be requested, the retry check runs at once.
                this.retryGetHistoryOrSuccess();
            }
        } else {
            this.retryGetHistoryOrSuccess();
        }
    }

    private void retryGetHistoryOrSuccess() {
        // The post-increment runs only when the batch fell short, and the test uses the old value.
        // Example: the server reports 10 and each fetch brings 6. Refetches happen at counts 0, 1
        // and 2, then 3 < 3 fails, the counter becomes 4, and login completes with the warning
        // logged.
        if ((this.numOfHistoryMessageReceivedOnLastGet < this.numOfHistoryMessageOnServer)
                && (this.historyMessageRetrivalRetryCount++ < MAX_HISTORY_RETRY)) {
            logger.warn("numOfHistoryMessageReceivedOnLastGet: {} < {}", this.numOfHistoryMessageReceivedOnLastGet,
                    this.numOfHistoryMessageOnServer);

            // Get history again
            try {
                historyManager.getOfflineMessageCount();
            } catch (ChatLibException e) {
                logger.warn("Login success with error: {}", e.getErrorCause());
                // A failed refetch request ends the sequence, and login listeners fire anyway.
                changeStatusToLogined();
            }
        } else {
            // Also reached when the last batch met the server count, so the warning can still
            // appear if three refetches were used before it.
            if (this.historyMessageRetrivalRetryCount >= MAX_HISTORY_RETRY) {
                logger.warn("Max retry for getting history reached: {}", this.historyMessageRetrivalRetryCount);
            }
            changeStatusToLogined();
        }
    }

    @Override
    public void onReceiveHistoryMessageCount(int count) {
        logger.info("History message count: {}", count);

        // Send available presence
        try {
            // Sent here because the configuration disables the automatic presence; a failure is
            // only logged and the history flow goes on.
            conn.sendPacket(new Presence(Presence.Type.available));
        } catch (SmackException.NotConnectedException e) {
            logger.error("sendPacket Exception: {}", e.getMessage());
        }

        if (count > 0) {
            // Have history msg to be retrieved
            try {
                // Stored before the fetch so retryGetHistoryOrSuccess can compare the next batch
                // against it.
                this.numOfHistoryMessageOnServer = count;
                historyManager.getOfflineMessages();
            } catch (ChatLibException e) {
                logger.error("Get offline message failed: {}", e.getErrorCause());
                changeStatusToLogined();
            }
        } else {
            changeStatusToLogined();
        }
    }

    /**
     * The final step of every login path, reached whether history handling succeeded or not.
     */
    private void changeStatusToLogined() {
        callConnectionLoginListener();
    }

    @Override
    public void onClearHistoryMessageStatus(boolean succ) {
        logger.info("Clear history message: {}", succ);
        // The success flag is only logged; the retry check runs either way.
        retryGetHistoryOrSuccess();
    }

    @Override
    public void connected(XMPPConnection connection) {
        logger.info("connectionId: " + connection.getConnectionID());

        // Receipt replies, and the ping keep-alive nested inside, are set up only when replying to
        // receipt requests is enabled. With it off, no pings are configured even if an interval is
        // set.
        if (chatConfig.isReplyReceiptRequestEnabled()) {
            // Announce support for delivery receipts
            ServiceDiscoveryManager.getInstanceFor(conn).addFeature(DeliveryReceipt.NAMESPACE);

            // Use DeliveryReceiptManager for this connection
            DeliveryReceiptManager drManager = DeliveryReceiptManager.getInstanceFor(conn);
            // Enable auto receipts
            drManager.enableAutoReceipts();

            logger.info("AutoReceipts enabled for connection: " + connection.getConnectionID());

            if (chatConfig.getPingServerInterval() > 0) {
                // Send ping to prevent firewall
                PingManager pingMgr = PingManager.getInstanceFor(connection);
                // The interval is treated as seconds, as the log line below states.
                pingMgr.setPingInterval(chatConfig.getPingServerInterval());
                pingMgr.registerPingFailedListener(this);
                logger.info("Ping interval is " + pingMgr.getPingInterval() + " seconds.");
            } else {
                logger.info("Ping server is disabled.");
            }
        }

        try {
            // Started on every connected callback, including after a reconnection, since
            // connectionClosed and connectionClosedOnError stop it.
            messageWorker.startWorker();
        } catch (ChatLibException e) {
            logger.error("Start message worker failed: " + e.getMessage());
            // Disconnect when outgoing message worker not started successfully
            try {
                // If the worker cannot start, the connection is dropped and onConnected is not
                // fired, so listeners never see a connection without a running sender.
                connection.disconnect();
            } catch (SmackException.NotConnectedException e1) {
            }
            return;
        }

        callConnectionConnectedListener();
    }

    @Override
    public void authenticated(XMPPConnection connection) {
        logger.info("connectionId: " + connection.getConnectionID());
    }

    @Override
    public void connectionClosed() {
        logger.info("Connection closed, connectionId: " + conn.getConnectionID());
        // Stopped before listeners hear of the close; onWorkerStopped leaves it stopped while the
        // connection is down.
        messageWorker.stopWorker();
        callConnectionDisconnectedListener();
        // Runs after the disconnected event and starts a thread only if the caller still wants a
        // connection.
        startReconnectionIfNecessary();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        logger.warn("Connection closed on error, connectionId: {}, Exception: {}", conn.getConnectionID(),
                e.getMessage());
        logger.error(e.getMessage(), e);
        messageWorker.stopWorker();
        // In XMPP a conflict stream error means another session replaced this one, so listeners
        // get onKicked instead of onDisconnected. This method does not call
        // startReconnectionIfNecessary.
        if (e instanceof XMPPException.StreamErrorException) {
            StreamError streamError = ((XMPPException.StreamErrorException) e).getStreamError();
            if (streamError != null && streamError.getCode().equals("conflict")) {
                callConnectionKickedListener();
                return;
            }
        }
        callConnectionDisconnectedListener();
    }

    /**
     * Returns true if a reconnection is in process.
     *
     * @return true if a reconnection is in process.
     */
    private boolean isReconnectionInProgress() {
        return ((reconnectionThread != null) && reconnectionThread.isAlive());
    }

    /**
     * Starts a reconnection mechanism if it was configured to do that.
     */
    private void startReconnectionIfNecessary() {
        // All three must hold: the caller still wants a connection, reconnection is allowed in the
        // config (disconnect(false) clears it), and no earlier thread is alive.
        if (isConnected && config.isReconnectionAllowed() && !isReconnectionInProgress()) {
            reconnectionThread = new Thread() {

                private int attempts = 0;

                /**
                 * Returns the number of seconds until the next reconnection attempt.
                 *
                 * @return the number of seconds until the next reconnection attempt.
                 */
                private int timeDelay() {
                    attempts++;
                    // Example with randomBase 10: attempts 1 to 7 wait 10 s, attempts 8 to 13 wait
                    // 60 s, and from attempt 14 on each waits 300 s.
                    return (attempts > 13) ? randomBase * 6 * 5 : (attempts > 7) ? randomBase * 6 : randomBase;
                }

                @Override
                public void run() {
                    // The process will try to reconnect until the connection is established
                    // or the user cancels the reconnection process by disconnecting
                    while (isConnected && !conn.isConnected()) {
                        // Find how much time we should wait until the next reconnection
                        int remainingSeconds = timeDelay();
                        // Notify listeners about how much time remains before the next reconnection attempt,
                        // then sleep until we're ready for it.
                        reconnectingIn(remainingSeconds);
                        // Counting down one second at a time lets a cleared intent flag end the
                        // wait within about a second.
                        while (isConnected && remainingSeconds > 0) {
                            try {
                                sleep(1000);
                                remainingSeconds--;
                            } catch (InterruptedException e1) {
                                // An interrupt neither counts down nor stops the thread, so the
                                // same second is slept again.
                                logger.warn("Sleeping thread interrupted!");
                            }
                        }
                        // Stops if a caller's connect() succeeded during the wait.
                        if (conn.isConnected()) {
                            logger.warn("User manually reconnected, cancel auto-reconnect!");
                            break;
                        }
                        // Makes a reconnection attempt
                        try {
                            // Reconnection permission is restored before each attempt, as
                            // connect() does.
                            config.setReconnectionAllowed(chatConfig.isAutoReconnectEnabled());
                            conn.connect();
                        } catch (SmackException.AlreadyLoggedInException e) {
                            logger.warn("Already logged in.");
                        } catch (Exception e) {
                            // Fires the failed reconnection notification
                            e.printStackTrace();
                            reconnectionFailed(e);
                            // A failed attempt loops back for the next, possibly longer delay
                            // while the intent flag stays raised.
                            continue;
                        }
                        // Notify that the reconnection has successfully succeeded
                        reconnectionSuccessful();
                        break;
                    }
                }
            };
            reconnectionThread.setName("XMPP Reconnection Thread");
            // A daemon thread, so a pending reconnection never keeps the JVM from exiting.
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        logger.info("reconnectingIn: " + seconds);
        // Each countdown is announced to listeners as onReconnect, once per attempt.
        callConnectionReconnectListener();
    }

    @Override
    public void reconnectionSuccessful() {
        // Listeners are not notified here; the connected() callback from the new connection fires
        // onConnected.
        logger.info("reconnectionSuccessful");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        logger.warn("connectionId: {}, Exception: {}", conn.getConnectionID(), e.getMessage());
    }

    @Override
    public void pingFailed() {
        logger.warn("ping failed: will disconnect!");
        // Disconnect it
        try {
            // A failed ping drops the connection instead of waiting for the socket to notice.
            conn.disconnect();
        } catch (SmackException.NotConnectedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public OutgoingMessageWorker getOutgoingMessageWorker() {
        return messageWorker;
    }

    @Override
    public void onWorkerStarted() {
        logger.info("Message worker started.");
    }

    @Override
    public void onWorkerStopped() {
        logger.info("Message worker stopped.");
        // Restarts only while the connection is up. A stop made during a close is left as is, and
        // connected() starts the worker again later.
        if (conn.isConnected()) {
            // The worker has stopped unexpected, start it again
            try {
                logger.warn("Message worker stopped unexpectedly, start again.");
                messageWorker.startWorker();
            } catch (ChatLibException e) {
                logger.error("Start message worker failed: " + e.getMessage());
            }
        }
    }

    /**
     * Registered in the constructor as the gate in front of processPacket.
     */
    class MessageACKPacketFilter implements PacketFilter {
        @Override
        public boolean accept(Packet packet) {
            return (XMPPMessageUtil.isDeliveryReceiptMessage(packet)
                    || XMPPMessageUtil.isErrorMessage(packet));
        }
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            // In XMPP an error reply carries the id of the stanza that failed, so the worker
            // learns which message failed and for which peer uid, taken from the sender JID.
            if (message.getType() == Message.Type.error) {
                messageWorker.handleMessageError(message.getPacketID(),
                        XMPPMessageUtil.getUidFromJID(packet.getFrom()));
            } else {
                // The receipt's own id names the acknowledged message, so that id, not the packet
                // id, goes to the worker.
                PacketExtension drExt = packet.getExtension("received", DeliveryReceipt.NAMESPACE);
                if (drExt != null) {
                    logger.debug("message content :{} ", message.toXML().toString());
                    DeliveryReceipt dr = (DeliveryReceipt) drExt;
                    messageWorker.handleMessageAck(dr.getId(), XMPPMessageUtil.getUidFromJID(packet.getFrom()));
                } else {
                    // Anything else that passes the filter is logged and dropped.
                    logger.error("Should not process this message<{}>: {}", message.getType().name(),
                            packet.getPacketID());
                }
            }
        } else {
            logger.error("Should not process this packet: {}", packet.getPacketID());
        }
    }
}
