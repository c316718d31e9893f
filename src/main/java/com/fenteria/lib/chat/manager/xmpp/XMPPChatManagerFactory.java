/*
 * Creates the XMPP-backed manager for each abstract manager type on a given connection. Each
 * method checks that the connection is an XMPPChatConnection and constructs a new manager on it.
 * Any other connection, including null, yields null, so callers must check the result.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.IChatConnection;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.manager.AdminManager;
import com.fenteria.lib.chat.manager.ChatHistoryManager;
import com.fenteria.lib.chat.manager.GroupChatManager;
import com.fenteria.lib.chat.manager.LiveBroadcastChatManager;
import com.fenteria.lib.chat.manager.P2PChatManager;
import com.fenteria.lib.chat.manager.RoomChatManager;
import com.fenteria.lib.chat.manager.TVBoxChatManager;

/**
 * Factory of XMPP chat managers; returns null for non-XMPP connections
 */
public class XMPPChatManagerFactory {

	/**
	 * Every call builds a new manager, and construction registers it as a connection listener, so
	 * calling twice leaves two registered managers rather than returning a shared one.
	 */
	public static ChatHistoryManager getHistoryManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPMessageHistoryManager((XMPPChatConnection) con) : null;
	}
	
	/**
	 * Constructing an admin manager also adds a Smack packet listener, so each extra instance
	 * receives the same incoming admin packets.
	 */
	public static AdminManager getAdminManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPAdminManager((XMPPChatConnection) con) : null;
	}
	
	public static GroupChatManager getGroupChatManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPGroupChatManager((XMPPChatConnection) con) : null;
	}
	
	public static P2PChatManager getP2PChatManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPP2PChatManager((XMPPChatConnection) con) : null;
	}
	
	public static RoomChatManager getRoomChatManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPRoomChatManager((XMPPChatConnection) con) : null;
	}
	
	public static TVBoxChatManager getTVBoxManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPTVBoxChatManager((XMPPChatConnection) con) : null;
	}
	
	public static LiveBroadcastChatManager getLiveBroadcastManagerInstance(IChatConnection con) {
		return (con instanceof XMPPChatConnection) ? new XMPPLiveBroadcastChatManager((XMPPChatConnection) con) : null;
	}
	
}
