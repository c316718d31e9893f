package com.fenteria.lib.chat.manager.listener;

import com.fenteria.lib.chat.message.ChatMessage;

import java.util.List;

/**
 * This is the callback interface for offline message requests. The count and list callbacks fire
 * only on success. The clear callback also reports failure, through its boolean argument.
 */
public interface IChatHistoryManagerListener {

	/**
	 * Receive the offline count from server.
	 * 
	 * this method is called only when successfully get offline message count
	 * 
	 * @param offlineCount of offline messages
	 */
	public void onReceiveHistoryMessageCount(int offlineCount);

	/**
	 * Receive history messages sent from server
	 * 
	 * History messages are sent as normal chat packet from server, in the above packet, there is a center part list which contains offline messages,<br>
	 * where in each message there are offlineId and message contents.
	 * 
	 * this method is called only when successfully get offline messages
	 * 
	 * @param chatMessageList list of history message, never contains null object 
	 * @param offlineMessageCount count of offline messages
	 */
	public void onReceiveHistoryMessages(List<ChatMessage> chatMessageList, int offlineMessageCount);

	/**
	 * all offline messages are cleared
	 * 
	 * @param success status of the clear operation
	 */
	public void onClearHistoryMessageStatus(boolean success);
}
