/*
 * Receives encoder output. AacEncoder passes each AAC frame with a ms timestamp and isKeyFrame
 * true, and reports failures as encodeError(-1).
 */
package com.lorvalio.ysmplayer.recorder;

/**
 * Output of AvcEncoder and AacEncoder.
 */
public interface EncodedFrameListener {

	void frameReceived(byte[] data, int dataLen, long timestampMs, boolean isKeyFrame);

	void avcParametersSetsEstablished(byte[] sps, byte[] pps);

	void encodeError(int error);
}
