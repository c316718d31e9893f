/*
 * Specializes the chat API for XMPP. Configuration comes either as separate server settings or as
 * a ready XMPPChatConfiguration. From it, setupManagers builds one XMPPChatConnection, obtains six
 * managers from XMPPChatManagerFactory, and registers this object as listener on the connection
 * and on every manager. Outgoing messages are counted, stored with SENDING status and passed to
 * that connection. A separate HTTP path asks a server for a user's session status and reads it out
 * of the XML reply.
 */
package com.fenteria.lib.chat;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConfiguration;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
import com.fenteria.lib.chat.exception.ChatLibException;
import com.obtazo.library.manager.HttpManger;
import com.fenteria.lib.chat.manager.xmpp.XMPPChatManagerFactory;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.storage.ChatMessageEntityItem;
import com.fenteria.lib.chat.storage.IChatMessageStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatAPI_XMPP extends ChatAPI {
    public static final String RESTFUL_KEY_SESSION_RESSOURCE = "session.ressource";
    public static final String RESTFUL_KEY_SESSION_SESSIONSTATUS = "session.sessionStatus";
    public static final String USER_AUTHED = "Authenticated";

    private static ChatAPI_XMPP xmppChatAPI = null;
    /**
     * The lookbehind and lookahead match only the text between <sessionStatus> and
     * </sessionStatus>, 1 to 100 word characters; for <sessionStatus>Authenticated</sessionStatus>
     * the match is Authenticated, without the tags.
     */
    private static String GETSESSION_REGEX = "(?<=[<]sessionStatus[>])\\w{1,100}(?=[<][/]sessionStatus[>])";
    private static Pattern GETSESSION_PATTERN = Pattern.compile(GETSESSION_REGEX);
    protected XMPPChatConfiguration xmppConfig = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static ChatAPI_XMPP getInstance() {
        if (xmppChatAPI == null) {
            xmppChatAPI = new ChatAPI_XMPP();
        }
        return xmppChatAPI;
    }
    
    /**
     * Reuses an existing configuration object and overwrites only its server and receipt fields.
     * Reply receipts are always enabled and compression always disabled here, whatever the
     * configuration defaults are, while expectAck sets send receipts.
     */
    public boolean init(String hostname, int port, String domain, boolean expectAck, IChatMessageStorage messageStorage) {
        if (xmppConfig == null) {
            xmppConfig = new XMPPChatConfiguration();
        }
        xmppConfig.setServerName(hostname);
        xmppConfig.setServerPort(port);
        xmppConfig.setServerDomain(domain);
        xmppConfig.setReplyReceiptRequestEnabled(true);
        xmppConfig.setSendReceiptRequestEnabled(expectAck);
        xmppConfig.setCompressEnabled(false);
        return super.init(messageStorage);
    }
    
    /**
     * A null config returns false and leaves any earlier configuration in place; otherwise the
     * given object itself is kept, so later changes to it show through getConfiguration.
     */
    public boolean init(XMPPChatConfiguration config, IChatMessageStorage messageStorage) {
        if (config == null) {
            return false;
        }
        this.xmppConfig = config;
        return super.init(messageStorage);
    }
    
    /**
     * The cast holds once setupManagers has stored an XMPPChatConnection in connection.
     */
    public XMPPChatConnection getXMPPChatConnection() {
        return (XMPPChatConnection) connection;
    }
    
    public XMPPChatConfiguration getConfiguration() {
        return xmppConfig;
    }
    
    @Override
    protected boolean setupManagers() {
        // Without a configuration from one of the init methods, no connection or manager is built.
        if (xmppConfig == null) return false;
        
        XMPPChatConnection xmppChatConnection = new XMPPChatConnection(xmppConfig);
        xmppChatConnection.setMessageStorage(messageStorage);
        // Registers this object for the connection's lifecycle callbacks.
        xmppChatConnection.addConnectionListener(this);
        connection = xmppChatConnection;
        
        p2pChatManager = XMPPChatManagerFactory.getP2PChatManagerInstance(connection);
        roomChatManager = XMPPChatManagerFactory.getRoomChatManagerInstance(connection);
        groupChatManager = XMPPChatManagerFactory.getGroupChatManagerInstance(connection);
        adminManager = XMPPChatManagerFactory.getAdminManagerInstance(connection);
        tvboxManager = XMPPChatManagerFactory.getTVBoxManagerInstance(connection);
        liveBroadcastManager = XMPPChatManagerFactory.getLiveBroadcastManagerInstance(connection);
        
        // All six managers must exist; if any is null, no listeners are attached and false is
        // returned, though connection already holds the new connection.
        if (p2pChatManager == null || roomChatManager == null || 
            groupChatManager == null || adminManager == null || 
            tvboxManager == null || liveBroadcastManager == null) {
            logger.error("At least one manager instance is null!");
            return false;
        }
        
        p2pChatManager.setChatListener(this);
        p2pChatManager.setChatEventListener(this);
        roomChatManager.setListener(this);
        groupChatManager.setListener(this);
        adminManager.setListener(this);
        tvboxManager.setListener(this);
        liveBroadcastManager.setListener(this);
        return true;
    }
    
    @Override
    protected void teardownManagers() {
    }

    @Override
    public void sendMessage(ChatMessage message) throws ChatLibException {
        // The attempt is counted and the message stored as SENDING before transmission, so both
        // remain even if the connection's send throws.
        messageSendAttempt.incrementAndGet();
        saveOutgoingMessageToStorageWithStatus(message, null, ChatMessageEntityItem.MESSAGE_STATUS.SENDING);
        getXMPPChatConnection().sendMessage(message);
    }
    
    @Override
    public int getHistoryMessageCount() {
        return getXMPPChatConnection().getHistoryMessageCount();
    }
    
    public boolean isUserOnLine(String userName,String serverURL,String userSessionSecretkey){
    	try {
			Map<String,Object> objectMap = getUserSessionFromOFSerever(userName,serverURL,userSessionSecretkey);
			if(objectMap !=null){
				// Only an exact, case-sensitive Authenticated status counts as online; a null map,
				// a missing or different status, or any exception gives false.
				if(objectMap.get(RESTFUL_KEY_SESSION_SESSIONSTATUS)!=null && objectMap.get(RESTFUL_KEY_SESSION_SESSIONSTATUS).equals(USER_AUTHED)){
					return true;
				}
			}
		} catch (Exception e) {					
			e.printStackTrace();
		}    	
    	return false;
    }
    
    public Map<String,Object> getUserSessionFromOFSerever(String userName,String serverURL,String userSessionSecretkey) throws Exception{
    	  // serverURL is a format string that receives the lower-cased user name, e.g. a pattern
    	  // ending in sessions/%s with user Alice gives sessions/alice. This runs outside the try,
    	  // so a null userName or a bad format throws to the caller.
    	  String url = String.format(serverURL,userName.toLowerCase());
    	  logger.debug("get user session url is {} ",url);
		  try {
			  Map<String,Object> map = new HashMap<String,Object>(2);
			  String xmlString = null;
			  HashMap<String, String> hashMapHeaders = new HashMap<String, String>(2);
			  // The secret key is sent unchanged as the Authorization header value.
			  hashMapHeaders.put("Authorization", userSessionSecretkey);
			  xmlString = HttpManger.getResponseByHttpGet(url, hashMapHeaders);
			  if (xmlString != null && !xmlString.trim().isEmpty()) {
			      Matcher matcher = GETSESSION_PATTERN.matcher(xmlString);
			      // Only the first sessionStatus element is read, and the map then holds that one
			      // entry.
			      if (matcher.find()) {
			          String matchedStr = matcher.group();			         
			          map.put(RESTFUL_KEY_SESSION_SESSIONSTATUS, matchedStr.trim());
			          return map;
			      } 
			  }			 
		  } catch (Exception e) {
			 logger.error(e.getMessage(),e);
		  }
		  // Null means no usable answer: a null or blank body, no sessionStatus match, or an
		  // exception that was logged.
		  return null;
    }
}
