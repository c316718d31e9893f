package com.lorvalio.ysmplayer.recorder;

/**
 * Sink that also takes encoded data from the hardware encoders. Timestamps are in ms.
 */
public interface IFlyMediaCompressedDataReceiver extends IFlyMediaDataReceiver {

	void onRecvCompressedVideoData(byte[] data, int len, long pts, boolean isKeyFrame);

	void onRecvCompressedAudioData(byte[] data, int len, long pts);

	// H.264 SPS and PPS
	void onRecvConfigurationData(byte[] sps, int spsLen, byte[] pps, int ppsLen);
}
