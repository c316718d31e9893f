/*
 * Runs ChatAPI_XMPP clients against a local XMPP server and checks each message kind end to end:
 * the sender's success, retry and failed callbacks, the receiver's listener calls, and what each
 * message store keeps. client builds every client as the app does, creates its account if it is
 * new, logs in and waits for the login callback. Each client is also recorded, so tearDown
 * disconnects all of them. Inbox puts received messages and send results on blocking queues, so
 * tests wait with timeouts instead of fixed sleeps.
 */
package com.fenteria.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConfiguration;
import com.fenteria.lib.chat.manager.listener.IAdminManagerListener;
import com.fenteria.lib.chat.manager.listener.IGroupChatManagerListener;
import com.fenteria.lib.chat.manager.listener.ILiveBroadcastChatManagerListener;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerEventListener;
import com.fenteria.lib.chat.manager.listener.IP2PChatManagerListener;
import com.fenteria.lib.chat.manager.listener.IRoomChatManagerListener;
import com.fenteria.lib.chat.manager.listener.ITVBoxChatManagerListener;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageCommandType;
import com.fenteria.lib.chat.message.ChatMessageDisplayCategory;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.fenteria.lib.chat.storage.ChatMessageStorageAndroid;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat library's jobs against the real XMPP server (.ci/servers/10-xmpp: ejabberd on
 * 127.0.0.1:5222, domain localhost). Every test registers accounts of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatAPI_XMPPTest {
	/**
	 * Address the clients connect to; DOMAIN is the separate XMPP domain used in account names.
	 */
	static final String HOST = "127.0.0.1";
	static final String DOMAIN = "localhost";

	/**
	 * Every client created during a test, kept so tearDown can disconnect them even after a failed
	 * assertion.
	 */
	private final List<ChatAPI_XMPP> clients = new ArrayList<ChatAPI_XMPP>();

	/** Records what one client hears. */
	static class Inbox implements IChatConnectionListener, IP2PChatManagerListener, IP2PChatManagerEventListener,
			IGroupChatManagerListener, IAdminManagerListener, IRoomChatManagerListener, ITVBoxChatManagerListener,
			ILiveBroadcastChatManagerListener {
		/**
		 * received holds incoming messages of every kind. sent holds one string per send callback:
		 * "success", "retry" or "failed" followed by the message id.
		 */
		final LinkedBlockingQueue<ChatMessage> received = new LinkedBlockingQueue<ChatMessage>();
		final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		/**
		 * One-shot latches. After the first login or kick they stay at zero, so later callbacks
		 * change nothing.
		 */
		final CountDownLatch login = new CountDownLatch(1);
		final CountDownLatch kicked = new CountDownLatch(1);

		/**
		 * Returns null when nothing arrives within five seconds. A test then fails on the null, or
		 * on a cast or field read of it.
		 */
		ChatMessage next() throws InterruptedException {
			return received.poll(5, TimeUnit.SECONDS);
		}

		/**
		 * All the receive overloads feed one queue, so a test reads messages of any kind in
		 * arrival order.
		 */
		public void onReceiveMessage(P2PChatMessage m) { received.add(m); }
		public void onReceiveMessage(UserEventMessage m) { received.add(m); }
		public void onReceiveMessage(GroupChatMessage m) { received.add(m); }
		public void onReceiveMessage(SystemMessage m) { received.add(m); }
		public void onReceiveMessage(RoomChatMessage m) { received.add(m); }
		public void onReceiveMessage(TVBoxMessage m) { received.add(m); }
		public void onReceiveMessage(LiveBroadcastMessage m) { received.add(m); }
		/**
		 * Send results are keyed by message id, so a test compares the whole string, for example
		 * "success " plus the id.
		 */
		public void onSendMessageSuccess(ChatMessage m) { sent.add("success " + m.getId()); }
		public void onSendMessageFailed(ChatMessage m) { sent.add("failed " + m.getId()); }
		public void onSendMessageRetry(ChatMessage m, int n) { sent.add("retry " + m.getId()); }
		/**
		 * Connect, disconnect, reconnect and logout events are ignored, so no test can wait on
		 * them.
		 */
		public void onConnected() { }
		public void onDisconnected() { }
		public void onReconnect() { }
		public void onKicked() { kicked.countDown(); }
		public void onLogin() { login.countDown(); }
		public void onLogout() { }
	}

	/**
	 * Runs once before any test, because both settings are global to the JVM and must be in place
	 * before the first connection.
	 */
	@BeforeClass
	public static void pointAtLocalServer() {
		// ejabberd serves XEP-0033 at multicast.<domain>, not at the bare domain
		System.setProperty("ktvbox.xmppMulticast", "multicast." + DOMAIN);
		// the offline fetch waits one reply timeout for further messages
		SmackConfiguration.setDefaultPacketReplyTimeout(1500);
	}

	/**
	 * Appends the current nanosecond time in hex to the role, for example "a" followed by hex
	 * digits. Every call therefore yields a new server account and tests do not share state.
	 */
	static String newUser(String role) {
		return role + Long.toHexString(System.nanoTime());
	}

	/** A client as the app makes one (XmppManager.initMessageClient), registered and logged in. */
	ChatAPI_XMPP client(String user, Inbox inbox, boolean expectAck) throws Exception {
		// Each client gets a store named "Messages" plus the user, so a later client of the same
		// user opens a store with the same name.
		return client(user, inbox, expectAck, new ChatMessageStorageAndroid(RuntimeEnvironment.getApplication(), "Messages" + user));
	}

	/**
	 * storage may be null, as in the room test, where the client keeps no messages.
	 */
	ChatAPI_XMPP client(String user, Inbox inbox, boolean expectAck, ChatMessageStorageAndroid storage) throws Exception {
		XMPPChatConfiguration config = new XMPPChatConfiguration();
		config.setServerName(HOST);
		config.setServerPort(5222);
		config.setServerDomain(DOMAIN);
		// Clients always answer receipt requests. expectAck only decides whether this client's own
		// messages ask for one, and that request drives the retry-then-fail path.
		config.setReplyReceiptRequestEnabled(true);
		config.setSendReceiptRequestEnabled(expectAck);
		// A short resend interval keeps the retries within the five-second waits of the failure
		// test.
		config.setMessageResendInterval(300);
		config.setCompressEnabled(false);
		ChatAPI_XMPP api = new ChatAPI_XMPP();
		// init must succeed before listeners are added and before connect.
		assertTrue(api.init(config, storage));
		api.addConnectionListener(inbox);
		api.addChatMessageListener(inbox);
		api.addUserEventListener(inbox);
		api.addGroupChatManagerListener(inbox);
		api.addAdminManagerListener(inbox);
		api.addRoomChatManagerListener(inbox);
		api.addTVBoxChatManagerListener(inbox);
		api.addLiveBroadcastChatManagerListener(inbox);
		clients.add(api);
		// Account creation runs over the already open connection, so connect must come first and
		// login after it.
		api.connect();
		try {
			AccountManager.getInstance(api.getXMPPChatConnection().getConnection()).createAccount(user, "pw");
		} catch (Exception alreadyThere) {
			// a second client of the same account
		}
		api.login(user, "pw", null);
		// The test waits for the onLogin callback rather than relying on login's return; ten
		// seconds without it fails here.
		assertTrue("login", inbox.login.await(10, TimeUnit.SECONDS));
		return api;
	}

	@After
	public void tearDown() throws Exception {
		for (ChatAPI_XMPP api : clients) {
			// Each recorded client is disconnected, including any already disconnected by the test
			// itself.
			api.disconnect(false);
		}
	}

	@Test
	public void p2pMessageReachesPeerAndBothStoresKeepIt() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox(), inB = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, false);
		ChatAPI_XMPP apiB = client(b, inB, false);

		// The returned stored item carries the message id that the peer must receive.
		ChatMessageEntityItem item = apiA.sendP2PMessage(b, "Ann", null, "hi", "hello b", null, new ChatMediaTextInfo());
		String id = item.getMessageEntity().getId();

		ChatMessage got = inB.next();
		assertTrue(got instanceof P2PChatMessage);
		assertEquals(id, got.getId());
		assertEquals(a, got.getFromUserId());
		assertEquals("hello b", got.getBody());
		// Even without a receipt request, the sender gets a success callback for the same id.
		assertEquals("success " + id, inA.sent.poll(5, TimeUnit.SECONDS));
		// both stores keep the history
		assertEquals("hello b", apiB.getMessageStorage().readIncomingMessage(id).getBody());
		// The sender's store files the message under peer b as a personal message. The first item
		// of its latest page must be this one, marked SUCCESS.
		ChatMessageEntityItem kept = apiA.getMessageStorage().readLatestPageOfMessages(b, ChatMessageType.PERSONAL_MESSAGE, 10).get(0);
		assertEquals(id, kept.getItemId());
		assertEquals(ChatMessageEntityItem.MESSAGE_STATUS.SUCCESS, kept.getMessageStatus());
	}

	@Test
	public void tvboxCommandReachesBoxAndIsStored() throws Exception {
		String phone = newUser("p"), box = newUser("box");
		Inbox inP = new Inbox(), inBox = new Inbox();
		ChatAPI_XMPP apiP = client(phone, inP, false);
		ChatAPI_XMPP apiBox = client(box, inBox, false);

		// The command type travels as the VOLUME_COMMAND type value and the body as JSON text.
		apiP.sendTVBoxMessage(box, "Phone", "http://127.0.0.1/a.png", TVBoxMessageType.VOLUME_COMMAND.getType(), "vol", "{\"volume\":7}");

		TVBoxMessage got = (TVBoxMessage) inBox.next();
		assertEquals(TVBoxMessageType.VOLUME_COMMAND.getType(), got.getType());
		assertEquals("{\"volume\":7}", got.getBody());
		assertEquals("Phone", got.getFromUserNickName());
		// The box's stored copy must come back as a TVBoxMessage with the same type, not as a
		// generic message.
		ChatMessage kept = apiBox.getMessageStorage().readIncomingMessage(got.getId());
		assertTrue(kept instanceof TVBoxMessage);
		assertEquals(TVBoxMessageType.VOLUME_COMMAND.getType(), ((TVBoxMessage) kept).getType());
	}

	@Test
	public void receiptComesBackWhenAckIsExpected() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox(), inB = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, true);
		client(b, inB, false);

		String id = apiA.sendP2PMessage(b, "Ann", null, null, "ack me", null, new ChatMediaTextInfo()).getMessageEntity().getId();

		assertEquals(id, inB.next().getId());
		assertEquals("success " + id, inA.sent.poll(5, TimeUnit.SECONDS));
		// One acknowledged message means the success count is exactly one.
		assertEquals(1, apiA.getMessageSuccCount());
	}

	@Test
	public void offlineMessagesAreFetchedIntoStoreAtLogin() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, false);
		// B logs in once so its account exists, then disconnects so the next message has to wait
		// on the server.
		ChatAPI_XMPP first = client(b, new Inbox(), false);
		first.disconnect(false);

		String id = apiA.sendP2PMessage(b, "Ann", null, null, "while away", null, new ChatMediaTextInfo()).getMessageEntity().getId();
		assertEquals("success " + id, inA.sent.poll(5, TimeUnit.SECONDS));
		Thread.sleep(300);

		Inbox inB = new Inbox();
		ChatAPI_XMPP apiB = client(b, inB, false);
		// On the next login, the single message sent while B was away goes into the store and the
		// history count.
		assertEquals(1, apiB.getHistoryMessageCount());
		assertEquals("while away", apiB.getMessageStorage().readIncomingMessage(id).getBody());
		assertNull("stored, not dispatched", inB.received.poll(500, TimeUnit.MILLISECONDS));
		apiB.disconnect(false);

		// the server copy was removed: the next login fetches nothing
		ChatAPI_XMPP again = client(b, new Inbox(), false);
		assertEquals(0, again.getHistoryMessageCount());
	}

	@Test
	public void groupMessageReachesEveryMember() throws Exception {
		String a = newUser("a"), b = newUser("b"), c = newUser("c");
		Inbox inA = new Inbox(), inB = new Inbox(), inC = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, false);
		client(b, inB, false);
		client(c, inC, false);

		// The recipient list holds b and c. A is passed as the sender and is not in the list.
		apiA.sendGroupMessage(Arrays.asList(b, c), a, "Ann", null, "g1", null, "hi all", "Group 1", null, null, new ChatMediaTextInfo());

		for (Inbox in : new Inbox[] { inB, inC }) {
			GroupChatMessage got = (GroupChatMessage) in.next();
			assertEquals("g1", got.getGroupId());
			assertEquals("hi all", got.getBody());
		}
	}

	@Test
	public void roomMessageReachesTheOtherOccupant() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox(), inB = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, false);
		// B keeps no messages (init allows that)
		ChatAPI_XMPP apiB = client(b, inB, false, null);
		// a room of its own: the first to join creates it
		apiA.joinRoom("room" + a, "Ann");
		// Joins with a different nickname, which the assertion confirms.
		apiB.joinRoom("room" + a, "Bob");
		assertTrue(apiB.isJoinedRoom("room" + a));

		String body = "room " + a;
		apiA.sendRoomMessage("Ann", null, null, body, false, null, new ChatMediaTextInfo());

		ChatMessage got;
		// Messages with other bodies may come first, so messages are read until the body matches.
		// A null from next fails at once.
		do {
			got = inB.next();
			assertNotNull("room message", got);
		} while (!body.equals(got.getBody()));
		assertTrue(got instanceof RoomChatMessage);
		assertEquals(a, got.getFromUserId());
	}

	@Test
	public void userEventReachesPeer() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox(), inB = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, false);
		ChatAPI_XMPP apiB = client(b, inB, false);

		apiA.sendUserMessage(b, "Ann", null, null, "likes your song", ChatMessageCommandType.REDIRECT_TO_COMPOSITION_PAGE,
				ChatMessageDisplayCategory.COMMENT, "song9", null, new ChatMediaTextInfo());

		UserEventMessage got = (UserEventMessage) inB.next();
		assertEquals(ChatMessageCommandType.REDIRECT_TO_COMPOSITION_PAGE, got.getCommandType());
		assertEquals("song9", got.getCommandRelatedUid());
		assertEquals(ChatMessageDisplayCategory.COMMENT, got.getMessageCategory());
		// The store files user events under "user_" plus the display category's type value, not
		// under the sender, so exactly one is found there.
		assertEquals(1, apiB.getMessageStorage().readLatestPageOfMessages("user_" + ChatMessageDisplayCategory.COMMENT.getType(),
				ChatMessageType.USER_EVENT_MESSAGE, 10).size());
	}

	@Test
	public void systemMessageReachesEveryReceiver() throws Exception {
		String admin = newUser("adm"), b = newUser("b"), c = newUser("c");
		Inbox inB = new Inbox(), inC = new Inbox();
		ChatAPI_XMPP apiAdmin = client(admin, new Inbox(), false);
		client(b, inB, false);
		client(c, inC, false);

		// Both receivers are listed explicitly. The admin's own inbox is not checked.
		apiAdmin.sendSystemMessage(Arrays.asList(b, c), "Admin", null, "notice", "maintenance at 2",
				ChatMessageCommandType.REDIRECT_TO_CHAT_PAGE, ChatMessageDisplayCategory.ASSISTANT, null, null, new ChatMediaTextInfo());

		for (Inbox in : new Inbox[] { inB, inC }) {
			SystemMessage got = (SystemMessage) in.next();
			assertEquals("maintenance at 2", got.getBody());
			assertEquals(ChatMessageCommandType.REDIRECT_TO_CHAT_PAGE, got.getCommandType());
		}
	}

	@Test
	public void liveBroadcastReachesGroupMembers() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inB = new Inbox();
		ChatAPI_XMPP apiA = client(a, new Inbox(), false);
		client(b, inB, false);

		apiA.sendLiveBroadcastMessage(Arrays.asList(b), a, "Ann", null, "g7", "Group 7", null, "live", "{\"uid\":\"" + a + "\"}",
				new ChatMediaTextInfo());

		LiveBroadcastMessage got = (LiveBroadcastMessage) inB.next();
		assertEquals("g7", got.getGroupId());
		assertEquals(a, got.getFromUserId());
	}

	@Test
	public void unacknowledgedMessageIsRetriedThenFailedAndStoredSo() throws Exception {
		String a = newUser("a"), b = newUser("b");
		Inbox inA = new Inbox();
		ChatAPI_XMPP apiA = client(a, inA, true);
		// B's account exists but is offline, so no receipt can come back and A's ack request goes
		// unanswered.
		client(b, new Inbox(), false).disconnect(false);

		String id = apiA.sendP2PMessage(b, "Ann", null, null, "anyone?", null, new ChatMediaTextInfo()).getMessageEntity().getId();

		// Three retries must come before the failure, each within five seconds.
		for (int i = 1; i <= 3; i++) {
			assertEquals("retry " + id, inA.sent.poll(5, TimeUnit.SECONDS));
		}
		assertEquals("failed " + id, inA.sent.poll(5, TimeUnit.SECONDS));
		// The failed message is stored for peer b and found in the first page of up to ten items.
		assertEquals(id, apiA.getMessageStorage().getFailedOutgoingMessages(b, 0, 10).get(0).getItemId());
	}

	@Test
	public void secondLoginKicksTheFirstSession() throws Exception {
		String box = newUser("box");
		Inbox first = new Inbox();
		ChatAPI_XMPP old = client(box, first, false);

		// Logging the same account in again is expected to kick the older session and close its
		// connection.
		client(box, new Inbox(), false);

		assertTrue("kicked", first.kicked.await(5, TimeUnit.SECONDS));
		assertFalse(old.getXMPPChatConnection().isConnected());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String a = newUser("a");
		client(a, new Inbox(), false);
		ChatAPI_XMPP other = new ChatAPI_XMPP();
		// Uses the init overload that takes the server values directly and no store; its result is
		// not checked.
		other.init(HOST, 5222, DOMAIN, false, null);
		clients.add(other);
		other.connect();
		try {
			other.login(a, "wrong", null);
			fail("login with a wrong password");
		} catch (ChatLibException expected) {
			// A refused login must leave no logged-in user id behind.
			assertNull(other.getLoginUserId());
		}
	}

	@Test
	public void aMessageAlreadyStoredIsNotDispatchedAgain() throws Exception {
		String box = newUser("box");
		Inbox inBox = new Inbox();
		ChatAPI_XMPP api = client(box, inBox, false);
		TVBoxMessage m = new TVBoxMessage();
		m.setFromUserId("phone");
		m.setToUserId(box);
		m.setType(TVBoxMessageType.BOX_ROOM_RESET.getType());

		// Feeds the same message to the receive callback twice. The first copy is stored and
		// dispatched, and the second is recognized and dropped.
		api.onReceiveMessage(m);
		api.onReceiveMessage(m);

		assertEquals(m.getId(), inBox.next().getId());
		// No second delivery within 200 ms shows the duplicate was not passed on.
		assertNull(inBox.received.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void onlineCheckReadsTheSessionStatus() throws Exception {
		// stands in for the Openfire REST sessions endpoint the check calls
		HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler answers with an Authenticated session only for a path ending "/box1" with
		// the exact Authorization value "secret". Every other request gets an empty sessions
		// document, and both use status 200.
		rest.createContext("/sessions/", exchange -> {
			boolean known = exchange.getRequestURI().getPath().endsWith("/box1")
					&& "secret".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] xml = (known ? "<sessions><session><sessionStatus>Authenticated</sessionStatus></session></sessions>"
					: "<sessions/>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		rest.start();
		try {
			// The check fills %s with the user id to form the request path.
			String url = "http://127.0.0.1:" + rest.getAddress().getPort() + "/sessions/%s";
			ChatAPI_XMPP api = new ChatAPI_XMPP();
			// "Box1" must still reach the "/box1" path to be reported online, so the id ends up in
			// the URL in lower case.
			assertTrue(api.isUserOnLine("Box1", url, "secret"));
			// An empty sessions reply means offline.
			assertFalse(api.isUserOnLine("box2", url, "secret"));
		} finally {
			// Stopping with zero delay shuts the server down at once, even after a failed
			// assertion.
			rest.stop(0);
		}
	}
}
