package com.fenteria.lib.chat.manager.xmpp;

/**
 * Own code shall add and remove the listener in IChatConnection call backs.
 * 
 */
public interface ILoggerListener {

	/**
	 * Log a packet in its XML representation
	 * 
	 * @param xmlStr
	 */
	public abstract void log2Xml(String xmlStr);
	
	/**
	 * POJO object has been created, in json representation <br>
	 * however, it could contains multiple json objects
	 * 
	 * @param json
	 */
	public abstract void log2PojoJson(String json);
}
