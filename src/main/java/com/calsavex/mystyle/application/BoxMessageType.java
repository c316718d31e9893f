/*
 * Message categories, each pairing an integer code with a text description.
 */
package com.calsavex.mystyle.application;

public enum BoxMessageType {
	
	XPPP_ACCOUNT_NULL(1,"openfile account is null"),
	XMPP_STATE(2,"xmpp state"),
	XMPP_LOGTEXT(3,"logtext"),
	APP_NET(4,"app net state"),
	;
	
	private int value;
	private String decipher;
	
	private BoxMessageType(int v,String d){
		value = v;
		decipher = d;
	}
	
	/**
	 * Linear scan over all constants, e.g. 3 gives XMPP_LOGTEXT; an unknown code returns null. It
	 * is an instance method, so a constant is needed to call it.
	 */
	public BoxMessageType getBoxMessageType(int type) {
		for (BoxMessageType boxMessageType : values()) {
			if (boxMessageType.value == type) {
				return boxMessageType;
			}
		}
		return null;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Setters change the shared enum constant for the whole process.
	 */
	public void setValue(int value) {
		this.value = value;
	}


	public String getDecipher() {
		return decipher;
	}


	public void setDecipher(String decipher) {
		this.decipher = decipher;
	}



	
}
