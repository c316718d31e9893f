/*
 * Callbacks for each raw line received and for the connection ending.
 */
package com.fenteria;

public interface TcpListener {
	public void onTcpResponse(String response);
	public void onTcpDisconnected();
}
