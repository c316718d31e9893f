/*
 * Wires a camera video recorder, an audio recorder and an RTMP publisher together, all sharing one
 * Handler whose callback is this class. Callers set options through the setters, call
 * initRecorder, then startPreview or start, and finally stop and destroy. The components report
 * status on the handler; when the publisher stops and auto reconnect is on, a delayed message
 * restarts video recording and publishing to the saved URL. Snapshots come back through
 * onImageArrived and are handed to the listener on the handler's thread.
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
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

public class FlyRtmpRecorder implements Handler.Callback, IFlySnapshotListener {

	private static final String TAG = FlyRtmpRecorder.class.getName();

	/**
	 * Set by start before the preview is started and cleared by stop; it also gates scheduling a
	 * reconnect.
	 */
	private boolean recorderRunning = false;
	/**
	 * Auto reconnect flag, checked both when a reconnect is scheduled and again when the delayed
	 * message fires.
	 */
	private boolean isReconnectNeed = false;
	/**
	 * Tracks publisher status messages; an error that arrives while this is false triggers a
	 * reconnect attempt.
	 */
	private boolean isPublisherStarted = false;

	/**
	 * Fallback preview size that startPreview tries once when the wanted size fails.
	 */
	private static final int OPTIONAL_CAMERA_WIDTH = 640;
	private static final int OPTIONAL_CAMERA_HEIGHT = 480;
	private static final int OUTPUT_VIDEO_WIDTH = 320;
	private static final int OUTPUT_VIDEO_HEIGHT = 240;

	private IFlyVideoRecorderController videoRecorder = null;
	private FlyAudioRecorder audioRecorder = null;
	private FlyRtmpPublisher rtmpPublisher = null;
	private SurfaceView surfaceView = null;
	private Activity activity = null;

	/**
	 * Starts equal to the output size (320x240) until setCustomPreviewResolution changes it.
	 */
	private int wantedCameraPreviewWidth = OUTPUT_VIDEO_WIDTH;
	private int wantedCameraPreviewHeight = OUTPUT_VIDEO_HEIGHT;
	/**
	 * -1 until a preview is requested; start treats any negative value as camera 0.
	 */
	private int currentCameraId = -1;
	private int videoFps = 24;
	private int screenRotation = 0;
	private boolean useSimulatedScreenRotation = false;
	private int simulatedScreenRotation = 0;
	private int bandwidth = 300000;
	private boolean useHardwareEncodeOnVideo = false;
	private boolean enableGPUFilter = false;
	private boolean wildScreenModePortrait = false;
	private boolean scaleOutputSizeToHalf = false;
	private boolean cropOutputImage = false;
	private boolean doNotMirrorFrontCamera = false;
	private boolean audioMute = false;
	private boolean videoMute = false;
	private boolean savingFilePaused = false;

	/**
	 * Replaced by the best-fit rate in initRecorder, so after init it may differ from the value
	 * given to setAudioRecorderSampleRate.
	 */
	private int audioSampleRate = 22050;
	private int audioBitrate = 64000;


	/**
	 * Sent as a bare what code with no obj, which is how handleMessage tells it apart from status
	 * messages carrying a FlyMediaStatusMessage.
	 */
	private static final int MESSAGE_RECONNECT_PUBLISHER = 0xFF01;

	private String rtmpUrl = null;

	private static final int MESSAGE_SNAPSHOT_ARRIVED = 0xFF02;
	/**
	 * Holds the latest snapshot until the handler delivers it; a newer snapshot overwrites it.
	 */
	private YuvImage snapshotImage = null;
	private int snapshotImageRotation = 0;

	/* Message handling stuff */
	private Handler messageHandler = null;
	private IFlyMediaCallback statusCallback = null;
	private IFlySnapshotListener snapshotListener = null;

	/**
	 * The Handler binds to the calling thread's Looper. The publisher is built first because the
	 * audio recorder is given it. The video recorder is created only in initRecorder, so
	 * startPreview, start, stopPreview and takeSnapshot must come after initRecorder.
	 */
	public FlyRtmpRecorder(SurfaceView sView, Activity activity) {
		messageHandler = new Handler(this);
		surfaceView = sView;
		this.activity = activity;

		rtmpPublisher = new FlyRtmpPublisher(messageHandler);
		audioRecorder = new FlyAudioRecorder(messageHandler, rtmpPublisher);
	}

	public void setStatusCallback(IFlyMediaCallback cb) {
		statusCallback = cb;
	}

	public void setSnapshotListener(IFlySnapshotListener listener) {
		snapshotListener = listener;
	}

	/**
	 * Initializes the video recorder, the audio recorder and the publisher for the given screen rotation.
	 */
	public boolean initRecorder(int screenRotation) {
		// Stays false unless the video recorder, the audio recorder and the publisher all
		// initialize, in that order.
		boolean initSuccess = false;

		/* Create new video recorder */
		if (isVideoEnabled()) {
			// Calling initRecorder again releases the old video recorder before a new one takes
			// the shared publisher and surface.
			if (videoRecorder != null) {
				videoRecorder.destroyVideoRecorder();
			}
			// The hardware path needs API 16 or later plus setHardwareEncode(true); for example,
			// API 15 with hardware requested falls back to FlyVideoRecorder, or to
			// GpuImageVideoRecorder if the filter is on.
			if(Build.VERSION.SDK_INT >= 16 && useHardwareEncodeOnVideo) {
				if (enableGPUFilter) {
					videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, activity, rtmpPublisher, surfaceView);
				} else {
					videoRecorder = new FlyVideoRecorderHardware(messageHandler, rtmpPublisher, surfaceView);
				}
			} else {
				if (enableGPUFilter) {
					videoRecorder = new GpuImageVideoRecorder(messageHandler, activity, rtmpPublisher, surfaceView);
				} else {
					videoRecorder = new FlyVideoRecorder(messageHandler, rtmpPublisher, surfaceView);
				}
			}
		}

		/* Initialize recorder */
		if(videoRecorder.initVideoRecorder(screenRotation)) {
			// The fitted rate is stored and passed to both the audio recorder and the publisher so
			// they agree.
			this.audioSampleRate = FlyMediaUtils.findBestFitAudioSampeRate(this.audioSampleRate);

			if(audioRecorder.initRecorder(audioSampleRate)) {
				if(rtmpPublisher.initPublisher(audioSampleRate)) {
					initSuccess = true;
					this.screenRotation = screenRotation;
				}
			}
		}

		/* Set parameters */
		if (initSuccess) {
			// Options set before init are only stored in fields and pushed here. Flag options are
			// sent only when true, so a false value leaves the new recorder's own default in
			// place.
			videoRecorder.setCameraResolution(this.wantedCameraPreviewWidth, this.wantedCameraPreviewHeight, this.cropOutputImage, this.wildScreenModePortrait);
			videoRecorder.setCameraFps(this.videoFps);
			videoRecorder.setBandwidth(this.bandwidth);

			if (this.scaleOutputSizeToHalf) {
				videoRecorder.setScaleOutputSizeToHalf(true);
			}

			if (this.doNotMirrorFrontCamera) {
				videoRecorder.setNotMirrorFrontCamera(this.doNotMirrorFrontCamera);
			}

			if (this.useSimulatedScreenRotation) {
				videoRecorder.setSimulatedScreenRotation(this.useSimulatedScreenRotation, this.simulatedScreenRotation);
			}

			videoRecorder.setSnapshotListener(this);

			// Uses the same API and flag test as the recorder choice, so the publisher matches the
			// encoder picked above.
			rtmpPublisher.setHardwareEncoding(Build.VERSION.SDK_INT >= 16 && this.useHardwareEncodeOnVideo);

			rtmpPublisher.setAudioBitrate(audioBitrate);

			if (this.audioMute) {
				rtmpPublisher.muteAudio(this.audioMute);
			}

			if (this.videoMute) {
				rtmpPublisher.muteVideo(this.videoMute);
			}
		}
		return initSuccess;
	}

	public void enableSoftwareFilter(boolean enable) {
		this.enableGPUFilter = enable;
	}

	public void setAutoReconnect(boolean enable) {
		this.isReconnectNeed = enable;
	}

	/**
	 * Takes effect at the next initRecorder, or when startPreview switches to a different camera.
	 */
	public void setCustomPreviewResolution(int width, int height, int bandwidth, int fps) {
		this.wantedCameraPreviewWidth = width;
		this.wantedCameraPreviewHeight = height;
		this.bandwidth = bandwidth;
		this.videoFps = fps;
	}

	public void setWildScreenPortraitMode(boolean wild) {
		this.wildScreenModePortrait = wild;
	}

	public void setScaleOutputSizeToHalf(boolean enable) {
		this.scaleOutputSizeToHalf = enable;
	}

	public void setDoNotMirrorFrontCamera(boolean doNotMirror) {
		this.doNotMirrorFrontCamera = doNotMirror;
	}

	public void setCropOutputImage(boolean enable) {
		this.cropOutputImage = enable;
	}

	public void setAudioRecorderSampleRate(int rate) {
		this.audioSampleRate = rate;
	}

	public void setAudioBitrate(int bitrate) {
		this.audioBitrate = bitrate;
	}

	/**
	 * Goes straight to the audio recorder, unlike most setters, which only store a value.
	 */
	public void setRecorderVolume(int volume) {
		this.audioRecorder.setVolume(volume);
	}

	/**
	 * Stored for reuse, and applied at once if a video recorder already exists.
	 */
	public void setScreenRotation(int rotation) {
		this.screenRotation = rotation;

		if (videoRecorder != null) {
			videoRecorder.setScreenRotation(this.screenRotation);
		}
	}

	public void setSimulatedScreenRotation(boolean enable, int rotation) {
		this.useSimulatedScreenRotation = enable;
		this.simulatedScreenRotation = rotation;

		if (videoRecorder != null) {
			videoRecorder.setSimulatedScreenRotation(this.useSimulatedScreenRotation, this.simulatedScreenRotation);
		}
	}

	/**
	 * Read only in initRecorder, so a change needs a new init.
	 */
	public void setHardwareEncode(boolean useHardware) {
		Log.w(TAG, "Hardware encode: " + useHardware);
		this.useHardwareEncodeOnVideo = useHardware;
	}

	/**
	 * Applied to the publisher at once and remembered so initRecorder can reapply it.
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
		return this.videoMute;
	}

	public boolean isAudioMute() {
		return this.audioMute;
	}

	/**
	 * Removes any pending reconnect even when not running, because stop removes it only while
	 * running.
	 */
	public void destroy() {
		stop();
		messageHandler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);

		if (rtmpPublisher != null) {
			rtmpPublisher.destroyPublisher();
		}

		if (videoRecorder != null) {
			videoRecorder.destroyVideoRecorder();
		}
	}

	/**
	 * Always true, so every video branch below is taken.
	 */
	private boolean isVideoEnabled() {
		return true;
	}

	public boolean isRunning() {
		// Reports running if either the start flag or the audio recorder's own state says so.
		if(recorderRunning || audioRecorder.isRunning()) {
			return true;
		}
		return false;
	}

	public int getCameraId() {
		return (this.videoRecorder != null ? this.videoRecorder.getCameraId() : -1);
	}

	public boolean startPreview(int cameraId) {

		boolean previewRunning = false;

		// The wanted resolution is reapplied only when the camera changes; the first call, with
		// currentCameraId at -1, always applies it.
		if (currentCameraId != cameraId) {
			/* Set the preset video frame size for this camera again */
			videoRecorder.setCameraResolution(wantedCameraPreviewWidth, wantedCameraPreviewHeight, this.cropOutputImage, wildScreenModePortrait);
		}

		currentCameraId = cameraId;

		// Start the preview
		if(!videoRecorder.startPreview(cameraId)) {
			// One retry at 640x480. That size stays on the recorder until a camera change
			// reapplies the wanted one.
			Log.w(TAG, "startPreview failed: " + cameraId);

			// Try to set supported optional camera resolution
			videoRecorder.setCameraResolution(FlyRtmpRecorder.OPTIONAL_CAMERA_WIDTH,
											  FlyRtmpRecorder.OPTIONAL_CAMERA_HEIGHT,
											  this.cropOutputImage,
											  this.wildScreenModePortrait);

			if(videoRecorder.startPreview(cameraId)) {
				Log.w(TAG, "startPreview optional: " + cameraId);
				previewRunning = true;
			} else {
				Log.w(TAG, "startPreview failed again: " + cameraId);
			}
		} else {
			Log.i(TAG, "startPreview: " + cameraId);
			previewRunning = true;
		}
		return previewRunning;
	}

	public void stopPreview() {
		videoRecorder.stopPreview();
	}

	public boolean start(String rtmpUrl) {
		// A null URL returns false; if already running it returns true without touching the new
		// URL.
		boolean startSuccess = false;

		if(rtmpUrl == null) {
			Log.e(TAG, "start failed: null rtmp url!");
		} else if(recorderRunning) {
			return true;
		} else {
			// Set before anything starts because stop only tears down while this flag is true, so
			// the failure branches below can call stop to undo partial work.
			recorderRunning = true;

			if(currentCameraId < 0) {
				currentCameraId = 0;
			}

			if(!startPreview(currentCameraId))
			{
				recorderRunning = false;
			} else if (!videoRecorder.startRecording()) {
				stopPreview();
				recorderRunning = false;
			} else if (!audioRecorder.startRecording()) {
				// stop here halts the preview, video, audio and publisher that were just started.
				stop();
				recorderRunning = false;
			} else {
				/* Video recorder might just changed resolution, get the information */
				rtmpPublisher.setCodecInfo(-1, -1,
						videoRecorder.getOutputFrameWidth(),
						videoRecorder.getOutputFrameHeight(),
						-1, -1);
				// Kept so a reconnect can republish to the same URL.
				this.rtmpUrl = rtmpUrl;
				if(!rtmpPublisher.startPublish(rtmpUrl)) {
					stop();
					recorderRunning = false;
				} else {
					startSuccess = true;
				}
			}
		}
		return startSuccess;
	}

	/**
	 * Safe to call repeatedly and always returns true. Clearing rtmpUrl also stops a reconnect
	 * that is already queued, since the handler checks it.
	 */
	public boolean stop() {
		if (recorderRunning) {
			recorderRunning = false;
			rtmpUrl = null;
			messageHandler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);
			videoRecorder.stopPreview();
			videoRecorder.stopRecording();
			audioRecorder.stopRecording();
			rtmpPublisher.stopPublish();
		}
		return true;
	}

	public boolean startSaveToFile(String filename) {
		// A local mirror of the pause state, reset whenever a new file starts.
		savingFilePaused = false;
		return rtmpPublisher.startSaveToFile(filename);
	}

	public void stopSaveToFile() {
		rtmpPublisher.stopSaveToFile();
	}

	public boolean isSavingToFile() {
		return rtmpPublisher.isSavingToFile();
	}

	public boolean pauseSaveToFile() {
		// Set whatever the publisher's pause returns.
		this.savingFilePaused = true;
		return rtmpPublisher.pause();
	}

	public boolean resumeSaveToFile() {
		this.savingFilePaused = false;
		return rtmpPublisher.resume();
	}

	public boolean isSaveToFilePaused() {
		return savingFilePaused;
	}

	public void takeSnapshot() {
		videoRecorder.takeSnapshot();
	}

	public int getVideoFps() {
		return rtmpPublisher.getVideoFps();
	}

	public double getBW() {
		return rtmpPublisher.getBW();
	}

	public List<String> getSupportedColorEffects() {
		if (isVideoEnabled() && videoRecorder != null) {
			return videoRecorder.getSupportedColorEffects();
		}
		return null;
	}

	public void setColorEffect(String effectName) {
		if (isVideoEnabled() && videoRecorder != null) {
			videoRecorder.setColorEffect(effectName);
		}
	}

	/**
	 * Stops video recording while the audio recorder keeps running, and schedules one reconnect
	 * 3000 ms later. Pending ones are removed first, so at most one stays queued. Returns true
	 * when a reconnect was scheduled, and the caller then skips the full stop.
	 */
	private boolean doReconnectIfNeed() {
		boolean reconnect = false;

		if (isReconnectNeed && recorderRunning && rtmpUrl != null) {
			/* Stop recording while waiting to reconnect */
			if (isVideoEnabled() && videoRecorder != null) {
				videoRecorder.stopRecording();
			}
	
			messageHandler.removeMessages(MESSAGE_RECONNECT_PUBLISHER);
			messageHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_PUBLISHER, 3000);
			reconnect = true;
		}
		return reconnect;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Status messages return true. Reconnect, snapshot and unknown messages return false, so
		// the Handler's own handleMessage also runs for them.
		boolean msgHandled = true;

		if (msg.obj instanceof FlyMediaStatusMessage) {
			Log.i(TAG, msg.obj.toString());

			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage) msg.obj;

			/* Sender 3: publisher */
			if(fmsMessage.getSenderId() == 3) {
				switch(fmsMessage.getMessageType()) {
				case 1:
					// The publisher reports started, and the callback gets engineStart.
					isPublisherStarted = true;
					if (statusCallback != null) {
						statusCallback.engineStart();
					}
					break;
				// The publisher stopped: a reconnect is tried first, and only if none is scheduled
				// does everything stop and engineStop fire.
				case 2:
					isPublisherStarted = false;
					if (!doReconnectIfNeed()) {
						Log.i(TAG, "publisher stopped, stopping recorder!");
						stop();
						if (statusCallback != null) {
							statusCallback.engineStop();
						}
					}
					break;
				case 3:
					// Errors before the publisher reports started, including after a stop message,
					// schedule a reconnect; either way the error goes to the callback.
					if (!isPublisherStarted) {
						doReconnectIfNeed();
					}
					if (statusCallback != null) {
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					break;
				default:
					Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
					break;
				}
			/* Sender 2: audio recorder */
			} else if(fmsMessage.getSenderId() == 2) {
				switch(fmsMessage.getMessageType()) {
				case 3:
					if (statusCallback != null) {
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					break;
				default:
					Log.i(TAG, "Audio recorder message not handled: " + fmsMessage.getMessageType());
					break;
				}
			/* Sender 1: video recorder */
			} else if (fmsMessage.getSenderId() == 1) {
				switch(fmsMessage.getMessageType()) {
				case 3:
					if (statusCallback != null) {
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					}
					break;
				default:
					Log.i(TAG, "Video recorder message not handled: " + fmsMessage.getMessageType());
					break;
				}
			}
		} else {
			if(msg.what == MESSAGE_RECONNECT_PUBLISHER) {
				// Checked again because stop or setAutoReconnect may have changed things during
				// the 3000 ms delay. The result of startPublish is ignored here.
				if (isReconnectNeed && rtmpUrl != null) {
					Log.w(TAG, "publisher reconnect to " + rtmpUrl);
					if (isVideoEnabled() && videoRecorder != null) {
						videoRecorder.startRecording();
					}

					rtmpPublisher.startPublish(rtmpUrl);
				}
			} else if (msg.what == MESSAGE_SNAPSHOT_ARRIVED) {
				// Delivers the snapshot on the handler's thread instead of the thread that
				// produced it.
				if (snapshotListener != null && snapshotImage != null) {
					snapshotListener.onImageArrived(snapshotImage, snapshotImageRotation);
				}
			} else {
				Log.e(TAG, "Unknown message received!");
			}
			msgHandled = false;
		}

		return msgHandled;
	}

	@Override
	public void onImageArrived(YuvImage image, int cameraRotation) {
		// Null images are dropped; otherwise the image is stored and a message is posted so the
		// listener is called through handleMessage.
		if (image != null) {
			snapshotImage = image;
			snapshotImageRotation = cameraRotation;
			messageHandler.sendEmptyMessage(MESSAGE_SNAPSHOT_ARRIVED);
		}
	}

}
