package com.calsavex.serialeffectlib;

public interface DeviceManagerListener {
	/**
	 * Runs on the reader thread; only data[0..datalen) is valid.
	 */
	public void onReceiveData(byte[] data, int datalen);
}
