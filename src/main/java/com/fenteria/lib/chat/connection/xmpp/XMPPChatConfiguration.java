/*
 * Mutable settings holder for an XMPP chat connection: server address and domain, reconnect and
 * compression switches, delivery-receipt options, message resend limits and a ping interval. Each
 * setting is read and written through a getter and setter pair with no validation, so any value
 * given is stored as is.
 */
package com.fenteria.lib.chat.connection.xmpp;

public class XMPPChatConfiguration {
    /**
     * Server name and domain stay null, and the port 0, until set.
     */
    private String serverName = null;
    private int serverPort = 0;
    private String serverDomain = null;
    private boolean autoReconnectEnabled = true;
    /**
     * Defaults to true, but ChatAPI_XMPP's hostname-based init sets it to false.
     */
    private boolean compressEnabled = true;
    /**
     * Off by default; the hostname-based init copies its expectAck argument here.
     */
    private boolean sendReceiptRequestEnabled = false;
    /**
     * On by default, and the hostname-based init also forces it on.
     */
    private boolean replyReceiptRequestEnabled = true;
    /**
     * Resend defaults: up to 3 resends with an interval of 5000, written as 5 * 1000; this class
     * fixes no unit for it.
     */
    private int maxMessageResendCount = 3;
    private int messageResendInterval = 5 * 1000;
    /**
     * Defaults to 0 and is stored exactly as given.
     */
    private int pingServerInterval = 0;
    
    public String getServerName() {
        return serverName;
    }
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
    public int getServerPort() {
        return serverPort;
    }
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    public String getServerDomain() {
        return serverDomain;
    }
    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }
    public boolean isAutoReconnectEnabled() {
        return autoReconnectEnabled;
    }
    public void setAutoReconnectEnabled(boolean autoReconnectEnabled) {
        this.autoReconnectEnabled = autoReconnectEnabled;
    }
    public boolean isCompressEnabled() {
        return compressEnabled;
    }
    public void setCompressEnabled(boolean compressEnabled) {
        this.compressEnabled = compressEnabled;
    }
    public boolean isSendReceiptRequestEnabled() {
        return sendReceiptRequestEnabled;
    }
    public void setSendReceiptRequestEnabled(boolean sendReceiptRequestEnabled) {
        this.sendReceiptRequestEnabled = sendReceiptRequestEnabled;
    }
    public boolean isReplyReceiptRequestEnabled() {
        return replyReceiptRequestEnabled;
    }
    public void setReplyReceiptRequestEnabled(boolean replyReceiptRequestEnabled) {
        this.replyReceiptRequestEnabled = replyReceiptRequestEnabled;
    }
    public int getMaxMessageResendCount() {
        return maxMessageResendCount;
    }
    public void setMaxMessageResendCount(int maxMessageResendCount) {
        this.maxMessageResendCount = maxMessageResendCount;
    }
    public int getMessageResendInterval() {
        return messageResendInterval;
    }
    public void setMessageResendInterval(int messageResendInterval) {
        this.messageResendInterval = messageResendInterval;
    }
    public int getPingServerInterval() {
        return pingServerInterval;
    }
    public void setPingServerInterval(int pingServerInterval) {
        this.pingServerInterval = pingServerInterval;
    }
}
