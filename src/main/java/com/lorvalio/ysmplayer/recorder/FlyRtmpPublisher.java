/*
 * Streams audio and video to an RTMP server, or saves them to a file, by forwarding each call to a
 * native publisher selected by an integer id. The caller creates the publisher with initPublisher,
 * optionally stores codec settings, then calls startPublish, which splits the URL into host, port,
 * application and stream before connecting. Native events pass through publisherEventCallback into
 * onConnect, onDisconnect or onError, which report status through the supplied Handler. Incoming
 * frames from the IFlyMediaCompressedDataReceiver callbacks go to native code, and most of them
 * are dropped unless isStart is set.
 */
package com.lorvalio.ysmplayer.recorder;

import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

public class FlyRtmpPublisher implements com.lorvalio.ysmplayer.recorder.IFlyMediaCompressedDataReceiver
{
	/**
	 * Holds the id returned by n_CreatePublisher, or -1 when no publisher exists; every native
	 * call receives this value.
	 */
	private int publisherId = -1;
	/**
	 * These defaults stay in effect until setCodecInfo or initPublisher replaces them, and they
	 * reach native code only inside startPublish.
	 */
	private int sampleRate = 11025, numChannels = 1;
	private int videoWidth = 320, videoHeight = 240;
	private int frameRate = 15, keyFrameInterval = 30;
	private boolean isConnected = false;
	/**
	 * Set only after a successful n_ConnectToServer and cleared by stopPublish; it gates the video
	 * and configuration callbacks as well as canReceiveData and canReceiveVideoData.
	 */
	private boolean isStart = false;
	private android.os.Handler messageHandler = null;
	/**
	 * Event codes compared against the evt argument of publisherEventCallback.
	 */
	private static final int PUBLISHER_DISCONNECT = 0;
	private static final int PUBLISHER_CONNECT = 1;
	private static final int PUBLISHER_START = 2;
	private static final int PUBLISHER_STOP = 3;
	private static final int PUBLISHER_ERROR = 4;

	/**
	 * A load failure is only logged, so the class still loads, and the first native call will then
	 * throw UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary("audiomixer");
		}
		catch(Throwable e)
		{
			Log.i("FlyRtmpPublisher", "loadLibrary failed: "+e.getMessage());
		}
	}

	public FlyRtmpPublisher(android.os.Handler h)
	{
		super();
		messageHandler = h;
	}
	
	private void publisherEventCallback(int evt, int val)
	{
		Log.i(this.toString(), "Got me: "+ evt + " " + val);
		
		// For START and STOP the code only logs, and val is used only in the ERROR case.
		switch(evt)
		{
		case PUBLISHER_CONNECT: onConnect(); break;
		case PUBLISHER_DISCONNECT: onDisconnect(); break;
		case PUBLISHER_ERROR: onError(val); break;
		case PUBLISHER_START: Log.i(this.toString(), "Event: PUBLISHER_START"); break;
		case PUBLISHER_STOP: Log.i(this.toString(), "Event: PUBLISHER_STOP"); break;
		default: Log.w(this.toString(), "Unhandled Publisher event: "+evt); break;
		}
	}

	public boolean initPublisher(int sampleRate)
	{
		// Destroys any earlier publisher first, so calling this twice does not leave the first
		// native instance allocated.
		if(publisherId >= 0)
		{
			n_DestroyPublisher(publisherId);
		}

		publisherId = n_CreatePublisher();
		// If creation fails, the old publisher is already gone and publisherId keeps the negative
		// result.
		if(publisherId < 0)
		{
			Log.i(this.toString(), "n_CreatePublisher return: "+publisherId);
			return false;
		}
		else
		{
			// Stored without the positive check that setCodecInfo applies.
			this.sampleRate = sampleRate;
			return true;
		}
	}

	public boolean destroyPublisher()
	{
		n_DestroyPublisher(publisherId);
		// Resetting to -1 keeps a later initPublisher from destroying this id a second time.
		publisherId = -1;
		return true;
	}

	public int getVideoFps()
	{
		return n_GetFps(publisherId);
	}
	
	public double getBW()
	{
		return n_GetBandwidth(publisherId);
	}
	
	public void setVideoQuality(int qualityLevel)
	{
		n_SetVideoQuality(publisherId, qualityLevel);
	}
	
	public void setAudioBitrate(int bitrate)
	{
		n_SetAudioBitrate(publisherId, bitrate);
	}
	
	/**
	 * Only stores values; a zero or negative argument keeps the previous setting. For example,
	 * setCodecInfo(0, 2, 640, 480, 0, 0) changes only channels, width and height, and everything
	 * is sent to native code at the next startPublish.
	 */
	public void setCodecInfo(int sampleRate, int numChannels,
			int videoWidth, int videoHeight, int frameRate, int keyFrameInterval)
	{
		if(sampleRate > 0)
		{
			this.sampleRate = sampleRate;
		}
		if(numChannels > 0)
		{
			this.numChannels = numChannels;
		}
		if(videoHeight > 0)
		{
			this.videoHeight = videoHeight;
		}
		if(videoWidth > 0)
		{
			this.videoWidth = videoWidth;
		}
		if(frameRate > 0)
		{
			this.frameRate = frameRate;
		}
		if(keyFrameInterval > 0)
		{
			this.keyFrameInterval = keyFrameInterval;
		}
	}
	
