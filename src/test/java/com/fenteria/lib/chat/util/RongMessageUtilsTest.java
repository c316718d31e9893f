/*
 * Sends a group image message and a TV-box command through RongMessageUtils and checks the fields
 * the receiver gets back. Each message becomes a RongMessage, and its content is written to JSON
 * and parsed again. A ChatMessage is then rebuilt from a fresh RongMessage that has only the
 * recipients and that parsed content.
 */
package com.fenteria.lib.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageDisplayCategory;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.media.ChatMediaImageInfo;
import com.fenteria.lib.chat.message.rong.RongMessage;

import org.junit.Test;

import java.util.Arrays;

/** Chat messages to RongCloud JSON and back. */
public class RongMessageUtilsTest {

	// What the receiving side makes of the JSON the sender put on the wire
	private static ChatMessage overTheWire(ChatMessage sent) {
		RongMessage out = RongMessageUtils.buildRongContentByChatMessage(sent);
		RongMessage in = new RongMessage();
		in.setToUserIds(out.getToUserIds());
		// The JSON text sits between sender and receiver, so only what the JSON keeps can come
		// back; the recipient ids travel beside the content, not inside it.
		in.setContent(RongMessageUtils.rongContentFromJson(RongMessageUtils.rongContentToJson(out.getContent())));
		return RongMessageUtils.buildChatMessageByRongContent(in);
	}

	@Test
	public void groupImageAndBoxCommandComeBackWithTheirFields() {
		GroupChatMessage group = new GroupChatMessage();
		group.setFromUserId("ann");
		group.setBody("look");
		group.setMessageCategory(ChatMessageDisplayCategory.COMMENT);
		group.setGroupId("g1");
		group.setGroupName("Singers");
		group.setReceivers(Arrays.asList("bob", "cid"));
		ChatMediaImageInfo image = new ChatMediaImageInfo();
		image.setWidth(640);
		image.setHeight(480);
		group.setMediaInfo(image);

		// The cast holds only if the parsed content keeps enough to rebuild a GroupChatMessage
		// rather than another ChatMessage type.
		GroupChatMessage got = (GroupChatMessage) overTheWire(group);
		assertEquals("ann", got.getFromUserId());
		assertEquals("look", got.getBody());
		assertEquals(ChatMessageDisplayCategory.COMMENT, got.getMessageCategory());
		assertEquals("Singers", got.getGroupName());
		assertEquals(Arrays.asList("bob", "cid"), got.getReceivers());
		// The height comes back as an Integer, so it is compared with a boxed 480.
		assertEquals(Integer.valueOf(480), ((ChatMediaImageInfo) got.getMediaInfo()).getHeight());

		TVBoxMessage box = new TVBoxMessage();
		box.setFromUserId("phone");
		box.setToUserId("box1");
		box.setType(7);
		box.setMessageCategory(ChatMessageDisplayCategory.COMMENT);
		ChatMessage boxGot = overTheWire(box);
		// The class is rebuilt from the JSON alone, so a box command must come back as
		// TVBoxMessage with its command type and its recipient.
		assertTrue(boxGot instanceof TVBoxMessage);
		assertEquals(7, ((TVBoxMessage) boxGot).getType());
		assertEquals("box1", boxGot.getToUserId());
	}
}
