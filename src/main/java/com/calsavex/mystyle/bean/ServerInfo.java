/*
 * Holds a server's name, address and host, all fixed when it is built, plus a ping text that is
 * the only field changed afterwards.
 */
package com.calsavex.mystyle.bean;

/**
 * One server row of the status screen; pingInfo stays null until measured.
 */
public class ServerInfo {
	private String serverName;
	private String serverAddress;
	private String serverHost;
	private String pingInfo;

	public ServerInfo(String serverName, String serverAddress, String serverHost) {
		this.serverName = serverName;
		this.serverAddress = serverAddress;
		this.serverHost = serverHost;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getPingInfo() {
		return pingInfo;
	}

	/**
	 * Stores the text as given; nothing here parses or checks it, and passing null puts the row
	 * back to unmeasured.
	 */
	public void setPingInfo(String pingInfo) {
		this.pingInfo = pingInfo;
	}
}
