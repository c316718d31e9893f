package com.lorvalio.ysmplayer.recorder;

/**
 * Sink of captured media: PCM from the audio recorder, raw frames from the video recorders.
 */
public interface IFlyMediaDataReceiver {

	// 16-bit PCM, len bytes
	void onRecvAudioData(byte[] data, int len);

	// I420 planes
	void onRecvVideoData(byte[] y, byte[] cb, byte[] cr, int w, int h);

	void onRecvVideoDataNV21(byte[] data, int w, int h, boolean mirror, int rotation);

	void onRecvVideoDataRGBA(byte[] rgba, int w, int h, boolean mirror, int rotation);

	boolean canReceiveData();

	boolean canReceiveVideoData();

	// Wall-clock start of the video stream in ms, <= 0 until the codecs are initialised
	long getVideoStartTime();
}