	public void setHardwareEncoding(boolean hardwareEncoding)
	{
		n_SetHardwareEncoding(publisherId, hardwareEncoding);
	}

	public void muteAudio(boolean mute)
	{
		n_MuteAudio(publisherId, mute);
	}

	public void muteVideo(boolean mute)
	{
		n_MuteVideo(publisherId, mute);
	}
	
	public boolean startPublish(String rtmpUrl)
	{
		if(rtmpUrl == null)
		{
			return false;
		}
		String[] splittedStr = rtmpUrl.split("/");
		if(splittedStr.length < 5)
		{
			Log.e(this.toString(), "RTMP URL not correct: "+rtmpUrl);
			return false;
		}

		Log.i(this.toString(), "RTMP URL: "+rtmpUrl);
		String strHost = splittedStr[2], strStream = splittedStr[splittedStr.length-1];
		String strApp = splittedStr[3];
		// Joins every segment between the application and the stream, so the application name may
		// contain slashes.
		for(int i = 4; i < splittedStr.length-1; i++)
		{
			strApp += "/" + splittedStr[i];
		}
		splittedStr = strHost.split(":");
		int hostPort = 1935;
		// Without a colon the port stays 1935. If the text after the colon is not a number, the
		// host is still cut at the colon and the port falls back to 1935.
		if(splittedStr.length > 1)
		{
			strHost = splittedStr[0];
			try
			{
				hostPort = Integer.parseInt(splittedStr[1]);
			}
			catch(NumberFormatException e)
			{
			}
		}

		// The stored codec settings and the disabled bandwidth limit are applied before
		// connecting, so setCodecInfo calls made after this point do not affect this session.
		n_SetCodecInfo(publisherId, sampleRate, numChannels,
				videoWidth, videoHeight, frameRate, keyFrameInterval);
		
		n_SetEnableBandwidthLimit(publisherId, false);
		int ret = n_ConnectToServer(publisherId, strHost, hostPort,
				strApp, strStream);
		// On failure isStart stays false, so frames keep being dropped.
		if(ret != 0)
		{
			Log.e(this.toString(), "ConnectToServer failed: "+ret);
			return false;
		}

		isStart = true;
		return true;
	}
	
	private void notifyStatusChange(int msgType, int intValue)
	{
		if(messageHandler != null)
		{
			// Each message carries the type and value given here; onConnect, onDisconnect and
			// onError use types 1, 2 and 3.
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(3);
			stMessage.setMessageType(msgType);
			stMessage.setIntValue(intValue);

			// Delivery happens on the Handler's own thread, not on the caller's.
			android.os.Message msg = messageHandler.obtainMessage();
			msg.obj = stMessage;
			messageHandler.sendMessage(msg);
		}
	}
	
	public void stopPublish()
	{
		// Does nothing unless startPublish succeeded, so a second call does not disconnect again.
		if(isStart)
		{
			isConnected = false;
			isStart = false;
			n_DisConnectFromServer(publisherId);
		}
	}
	
	public boolean startSaveToFile(String fileName)
	{
		return n_StartSaveToFile(publisherId, fileName);
	}
	
	public void stopSaveToFile()
	{
		n_StopSaveToFile(publisherId);
	}
	
	public boolean isSavingToFile()
	{
		return n_IsSavingToFile(publisherId);
	}
	
	public boolean pause()
	{
		return n_PauseSavingToFile(publisherId);
	}
	
	public boolean resume()
	{
		return n_ResumeSavingToFile(publisherId);
	}
	
	
	/** 
	 * Messages from native code
	 */
	private void onConnect()
	{
		Log.i(this.toString(), "Event: onConnect");
		// Sending starts only after the connect event. A nonzero result is reported as type 3 with
		// that code, and isConnected stays false.
		int ret = n_StartSendingThread(publisherId);
		if(ret != 0)
		{
			notifyStatusChange(3, ret);
		}
		else
		{
			isConnected = true;
			
			notifyStatusChange(1, 0);
		}
	}

	private void onDisconnect()
	{
		Log.i(this.toString(), "Event: onDisconnect");

		isConnected = false;
		
		notifyStatusChange(2, 0);
	}

	private void onError(int errCode)
	{
		Log.i(this.toString(), "Event: onError " + errCode);
		notifyStatusChange(3, errCode);
	}

	@Override
	public void onRecvAudioData(byte[] data, int len)
	{
		// Unlike the video paths, audio is not gated by isStart and is forwarded even before
		// publishing starts.
		n_SendAudioData(publisherId, data, len);
	}

