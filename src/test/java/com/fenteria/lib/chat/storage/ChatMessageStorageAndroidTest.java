/*
 * Fills a ChatMessageStorageAndroid with five incoming messages from ann, one from bob and one
 * outgoing reply to ann. It then checks the conversation list, three ways of paging ann's history
 * by createTime, removal of a single message, and deletion of bob's whole conversation.
 */
package com.fenteria.lib.chat.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenteria.lib.chat.storage.ChatMessageEntityItem.MESSAGE_DIRECTION;

import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The chat history in its SQLite store: conversations, pages by time, removal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessageStorageAndroidTest {

	/**
	 * Builds an incoming text message addressed to "me"; its body is derived from the id, and its
	 * createTime is what the paging checks compare.
	 */
	private static P2PChatMessage message(String id, String from, long time) {
		P2PChatMessage m = new P2PChatMessage();
		m.setId(id);
		m.setFromUserId(from);
		m.setToUserId("me");
		m.setBody("body " + id);
		m.setCreateTime(time);
		m.setMediaInfo(new ChatMediaTextInfo());
		return m;
	}

	private static List<String> ids(List<ChatMessageEntityItem> items) {
		List<String> ids = new ArrayList<>();
		for (ChatMessageEntityItem item : items) {
			ids.add(item.getItemId());
		}
		return ids;
	}

	@Test
	public void historyIsKeptPerConversationAndPagedByTime() {
		ChatMessageStorageAndroid store = new ChatMessageStorageAndroid(RuntimeEnvironment.getApplication(), "MessagesMe");
		for (int i = 1; i <= 5; i++) {
			assertTrue(store.writeIncomingMessage(message("a" + i, "ann", 1000L * i)));
		}
		store.writeIncomingMessage(message("b1", "bob", 9000));
		// The outgoing message is filed under the peer passed as the second argument, "ann", not
		// under its sender "me".
		assertTrue(store.writeOutgoingMessage(message("o1", "me", 9500), "ann", null));

		// One conversation per peer after the public room, each with its latest message; pages oldest first
		List<String> conversations = new ArrayList<>();
		for (ChatMessageMessageListItem item : store.getMessageCategory()) {
			conversations.add(item.getParticipantId() + ":" + item.getEntityItem().getItemId());
		}
		// o1 at 9500 is later than a5 at 5000, so it is ann's latest; index 0 is skipped because
		// the public room is listed first.
		assertEquals(List.of("ann:o1", "bob:b1"), conversations.subList(1, 3));
		assertTrue(conversations.get(0).startsWith("public:"));

		// These are the three newest of ann's six messages (4000, 5000, 9500), returned oldest
		// first.
		assertEquals(List.of("a4", "a5", "o1"), ids(store.readLatestPageOfMessages("ann", ChatMessageType.PERSONAL_MESSAGE, 3)));
		// Before 3000 leaves only a1 (1000) and a2 (2000), though the limit would allow five.
		assertEquals(List.of("a1", "a2"), ids(store.readMessagesBeforeTimestamp(3000, 5, "ann", ChatMessageType.PERSONAL_MESSAGE)));
		// Together with the two from the page before 3000, this covers five of ann's six messages.
		assertEquals(3, store.readMessagesAfterTimestamp(3000, 5, "ann", ChatMessageType.PERSONAL_MESSAGE).size());

		// Removal takes the direction along with the id; reading a5 as incoming afterwards gives
		// null.
		assertTrue(store.removeMessage("a5", MESSAGE_DIRECTION.INCOMING));
		assertNull(store.readIncomingMessage("a5"));
		store.deleteMessagesByIdentity("bob", ChatMessageType.PERSONAL_MESSAGE);
		// After the conversation is deleted, the page comes back empty, not null.
		assertEquals(0, store.readLatestPageOfMessages("bob", ChatMessageType.PERSONAL_MESSAGE, 3).size());
	}
}
