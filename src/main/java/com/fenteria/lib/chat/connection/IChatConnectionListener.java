package com.fenteria.lib.chat.connection;

/**
 * Callbacks for connection lifecycle events: connect, login, logout, kick, disconnect and
 * reconnect.
 */
public interface IChatConnectionListener {
	public void onConnected();

	public void onLogin();

	public void onLogout();

	public void onKicked();

	public void onDisconnected();

	public void onReconnect();
}
