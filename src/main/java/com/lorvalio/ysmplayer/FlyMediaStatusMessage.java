package com.lorvalio.ysmplayer;

/**
 * Payload of every status message the engine parts post to their owner's Handler.
 * Sender ids: 1 video recorder, 2 audio recorder, 3 publisher, 12 audio player, 13 receiver,
 * 14 mixer. Types: 1 start, 2 stop, 3 error, 4 pause, 5 resume, 6 first data, 7 encoder ready.
 */
public class FlyMediaStatusMessage {

	private final int senderId;
	private int messageType = 0;
	private int intValue = 0;
	private String strValue = null;

	public FlyMediaStatusMessage(int senderId) {
		this.senderId = senderId;
	}

	public int getSenderId() {
		return senderId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public String getStrValue() {
		return strValue;
	}

	@Override
	public String toString() {
		return "FlyMediaStatusMessage[sender=" + senderId + ", type=" + messageType
				+ ", int=" + intValue + ", str=" + strValue + "]";
	}
}
