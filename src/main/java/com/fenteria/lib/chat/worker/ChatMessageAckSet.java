/*
 * Keeps a synchronized set of message ids; removal reports whether the id was present, and a null
 * id returns false.
 */
package com.fenteria.lib.chat.worker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ChatMessageAckSet {
	private Set<String> ackSet = Collections.synchronizedSet(new HashSet<String>());

	public void putMessageId(String messageId) {
		ackSet.add(messageId);
	}

	public boolean removeMessageId(String messageId) {
		return (messageId != null) ? ackSet.remove(messageId) : false;
	}

	public int getSize() {
		return ackSet.size();
	}
}