	@Override
	public void onRecvVideoData(byte[] Y, byte[] Cb, byte[] Cr, int w, int h)
	{
		if(isStart)
		{
			// Frames that match the configured size pass straight through; with the 320x240
			// defaults, a 640x480 frame goes through the scaling call instead.
			if(videoWidth == w && videoHeight == h)
			{
				n_SendVideoData(publisherId, Y, Cb, Cr, w, h);
			}
			else
			{
				n_SendVideoDataWithScale(publisherId, Y, Cb, Cr, w, h, videoWidth, videoHeight);
			}
		}
	}

	@Override
	public void onRecvVideoDataNV21(byte[] data, int w, int h, boolean mirror,
									int rotation)
	{
		Log.e(this.toString(), "onRecvVideoDataNV21 not implemented!");
	}

	@Override
	public boolean canReceiveData()
	{
		return isStart;
	}

	@Override
	public boolean canReceiveVideoData()
	{
		return isStart;
	}
	
	@Override
	public long getVideoStartTime()
	{
		// Integer division truncates the native value; for example 2999 becomes 2.
		return n_GetVideoStartTime(publisherId)/1000;
	}

	@Override
	public void onRecvVideoDataRGBA(byte[] data, int w, int h, boolean mirror,
			int rotation)
	{
		if(isStart)
		{
			// Only the pixel count is compared, so a 240x320 frame matches a 320x240 setting
			// (76800 each) and is sent with its rotation and mirror flags instead of being
			// rejected.
			if(videoWidth*videoHeight == w*h)
			{
				n_SendVideoDataRGBA(publisherId, data, w, h, rotation, mirror);
			}
			else
			{
				Log.e(this.toString(), "onRecvVideoDataRGBA: scale not implemented!");
			}
		}
	}
	
	
	@Override
	public void onRecvCompressedVideoData(byte[] data, int len,
			long presentationTimeUs, boolean isKeyFrame)
	{
		if(isStart)
		{
			n_SendCompressedVideoData(publisherId, data, len, presentationTimeUs, isKeyFrame);
		}
	}

	@Override
	public void onRecvCompressedAudioData(byte[] data, int len, long presentationTimeUs)
	{
		Log.e(this.toString(), "onRecvCompressedAudioData not implemented!");
	}
	
	@Override
	public void onRecvConfigurationData(byte[] csd0, int csd0Len, byte[] csd1, int csd1Len)
	{
		if(isStart)
		{
			// Codec configuration data that arrives before startPublish succeeds is discarded, not
			// buffered.
			n_SendH264VideoHead(publisherId, csd0, csd0Len, csd1, csd1Len);
		}
	}

	/**
	 * Creates a new uninitialized publisher, returns the ID of the new publisher
	 */
	private native int n_CreatePublisher( );
	/**
	 * Deallocates a publisher
	 */
	private native int n_DestroyPublisher(int id);
	/**
	 * Connects to the server.
	 */
	private native int n_ConnectToServer(int id, String host, int port,
			String application, String stream);

	/**
	 * Disconnects from server.
	 */
	private native void n_DisConnectFromServer(int id);

	/**
	 * Call it after the connection has been established
	 */
	private native int n_StartSendingThread(int id);

	private native int n_GetFps(int publisherId);

	private native long n_GetVideoStartTime(int publisherId);

	private native double n_GetBandwidth(int id);

	private native void n_SetCodecInfo(int id, int sampleRate, int numChannels,
			int videoWidth, int videoHeight, int frameRate, int keyFrameInterval);

	private native void n_MuteAudio(int id, boolean mute);
	private native void n_MuteVideo(int id, boolean mute);
	private native void n_SetHardwareEncoding(int id, boolean hardwareEncoding);
	private native void n_SetVideoQuality(int id, int videoQuality);
	private native void n_SetAudioBitrate(int id, int audioBitrate);
	private native void n_SetEnableBandwidthLimit(int id, boolean enableBandwidthLimit);
	
	private native boolean n_StartSaveToFile(int id, String filename);
	private native int n_StopSaveToFile(int id);
	private native boolean n_PauseSavingToFile(int id);
	private native boolean n_ResumeSavingToFile(int id);
	private native boolean n_IsSavingToFile(int id);

	private native void n_SendAudioData(int id, byte[] data, int len);
	private native void n_SendVideoData(int id, byte[] Y, byte[] Cb, byte[] Cr, int w, int h);
	
	private native void n_SendVideoDataWithScale(int id, byte[] Y, byte[] Cb, byte[] Cr, int w, int h, int dstWidth, int dstHeight);
	private native void n_SendVideoDataRGBA(int id, byte[] data, int w, int h, int angle, boolean mirror);
	private native void n_SendCompressedVideoData(int id, byte[] data, int length, long presentationTimeUs, boolean isKeyFrame);
	private native void n_SendH264VideoHead(int id, byte[] csd0, int csd0Len, byte[] csd1, int csd1Len);
}
