/*
 * Singleton that owns one XMPP chat client and its local message store, and tracks connection
 * progress in serviceState. connectToServer checks the current account, drops any old client and
 * store, recreates the store, and queues doConnect on a single worker thread. doConnect builds the
 * client and retries connect every 500 ms while the state stays CONNECTING. The library then calls
 * onConnected, which logs in, and onLogin marks the state CONNECTED. Incoming group and TV-box
 * messages that are not offline are wrapped into entity items and sent out as broadcasts through
 * context.
 */
package com.calsavex.mystyle.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenteria.lib.chat.ChatAPI_XMPP;
import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConfiguration;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.manager.listener.IGroupChatManagerListener;
import com.fenteria.lib.chat.manager.listener.ITVBoxChatManagerListener;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_DIRECTION;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_STATUS;
import com.fenteria.lib.chat.storage.ChatMessageStorageAndroid;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SASLAuthentication;

public final class XmppManager implements IChatConnectionListener,
		ITVBoxChatManagerListener, IGroupChatManagerListener {

	private static final String TAG = "XmppManager";
	/**
	 * The instance is created lazily under the class lock in getInstance.
	 */
	private static volatile XmppManager instance;

	/**
	 * onReceiveMessage broadcasts through this context, so it must be assigned before messages can
	 * arrive.
	 */
	public Context context;

	private ChatAPI_XMPP chatApi = null;
	private ChatMessageStorageAndroid chatStorage = null;

	/**
	 * This field is written by library callbacks and the worker thread, and read by the retry loop
	 * in doConnect, so it is volatile.
	 */
	private volatile SERVICE_STATE serviceState = SERVICE_STATE.STOPPED;
	private enum LOG_LEVEL {
		DEBUG, INFO, WARN, ERROR, XMPP,
	}
	/**
	 * clearStatistics resets this, and connectToServer sets it to the start time; otherwise it is
	 * only logged.
	 */
	private long startTimestamp = 0;

	/**
	 * This flag is passed to the client as its send-receipt-request setting; it also decides
	 * whether an existing client can be reused.
	 */
	private boolean enableAck = false;

	/**
	 * A single thread runs connect and disconnect tasks one at a time, in the order they were
	 * submitted.
	 */
	private ExecutorService xmppThreadPool;

	public static enum SERVICE_STATE {
		STOPPED, STARTING, STARTED, STOPPING, CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING;
	}

	private XmppManager() {
		xmppThreadPool = Executors.newSingleThreadExecutor();
	}

	public static synchronized XmppManager getInstance() {
		if (instance == null) {
			instance = new XmppManager();
		}
		return instance;
	}

	/**
	 * This registers the PLAIN SASL mechanism with Smack, then makes sure the message store
	 * exists. It returns false only when there is no current account.
	 */
	public synchronized boolean init() {
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		SASLAuthentication.supportSASLMechanism("PLAIN");
		return (xmppAccount != null) ? initChatMessageStorage(xmppAccount, 0) : false;
	}

	/**
	 * This keeps the existing client and returns true when the same user is logged in with an
	 * identical server, port, domain and ack setting. Otherwise it builds and initialises a new
	 * client and replaces chatApi only when the library's init succeeds.
	 */
	private synchronized boolean initMessageClient(String serverAddr,int serverPort, String serverDomain, boolean enableAck) {
		boolean result = true;
		Log.e("nero", "initMessageClient");
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		if ((xmppAccount != null) && (chatApi != null) && (xmppAccount.getUserAccount().equals(chatApi.getLoginUserId()))) {
			XMPPChatConfiguration config = chatApi.getConfiguration();
			// Reuse the current client when its configuration is unchanged
			if ((config != null) && (serverAddr.equals(config.getServerName())) && (serverPort == config.getServerPort())
					&& (serverDomain.equals(config.getServerDomain())) && (enableAck == config.isSendReceiptRequestEnabled())) {
				return result;
			}
		}
		ChatAPI_XMPP xmppApi = new ChatAPI_XMPP();
		int maxMessageResendCount = 10;
		int messageResendInterval = 3000;

		XMPPChatConfiguration config = new XMPPChatConfiguration();
		config.setServerName(serverAddr);
		config.setServerPort(serverPort);
		config.setServerDomain(serverDomain);

		config.setReplyReceiptRequestEnabled(true);
		config.setSendReceiptRequestEnabled(enableAck);
		config.setMessageResendInterval(messageResendInterval);
		config.setMaxMessageResendCount(maxMessageResendCount);
		config.setCompressEnabled(false);
		config.setPingServerInterval(10);
		
		// clearStatistics may have closed the store, and the new client needs one, so init()
		// recreates it here.
		if (chatStorage == null) {
			init();
		}

		// Registering the three listeners here is what routes connection, login and message
		// callbacks to this object.
		if (xmppApi.init(config, chatStorage)) {
			chatApi = xmppApi;
			chatApi.addConnectionListener(this);
			chatApi.addGroupChatManagerListener(this);
			chatApi.addTVBoxChatManagerListener(this);
		} else {
			sendLogText(LOG_LEVEL.ERROR, "初始化失败!");
			result = false;
		}
		return result;
	}

	@Override
	public void onConnected() {
		sendLogText(LOG_LEVEL.INFO, "onConnected");
		login();
	}

	/**
	 * This only records the state; nothing is broadcast or notified.
	 */
	private void sendStateChange(SERVICE_STATE state) {
		serviceState = state;
	}

	@Override
	public void onDisconnected() {
		sendLogText(LOG_LEVEL.INFO, "onDisconnected");
		sendStateChange(SERVICE_STATE.DISCONNECTED);
	}

	@Override
	public void onKicked() {
		sendLogText(LOG_LEVEL.INFO, "onKicked");
	}

	@Override
	public void onLogin() {
		// CONNECTED is set only if an account and a client still exist when the callback fires.
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		if (xmppAccount != null && chatApi != null) {
			sendLogText(LOG_LEVEL.INFO, "登录成功");
			sendStateChange(SERVICE_STATE.CONNECTED);
		}else{
			Log.e("onLogin", "not login user is null");
		}
	}

	@Override
	public void onLogout() {
		sendLogText(LOG_LEVEL.INFO, "onLogout");
	}

	@Override
	public void onReconnect() {
		sendLogText(LOG_LEVEL.INFO, "onReconnect");
		sendStateChange(SERVICE_STATE.CONNECTING);
	}

	/**
	 * Every level is written as an error-level log under one tag, except XMPP, which uses its own
	 * tag.
	 */
	private void sendLogText(LOG_LEVEL level, String info) {

		switch (level) {
		case DEBUG:
			Log.e("tyler", info);
			break;
		case INFO:
			Log.e("tyler", info);
			break;
		case WARN:
			Log.e("tyler", info);
			break;
		case ERROR:
			Log.e("tyler", info);
			break;
		case XMPP:
			Log.e("xmpp", info);
			break;
		}
	}

	/**
	 * When the library rejects the login, the connection is torn down on the worker thread.
	 */
	public synchronized void login() {
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		
		if (xmppAccount != null) {
			try {
				chatApi.login(xmppAccount.getUserAccount(),
						xmppAccount.getPassword(), null);
			} catch (ChatLibException e) {
				e.printStackTrace();
				sendLogText(LOG_LEVEL.ERROR, "登录失败: " + e.getMessage());
				doDisconnectInNewThread();
			}
		}
	}

	/**
	 * Returns true when this account is already logged in, when a connect is already in progress,
	 * or when a new attempt was queued. It returns false without an account, with an empty server
	 * URL, or with a port outside 1..65535, so a port of 0 or 70000 is rejected.
	 */
	public synchronized boolean connectToServer() {
		boolean result = false;
		ChatAPI_XMPP chatApi = this.chatApi;
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		Log.i("nero", "connectToServer:"+xmppAccount+":"+chatApi);

		if (xmppAccount != null) {

			if (chatApi != null && chatApi.getLoginUserId() != null
					&& xmppAccount.getUserAccount().equals(chatApi.getLoginUserId()) && chatStorage != null && isUserOnline(xmppAccount.getUserAccount())) {
				sendLogText(LOG_LEVEL.INFO, chatApi.getLoginUserId());
				result = true;
			} else {
				Log.i("nero", "connectToServer:1");
				if (serviceState == SERVICE_STATE.CONNECTING) {
					result = true;
				} else {
					Log.i("nero", "connectToServer:2");

					if ((xmppAccount.getChatServerUrl() != null && !xmppAccount
							.getChatServerUrl().isEmpty())) {
						Log.i("nero", "connectToServer:3");
						if (xmppAccount.getChatServerPort() > 0
								&& xmppAccount.getChatServerPort() <= 65535) {

							if (xmppAccount.getChatServerDomain() == null
									|| xmppAccount.getChatServerDomain().isEmpty()) {
								// The domain falls back to the server URL when none is configured.
								xmppAccount.setChatServerDomain(xmppAccount.getChatServerUrl());
							}

							// The order matters here: the old store and client are dropped first,
							// so init() opens a fresh store and doConnect builds a new client.
							clearStatistics();
							setStartTimestamp(System.currentTimeMillis());

							init();
							doConnectInNewThead();

							result = true;
						} else {
							sendLogText(LOG_LEVEL.ERROR, "端口错误[1-65535]!");
						}
					} else {
						sendLogText(LOG_LEVEL.ERROR, "服务器地址不能为空！");
					}

				}
			}
		}

		return result;
	}

	private boolean isUserOnline(String userAccount) {
		return true;
	}

	private void doConnectInNewThead() {
		Log.e("nero", "doConnectInNewThead");
		// The state is set before queuing so the retry loop in doConnect runs, and so a second
		// connectToServer call returns early.
		sendStateChange(SERVICE_STATE.CONNECTING);
		xmppThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				if (!doConnect()) {
					sendStateChange(SERVICE_STATE.DISCONNECTED);
				}
			}
		});
	}

	/**
	 * Returns false only when client setup fails, which the caller turns into DISCONNECTED. The
	 * loop stops once connect succeeds, when the state leaves CONNECTING (for example
	 * DISCONNECTING), or when chatApi becomes null.
	 */
	private boolean doConnect() {
		Log.e("nero", "doConnect");
		XmppAccount xmppAccount = Constants.getCurrentXmppAccount();
		String serverAddr = xmppAccount.getChatServerUrl();
		int serverPort = xmppAccount.getChatServerPort();
		String serverDomain = xmppAccount.getChatServerDomain();

		if (initMessageClient(serverAddr, serverPort, serverDomain,enableAck)) {
			while (serviceState == SERVICE_STATE.CONNECTING && chatApi != null) {
				sendLogText(LOG_LEVEL.INFO, "正在连接到服务器：" + serverAddr + ":"+ serverPort);
				try {
					chatApi.connect();
					break;
				} catch (ChatLibException e) {
					e.printStackTrace();
					sendLogText(LOG_LEVEL.ERROR, "连接服务器失败：" + e.getMessage());
				} catch (NullPointerException e) {
					// chatApi 为空时抛出该异常
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}
			}
		} else {
			return false;
		}
		return true;
	}

	private void doDisconnectInNewThread() {
		// This check avoids queuing a second disconnect. Setting DISCONNECTING also ends a running
		// connect retry loop.
		if (serviceState != SERVICE_STATE.DISCONNECTING) {
			serviceState = SERVICE_STATE.DISCONNECTING;
			xmppThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					doDisconnect();
				}
			});
		}
	}

	private void doDisconnect() {
		if (chatApi != null) {
			sendLogText(LOG_LEVEL.INFO, "正在断开服务器...");
			try {
				chatApi.disconnect(false);
				// The client reference is cleared only after a disconnect that did not throw.
				chatApi = null;
			} catch (ChatLibException e) {
				e.printStackTrace();
				sendLogText(LOG_LEVEL.ERROR, "断开服务器失败：" + e.getMessage());
			} catch (NullPointerException e) {
				// chatApi 为空时抛出该异常
				e.printStackTrace();
			}
		}
	}

	/**
	 * This closes the message store and disconnects and discards the client, resetting its
	 * counters first.
	 */
	private void clearStatistics() {
		startTimestamp = 0L;
		if (chatStorage != null) {
			chatStorage.closeStorage();
			chatStorage = null;
		}
		if (chatApi != null) {
			chatApi.clearStatistics();
			try {
				chatApi.disconnect(false);
			} catch (ChatLibException e) {
				e.printStackTrace();
				sendLogText(LOG_LEVEL.ERROR, "断开服务器失败：" + e.getMessage());
			}
			chatApi = null;
		}
	}

	private void setStartTimestamp(long startTs) {
		startTimestamp = startTs;
		Log.i("tyler", "setStartTimestamp: " + startTimestamp);
	}

	/**
	 * Subclass checks come before the direction test. A RoomChatMessage with an empty room id maps
	 * to "public", and a UserEventMessage maps to "user_" plus its category type. Plain messages
	 * use the sender's id when incoming and the recipient's id otherwise. A null direction or
	 * status leaves the item's own default.
	 */
	public static ChatMessageEntityItem getChatMessageEntityItem(ChatMessage cm, MESSAGE_DIRECTION td, MESSAGE_STATUS ts) {
		ChatMessageEntityItem cx = new ChatMessageEntityItem();
		String participantId = null;
		cx.setMessageEntity(cm);
		if (cm instanceof RoomChatMessage) {
			participantId = ((RoomChatMessage) cm).getRoomId();
			if ((participantId == null) || (participantId.length() == 0)) {
				participantId = "public";
			}
		} else if (cm instanceof GroupChatMessage) {
			participantId = ((GroupChatMessage) cm).getGroupId();
		} else if (cm instanceof LiveBroadcastMessage) {
			participantId = ((LiveBroadcastMessage) cm).getGroupId();
		} else if (cm instanceof UserEventMessage) {
			participantId = "user_" + cm.getMessageCategory().getType();
		} else if (cm instanceof SystemMessage) {
			participantId = "system_" + cm.getMessageCategory().getType();
		} else if (td == MESSAGE_DIRECTION.INCOMING) {
			participantId = cm.getFromUserId();
		} else {
			participantId = cm.getToUserId();
		}
		cx.setParticipantId(participantId);
		if (td != null)
			cx.setMessageDirection(td);
		if (ts != null)
			cx.setMessageStatus(ts);
		return cx;
	}

	/**
	 * The store is named "Messages" plus the account uid and is created once, staying in use until
	 * clearStatistics closes it. The return value is false only for a null account.
	 */
	public synchronized Boolean initChatMessageStorage(XmppAccount xmppAccount, int mode) {
		Boolean result = false;
		if (xmppAccount == null) {
			result = false;
		} else {
			if (chatStorage == null) {
				chatStorage = new ChatMessageStorageAndroid(MApplication.getInstance(), "Messages" + xmppAccount.getUid());
			}
			result = true;
		}
		return result;
	}

	public SERVICE_STATE getServiceState() {
		return serviceState;
	}

	/**
	 * 收到消息
	 */
	@Override
	public void onReceiveMessage(TVBoxMessage tvBoxMessage) {
		Log.i(XmppManager.TAG, "Xmpp 收到服务端的消息 TVBoxMessage");
		// Offline messages are not broadcast.
		if (!tvBoxMessage.isOfflineFlag()) {
			Intent intent = new Intent(
					BoxBroadcastAction.ACTION_NEW_KTV_BOX_MESSAGE);
			intent.putExtra(
					"message",
					getChatMessageEntityItem(tvBoxMessage,
							MESSAGE_DIRECTION.INCOMING,
							MESSAGE_STATUS.SUCCESS));
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onReceiveMessage(GroupChatMessage groupChatMessage) {
		Log.i(XmppManager.TAG, "Xmpp 收到服务端的消息 GroupChatMessage");
		// Null and offline group messages are skipped rather than broadcast.
		if (groupChatMessage != null && !groupChatMessage.isOfflineFlag()) {
			Intent intent = new Intent(
					BoxBroadcastAction.ACTION_NEW_GROUP_MESSAGE);
			intent.putExtra(
					"message",
					getChatMessageEntityItem(groupChatMessage,
							MESSAGE_DIRECTION.INCOMING,
							MESSAGE_STATUS.SUCCESS));
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onSendMessageSuccess(ChatMessage chatMessage) {
		// 回调
	}

	@Override
	public void onSendMessageFailed(ChatMessage chatMessage) {
		// 回调
	}

	@Override
	public void onSendMessageRetry(ChatMessage message, int sendAttempts) {
		// 回调
	}

	/**
	 * This reports false when there is no client; otherwise it asks the library connection
	 * directly.
	 */
	public boolean isConnected() {
		return chatApi != null ? chatApi.getXMPPChatConnection().isConnected()
				: false;
	}

	public String getLoginUserId(){
		return chatApi != null ? chatApi.getLoginUserId() : null;
	}
}
