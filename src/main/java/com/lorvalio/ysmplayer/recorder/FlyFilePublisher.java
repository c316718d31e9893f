/*
 * Java side of a native writer from the audiomixer library. It creates a native publisher handle,
 * pushes the stored codec settings to it and opens a file, then forwards raw and encoded audio and
 * video to native calls keyed by that handle. The calls go in the order initPublisher, optionally
 * setCodecInfo, startPublish, the data calls, stopPublish and destroyPublisher. Video data is
 * dropped while isStart is false, but raw audio is forwarded regardless.
 */
package com.lorvalio.ysmplayer.recorder;

import android.util.Log;

public class FlyFilePublisher implements IFlyMediaCompressedDataReceiver {
	private static String TAG = FlyFilePublisher.class.getName();
	
	/**
	 * -1 means no native handle; set from n_CreatePublisher and reset by destroyPublisher.
	 */
	private int publisherId = -1;

	private int sampleRate = 44100;
	private int numChannels = 2;
	private int videoWidth = 320;
	private int videoHeight = 240;
	private int frameRate = 20;
	private int videoQuality = 6;

	/**
	 * At the default 20 fps, 60 frames puts a key frame every 3 seconds.
	 */
	private int keyFrameInterval = 60;		//关键帧间隔帧数，即间隔多少帧关键帧

	private boolean isStart = false;
	/**
	 * Readiness latches: once the native side reports it can write, these stay true until
	 * stopPublish, so later checks skip the native query.
	 */
	private boolean dataFlowStart = false;
	private boolean videoDataFlowStart = false;

	public FlyFilePublisher() {
		super();
	}

	public boolean initPublisher(int type) {
		publisherId = n_CreatePublisher(type);
		if (publisherId < 0) {
			Log.i(TAG, "n_CreatePublisher return: " + publisherId);
			return false;
		}
		return true;
	}

	public boolean destroyPublisher() {
		n_DestroyPublisher(publisherId);
		publisherId = -1;
		return true;
	}

	/** 获取推流器的Pts */
	public long getWriterAudioPts() {
		return n_GetWriterAudioPts(publisherId);
	}

	/** 将Video流的开始时间返回给上层 */
	@Override
	public long getVideoStartTime() {
		// The native value is divided by 1000 before it is returned.
		return n_GetVideoStartTime(publisherId)/1000;
	}

	/** 获取当前视频发送的帧率 */
	public int getVideoFps() {
		return n_GetFps(publisherId);
	}
	
	/** 获取当前发送的带宽 */
	public double getBW() {
		return n_GetBandwidth(publisherId);
	}
	
	/** 设置音频码率 */
	public void setAudioBitrate(int bitrate) {
		n_SetAudioBitrate(publisherId, bitrate);
	}

	/** 设置编码参数 */
	public void setCodecInfo(int rate, int channels, int width, int height, int fps, int keyFrame, int quality) {
		this.sampleRate = rate;
		this.numChannels = channels;
		this.videoHeight = height;
		this.videoWidth = width;
		this.frameRate = fps;
		this.keyFrameInterval = keyFrame;
		this.videoQuality = quality;
	}
	
	/** 设置写入标志位 */
	public void setWriteFlag(int flag) {
		n_SetWriteFlag(publisherId, flag) ;
	}
	
	/** 设置音频忽略的字节数 **/
	public void setAudioIgnoreBytes(int bytes) {
		n_SetAudioIgnoreBytes(publisherId, bytes) ;
	}

	/**
	 *打开输出文件并开始写入
	 *
	 * **/
	public boolean startPublish(String url) {
		boolean ret = true;
		if (null == url) {
			return false;
		}
		// The settings are pushed before the file is opened, with the final flag fixed at true.
		n_SetCodecInfo(publisherId, sampleRate, numChannels, videoWidth, videoHeight,
				frameRate, keyFrameInterval, true);
		n_SetVideoQuality(publisherId, videoQuality);

		int configOpenRlt = n_OpenFile(publisherId, url);
		// A nonzero result fails the start and leaves isStart false, so the video calls keep
		// dropping data.
		if (0 != configOpenRlt) {
			Log.e(TAG, "ConnectToServer failed: " + configOpenRlt);
			return false;
		}
		isStart = true;
		return ret;
	}

	/** 停止推流 */
	public void stopPublish() {
		n_CloseFile(publisherId);
		// Resetting the latches means a later start must query the native side's readiness again.
		isStart = false;
		dataFlowStart = false;
		videoDataFlowStart = false;
	}
	
	/** 暂停推流，不会关流 */
	public void pause() {
		n_Pause(publisherId);
	}
	
	/** 重新开始推流 */
	public void resume(long timestamp) {
		n_Resume(publisherId, timestamp);
	}

