/*
 * Combines camera capture, microphone capture and an RTMP publisher into one live-streaming engine
 * that can also record to a file. The constructor builds the publisher and audio recorder around
 * one Handler bound to the constructing thread's looper. initRecorder picks a video recorder
 * variant and pushes the stored settings into it, and startEngine opens the preview and starts
 * both recorders. Components report progress as status messages posted to that shared Handler,
 * which handleMessage turns into codec setup, listener callbacks and delayed reconnects. Calls
 * must go initRecorder, then startEngine, then startPublish.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

public class FlyRtmpRecorder2 implements Handler.Callback, IFlySnapshotListener {
	private static final String 				TAG 					= FlyRtmpRecorder2.class.getName();
	
	/**
	 * Private what codes; status messages are recognised by the type of msg.obj instead, so these
	 * only matter when obj is not a status message.
	 */
	private static final int					MESSAGE_RECONNECT_PUBLISHER = 0xff01;
	
	private static final int					MESSAGE_SNAPSHOT_ARRIVED = 0xff02;
	
	/**
	 * Fallback preview size that startPreview tries when the wanted size fails to start.
	 */
	private static final int 					OPTIONAL_CAMERA_WIDTH	= 640;
	
	private static final int 					OPTIONAL_CAMERA_HEIGHT	= 480;
	
	/**
	 * Default wanted preview size, copied into wantedCameraPreviewWidth/Height until
	 * setCustomPreviewResolution changes them.
	 */
	private static final int					OUTPUT_VIDEO_WIDTH	= 320;
	
	private static final int					OUTPUT_VIDEO_HEIGHT = 240;
	
	/**
	 * Set at the top of startEngine and cleared on every failure path; encoder-ready handling and
	 * reconnect scheduling check it.
	 */
	private boolean								engineRunning			= false;
	/**
	 * When true, a publish stop, or an error before publishing has started, schedules a reconnect
	 * 3 seconds later instead of giving up.
	 */
	private boolean								isReconnectNeed			= false;	//重连接标志位
	/**
	 * Set by status message type 1 and cleared by type 2 and by each new startPublish; an error
	 * while it is false schedules a reconnect.
	 */
	private boolean								isPublisherStarted		= false;	//推流开始标志位
	
	private IFlyVideoRecorderController			videoRecorder 			= null;
	private FlyAudioRecorder					audioRecorder			= null;
	private FlyRtmpPublisher2					rtmpPublisher			= null;
	
	private SurfaceView							surfaceView				= null;
	private Activity							activity				= null;
	
	private int									wantedCameraPreviewWidth = OUTPUT_VIDEO_WIDTH;
	private int									wantedCameraPreviewHeight= OUTPUT_VIDEO_HEIGHT;
	/**
	 * -1 means no camera has been chosen yet, and startEngine turns it into 0; startPreview
	 * compares against it to decide whether to reapply the resolution.
	 */
	private int									currentCameraId			= -1;
	private int									videoFps				= 24;
	private int									screenRotation			= 0;
	private boolean								useSimulatedScreenRotation = false;
	private int									simulatedScreenRotation = 0;
	/**
	 * 300 * 1000 = 300000, passed unchanged to the video recorder in initRecorder.
	 */
	private int									bandwidth				= 300 * 1000;
	private boolean								useHardwareEncodeOnVideo = true;
	private boolean								enableGPUFilter			= false;
	private boolean								wildScreenModePortrait	= false;
	private boolean								scaleOutputSizeToHalf	= false;
	private boolean								cropOutputImage			= false;
	private boolean								doNotMirrorFrontCamera	= false;
	private boolean								audioMute				= false;
	private boolean								videoMute				= false;
	/**
	 * Mirrors only the last pause or resume call here; the publisher's own state is not read back.
	 */
	private boolean								savingFilePaused		= false;
	
	private int									audioSampleRate			= 22050;			//声音采样率
	private int									audioBitrate			= 64000;			//声音编码速率
	
	/**
	 * Non-null means a publish was requested: it is the flag behind isPublishRunning and the
	 * target of reconnects, and stopPublish clears it.
	 */
	private String								rtmpUrl 				= null;
	
	/**
	 * Latest snapshot, held until the Handler delivers it; a newer image replaces it if it arrives
	 * first.
	 */
	private YuvImage							snapshotImage			= null;
	private int									snapshotImageRotation	= 0;
	
	private Handler								messageHandler			= null;
	private IFlyMediaCallback2					statusCallback			= null;
	private IFlySnapshotListener				snapshotListener		= null;
	
	/**
	 * The publisher is built first because the audio recorder is handed it. The video recorder is
	 * not created until initRecorder, so methods that call videoRecorder without a null check need
	 * initRecorder first.
	 */
	public FlyRtmpRecorder2(SurfaceView sView, Activity activity) {
		messageHandler = new Handler(this);
		surfaceView = sView;
		this.activity = activity;
		
		rtmpPublisher = new FlyRtmpPublisher2(messageHandler);

		audioRecorder = new FlyAudioRecorder(messageHandler, rtmpPublisher);
		
		return;
	}
	
	public void setStatusCallback(IFlyMediaCallback2 callback) {
		statusCallback = callback;
		
		return;
	}
	
	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
		
		return;
	}
	
	public boolean initRecorder(int screenRotation) {
		boolean isOk = false;
		
		if (isVideoEnabled())
		{
			// Hardware encoding is used only from API 16, where MediaCodec exists; the two flags
			// choose among four recorder classes.
			if (Build.VERSION.SDK_INT >= 16 && useHardwareEncodeOnVideo) {
				if (enableGPUFilter) {
					videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, activity, rtmpPublisher, surfaceView);
				} else {
					videoRecorder = new FlyVideoRecorderHardware(messageHandler, rtmpPublisher, surfaceView);
				}
			}
			else
			{
				if (enableGPUFilter) {
					videoRecorder = new GpuImageVideoRecorder(messageHandler, activity, rtmpPublisher, surfaceView);
				} else {
					videoRecorder = new FlyVideoRecorder(messageHandler, rtmpPublisher, surfaceView);
				}
			}
		}
		
		// videoRecorder is set here because isVideoEnabled always returns true.
		if (videoRecorder.initVideoRecorder(screenRotation)) {
			// The best-fit rate replaces the stored one and is then given to both the audio
			// recorder and the publisher, so both use the same rate.
			audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(audioSampleRate);
			
			// Short-circuit: the publisher is not initialised if audio init fails.
			if (audioRecorder.initRecorder(audioSampleRate) &&
				rtmpPublisher.initPublisher(audioSampleRate)) {
				this.screenRotation = screenRotation;
				
				videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight,
						cropOutputImage, wildScreenModePortrait);
				videoRecorder.setCameraFps(videoFps);
				videoRecorder.setBandwidth(bandwidth);
				// Optional flags are forwarded only when set, leaving the recorder's own defaults
				// otherwise.
				if (scaleOutputSizeToHalf) {
					videoRecorder.setScaleOutputSizeToHalf(true);
				}
				if (doNotMirrorFrontCamera) {
					videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
				}
				if (useSimulatedScreenRotation) {
					videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
				}
				// Snapshots come back through onImageArrived and are re-posted to the Handler.
				videoRecorder.setSnapshotListener(this);
				
				// Same condition as the recorder choice, so the publisher's encoding mode matches
				// the recorder that was built.
				if (Build.VERSION.SDK_INT >= 16 && useHardwareEncodeOnVideo) {
					rtmpPublisher.setHardwareEncoding(true);
				}
				
				rtmpPublisher.setAudioBitrate(audioBitrate);
				
				if (audioMute) {
					rtmpPublisher.muteAudio(audioMute);
				}
				
				if (videoMute) {
					rtmpPublisher.muteVideo(videoMute);
				}
				
				isOk = true;
			}
		}
		
		return isOk;
	}
	
	
	//设置视频过滤器是否启用
	public void enableSoftwareFilter(boolean enable) {
		this.enableGPUFilter = enable;
		
		return;
	}
	
	public void setAutoReconnect(boolean reconnect) {
		isReconnectNeed = reconnect;

		return;
	}
	
	/**
	 * Stored only; it takes effect at initRecorder or when startPreview switches camera.
	 */
	public void setCustomPreviewResolution(int width, int height, int bandwidth, int fps) {
		wantedCameraPreviewWidth = width;
		wantedCameraPreviewHeight = height;
		this.bandwidth = bandwidth;
		videoFps = fps;
	}
	
	public void setWildScreenPortraitMode(boolean enable) {
		wildScreenModePortrait = enable;
		
		return;
	}
	
	public void setScaleOutputSizeToHalf(boolean scaleToHalf) {
		scaleOutputSizeToHalf = scaleToHalf;
		
		return;
	}
	
	public void setDoNotMirrorFrontCamera(boolean enable) {
		doNotMirrorFrontCamera = enable;
	}
	
	//设置视频裁剪
	public void setCropOutputImage(boolean cropImage) {
		cropOutputImage = cropImage;
		
		return;
	}
	
	public void setAudioRecorderSampleRate(int sampleRate) {
		audioSampleRate = sampleRate;
		
		return;
	}
	
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public void setRecorderVolume(int volume) {
		audioRecorder.setVolume(volume);
		
		return;
	}
	
	/**
	 * Forwarded at once if a recorder exists; initRecorder later overwrites the stored value with
	 * its own argument.
	 */
	public void setScreenRotation(int rotation) {
		screenRotation = rotation;
		
		if (videoRecorder != null) {
			videoRecorder.setScreenRotation(screenRotation);
		}
		
		return;
	}
	
	public void setSimulatedScreenRotation(boolean enable, int rotation) {
		useSimulatedScreenRotation = enable;
		simulatedScreenRotation = rotation;
		
		if (videoRecorder != null) {
			videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
		}
		
		return;
	}
	
	/**
	 * Read at initRecorder, and again by startEngine when deciding whether to post the
	 * encoder-ready message itself.
	 */
	public void setHardwareEncode(boolean enable) {
		Log.w(TAG, "Hardware encode: " + enable);
		
		useHardwareEncodeOnVideo = enable;
		
		return;
	}
	
	/**
	 * Forwarded at once because the publisher exists from construction, and stored so initRecorder
	 * applies it again.
	 */
	public void muteAudio(boolean mute) {
		audioMute = mute;
		rtmpPublisher.muteAudio(audioMute);
	}
	
	public void muteVideo(boolean mute) {
		videoMute = mute;
		rtmpPublisher.muteVideo(videoMute);
	}
	
	public boolean isVideoMute() {
		return videoMute;
	}
	
	public boolean isAudioMute() {
		return audioMute;
	}
	
	/**
	 * The publisher is torn down before the video recorder; both null checks let this run before
	 * initRecorder.
	 */
	public void destroy() {
		if (rtmpPublisher != null) {
			rtmpPublisher.destroyPublisher();
		}
		
		if (videoRecorder != null) {
			videoRecorder.destroyVideoRecorder();
		}
		
		return;
	}
	
	/**
	 * Always true, so initRecorder always builds a video recorder.
	 */
	private boolean isVideoEnabled() {
		return true;
	}
	
	public boolean isEngineRunning() {
		return engineRunning;
	}
	
	/**
	 * Steps run in order: preview, codec info, audio codec, video recording, audio recording. Each
	 * failure undoes the earlier steps and returns false; a second call while running returns true
	 * at once.
	 */
	public boolean startEngine() {
		boolean isOk = false;
		
		if (engineRunning) {
			return true;
		}
		
		do
		{
			// Set before the steps because stopEngine, used on the audio failure path, acts only
			// while this is true.
			engineRunning = true;
			
			if (currentCameraId < 0) {
				currentCameraId = 0;
			}
			if (!startPreview(currentCameraId)) {
				engineRunning = false;
				break;
			}
			
			// The output frame size is known only after the preview starts; the -1 values fill the
			// fields not supplied here.
			rtmpPublisher.setCodecInfo(
					-1,
					-1,
					videoRecorder.getOutputFrameWidth(),
					videoRecorder.getOutputFrameHeight(),
					-1,
					-1);
			
			if (rtmpPublisher.initAudioCodec() != 0) {
				Log.e(TAG, "initAudioCodec failed!");
				stopPreview();
				engineRunning = false;
				
				break;
			}
			
			if (!videoRecorder.startRecording())
			{
				stopPreview();
				rtmpPublisher.uninitCodecs();
				engineRunning = false;
				
				break;
			}
			
			if (!audioRecorder.startRecording())
			{
				// stopEngine does the full teardown, including publish and file saving, since
				// every earlier step succeeded.
				stopEngine();
				engineRunning = false;
				
				break;
			}
			
			// Only the software path posts message type 7 here; handleMessage turns it into
			// initVideoCodec and the engineReady callback.
			if (Build.VERSION.SDK_INT < 16 || !useHardwareEncodeOnVideo) {
				notifySoftwareEncoderReady();
			}
			
			isOk = true;
		} while (false);
		
		return isOk;
	}
	
	/**
	 * Publishing and file saving stop first, then capture, and the codecs are released last.
	 */
	public void stopEngine() {
		if (engineRunning) {
			engineRunning = false;
			
			stopPublish();
			stopSaveToFile();
			
			videoRecorder.stopPreview();
			videoRecorder.stopRecording();
			audioRecorder.stopRecording();
			rtmpPublisher.uninitCodecs();
		}
		
		return;
	}
	
	public int getCameraId() {
		int cameraId = -1;
		
		if (videoRecorder != null) {
			cameraId = videoRecorder.getCameraId();
		}
		
		return cameraId;
	}
	
	/**
	 * The resolution is reapplied only when the camera changes. Example: a wanted 320x240 fails on
	 * camera 1, so 640x480 is tried; if that also fails the result is false. After a fallback,
	 * 640x480 stays set until the camera changes.
	 */
	public boolean startPreview(int cameraId) {
		boolean isOk = true;
		
		if (currentCameraId != cameraId) {
			//切换摄像头时重新设置预览尺寸
			videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight,
												cropOutputImage, wildScreenModePortrait);
		}
		currentCameraId = cameraId;
		
		if (!videoRecorder.startPreview(cameraId)) {
			Log.w(TAG, "startPreview failed: " + cameraId);
			
			//切换到一个可选的分辨率
			videoRecorder.setCameraResolution(OPTIONAL_CAMERA_WIDTH, OPTIONAL_CAMERA_HEIGHT,
								cropOutputImage, wildScreenModePortrait);
			
			if (videoRecorder.startPreview(cameraId)) {
				Log.w(TAG, "startPreview optional: " + cameraId);
			} else {
				Log.w(TAG, "startPreview failed again: " + cameraId);
				
				isOk = false;
			}
			
		} else {
			Log.i(TAG, "startPreview: " + cameraId);
		}
		
		return isOk;
	}
	
	public void stopPreview() {
		videoRecorder.stopPreview();
		
		return;
	}
	
	public boolean startPublish(String rtmpUrl) {
		boolean isOk = false;
		
		do
		{
			if (rtmpUrl == null) {
				Log.e(TAG, "start failed: null rtmp url!");
				
				break;
			}
			
			// A second publish is refused while a URL is held, even during a pending reconnect.
			if (this.rtmpUrl != null) {
				Log.e(TAG, "publish running: " + this.rtmpUrl);
				
				break;
			}
			
			// Cleared so an error before the new start message triggers a reconnect.
			isPublisherStarted = false;
			this.rtmpUrl = rtmpUrl;
			
			if (!rtmpPublisher.startPublish(rtmpUrl)) {
				// stopPublish clears rtmpUrl, so a later retry is accepted.
				stopPublish();
				
				break;
			}
			
			isOk = true;
		} while (false);
		
		return isOk;
	}
	
	public boolean stopPublish() {
		rtmpUrl = null;
		// Drops a pending reconnect so a scheduled retry cannot restart publishing after the stop.
		messageHandler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);
		
		rtmpPublisher.stopPublish();
		
		return true;
	}
	
	public boolean isPublishRunning() {
		return rtmpUrl != null ? true : false;
	}
	
	//录像保存到文件
	public boolean startSaveToFile(String fileName) {
		savingFilePaused = false;
		
		return rtmpPublisher.startSaveToFile(fileName);
	}
	
	public void stopSaveToFile() {
		rtmpPublisher.stopSaveToFile();
		
		return;
	}
	
	public boolean isSavingToFile() {
		return rtmpPublisher.isSavingToFile();
	}
	
	public boolean pauseSaveToFile() {
		// The flag is set whatever the publisher returns.
		savingFilePaused = true;
		
		return rtmpPublisher.pause();
	}
	
	public boolean resumeSaveToFile() {
		savingFilePaused = false;
		
		return rtmpPublisher.resume();
	}
	
	public boolean isSaveToFilePaused() {
		return savingFilePaused;
	}
	
	public void takeSnapshot() {
		videoRecorder.takeSnapshot();
		
		return;
	}
	
	public int getVideoFps() {
		return rtmpPublisher.getVideoFps();
	}
	
	public double getBW() {
		return rtmpPublisher.getBW();
	}
	
	public List<String> getSupportedColorEffects() {
		List<String> effectList = null;
		
		do {
			if (!isVideoEnabled() || videoRecorder == null) {
				break;
			}
			
			effectList = videoRecorder.getSupportedColorEffects();
		} while (false);
		
		return effectList;
	}
	
	public void setColorEffect(String effect) {
		do {
			if (!isVideoEnabled() || videoRecorder == null) {
				break;
			}
			
			videoRecorder.setColorEffect(effect);
		} while (false);
		
		return;
	}
	
	/**
	 * Removing before sending keeps at most one reconnect pending, and each new failure restarts
	 * the 3 second delay. Example: failures at 0 s and 1 s give one reconnect at 4 s.
	 */
	private boolean doReconnectIfNeed() {
		boolean reConnecting = false;
		
		if (isReconnectNeed && engineRunning && rtmpUrl != null) {
			messageHandler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);
			messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3 * 1000);
			
			reConnecting = true;
		}
		
		return reConnecting;
	}
	
	/**
	 * Posted rather than handled directly, so it runs after startEngine returns with engineRunning
	 * still true.
	 */
	private void notifySoftwareEncoderReady() {
		if (messageHandler != null) {
			// sender 3: encoder, message type 7: encoder ready
			FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(3);
			stMessage.setMessageType(7);
			stMessage.setIntValue(0);
			
			Message mMessage = messageHandler.obtainMessage();
			mMessage.obj = stMessage;
			messageHandler.sendMessage(mMessage);
		}
		
		return;
	}
	
	/**
	 * Status objects are dispatched by sender id and message type; other messages by what.
	 * Returning false for the latter lets the Handler run its own handleMessage as well, per
	 * Handler.Callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean isOk = true;
		
		if (msg.obj instanceof FlyMediaStatusMessage) {
			Log.i(TAG, msg.obj.toString());
			
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage) msg.obj;
			
			// sender 3: encoder / publisher
			if (fmsMessage.getSenderId() == 3) {
				switch (fmsMessage.getMessageType()) {
				case 7:		// encoder ready
					if (engineRunning) {
						Log.i(TAG, "encoder ready!");
						
						// If the video codec fails, publishing is stopped and engineReady is never
						// reported.
						if (rtmpPublisher.initVideoCodec() != 0) {
							Log.e(TAG, "initVideoCodec failed!");
							
							stopPublish();
							
							break;
						}
						
						if (statusCallback != null) {
							statusCallback.engineReady();
						}
					}
					
					break;
				
				case 1:		// publish started
					isPublisherStarted = true;
					
					if (statusCallback != null) {
						statusCallback.publishStart();
					}
					
					break;
				
				case 2:		// publish stopped
					isPublisherStarted = false;

					// If a reconnect was scheduled, rtmpUrl is kept and no publishStop callback is
					// made; otherwise stopPublish clears the URL.
					if (!doReconnectIfNeed()) {
						Log.i(TAG, "publisher stopped!");
						
						stopPublish();
						
						if (statusCallback != null) {
							statusCallback.publishStop();
						}
					}
					
					break;
				
				case 3:		// error
					// An error before the start message schedules a retry; later errors rely on
					// the stop message for reconnects. The error callback is made either way.
					if (!isPublisherStarted) {
						doReconnectIfNeed();
					}
					
					if (statusCallback != null) {
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					
					break;
				
				default:
					Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
					
					break;
				}
			} else if (fmsMessage.getSenderId() == 2) {		// audio recorder
				switch (fmsMessage.getMessageType()) {
				case 3:		// error
					if (statusCallback != null) {
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					
					break;
					
				default:
					Log.i(TAG, "Audio recorder message not handled: " + fmsMessage.getMessageType());
					
					break;
				}
				
			} else if (fmsMessage.getSenderId() == 1) {		// video recorder
				switch (fmsMessage.getMessageType()) {	
				case 3:		// error
					if (statusCallback != null) {
						statusCallback.publishError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					
					break;
					
				default:
					Log.i(TAG, "Video recorder message not handled: " + fmsMessage.getMessageType());
					
					break;
				}
			}
		} else {
			switch (msg.what) {
			case MESSAGE_RECONNECT_PUBLISHER:
				// Checked again because auto-reconnect or the URL may have changed during the 3
				// second delay.
				if (isReconnectNeed && rtmpUrl != null) {
					Log.w(TAG, "publisher reconnect to " + rtmpUrl);
					
					rtmpPublisher.startPublish(rtmpUrl);
				}
	            
	            break;
	            
			case MESSAGE_SNAPSHOT_ARRIVED:
				if (snapshotListener != null && snapshotImage != null) {
					snapshotListener.onImageArrived(snapshotImage, snapshotImageRotation);
				}
				
				break;
				
			default:
				Log.e(TAG, "Unknown message received!");
				
				break;
			}
			
			isOk = false;
		}
		
		return isOk;
	}

	@Override
	public void onImageArrived(YuvImage image, int imageRotation) {
		do {
			if (image == null) {
				break;
			}
			
			snapshotImage = image;
			snapshotImageRotation = imageRotation;
			messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
		} while (false);
	}
}
