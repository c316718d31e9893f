/*
 * Runs one background thread that takes queued outgoing chat messages, routes each through the
 * delegator for its message type, and reports success, failure or resend back through that
 * delegator. sendMessage enqueues with no delay. When acks are required, the loop records pending
 * receivers in the ack map, routes the message, and requeues the item after the ack tolerance
 * time. handleMessageAck and handleMessageError strike receivers off that map and report once none
 * remain. A requeued item popped again is skipped as acknowledged, retried for its unacknowledged
 * receivers, or failed after too many attempts.
 */
package com.fenteria.lib.chat.worker;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.exception.ErrorCodeDef;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessageWorker implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(OutgoingMessageWorker.class);

	/**
	 * Outcome passed to notifyMessageEvent, which picks the delegator callback from it.
	 */
	enum EVENT_TYPE {
		SUCCESS, FAILED, RESEND
	}

	// Worker running flag
	private volatile boolean running = false;
	// Outgoing message queue
	private ChatMessageQueue outgoingMessages = new ChatMessageQueue();
	// Outgoing message ack
	private ChatMessageAckMap messageAcks = new ChatMessageAckMap();

	// Config params
	private boolean needAck = false; // if true, check for message ack, resend if needed
	/**
	 * Milliseconds a routed item waits in the queue before its ack state is checked again; the
	 * queue caps this at 60000.
	 */
	private int ackToleranceTime = 5000; // 5 seconds
	/**
	 * Items popped with a resend count above this fail. With 3, routing happens at counts up to 3,
	 * and an item popped at 4 is reported failed without being routed.
	 */
	private int maxResendCount = 3;
	/**
	 * Checked by sendMessage against the whole queue size, which also counts items waiting out
	 * their ack delay.
	 */
	private int maxOutgoingMessageCount = 100000;

	// Callback
	private IOutgoingMessageWorkerStateListener workerDelegator = null;

	// Routers
	private IOutgoingP2PMessageDelegator p2pMessageDelegator = null;
	private IOutgoingGroupMessageDelegator groupMessageDelegator = null;
	private IOutgoingRoomMessageDelegator roomMessageDelegator = null;
	private IOutgoingSystemMessageDelegator adminMessageDelegator = null;
	private IOutgoingTVBoxMessageDelegator tvboxMessageDelegator = null;
	private IOutgoingLiveBroadcastMessageDelegator liveBroadcastMessageDelegator = null;

	/**
	 * Loops until stopWorker clears running. Because each pop waits up to three seconds, the flag
	 * is seen within that time plus the current item's processing. workerDelegator is called
	 * without a null check; startWorker refuses to start without one.
	 */
	@Override
	public void run() {
		logger.info("Worker started.");
		workerDelegator.onWorkerStarted();

		while (running) {
			try {
				ChatMessageQueueItem messageItem = outgoingMessages.popMessageItem();
				// A timeout with nothing due, so loop back and check the running flag again.
				if (messageItem == null) {
					logger.trace("Pop message item return null!");
					continue;
				}

				ChatMessage message = messageItem.getChatMessage();
				// An item without a message is dropped with no callback.
				if (message == null) {
					logger.error("Get message from item return null!");
					continue;
				}
				logger.trace("DeQueue message: {}", message);

				// if the item has been resend already & the ack is received, that means the previous send succeed
				// just ignore the message
				if (needAck && messageItem.getResendCount() > 0 && isAckReceived(message)) {
					logger.trace("Message ack for {} received.", message.getId());
					continue;
				}

				// Out of attempts, so the pending ack entry is dropped; later acks for this id
				// then find nothing and trigger no second report.
				if (messageItem.getResendCount() > maxResendCount) {
					logger.error("Max message retry exceed for message: {}", message);
					removeACKRequestForMessage(message);

					notifyMessageEvent(message, messageItem.getResendCount(), EVENT_TYPE.FAILED);
				} else {
					// A second or later attempt narrows group and system receivers to those still
					// pending before rerouting.
					if (messageItem.getResendCount() > 0) {
						reasssembleMessageReceivers(message);
						logger.error("Retry: {} for {}", messageItem.getResendCount(), message);
						notifyMessageEvent(message, messageItem.getResendCount(), EVENT_TYPE.RESEND);
					}

					// start to resend this message again
					messageItem.incrResendCount();

					boolean peerSupportAck = false;
					boolean intendedResend = false;
					boolean failMessage = false;
					try {
						// Set up before routing so an early ack finds its entry. Replaces any earlier
						// entry, so every receiver routed on this attempt is pending again.
						if (needAck == true) {
							setupACKRequestForMessage(message);
						}
						peerSupportAck = routeMessage(message);

						logger.trace("Message {} routed.", message);
					} catch (ChatLibException e) {
						// Only a not-connected error leads to a retry; any other routing error
						// fails the message at once without requeueing.
						if (e.getErrorCode() == ErrorCodeDef.CONNECTION_NOTCONNECTED.getErrorCode()) {
							logger.warn("Route message {} failed: {} <{}>", message, e.getMessage(),
									e.getErrorCause());
							intendedResend = true;
						} else {
							logger.error("Route message {} failed: {} <{}>", message, e.getMessage(),
									e.getErrorCause());
							failMessage = true;
						}
					}

					// Requeue when acks are required and the peer will send them, or when the
					// connection was down. The delay gives acks time to arrive before the next pop
					// decides the outcome.
					if ((needAck == true && peerSupportAck == true) || intendedResend == true) {
						int delayMilliSeconds = ackToleranceTime; // set the delay
						outgoingMessages.putMessageItem(messageItem, delayMilliSeconds);
					} else {
						// No ack will come, so the entry set up before routing is removed.
						if (needAck == true) {
							removeACKRequestForMessage(message);
						}
						if (failMessage == true) {
							notifyMessageEvent(message, messageItem.getResendCount(), EVENT_TYPE.FAILED);
						} else {
							// In some case, if goes here, the message type cannot be identified
							notifyMessageEvent(message, messageItem.getResendCount(), EVENT_TYPE.SUCCESS);
						}
					}
				}

				// periodically check to see if we have too many pending acks (leakage kind of)
				this.checkACKLeaking();
			} catch (Throwable e) {
				// Any throwable from one item is printed and the loop continues, so a failing
				// delegator does not end the thread.
				e.printStackTrace();
			}
		} // end of while
		// Reached only after running turns false. Items still in the queue and the ack map are
		// left in place.
		workerDelegator.onWorkerStopped();
		logger.info("Worker stopped, QUEUE size = {}, ACK size = {}", outgoingMessages.getSize(),
				messageAcks.getSize());
	}

	/**
	 * Synchronized, so two concurrent starts cannot both see running false and spawn two threads.
	 * running is set before the thread starts so that its loop does not exit at once.
	 */
	public synchronized void startWorker() throws ChatLibException {
		if (running) {
			logger.warn("Already running.");
			return;
		}

		// Worker delegator must be set
		if (workerDelegator == null) {
			throw new ChatLibException(ErrorCodeDef.ERROR_NULL_POINTER, "Worker delegator can't be null.");
		}

		running = true;
		new Thread(this).start();
	}

	/**
	 * Only lowers the flag; the thread exits after its current poll and item, and queued messages
	 * stay.
	 */
	public void stopWorker() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Empties the queue and ack map without stopping the worker, and pending messages get no
	 * callbacks.
	 */
	public void clear() {
		outgoingMessages.clear();
		messageAcks.clear();
	}

	public boolean isNeedAck() {
		return needAck;
	}

	public void setNeedAck(boolean needAck) {
		this.needAck = needAck;
	}

	public int getAckToleranceTime() {
		return ackToleranceTime;
	}

	public void setAckToleranceTime(int ackToleranceTime) {
		this.ackToleranceTime = ackToleranceTime;
	}

	public int getMaxResendCount() {
		return maxResendCount;
	}

	public void setMaxResendCount(int maxResendCount) {
		this.maxResendCount = maxResendCount;
	}

	public int getMaxOutgoingMessageCount() {
		return maxOutgoingMessageCount;
	}

	public void setMaxOutgoingMessageCount(int maxOutgoingMessageCount) {
		this.maxOutgoingMessageCount = maxOutgoingMessageCount;
	}

	public void setWorkerStateChangeListener(IOutgoingMessageWorkerStateListener listener) {
		workerDelegator = listener;
	}

	public void setP2PMessageDelegator(IOutgoingP2PMessageDelegator delegator) {
		p2pMessageDelegator = delegator;
	}

	public void setGroupMessageDelegator(IOutgoingGroupMessageDelegator delegator) {
		groupMessageDelegator = delegator;
	}

	public void setRoomMessageDelegator(IOutgoingRoomMessageDelegator delegator) {
		roomMessageDelegator = delegator;
	}

	public void setAdminMessageDelegator(IOutgoingSystemMessageDelegator delegator) {
		adminMessageDelegator = delegator;
	}

	public void setTVBoxMessageDelegator(IOutgoingTVBoxMessageDelegator delegator) {
		tvboxMessageDelegator = delegator;
	}

	public void setLiveBroadcastMessageDelegator(IOutgoingLiveBroadcastMessageDelegator delegator) {
		liveBroadcastMessageDelegator = delegator;
	}

	/**
	 * Refused with MESSAGE_QUEUE_FULL once the queue holds maxOutgoingMessageCount items;
	 * otherwise the message is due immediately with delay 0.
	 */
	public void sendMessage(ChatMessage message) throws ChatLibException {
		if (message == null) {
			logger.error("Null message!");
			throw new ChatLibException(ErrorCodeDef.ERROR_NULL_POINTER, "null message");
		}

		if (outgoingMessages.getSize() >= maxOutgoingMessageCount) {
			logger.warn("Max queue size reached: {}", maxOutgoingMessageCount);
			throw new ChatLibException(ErrorCodeDef.MESSAGE_QUEUE_FULL, "Max=" + maxOutgoingMessageCount);
		} else {
			logger.trace("Queue message: {}", message);
			outgoingMessages.putMessage(message, 0);
		}
	}

	/**
	 * Returns the receivers still pending for the message, or 0 when acks are off or the id is
	 * unknown. It synchronizes on the worker, so acks and errors are applied one at a time.
	 * SUCCESS is reported with resend count 0 once the last receiver acknowledges.
	 */
	public int handleMessageAck(String messageId, String fromUserId) {
		int count = 0;
		if (!needAck) {
			logger.debug("Ack {} received, but will be discarded.", messageId);
		} else {
			logger.debug("Ack received for message {} from {}", messageId, fromUserId);
			synchronized (this) {
				ChatMessageAckMap.ChatMessageAckStatus st = messageAcks.removeMessageUID(messageId, fromUserId);
				// For example, for a group to A and B, an ack from A returns 1 and reports
				// nothing; an ack from B then returns 0 and reports SUCCESS.
				if (st != null && st.message != null && st.jidCount <= 0) {
					// All receivers responded for this message (if the message is for multiple receivers), notify the
					// caller
					notifyMessageEvent(st.message, 0, EVENT_TYPE.SUCCESS);
				}

				if (st != null)
					count = st.jidCount;
			}
		}
		return count;
	}

	/**
	 * Unlike acks, errors are applied even when needAck is false. The erring receiver counts as
	 * answered, so the outcome follows the last responder: if A acks and B errors last, the result
	 * is FAILED; if B errors first and A acks last, it is SUCCESS.
	 */
	public int handleMessageError(String messageId, String fromUserId) {
		int count = 0;
		logger.warn("Error received for message {} from {}", messageId, fromUserId);
		synchronized (this) {
			ChatMessageAckMap.ChatMessageAckStatus st = messageAcks.removeMessageUID(messageId, fromUserId);
			if (st != null && st.message != null && st.jidCount <= 0) {
				// All receivers responded for this message (if the message is for multiple receivers), notify the caller
				notifyMessageEvent(st.message, 0, EVENT_TYPE.FAILED);
			}
			if (st != null) {
				count = st.jidCount;
			}
			return count;
		}
	}

	/**
	 * Dispatches on message type and casts to the subclass that the type names. PERSONAL_MESSAGE
	 * and USER_EVENT_MESSAGE share the P2P callbacks, and a missing delegator or unknown type is
	 * only logged.
	 */
	private void notifyMessageEvent(ChatMessage message, int resendCount, EVENT_TYPE type) {

		switch (message.getMessageType()) {
		case PERSONAL_MESSAGE:
		case USER_EVENT_MESSAGE:
			if (p2pMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					p2pMessageDelegator.onP2PMessageSendFailed(message, resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					p2pMessageDelegator.onP2PMessageResend(message, resendCount);
				} else {
					// Success
					p2pMessageDelegator.onP2PMessageSendSuccess(message, resendCount);
				}
			} else {
				logger.info("p2pMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case GROUP_MESSAGE:
			if (groupMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					groupMessageDelegator.onGroupMessageSendFailed((GroupChatMessage) message, resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					groupMessageDelegator.onGroupMessageResend((GroupChatMessage) message, resendCount);
				} else {
					groupMessageDelegator.onGroupMessageSendSuccess((GroupChatMessage) message, resendCount);
				}
			} else {
				logger.info("groupMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case SYSTEM_MESSAGE:
			if (adminMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					adminMessageDelegator.onAdminMessageSendFailed((SystemMessage) message, resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					adminMessageDelegator.onAdminMessageResend((SystemMessage) message, resendCount);
				} else {
					adminMessageDelegator.onAdminMessageSendSuccess((SystemMessage) message, resendCount);
				}
			} else {
				logger.info("adminMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case ROOM_MESSAGE:
			if (roomMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					roomMessageDelegator.onRoomMessageSendFailed((RoomChatMessage) message, resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					roomMessageDelegator.onRoomMessageResend((RoomChatMessage) message, resendCount);
				} else {
					roomMessageDelegator.onRoomMessageSendSuccess((RoomChatMessage) message, resendCount);
				}
			} else {
				logger.info("roomMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case TVBOX_MESSAGE:
			if (tvboxMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					tvboxMessageDelegator.onTVBoxMessageSendFailed((TVBoxMessage) message, resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					tvboxMessageDelegator.onTVBoxMessageResend((TVBoxMessage) message, resendCount);
				} else {
					tvboxMessageDelegator.onTVBoxMessageSendSuccess((TVBoxMessage) message, resendCount);
				}
			} else {
				logger.info("tvboxMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case LIVE_BROADCAST_MESSAGE:
			if (liveBroadcastMessageDelegator != null) {
				if (type == EVENT_TYPE.FAILED) {
					liveBroadcastMessageDelegator.onLiveBroadcastMessageSendFailed((LiveBroadcastMessage) message,
							resendCount);
				} else if (type == EVENT_TYPE.RESEND) {
					liveBroadcastMessageDelegator.onLiveBroadcastMessageResend((LiveBroadcastMessage) message,
							resendCount);
				} else {
					liveBroadcastMessageDelegator.onLiveBroadcastMessageSendSuccess((LiveBroadcastMessage) message,
							resendCount);
				}
			} else {
				logger.info("liveBroadcastMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		default:
			logger.error("Unknown message type: {}", message.getMessageType().getType());
			break;
		}
	}

	// Returns true if the Queuing message needs to wait for ack if needAck is true
	private boolean routeMessage(ChatMessage message) throws ChatLibException {
		// Stays false when the delegator is missing or the type is unknown, and run then treats
		// the send as finished with nothing to wait for.
		boolean peerSupportAck = false;

		switch (message.getMessageType()) {
		case PERSONAL_MESSAGE:
		case USER_EVENT_MESSAGE:
			if (p2pMessageDelegator != null) {
				peerSupportAck = p2pMessageDelegator.routeP2PMessage(message, needAck);
			} else {
				logger.info("p2pMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case GROUP_MESSAGE:
			if (groupMessageDelegator != null) {
				peerSupportAck = groupMessageDelegator.routeGroupMessage((GroupChatMessage) message, needAck);
			} else {
				logger.info("groupMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case SYSTEM_MESSAGE:
			if (adminMessageDelegator != null) {
				peerSupportAck = adminMessageDelegator.routeAdminMessage((SystemMessage) message, needAck);
			} else {
				logger.info("adminMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case ROOM_MESSAGE:
			if (roomMessageDelegator != null) {
				peerSupportAck = roomMessageDelegator.routeRoomMessage((RoomChatMessage) message, needAck);
			} else {
				logger.info("roomMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case TVBOX_MESSAGE:
			if (tvboxMessageDelegator != null) {
				peerSupportAck = tvboxMessageDelegator.routeTVBoxMessage((TVBoxMessage) message, needAck);
			} else {
				logger.info("tvboxMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		case LIVE_BROADCAST_MESSAGE:
			if (liveBroadcastMessageDelegator != null) {
				peerSupportAck = liveBroadcastMessageDelegator.routeLiveBroadcastMessage((LiveBroadcastMessage) message,
						needAck);
			} else {
				logger.info("liveBroadcastMessageDelegator not set. messageId = {}", message.getId());
			}
			break;
		default:
			logger.error("Unknown message type: {}", message.getMessageType().getType());
			break;
		}

		return peerSupportAck;
	}

	// set up ack waiting env for a routed message
	private void setupACKRequestForMessage(ChatMessage message) {
		// the map MUST be set up for needAck messages, otherwise, how do we check whether it's acked or not
		if (message.getMessageType() == ChatMessageType.GROUP_MESSAGE) {
			// Group and system messages with a receiver list get one pending entry per listed id;
			// without a list, only getToUserId() is pending. An empty list or null id stores
			// nothing, so any earlier entry for the id remains.
			List<String> receivers = ((GroupChatMessage) message).getReceivers();
			if (receivers == null) {
				messageAcks.putMessageUID(message, message.getToUserId());
			} else {
				messageAcks.putMessageUIDs(message, receivers);
			}
		} else if (message.getMessageType() == ChatMessageType.SYSTEM_MESSAGE) {
			List<String> receivers = ((SystemMessage) message).getReceivers();
			if (receivers == null) {
				messageAcks.putMessageUID(message, message.getToUserId());
			} else {
				messageAcks.putMessageUIDs(message, receivers);
			}
		} else {
			messageAcks.putMessageUID(message, message.getToUserId());
		}
	}

	// Check to see whether the message has been acked after time elapsed
	private boolean isAckReceived(ChatMessage message) {
		// True once every receiver has acknowledged or the entry was removed, since a missing
		// entry counts as 0.
		return messageAcks.getMessageUIDCount(message.getId()) <= 0;
	}

	// Drop the pending ACK entry of the message
	private void removeACKRequestForMessage(ChatMessage message) {
		messageAcks.removeMessage(message.getId());
	}

	// Prepare the message for resend -- reassemble its receiver list
	private void reasssembleMessageReceivers(ChatMessage message) {
		// reassemble the message as only those who DIDNT send ACK will still be in the ack map
		List<String> receivers = messageAcks.getMessageUIDs(message.getId());
		// For example, a group to A, B and C, where B has acked, becomes [A, C] in set order. When
		// the entry is gone, receivers is null and that null is set, so setupACKRequestForMessage
		// falls back to getToUserId().
		if (message.getMessageType() == ChatMessageType.GROUP_MESSAGE) {
			((GroupChatMessage) message).setReceivers(receivers);
		} else if (message.getMessageType() == ChatMessageType.SYSTEM_MESSAGE) {
			((SystemMessage) message).setReceivers(receivers);
		}
	}

	/**
	 * Runs only for items that reach the end of the loop body. A warning means ack entries exist
	 * while no item is queued to resolve them.
	 */
	private void checkACKLeaking() {
		// periodically check to see if we have too many pending acks (leakage kind of)
		if (outgoingMessages.getSize() == 0 && messageAcks.getSize() > 0) {
			logger.warn("Leaked ACK number: {}", messageAcks.getSize());
		}
	}
}
