package com.fenteria.lib.chat;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.manager.AdminManager;
import com.fenteria.lib.chat.manager.GroupChatManager;
import com.fenteria.lib.chat.manager.LiveBroadcastChatManager;
import com.fenteria.lib.chat.manager.P2PChatManager;
import com.fenteria.lib.chat.manager.RoomChatManager;
import com.fenteria.lib.chat.manager.TVBoxChatManager;
import com.fenteria.lib.chat.manager.listener.IAdminManagerListener;
import com.fenteria.lib.chat.manager.listener.IGroupChatManagerListener;
import com.fenteria.lib.chat.manager.listener.ILiveBroadcastChatManagerListener;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerEventListener;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerListener;
import com.fenteria.lib.chat.manager.listener.IRoomChatManagerListener;
import com.fenteria.lib.chat.manager.listener.ITVBoxChatManagerListener;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageCommandType;
import com.fenteria.lib.chat.message.ChatMessageDisplayCategory;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.message.media.ChatMediaInfo;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.fenteria.lib.chat.storage.IChatMessageStorage;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the facade over one connection and the per-type managers. It is registered as their
 * listener, mirrors outgoing and incoming messages into optional storage, and fans each event out
 * to the listeners registered here.
 */
public abstract class ChatAPI implements IChatConnectionListener, IP2PChatManagerListener, IP2PChatManagerEventListener,
		IGroupChatManagerListener, IAdminManagerListener, IRoomChatManagerListener, ITVBoxChatManagerListener,ILiveBroadcastChatManagerListener {
	protected final static Logger logger = LoggerFactory.getLogger(ChatAPI.class);

	/**
	 * This is the internal status used for dispatch. It maps onto
	 * ChatMessageEntityItem.MESSAGE_STATUS in updateOutgoingMessageStatusFromStorage.
	 */
	private enum MESSAGE_STATUS {
		SUCCESS, FAILED, RESEND,
	};

	protected IChatConnection connection = null;
	protected IChatMessageStorage messageStorage = null;
	protected P2PChatManager p2pChatManager = null;
	protected RoomChatManager roomChatManager = null;
	protected GroupChatManager groupChatManager = null;
	protected AdminManager adminManager = null;
	protected TVBoxChatManager tvboxManager=null;
	protected LiveBroadcastChatManager liveBroadcastManager = null;

	protected String loginUserId = null;
	protected String loginUserPwd = null;
	protected String loginUserAgent = null;
	
	/**
	 * A null value leaves the category of each outgoing message to the storage.
	 */
	protected String outgoingMessageCategory = null;

	// statistics definition
	protected AtomicInteger messageSuccCount = new AtomicInteger(0);
	protected AtomicInteger messageFailedCount = new AtomicInteger(0);
	protected AtomicInteger messageSendAttempt = new AtomicInteger(0);
	protected AtomicInteger messageReceived = new AtomicInteger(0);

	/**
	 * @Title: init
	 * @Description: setup managers
	 * @param messageStorage
	 * @return
	 */
	public boolean init(IChatMessageStorage messageStorage) {
		// This becomes false only when setupManagers fails. A null storage is accepted, and every
		// storage helper then does nothing.
		boolean success = true;

		// Storage is assigned before setupManagers runs, so an override can already read
		// messageStorage.
		this.messageStorage = messageStorage;

		// set up managers
		if (!setupManagers()) {
			logger.error("setup managers failed!");
			success = false;
		}

		return success;
	}

	/**
	 * @Title: uninit
	 * @Description: teardown managers
	 */
	public void uninit() {

		try {
			// Passing false asks the connection not to reconnect during teardown. A
			// ChatLibException is printed and teardown still runs.
			disconnect(false);
		} catch (ChatLibException e) {
			e.printStackTrace();
		}

		// tear down managers
		teardownManagers();
	}

	public IChatMessageStorage getMessageStorage() {
		return messageStorage;
	}
	
	/**
	 * @Title: setSaveOutgoingMessageToOneCategory
	 * @Description: support save all outgoing message to one category
	 */
	public void setSaveOutgoingMessageToOneCategory(String categoryName) {
		outgoingMessageCategory = categoryName;
	}

	/**
	 * CopyOnWriteArrayList lets listeners be added or removed from another thread, or from inside
	 * a callback, while a dispatch loop runs. Each loop iterates a snapshot, so a listener added
	 * during dispatch first hears the next event.
	 */
	private final Collection<IChatConnectionListener> chatConnectionListeners = new CopyOnWriteArrayList<IChatConnectionListener>();
	private final Collection<IP2PChatManagerListener> chatManagerListeners = new CopyOnWriteArrayList<IP2PChatManagerListener>();
	private final Collection<IP2PChatManagerEventListener> chatManagerEventListeners = new CopyOnWriteArrayList<IP2PChatManagerEventListener>();
	private final Collection<IGroupChatManagerListener> groupManagerListeners = new CopyOnWriteArrayList<IGroupChatManagerListener>();
	private final Collection<IAdminManagerListener> adminManagerListeners = new CopyOnWriteArrayList<IAdminManagerListener>();
	private final Collection<IRoomChatManagerListener> roomManagerListeners = new CopyOnWriteArrayList<IRoomChatManagerListener>();
	private final Collection<ITVBoxChatManagerListener> tvboxManagerListeners = new CopyOnWriteArrayList<ITVBoxChatManagerListener>();
	private final Collection<ILiveBroadcastChatManagerListener> liveBroadcastManagerListeners = new CopyOnWriteArrayList<ILiveBroadcastChatManagerListener>();

	public void addConnectionListener(IChatConnectionListener listener) {
		// Null and duplicate listeners are dropped, so each registered listener gets exactly one
		// callback per event. The other add methods follow the same rule.
		if (listener != null && !chatConnectionListeners.contains(listener))
			chatConnectionListeners.add(listener);
	}

	public void removeConnectionListener(IChatConnectionListener listener) {
		chatConnectionListeners.remove(listener);
	}

	private void callConnectionConnectedListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onConnected();
		}
	}

	private void callConnectionDisconnectedListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onDisconnected();
		}
	}

	private void callConnectionLoginListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onLogin();
		}
	}

	private void callConnectionLogoutListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onLogout();
		}
	}

	private void callConnectionReconnectListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onReconnect();
		}
	}

	private void callConnectionKickedListener() {
		for (IChatConnectionListener listener : chatConnectionListeners) {
			listener.onKicked();
		}
	}

	/**
	 * @Title: updateOutgoingMessageStatusFromStorage
	 * @Description: update the sending message status to storage
	 * @param message
	 * @param status
	 */
	private void updateOutgoingMessageStatusFromStorage(ChatMessage message, MESSAGE_STATUS status) {
		// Without storage this does nothing. Status changes still reach listeners through
		// callMessageStatusListener.
		if (messageStorage != null) {
			// update messageStorage
			switch (status) {
			case SUCCESS:
				messageStorage.updateOutgoingMessageStatus(message.getId(), ChatMessageEntityItem.MESSAGE_STATUS.SUCCESS);
				break;
			case FAILED:
				messageStorage.updateOutgoingMessageStatus(message.getId(), ChatMessageEntityItem.MESSAGE_STATUS.FAILED);
				break;
			// A retry is recorded in storage as SENDING, because the storage status set has no
			// separate resend value.
			case RESEND:
				messageStorage.updateOutgoingMessageStatus(message.getId(), ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @Title: getOutgoingMessageFromStorage
	 * @Description: get message object from storage
	 * @param messageId
	 * @return
	 */
	private ChatMessage getOutgoingMessageFromStorage(String messageId) {
		ChatMessage message = null;

		if (messageStorage != null) {
			message = messageStorage.readOutgoingMessage(messageId);
		}

		return message;
	}

	/**
	 * @Title: saveOutgoingMessageToStorageWithStatus
	 * @Description: write new outgoing message to storage
	 * @param message
	 * @param userInfo
	 * @param status
	 * @return
	 */
	protected boolean saveOutgoingMessageToStorageWithStatus(ChatMessage message, String userInfo, ChatMessageEntityItem.MESSAGE_STATUS status) {
		// With no storage this returns true. Callers that test the result treat "nothing to store"
		// as success.
		boolean saved = true;

		if (messageStorage != null) {
			
			// A non-null outgoingMessageCategory sends every outgoing message to that one
			// category. Otherwise a null category is passed and the storage decides.
			if(outgoingMessageCategory != null){
			
				// if all outgoing message are saved to one category, use this
				saved = messageStorage.writeOutgoingMessageWithStatus(message, outgoingMessageCategory, userInfo, status);
			}else{
				
				saved = messageStorage.writeOutgoingMessageWithStatus(message, null, userInfo, status);
				
			}
		}

		return saved;
	}

	/**
	 * @Title: saveIncomingMessageToStorage
	 * @Description: write new incoming message to storage
	 * @param message
	 * @return
	 */
	protected boolean saveIncomingMessageToStorage(ChatMessage message) {
		// With no storage this stays true, so the onReceiveMessage handlers still count and
		// dispatch incoming messages. Only a storage that returns false suppresses delivery.
		boolean saved = true;

		if (messageStorage != null) {
			saved = messageStorage.writeIncomingMessage(message);
		}

		return saved;
	}

	public void addChatMessageListener(IP2PChatManagerListener listener) {
		if (listener != null && !chatManagerListeners.contains(listener))
			chatManagerListeners.add(listener);
	}

	public void removeChatMessageListener(IP2PChatManagerListener listener) {
		chatManagerListeners.remove(listener);
	}

	public void clearChatMessageListeners() {
		chatManagerListeners.clear();
	}

	private void callReceiveP2PMessageListener(P2PChatMessage message) {
		for (IP2PChatManagerListener listener : chatManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callChatMessageStatusListener(P2PChatMessage message, MESSAGE_STATUS status, int retryCount) {
		for (IP2PChatManagerListener listener : chatManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}

	public void addUserEventListener(IP2PChatManagerEventListener listener) {
		if (listener != null && !chatManagerEventListeners.contains(listener))
			chatManagerEventListeners.add(listener);
	}

	public void removeUserEventListener(IP2PChatManagerEventListener listener) {
		chatManagerEventListeners.remove(listener);
	}

	public void clearUserEventListeners() {
		chatManagerEventListeners.clear();
	}

	private void callReceiveUserEventListener(UserEventMessage message) {
		for (IP2PChatManagerEventListener listener : chatManagerEventListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callUserEventStatusListener(UserEventMessage message, MESSAGE_STATUS status, int retryCount) {
		for (IP2PChatManagerEventListener listener : chatManagerEventListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}

	public void addGroupChatManagerListener(IGroupChatManagerListener listener) {
		if (listener != null && !groupManagerListeners.contains(listener))
			groupManagerListeners.add(listener);
	}

	public void removeGroupChatManagerListener(IGroupChatManagerListener listener) {
		groupManagerListeners.remove(listener);
	}

	public void clearGroupChatManagerListeners() {
		groupManagerListeners.clear();
	}

	private void callReceiveGroupMessageListener(GroupChatMessage message) {
		for (IGroupChatManagerListener listener : groupManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callGroupMessageStatusListener(GroupChatMessage message, MESSAGE_STATUS status, int retryCount) {
		for (IGroupChatManagerListener listener : groupManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}

	public void addAdminManagerListener(IAdminManagerListener listener) {
		if (listener != null && !adminManagerListeners.contains(listener))
			adminManagerListeners.add(listener);
	}

	public void removeAdminManagerListener(IAdminManagerListener listener) {
		adminManagerListeners.remove(listener);
	}

	public void clearAdminManagerListener() {
		adminManagerListeners.clear();
	}

	private void callReceiveAdminMessageListener(SystemMessage message) {
		for (IAdminManagerListener listener : adminManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callSystemMessageStatusListener(SystemMessage message, MESSAGE_STATUS status, int retryCount) {
		for (IAdminManagerListener listener : adminManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}

	public void addRoomChatManagerListener(IRoomChatManagerListener listener) {
		if (listener != null && !roomManagerListeners.contains(listener))
			roomManagerListeners.add(listener);
	}

	public void removeRoomChatManagerListener(IRoomChatManagerListener listener) {
		roomManagerListeners.remove(listener);
	}

	public void clearRoomChatManagerListeners() {
		roomManagerListeners.clear();
	}

	private void callReceiveRoomMessageListener(RoomChatMessage message) {
		for (IRoomChatManagerListener listener : roomManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callRoomMessageStatusListener(RoomChatMessage message, MESSAGE_STATUS status, int retryCount) {
		for (IRoomChatManagerListener listener : roomManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}

	public void addTVBoxChatManagerListener(ITVBoxChatManagerListener listener) {
		if (listener != null && !tvboxManagerListeners.contains(listener))
			tvboxManagerListeners.add(listener);
	}

	public void removeTVBoxChatManagerListener(ITVBoxChatManagerListener listener) {
		tvboxManagerListeners.remove(listener);
	}

	public void clearTVBoxChatManagerListener() {
		tvboxManagerListeners.clear();
	}

	private void callReceiveTVBoxMessageListener(TVBoxMessage message) {
		for (ITVBoxChatManagerListener listener : tvboxManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callTVBoxMessageStatusListener(TVBoxMessage message, MESSAGE_STATUS status, int retryCount) {
		for (ITVBoxChatManagerListener listener : tvboxManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}
	
	public void addLiveBroadcastChatManagerListener(ILiveBroadcastChatManagerListener listener) {
		if (listener != null && !liveBroadcastManagerListeners.contains(listener))
			liveBroadcastManagerListeners.add(listener);
	}

	public void removeLiveBroadcastChatManagerListener(ILiveBroadcastChatManagerListener listener) {
		liveBroadcastManagerListeners.remove(listener);
	}

	public void clearLiveBroadcastChatManagerListener() {
		liveBroadcastManagerListeners.clear();
	}

	private void callReceiveLiveBroadcastMessageListener(LiveBroadcastMessage message) {
		for (ILiveBroadcastChatManagerListener listener : liveBroadcastManagerListeners) {
			listener.onReceiveMessage(message);
		}
	}

	private void callLiveBroadcastMessageStatusListener(LiveBroadcastMessage message, MESSAGE_STATUS status, int retryCount) {
		for (ILiveBroadcastChatManagerListener listener : liveBroadcastManagerListeners) {
			switch (status) {
			case SUCCESS:
				listener.onSendMessageSuccess(message);
				break;
			case FAILED:
				listener.onSendMessageFailed(message);
				break;
			case RESEND:
				listener.onSendMessageRetry(message, retryCount);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * @Title: callMessageStatusListener
	 * @Description: dispatches a status change to the listeners of the message's type, used internally
	 * @param message
	 * @param status
	 * @param retryCount
	 */
	private void callMessageStatusListener(ChatMessage message, MESSAGE_STATUS status, int retryCount) {

		// outgoing message status updated, save it to storage if it has a messageStorage
		updateOutgoingMessageStatusFromStorage(message, status);

		// Each cast relies on getMessageType matching the concrete class. For example, a
		// PERSONAL_MESSAGE must be a P2PChatMessage, or a ClassCastException is thrown here before
		// any listener of that type is called.
		switch (message.getMessageType()) {
		case PERSONAL_MESSAGE:
			callChatMessageStatusListener((P2PChatMessage) message, status, retryCount);
			break;
		case GROUP_MESSAGE:
			callGroupMessageStatusListener((GroupChatMessage) message, status, retryCount);
			break;
		case USER_EVENT_MESSAGE:
			callUserEventStatusListener((UserEventMessage) message, status, retryCount);
			break;
		case SYSTEM_MESSAGE:
			callSystemMessageStatusListener((SystemMessage) message, status, retryCount);
			break;
		case ROOM_MESSAGE:
			callRoomMessageStatusListener((RoomChatMessage) message, status, retryCount);
			break;
		case TVBOX_MESSAGE:
			callTVBoxMessageStatusListener((TVBoxMessage) message, status, retryCount);
			break;
		case LIVE_BROADCAST_MESSAGE:
			callLiveBroadcastMessageStatusListener((LiveBroadcastMessage) message, status, retryCount);
			break;	
		default:
			logger.error("Unknown message type!");
			break;
		}
	}

	/**
	 * @Title: connect
	 * @Description: connect to the default server
	 */
	public void connect() throws ChatLibException {
		// This class only ever sets connection to null. A subclass must assign it before connect,
		// login or disconnect is called.
		connection.connect();
	}

	public void disconnect(boolean doReconnect) throws ChatLibException {
		connection.disconnect(doReconnect);
	}

	/**
	 * @Title: login
	 * @param userId
	 * @param password
	 * @param userAgent
	 * @throws ChatLibException
	 */
	public void login(String userId, String password, String userAgent) throws ChatLibException {
		// The credentials are stored only after connection.login returns without throwing. A
		// failed login leaves the previous values, and so the previous checkLogin result,
		// unchanged.
		connection.login(userId, password, userAgent);

		// store user info
		this.loginUserId = userId;
		this.loginUserPwd = password;
		this.loginUserAgent = userAgent;
	}

	public void logout() throws ChatLibException {
		// The user info is cleared only if connection.logout does not throw. onLogout and
		// onDisconnected clear the same fields again when the connection reports them.
		connection.logout();

		// clear user info
		this.loginUserId = null;
		this.loginUserPwd = null;
		this.loginUserAgent = null;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	/**
	 * Login state is tracked only through loginUserId. It is set by login and cleared by logout,
	 * onLogout and onDisconnected.
	 */
	private void checkLogin() throws ChatLibException {
		if (loginUserId == null) {
			throw new ChatLibException(ErrorCodeDef.MESSAGE_NOT_LOGIN, "Not login");
		}
	}

	// /========== room manager related function
	/**
	 * @Title: joinRoom
	 * @param roomId
	 *            null joins the "public" room
	 * @param nickName
	 * @throws ChatLibException
	 */
	public void joinRoom(String roomId, String nickName) throws ChatLibException {

		checkLogin();

		// get the last room message date
		String userId = loginUserId;
		// A null roomId means the room named "public". The same name is used both for the storage
		// lookup and for the join.
		String room = roomId != null ? roomId : "public";


		// The stored value is treated as UTC milliseconds for the Date. Without storage, or with a
		// null date from it, no date is passed and the room manager asks for its recent history.
		Long utcMilliseconds = messageStorage != null ? messageStorage.getLastRoomMessageDate(room) : null;
		roomChatManager.joinRoom(userId, room, utcMilliseconds != null ? new Date(utcMilliseconds) : null);
	}

	public void leaveRoom() throws ChatLibException {

		checkLogin();

		roomChatManager.leaveRoom();
	}

	/**
	 * 
	 * @param roomId
	 * @return
	 */
	public boolean isJoinedRoom(String roomId){
		
		return roomChatManager.isJoined() && (roomId != null ? roomId : "public").equals(roomChatManager.getRoomName());
	}
	
	/**
	 * @Title: sendP2PMessage
	 * @Description: allow null headImgPath, allow null stringNickName
	 * @param toUserId
	 * @param stringNickname
	 * @param headImgPath
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public ChatMessageEntityItem sendP2PMessage(String toUserId, String stringNickname, String headImgPath,
			String messageSubject, String messageBody, String senderInfo, ChatMediaInfo mediaInfo)
			throws ChatLibException {

		// The attempt counter rises before checkLogin, so a send rejected for not being logged in
		// still counts as an attempt but never as a success or a failure. The same order holds in
		// every send method.
		messageSendAttempt.incrementAndGet();

		checkLogin();

		P2PChatMessage message = new P2PChatMessage();

		message.setFromUserId(loginUserId);
		message.setToUserId(toUserId);

		message.setSubject(messageSubject);
		message.setBody(messageBody);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, senderInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		p2pChatManager.sendMessage(message);

		// The returned item is built locally with status SENDING and is not updated by later
		// callbacks. Read the status from storage or from listeners instead.
		ChatMessageEntityItem item = new ChatMessageEntityItem();
		item.setMessageEntity(message);
		item.setMessageDirection(ChatMessageEntityItem.MESSAGE_DIRECTION.OUTGOING);
		item.setMessageStatus(ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		item.setParticipantId(toUserId);

		return item;
	}
	
	/**
	 * @Title: sendUserMessage
	 * @Description: allow null headImgPath, allow null stringNickname
	 * @param toUserId
	 * @param stringNickname
	 * @param headImgPath
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public ChatMessageEntityItem sendUserMessage(String toUserId, String stringNickname, String headImgPath,
			String messageSubject, String messageBody,
			ChatMessageCommandType commandType, ChatMessageDisplayCategory messageCategory, 
			String commandRelatedUid, String toUserInfo, ChatMediaInfo mediaInfo)
			throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		UserEventMessage message = new UserEventMessage();

		message.setFromUserId(loginUserId);
		message.setToUserId(toUserId);

		message.setSubject(messageSubject);
		message.setBody(messageBody);
		message.setCommandRelatedUid(commandRelatedUid);
		message.setCommandType(commandType);
		message.setMessageCategory(messageCategory);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, toUserInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		p2pChatManager.sendMessage(message);

		ChatMessageEntityItem item = new ChatMessageEntityItem();
		item.setMessageEntity(message);
		item.setMessageDirection(ChatMessageEntityItem.MESSAGE_DIRECTION.OUTGOING);
		item.setMessageStatus(ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		// The participant id is built from the display category, not the recipient. A category
		// type of 3 gives "user_3", so messageCategory must be non-null.
		item.setParticipantId("user_" + messageCategory.getType());

		return item;
	}
	

	/**
	 * @Title: sendUserEventMessage
	 * @Description: allow null headImgPath, allow null stringNickname
	 * @param fromUserId
	 * @param toUserId
	 * @param stringNickname
	 * @param headImgPath
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public ChatMessageEntityItem sendUserEventMessage(String fromUserId, String toUserId, String stringNickname, String headImgPath,
			String messageSubject, String messageBody,
			ChatMessageCommandType commandType, ChatMessageDisplayCategory messageCategory, 
			String commandRelatedUid, String toUserInfo, ChatMediaInfo mediaInfo)
			throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		UserEventMessage message = new UserEventMessage();

		// The sender is the caller-supplied fromUserId rather than loginUserId. A login is still
		// required through checkLogin.
		message.setFromUserId(fromUserId);
		message.setToUserId(toUserId);

		message.setSubject(messageSubject);
		message.setBody(messageBody);
		message.setCommandRelatedUid(commandRelatedUid);
		message.setCommandType(commandType);
		message.setMessageCategory(messageCategory);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, toUserInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		p2pChatManager.sendMessage(message);

		ChatMessageEntityItem item = new ChatMessageEntityItem();
		item.setMessageEntity(message);
		item.setMessageDirection(ChatMessageEntityItem.MESSAGE_DIRECTION.OUTGOING);
		item.setMessageStatus(ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		// The participant id follows the same "user_" plus category type rule as sendUserMessage.
		item.setParticipantId("user_" + messageCategory.getType());

		return item;
	}

	/**
	 * @Title: sendSystemMessage
	 * @Description: allow null headImgPath, allow null stringNickname
	 * @param receivers
	 *            allow null list
	 * @param stringNickname
	 * @param headImgPath
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public void sendSystemMessage(List<String> receivers, String stringNickname, String headImgPath,
			String messageSubject, String messageBody, ChatMessageCommandType commandType,
			ChatMessageDisplayCategory messageCategory, String commandRelatedUid, String toUserInfo, ChatMediaInfo mediaInfo)
			throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		SystemMessage message = new SystemMessage();

		message.setFromUserId(loginUserId);
		message.setReceivers(receivers); // allow null

		message.setSubject(messageSubject);
		message.setBody(messageBody);
		message.setCommandRelatedUid(commandRelatedUid);
		message.setCommandType(commandType);
		message.setMessageCategory(messageCategory);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, toUserInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		adminManager.sendMessage(message);
	}

	/**
	 * @Title: sendGroupMessage
	 * @Description: allow null headImgPath, allow null stringNickname. allow
	 *               groupAvatar&groupName is null
	 * @param receivers
	 *            allow null list
	 * @param fromUserId
	 * @param stringNickname
	 * @param headImgPath
	 * @param toGroupId
	 * @param messageSubject
	 * @param messageBody
	 * @param groupName
	 * @param groupAvatar
	 * @throws ChatLibException
	 */
	public void sendGroupMessage(List<String> receivers, String fromUserId, String stringNickname, String headImgPath,
			String toGroupId, String messageSubject, String messageBody, String groupName, String groupAvatar,
			String toUserInfo, ChatMediaInfo mediaInfo) throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		GroupChatMessage message = new GroupChatMessage();

		// As in sendLiveBroadcastMessage, the sender id comes from the caller, not from the
		// logged-in user.
		message.setFromUserId(fromUserId);
		message.setReceivers(receivers); // allow null

		message.setGroupId(toGroupId);
		message.setSubject(messageSubject);
		message.setBody(messageBody);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setGroupName(groupName);
		message.setGroupImageHead(groupAvatar);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, toUserInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		groupChatManager.sendMessage(message);
	}

	/**
	 * @Title: sendRoomMessage
	 * @Description: allow null headImgPath, allow null stringNickname
	 * @param stringNickname
	 * @param headImgPath
	 * @param messageSubject
	 * @param messageBody
	 * @param isTopMessage
	 * @throws ChatLibException
	 */
	public ChatMessageEntityItem sendRoomMessage(String stringNickname, String headImgPath, String messageSubject,
			String messageBody, boolean isTopMessage, String toUserInfo, ChatMediaInfo mediaInfo)
			throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		RoomChatMessage message = new RoomChatMessage();

		message.setFromUserId(loginUserId);
		// The room target is whatever room roomChatManager currently holds, so the caller should
		// joinRoom first. The same name becomes the participant id of the returned item.
		message.setToUserId(roomChatManager.getRoomName());
		message.setRoomId(roomChatManager.getRoomName());

		message.setSubject(messageSubject);
		message.setBody(messageBody);

		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		message.setOnTop(isTopMessage);
		message.setMediaInfo(mediaInfo);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, toUserInfo, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		roomChatManager.sendMessage(message);

		ChatMessageEntityItem item = new ChatMessageEntityItem();
		item.setMessageEntity(message);
		item.setMessageDirection(ChatMessageEntityItem.MESSAGE_DIRECTION.OUTGOING);
		item.setMessageStatus(ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		item.setParticipantId(roomChatManager.getRoomName());

		return item;
	}

	/**
	 * @Title: sendTVBoxMessage
	 * @Description: allow null fromUserHeadImgPath, allow null fromUserNickName
	 * @param toUserId
	 * @param fromUserNickName
	 * @param fromUserHeadImgPath
	 * @param type
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public void sendTVBoxMessage(String toUserId, String fromUserNickName, String fromUserHeadImgPath, int type,
			String messageSubject, String messageBody) throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		TVBoxMessage message = new TVBoxMessage();

		message.setFromUserId(loginUserId);
		message.setFromUserNickName(fromUserNickName);
		message.setFromUserHeadImgPath(fromUserHeadImgPath);

		message.setToUserId(toUserId);
		message.setType(type);

		message.setSubject(messageSubject);
		message.setBody(messageBody);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, null, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		tvboxManager.sendMessage(message);
	}

	/**
	 * @Title: sendTVBoxMessage
	 * @param receivers
	 * @param type
	 * @param messageSubject
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public void sendTVBoxMessage(List<String> receivers, int type, String messageSubject, String messageBody)
			throws ChatLibException {

		messageSendAttempt.incrementAndGet();

		checkLogin();

		TVBoxMessage message = new TVBoxMessage();

		message.setFromUserId(loginUserId);

		message.setReceivers(receivers);
		message.setType(type);

		message.setSubject(messageSubject);
		message.setBody(messageBody);

		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, null, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
		
		tvboxManager.sendMessage(message);
	}
	/**
	 * 
	 * @Title: sendLiveBroadcastMessage
	 * @Description: allow null headImgPath, allow null stringNickname
	 * @param receivers
	 *            allow null list
	 * @param fromUserId
	 * @param stringNickname
	 * @param headImgPath
	 * @param toGroupId
	 * @param groupName
	 *            allow null
	 * @param groupImgHead
	 *            allow null
	 * @param messageSubject
	 *            allow null
	 * @param messageBody
	 * @throws ChatLibException
	 */
	public void sendLiveBroadcastMessage(List<String> receivers,String fromUserId,String stringNickname,String headImgPath,String toGroupId, String groupName,String groupImgHead,String messageSubject,
			String messageBody,ChatMediaInfo mediaInfo)
			throws ChatLibException {
		
		messageSendAttempt.incrementAndGet();
		
		checkLogin();
		
		LiveBroadcastMessage message = new LiveBroadcastMessage();
		
		message.setFromUserId(fromUserId);
		message.setFromUserNickName(stringNickname);
		message.setFromUserHeadImgPath(headImgPath);
		
		message.setReceivers(receivers);
		
		message.setGroupId(toGroupId);
		message.setGroupName(groupName);;
		message.setGroupImageHead(groupImgHead);
		message.setSubject(messageSubject);
		message.setBody(messageBody);
		
		message.setMediaInfo(mediaInfo);
		
		
		// save new message to storage if it has a storage
		saveOutgoingMessageToStorageWithStatus(message, null, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
			
		liveBroadcastManager.sendMessage(message);
		
		
	}

	/**
	 * @Title: resendMessage
	 * @param messageId
	 */
	public void resendMessage(String messageId) throws ChatLibException {

		// This is null when there is no storage or no row for messageId.
		ChatMessage message = getOutgoingMessageFromStorage(messageId);

		if (message instanceof P2PChatMessage) {
			p2pChatManager.sendMessage((P2PChatMessage) message);
			updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
		} else if (message instanceof UserEventMessage) {
			p2pChatManager.sendMessage((UserEventMessage) message);
			updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
		} else if (message instanceof SystemMessage) {
			adminManager.sendMessage((SystemMessage) message);
			updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
		} else if (message instanceof GroupChatMessage) {
			groupChatManager.sendMessage((GroupChatMessage) message);
			updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
		} else if (message instanceof RoomChatMessage) {
			roomChatManager.sendMessage((RoomChatMessage) message);
			updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
		} else if (message instanceof TVBoxMessage) {
			tvboxManager.sendMessage((TVBoxMessage) message);
		}else if (message instanceof LiveBroadcastMessage) {
			liveBroadcastManager.sendMessage((LiveBroadcastMessage) message);
		}else {
			logger.error("Get wrong message type: {}", message != null ? message.getMessageType().getType() : null);
			throw new ChatLibException(ErrorCodeDef.MESSAGE_WRONG_TYPE, "Not a p2p message");
		}

		// Every branch that returns normally reaches this update, so the stored status of a resent
		// message ends as SENDING. TVBox and live-broadcast messages get their status only from
		// this line.
		updateOutgoingMessageStatusFromStorage(message, MESSAGE_STATUS.RESEND);
	}

	/**
	 * if write to the storage failed, return without call back
	 */
	@Override
	public void onReceiveMessage(RoomChatMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveRoomMessageListener(message);
		}
	}

	@Override
	public void onReceiveMessage(SystemMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveAdminMessageListener(message);
		}
	}

	@Override
	public void onReceiveMessage(GroupChatMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveGroupMessageListener(message);
		}
	}

	@Override
	public void onReceiveMessage(P2PChatMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveP2PMessageListener(message);
		}
	}

	@Override
	public void onReceiveMessage(UserEventMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveUserEventListener(message);
		}
	}

	@Override
	public void onReceiveMessage(TVBoxMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveTVBoxMessageListener(message);
		}
	}

	@Override
	public void onReceiveMessage(LiveBroadcastMessage message) {

		// save incoming message to storage if it has a storage
		if (saveIncomingMessageToStorage(message)) {

			// triger the dispatch only when the saving is success
			messageReceived.incrementAndGet();

			callReceiveLiveBroadcastMessageListener(message);
		}
	}

	@Override
	public void onSendMessageSuccess(ChatMessage message) {

		// Success and failure counters rise before dispatch. Retries change no counter, so succ +
		// failed can stay below attempts while messages are still in flight.
		messageSuccCount.incrementAndGet();

		// callMessageStatusListener updates storage before notifying listeners. A listener that
		// reads the message back from storage therefore already sees the new status.
		callMessageStatusListener(message, MESSAGE_STATUS.SUCCESS, 0);

		logger.debug("message send success: {}", message.getId());
	}

	@Override
	public void onSendMessageFailed(ChatMessage message) {

		messageFailedCount.incrementAndGet();

		callMessageStatusListener(message, MESSAGE_STATUS.FAILED, 0);

		logger.error("message send failed: {}", message.getId());
	}

	@Override
	public void onSendMessageRetry(ChatMessage message, int retryCount) {

		// The manager's retry count is passed through to the listeners unchanged. Success and
		// failure always pass 0, and listeners ignore it in those cases.
		callMessageStatusListener(message, MESSAGE_STATUS.RESEND, retryCount);

		logger.info("message retry {}: {}", retryCount, message.getId());
	}

	@Override
	public void onConnected() {

		logger.info("onConnected");

		callConnectionConnectedListener();
	}

	@Override
	public void onDisconnected() {

		logger.info("onDisconnected");

		// clear user info
		this.loginUserId = null;
		this.loginUserPwd = null;
		this.loginUserAgent = null;

		callConnectionDisconnectedListener();
	}

	@Override
	public void onReconnect() {

		logger.info("onReconnect");

		callConnectionReconnectListener();
	}

	@Override
	public void onKicked() {

		logger.info("onKicked");

		callConnectionKickedListener();
	}

	@Override
	public void onLogin() {

		logger.info("onLogin");

		callConnectionLoginListener();
	}

	@Override
	public void onLogout() {

		logger.info("onLogout");

		// clear user info
		this.loginUserId = null;
		this.loginUserPwd = null;
		this.loginUserAgent = null;

		callConnectionLogoutListener();
	}

	/**
	 * @Title: getHistoryMessageCount
	 * @Description: always returns 0
	 * @return
	 */
	public int getHistoryMessageCount() {
		int count = 0;

		return count;
	}

	// statistics realted funtion
	public void clearStatistics() {
		// Each counter is reset on its own, so a concurrent reader may see some counters zeroed
		// and others not yet.
		messageSuccCount.set(0);
		messageFailedCount.set(0);
		messageSendAttempt.set(0);
		messageReceived.set(0);
	}

	public int getMessageSuccCount() {
		return messageSuccCount.get();
	}

	public int getMessageFailedCount() {
		return messageFailedCount.get();
	}

	public int getMessageSendAttempt() {
		return messageSendAttempt.get();
	}

	public int getMessageReceived() {
		return messageReceived.get();
	}

	// interface/abstract function
	protected abstract boolean setupManagers();

	protected abstract void teardownManagers();

	/**
	 * This is the generic send path left to subclasses. The typed send methods above go straight
	 * to their managers instead.
	 */
	public abstract void sendMessage(ChatMessage message) throws ChatLibException;
	
	/**
	 * 
	 * @Title: saveOutgoingGroupMessage
	 * @Description: Save outgoing group messages to the message storage
	 * @param message
	 * @param userInfo
	 * @param isSuccess
	 */
	public void saveOutgoingGroupMessage(GroupChatMessage message, String userInfo, boolean isSuccess) {
		// This writes the final status directly instead of SENDING. It suits group messages whose
		// outcome is already known when they are saved.
		if (isSuccess) {
			saveOutgoingMessageToStorageWithStatus(message, userInfo, ChatMessageEntityItem.MESSAGE_STATUS.SUCCESS);
		} else {
			saveOutgoingMessageToStorageWithStatus(message, userInfo, ChatMessageEntityItem.MESSAGE_STATUS.FAILED);
		}
	}

}