	@Override
	public void onRecvAudioData(byte[] buff, int length) {
		n_SendAudioData(publisherId, buff, length);
	}

	@Override
	public void onRecvVideoData(byte[] dataY, byte[] dataU, byte[] dataV,
			int length, int axisY) {
		if (isStart) {
			n_SendVideoData(publisherId, dataY, dataU, dataV, length, axisY);
		}
	}

	@Override
	public void onRecvVideoDataNV21(byte[] nv12Data, int stride, int scanline,
			boolean bMirror, int displayOrientation) {
		if (isStart) {
			n_SendVideoDataNV21(publisherId, nv12Data, stride, scanline, bMirror,
					displayOrientation);
		}
	}
	
	@Override
	public void onRecvVideoDataRGBA(byte[] rgbData, int width, int height, boolean bMirror, int displayOrientation) {
		if (isStart) {
			// Only pixel counts are compared, so a 240x320 frame passes against a 320x240 setting.
			if (videoWidth*videoHeight != width*height) {
				Log.e(TAG, "onRecvVideoDataRGBA: scale not implemented!");
			}
			else {
				n_SendVideoDataRGBA(publisherId, rgbData, width, height, displayOrientation, bMirror);
			}
		}
	}

	@Override
	public boolean canReceiveData() {
		// After the first true from n_CanWrite the answer is latched; before startPublish it is
		// always false.
		boolean ret = false;
		if (dataFlowStart) {
			ret = true;
		} else if (isStart) {
			dataFlowStart = n_CanWrite(publisherId);
			ret = dataFlowStart;
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean canReceiveVideoData() {
		// Same latch as canReceiveData, kept separately for video through n_CanWriteVideo.
		boolean ret = false;
		if (videoDataFlowStart) {
			ret = true;
		} else if (isStart) {
			videoDataFlowStart = n_CanWriteVideo(publisherId);
			ret = videoDataFlowStart;
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onRecvCompressedVideoData(byte[] h264Content, int readSize,
			long pts, boolean isKeyFrame) {
		if (isStart) {
			n_WriteCompressedVideoData(publisherId, h264Content, readSize, pts, isKeyFrame);
		}
	}

	@Override
	public void onRecvCompressedAudioData(byte[] aacContent, int readSize, long pts) {
		Log.e(this.toString(), "onRecvCompressedAudioData not implemented!");
	}

	@Override
	public void onRecvConfigurationData(byte[] spsData, int spsSize,
			byte[] ppsData, int ppsSize) {
		if (isStart) {
			n_WriteH264VideoHead(publisherId, spsData, spsSize, ppsData, ppsSize);
		}
	}

	static {
		// A failure to load is only logged, and the native methods below would then throw
		// UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("audiomixer");
		} catch (Throwable e) {
			Log.i(TAG, "loadLibrary failed: " + e.getMessage());
		}
	}

	/**
	 * Each native call after this one takes the handle returned here as its id.
	 */
	private native int n_CreatePublisher(int type);

	private native void n_DestroyPublisher(int id);

	private native int n_OpenFile(int id, String name);

	private native void n_CloseFile(int id);

	private native void n_Pause(int id);

	private native void n_Resume(int id, long timestamp);

	private native void n_SendAudioData(int id, byte[] buff, int length);

	private native void n_SendVideoData(int id, byte[] dataY, byte[] dataU,
			byte[] dataV, int length, int axisY);

	private native void n_SendVideoDataNV21(int id, byte[] nv21Data, int stride,
			int scanline, boolean bMirror, int displayOrientation);
	
	private native void n_SendVideoDataRGBA(int id, byte[] rgbData, int width, int height,
			int displayOrientation, boolean bMirror);

	private native boolean n_CanWrite(int id);

	private native double n_GetBandwidth(int id);

	private native void n_SetCodecInfo(int id, int sampleRate, int numChannels,
			int width, int height, int frameRate, int keyFrameInterval, boolean rotate);

	private native void n_SetWriteFlag(int id, int flag);

	private native boolean n_CanWriteVideo(int id);

	private native void n_WriteCompressedVideoData(int id, byte[] data,
			int size, long pts, boolean isKeyframe);

	private native void n_WriteH264VideoHead(int id, byte[] spsData,
			int spsSize, byte[] ppsData, int ppsSize);

	private native void n_SetAudioIgnoreBytes(int id, int bytes);

	private native long n_GetWriterAudioPts(int id);

	private native long n_GetVideoStartTime(int id);

	private native void n_SetVideoQuality(int id, int videoquality);

	private native int n_GetFps(int id);

	private native void n_SetAudioBitrate(int id, int bitrate);
	
};
