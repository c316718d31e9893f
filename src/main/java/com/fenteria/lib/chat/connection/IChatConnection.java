/*
 * Contract for a chat transport: connecting, logging in with a user name, password and resource,
 * logging out, and disconnecting optionally asynchronously. It also exposes connection state, the
 * outgoing message worker, and registration of lifecycle listeners.
 */
package com.fenteria.lib.chat.connection;

import com.fenteria.lib.chat.exception.ChatLibException;
import com.fenteria.lib.chat.worker.OutgoingMessageWorker;

public interface IChatConnection {
    public void connect() throws ChatLibException;
    
    public void login(String userName, String password, String resource) throws ChatLibException;
    
    public void logout() throws ChatLibException;
    
    public void disconnect(boolean async) throws ChatLibException;
    
    public boolean isConnected();
    
    public OutgoingMessageWorker getOutgoingMessageWorker();
    
    public void addConnectionListener(IChatConnectionListener listener);
    
    public void removeConnectionListener(IChatConnectionListener listener);
}
