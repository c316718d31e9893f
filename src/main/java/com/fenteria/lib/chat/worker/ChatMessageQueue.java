/*
 * Wraps a DelayQueue of ChatMessageQueueItem, so a message becomes available only once its
 * scheduled time passes. Both put methods stamp the item with now plus the requested delay, capped
 * at one minute. The pop methods wait up to three seconds and return null when nothing is due.
 */
package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.message.ChatMessage;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class ChatMessageQueue {
	private static final long MAX_DELAY_MILLISECONDS = 60000;
	private static final long WAIT_MILLISECONDS = 3000;

	private DelayQueue<ChatMessageQueueItem> messageQueue = new DelayQueue<ChatMessageQueueItem>();

	public ChatMessageQueue() {

	}

	public void putMessage(ChatMessage message, long delayMilliSeconds) {
		// For example, a delay of 90000 ms is cut to 60000, so the item is stamped now + 60000; a
		// delay of 0 is due at once.
		long boundedDelay = (delayMilliSeconds > MAX_DELAY_MILLISECONDS) ? MAX_DELAY_MILLISECONDS : delayMilliSeconds;
		long timeToProcess = System.currentTimeMillis() + boundedDelay;
		messageQueue.put(new ChatMessageQueueItem(timeToProcess, message));
	}

	public void putMessageItem(ChatMessageQueueItem messageItem, long delayMilliSeconds) {
		long boundedDelay = (delayMilliSeconds > MAX_DELAY_MILLISECONDS) ? MAX_DELAY_MILLISECONDS : delayMilliSeconds;
		long timeToProcess = System.currentTimeMillis() + boundedDelay;
		// Reuses the same item, so state it carries, such as its resend count, survives
		// requeueing.
		messageItem.setTimestamp(timeToProcess);
		messageQueue.put(messageItem);
	}

	public ChatMessage popMessage() {
		ChatMessageQueueItem item = null;
		try {
			// An interrupt is swallowed here and yields null, the same as a timeout.
			item = messageQueue.poll(WAIT_MILLISECONDS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {

		}
		return (item == null) ? null : item.getChatMessage();
	}

	public ChatMessageQueueItem popMessageItem() {
		ChatMessageQueueItem item;
		try {
			item = messageQueue.poll(WAIT_MILLISECONDS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}

	public ChatMessageQueueItem peekMessageItem() {
		// Returns the head without waiting, whether or not its delay has expired, or null when the
		// queue is empty.
		return messageQueue.peek();
	}

	public void clear() {
		messageQueue.clear();
	}

	public int getSize() {
		return messageQueue.size();
	}
}
