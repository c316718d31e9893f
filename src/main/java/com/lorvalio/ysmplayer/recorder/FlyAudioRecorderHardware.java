/*
 * Feeds the recorder's PCM chunks into an AacEncoder instead of the data receiver, and passes the
 * encoded frames that come back to the receiver. The receiver must also implement
 * IFlyMediaCompressedDataReceiver, or the cast in the constructor throws. startRecording opens a
 * fixed test.aac path under external storage before capture begins and closes the encoder if
 * capture fails to start. Encoder errors stop recording and post a status through the inherited
 * Handler.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

public class FlyAudioRecorderHardware extends FlyAudioRecorder implements EncodedFrameListener {
	private static String TAG = FlyAudioRecorderHardware.class.getName();
	
	private AacEncoder aacEncoder = new AacEncoder();
	private IFlyMediaCompressedDataReceiver compressedDataReceiver = null;

	public FlyAudioRecorderHardware(Handler messageHandler,
			IFlyMediaDataReceiver dataReceiver) {
		super(messageHandler, dataReceiver);
		compressedDataReceiver = (IFlyMediaCompressedDataReceiver)dataReceiver;
	}

	@Override
	public boolean initRecorder() {
		boolean ret = false;
		if(super.initRecorder()){
			if(!aacEncoder.initWriter()){
				Log.e(TAG, "AAC encoder init failed!");
				ret = false;
			}else{
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean startRecording() {
		boolean ret = false;
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/AudioMixEngineDemo/";
		String filename = path + "test.aac";
		if (!aacEncoder.open(filename)) {
			Log.e(TAG, "AAC encoder open file failed!");
			ret = false;
		}else{
			ret = super.startRecording();
			if (!ret) {
				aacEncoder.close();
			}
		}
		return ret;
	}
	
	@Override
	public void stopRecording() {
		aacEncoder.close();
		super.stopRecording();
	}
	
	@Override
	protected void sendDataToEncoder(byte[] buff, int length) {
		// The length is not passed on; the whole array is offered, which matches what run() sends,
		// because it only sends full chunks.
		aacEncoder.offerEncoder(buff);
	}

	@Override
	public void frameReceived(byte[] outData, int size,
			long pts, boolean isKeyFrame) {
		compressedDataReceiver.onRecvCompressedAudioData(outData, size, pts);
	}

	@Override
	public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
		Log.w(TAG, String.format("avcParametersSetsEstablished: should not receive this!"));
	}

	@Override
	public void encodeError(int errorCode) {
		// Stopping first closes the encoder and asks the loop to end before the status is posted.
		stopRecording();
		Log.e(TAG, String.format("encodeError: 0x%x(%d)", errorCode, errorCode));
		notifyStatusChange(3, -10);
	}
}
