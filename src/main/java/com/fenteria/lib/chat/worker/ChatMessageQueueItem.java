/*
 * Holds an outgoing chat message in a delay queue. The item becomes due when its millisecond
 * timestamp is reached, setTimestamp can push it back, and it counts how often it was routed.
 */
package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.message.ChatMessage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A queued outgoing message with its due time and the number of times it was routed.
 */
public class ChatMessageQueueItem implements Delayed {
	private long timestamp;
	private final ChatMessage message;
	private int resendCount = 0;

	public ChatMessageQueueItem(long timestamp, ChatMessage message) {
		this.timestamp = timestamp;
		this.message = message;
	}

	public ChatMessage getChatMessage() {
		return message;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getResendCount() {
		return resendCount;
	}

	public void incrResendCount() {
		resendCount++;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Remaining wait converted to the caller's unit; it turns negative once due. E.g.
		// timestamp 1500 at now 1000 gives 500 ms.
		return unit.convert(timestamp - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		// Orders by remaining delay so the soonest-due item comes first; the long difference is
		// reduced to its sign rather than cast to int.
		long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}
}
