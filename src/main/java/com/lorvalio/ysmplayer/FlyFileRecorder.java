/*
 * Runs a recording session to a file by driving an audio recorder, an optional camera video
 * recorder and one file publisher that both recorders share. The constructor builds the publisher
 * and the audio recorder. initRecorder then picks one of four video recorder classes from the API
 * level, the software-encoding flag and the GPU filter flag, and initialises that recorder and the
 * publisher. The call order is constructor, setters, initRecorder, then startPreview or start, and
 * finally stop or destroyRecorder. Status messages from the recorders arrive through a Handler
 * bound to this object and are passed on to an IFlyMediaCallback.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.recorder.FlyAudioRecorder;
import com.lorvalio.ysmplayer.recorder.FlyCameraUtil;
import com.lorvalio.ysmplayer.recorder.FlyFilePublisher;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorder;
import com.lorvalio.ysmplayer.recorder.FlyVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

/**
 * 封装了录像功能
 * 核心代码封装在recorder文件夹中
 */
public class FlyFileRecorder implements Handler.Callback {
	private static String TAG = FlyFileRecorder.class.getName();

	/**
	 * start() sets this just before audio recording begins, and stop() clears it. stop() tears
	 * down only while it is true, so a second stop call does nothing.
	 */
	private boolean							recorderRunning = false;
	/**
	 * Stays null until initRecorder runs with video enabled. When video is enabled, preview, zoom
	 * and stop use it without a null check, so initRecorder must succeed first.
	 */
	private IFlyVideoRecorderController 	videoRecorder 	= null;
	private FlyAudioRecorder				audioRecorder 	= null;
	private FlyFilePublisher				filePublisher 	= null;

	/**
	 * Any value above zero enables video, as isVideoEnabled shows, and zero or below records audio
	 * only. The same value is passed to filePublisher.initPublisher.
	 */
	private int								publisherMode 	= 1; 	 	// Audio + Video by default

	/**
	 * initRecorder overwrites these defaults: 640x480 on the hardware path or the high-quality
	 * software path, 320x240 otherwise.
	 */
	private int								cameraVideoWidth = 640;
	private int								cameraVideoHeight = 480;
	private int								screenRotation = 0;			// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
	private boolean							useSimulatedScreenRotation = false;
	private int								simulatedScreenRotation = 0;// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
	/**
	 * initRecorder also overwrites this: 30 on the hardware path, 24 on the software path.
	 */
	private int								videoFps = 24;
	private int								videoQuality = 6;			// Encoder's quality
	private int								keyFrameInterval = 30 * 2;
	/**
	 * When true, start() uses the height in place of the width, so the encoded frame is square;
	 * for example 640x480 becomes 480x480.
	 */
	private boolean							cropVideo = true;
	private boolean                         useSoftwareEncodingOnVideo = false;
	private boolean							useHighQualitySoftwareEncoding = false;
	private boolean							enableGPUFilter = false;
	/**
	 * startPreview or setCameraFacing stores this, and start() reuses it to open the same camera.
	 */
	private int                             cameraFacing = 0;
	private boolean                         wildScreenModePortrait = false;
	private boolean							doNotMirrorFrontCamera = false;
	private boolean                         wrongUVColor = false;

	private int								audioSampleRate = 44100;
	private int								audioBitrate = 128 * 1000;	// 128kbits

	/**
	 * Built in the constructor with this object as its callback, so recorder messages reach
	 * handleMessage on the Looper of the thread that constructed this object.
	 */
	private Handler							messageHandler = null;
	private IFlyMediaCallback				statusCallback = null;
	private SurfaceView mSurfaceView;
	private Activity mActivity;

	/**
	 * Only the publisher and the audio recorder are built here. The video recorder is created in
	 * initRecorder and is given the same publisher instance.
	 */
	public FlyFileRecorder(int mode, SurfaceView sView, Activity activity) {
		Log.i(TAG, "FlyFileRecorder: mode = " + mode);

		messageHandler = new Handler(this);
		publisherMode = mode;
		mSurfaceView = sView;
		mActivity = activity;
		filePublisher = new FlyFilePublisher();
		audioRecorder = new FlyAudioRecorder(messageHandler, filePublisher);
	}

	/**
	 * Software filter of the video output
	 */
	public void enableSoftwareFilter(boolean enable) {
		this.enableGPUFilter = enable;
	}


	public void setSoftwareEncode(boolean useSoftwareEncodingOnVideo, boolean useHighQualitySoftwareEncoding) {
		this.useSoftwareEncodingOnVideo = useSoftwareEncodingOnVideo;
		this.useHighQualitySoftwareEncoding = useHighQualitySoftwareEncoding;
	}


	/**
	 * True only after initRecorder has chosen one of the two hardware classes. Before that, or in
	 * audio-only mode, videoRecorder is null and instanceof yields false.
	 */
	public boolean isHardwareEncoderOnVideo() {
		return  ((videoRecorder instanceof FlyVideoRecorderHardware) ||
				(videoRecorder instanceof GpuImageVideoRecorderHardware));
	}


	/**
	 * Has no effect until initRecorder has created the video recorder.
	 */
	public void setTestMode(int testMode) {
		if (videoRecorder != null) {
			videoRecorder.setTestMode(testMode);
		}
	}

	public void setStatusCallback(IFlyMediaCallback cb) {
		statusCallback = cb;
	}

	/**
	 * Returns true only if the audio recorder, the video recorder (when enabled) and the publisher
	 * all initialise. The hardware path needs API 16 (JELLY_BEAN) or later with software encoding
	 * off; otherwise the software path runs at 640x480 in high quality or 320x240 without it. On
	 * each path enableGPUFilter selects the GpuImage variant. Crop, wide-screen portrait and
	 * mirror settings reach the video recorder only here, so set them before this call.
	 */
	public boolean initRecorder(int scrRotation) {
		boolean result = false;
		boolean exitError = false;

		if( audioRecorder.initRecorder() ) {
			if( isVideoEnabled() ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !useSoftwareEncodingOnVideo) {
					cameraVideoWidth = 640;
					cameraVideoHeight = 480;
					videoFps = 30;
					if (enableGPUFilter) {
						videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, mActivity, filePublisher, mSurfaceView);
					} else {
						videoRecorder = new FlyVideoRecorderHardware(messageHandler, filePublisher, mSurfaceView);
					}
				} else {
					if (useHighQualitySoftwareEncoding) {
						cameraVideoWidth = 640;
						cameraVideoHeight = 480;
					} else {
						cameraVideoWidth = 320;
						cameraVideoHeight = 240;
					}

					videoFps = 24;
					if (enableGPUFilter) {
						videoRecorder = new GpuImageVideoRecorder(messageHandler, mActivity, filePublisher, mSurfaceView);
					} else {
						videoRecorder = new FlyVideoRecorder(messageHandler, filePublisher, mSurfaceView);
					}
				}

				screenRotation = scrRotation;
				result = videoRecorder.initVideoRecorder( scrRotation );
				if( result ) {
					// Resolution and fps are applied only after initVideoRecorder succeeds. On
					// failure, exitError skips publisher init and result stays false.
					videoRecorder.setCameraResolution( cameraVideoWidth, cameraVideoHeight, cropVideo, wildScreenModePortrait );
					videoRecorder.setCameraFps( videoFps );
					if (doNotMirrorFrontCamera) {
						videoRecorder.setNotMirrorFrontCamera(doNotMirrorFrontCamera);
					}
					if (wrongUVColor) {
						videoRecorder.setWrongUVColor(wrongUVColor);
					}
				} else {
					exitError = true;
				}
			}

			// In audio-only mode exitError is never set, so the result comes from the publisher
			// alone.
			if( false == exitError ) {
				result  = filePublisher.initPublisher( publisherMode );
			}
		}

		return result;
	}

	/**
	 * stop() runs first so that publishing and recording end before the publisher and the video
	 * recorder are released.
	 */
	public void destroyRecorder() {
		stop();
		filePublisher.destroyPublisher();
		if(videoRecorder!=null){
			videoRecorder.destroyVideoRecorder();
		}
	}

	public void setAudioRecorderSampleRate(int sampleRate) {
		audioSampleRate = sampleRate;
	}

	public void setCropOutputImage(boolean crop) {
		cropVideo = crop;
	}

	public void setWildScreenPortraitMode(boolean wildPortrait) {
		wildScreenModePortrait = wildPortrait;
	}

	public void setDoNotMirrorFrontCamera(boolean doNotMirror) {
		doNotMirrorFrontCamera = doNotMirror;
	}

	/**
	 * For example, mode 1 (the default) enables video and mode 0 does not.
	 */
	private boolean isVideoEnabled() {
		return ((publisherMode > 0)? true : false);
	}


	/**
	 * Get the supported color effects
	 */
	public List<String> getSupportedColorEffects() {
		// Returns null in audio-only mode or before initRecorder.
		return ((isVideoEnabled() && (videoRecorder != null))? videoRecorder.getSupportedColorEffects() : null);
	}

	/**
	 * Set the color effect
	 */
	public void setColorEffect(String effectName) {
		if (isVideoEnabled() && (videoRecorder != null)) {
			videoRecorder.setColorEffect( effectName );
		}
	}

	/**
	 * Use wrong UV color of the video output
	 * @param wrongUVColor true to use wrong UV color
	 */
	public void setWrongUVColor(boolean wrongUVColor) {
		// The flag is stored even when no recorder exists yet, so a value set before initRecorder
		// is applied during it.
		this.wrongUVColor = wrongUVColor;
		if (isVideoEnabled() && (videoRecorder != null)) {
			videoRecorder.setWrongUVColor( this.wrongUVColor );
		}
	}

	/**
	 * Also true while the audio recorder still reports running, even after recorderRunning has
	 * been cleared.
	 */
	public boolean isRunning() {
		return (recorderRunning || audioRecorder.isRunning());
	}

	/**
	 * Returns false in audio-only mode, or when FlyCameraUtil reports no camera for that facing.
	 * The facing is stored in either case so start() can reuse it.
	 */
	public boolean startPreview(int whichCamera) {
		boolean returnCode = false;
		cameraFacing = whichCamera;
		if( isVideoEnabled() ) {
			if (!FlyCameraUtil.hasCamera( cameraFacing )) {
				Log.e(TAG, "startPreview: camera facing not supported: " + cameraFacing);
			} else {
				returnCode = videoRecorder.startPreview( whichCamera );
			}
		}

		return returnCode;
	}

	public void stopPreview() {
		if( isVideoEnabled() ) {
			videoRecorder.stopPreview();
		}
	}

	public void setCameraFacing(int whichCamera) {
		cameraFacing = whichCamera;
	}

	/**
	 * start() uses the stored value to choose the output width and height. It is sent to the video
	 * recorder right away only if that recorder exists.
	 */
	public void setScreenRotation(int rotation) {
		// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
		screenRotation = rotation;
		if (videoRecorder != null) {
			videoRecorder.setScreenRotation(screenRotation);
		}
	}

	/**
	 * While useSimulated is true, start() uses this rotation instead of screenRotation to choose
	 * the output orientation.
	 */
	public void setSimulatedScreenRotation(boolean useSimulated, int rotation) {
		// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
		useSimulatedScreenRotation = useSimulated;
		simulatedScreenRotation = rotation;
		if (videoRecorder != null) {
			videoRecorder.setSimulatedScreenRotation(useSimulatedScreenRotation, simulatedScreenRotation);
		}
	}

	/**
	 * Needs the video recorder created by initRecorder.
	 */
	public void changeCameraZoom(int cameraZoom)
	{
		videoRecorder.setCameraZoom(cameraZoom);
	}

	public int getCameraMaxZoom()
	{
		return videoRecorder.getCameraMaxZoom();
	}

	// 开始录制到指定文件
	public boolean start(String newOutputFile, boolean waitForPlayerStart) {
		// The steps run in order: codec info, write flag, publisher start, camera preview and
		// video recording, then audio. If a video step fails, the publisher and the preview are
		// stopped again and the method returns false.
		Log.i(TAG, "start: " + newOutputFile);
		if( isVideoEnabled() ) {
			int tmpRotation = screenRotation;
			if (useSimulatedScreenRotation) {
				tmpRotation = simulatedScreenRotation;
			}

			// Example on the hardware path with crop on: 640x480 gives tmpWidth 480, so both
			// orientations pass 480x480. With crop off, rotation 0 or 2 passes width 480 and
			// height 640, and rotation 1 or 3 passes 640x480.
			int tmpWidth = cameraVideoWidth;
			if (cropVideo) {
				tmpWidth = cameraVideoHeight;
			}
			if ((tmpRotation == 0) || (tmpRotation == 2)) {
				// Portrait
				filePublisher.setCodecInfo(audioSampleRate, 1, cameraVideoHeight, tmpWidth, videoFps, keyFrameInterval, videoQuality);
			} else {
				// Landscape
				filePublisher.setCodecInfo(audioSampleRate, 1, tmpWidth, cameraVideoHeight, videoFps, keyFrameInterval, videoQuality);
			}
		} else {
			// Audio only, so video width, height, fps and key-frame interval are all passed as
			// zero.
			filePublisher.setCodecInfo(audioSampleRate, 1, 0, 0, 0, 0, videoQuality);
		}

		audioRecorder.setSampleRate( audioSampleRate );
		filePublisher.setAudioBitrate( audioBitrate );

		// With waitForPlayerStart the flag starts at 0, and setWriteFlag raises it to 1 later.
		if (waitForPlayerStart) {
			filePublisher.setWriteFlag(0);
		} else {
			filePublisher.setWriteFlag(1);
		}

		if( false == filePublisher.startPublish(newOutputFile) ) {
			return false;
		}


		if( isVideoEnabled() ) {
			if( false == videoRecorder.startPreview( cameraFacing ) ) {
				filePublisher.stopPublish();
				videoRecorder.stopPreview();
				return false;
			}

			if( false == videoRecorder.startRecording() ) {
				filePublisher.stopPublish();
				videoRecorder.stopPreview();
				return false;
			}
		}

		// This is set before audio starts so that stop(), called when audio fails, really tears
		// down the publisher and the video. If it were set afterwards, stop() would return without
		// doing anything.
		recorderRunning = true;
		boolean result = audioRecorder.startRecording();
		if( false == result ) {
			stop();
		}
		return result;
	}

	/**
	 * Always returns true. The publisher is stopped first, then the video preview and recording,
	 * then audio.
	 */
	public boolean stop() {
		if( recorderRunning == true ) {
			Log.i(TAG, "stop");
			recorderRunning = false;
			filePublisher.stopPublish();
			if( isVideoEnabled() ) {
				videoRecorder.stopPreview();
				videoRecorder.stopRecording();
			}
			audioRecorder.stopRecording();
		}
		return true;
	}

	/**
	 * Adds the audio recorder's output buffer size to the player's byte count, tells the publisher
	 * to skip that many audio bytes, then turns writing on. Example: player 2048 and recorder 4096
	 * gives 6144 ignored bytes.
	 */
	public void setWriteFlag(int player_ignore_bytes) {
		int recorder_ignore_bytes = audioRecorder.getAudioOutputBuffer();
		int total_ignore = player_ignore_bytes + recorder_ignore_bytes;

		Log.w(TAG, "setWriteFlag: player ignore = " + player_ignore_bytes + "," +
				"  recorder ignore = " + recorder_ignore_bytes);

		filePublisher.setAudioIgnoreBytes(total_ignore);
		filePublisher.setWriteFlag(1);
	}

	// 暂停录制
	public void pause() {
		// Video is skipped when no recorder exists; the audio recorder and the publisher are
		// always paused.
		if( videoRecorder != null ) {
			videoRecorder.pause();
		}
		audioRecorder.pause();
		filePublisher.pause();
	}

	public boolean enableMicEcho(boolean enabled) {
		return audioRecorder.enableMicEcho(enabled);
	}

	public boolean isMicEchoEnabled() {
		return audioRecorder.isMicEchoEnabled();
	}

	public void setMicVolume( int volume ) {
		audioRecorder.setVolume(volume);
	}


	/**
	 * Runs in the reverse order of pause: the publisher takes the new sync time first, then audio
	 * resumes, then video gets the same sync time.
	 */
	public void resume( long newSyncTime ) {
		filePublisher.resume(newSyncTime);
		audioRecorder.resume();
		if( videoRecorder != null ) {
			videoRecorder.resume(newSyncTime);
		}
	}

	public int getVideoFps() {
		return filePublisher.getVideoFps();
	}


	public long getAudioPts() {
		return filePublisher.getWriterAudioPts();
	}

	public double getBW() {
        return filePublisher.getBW();
    }


	/**
	 * Returns false for any message whose obj is not a FlyMediaStatusMessage, and also when no
	 * callback is set. From the publisher, types 1, 2 and 3 map to engineStart, engineStop and
	 * engineError. From the audio recorder only type 3 is forwarded. Other sender ids are ignored
	 * but still count as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean bHandled = false;

		if( msg.obj instanceof FlyMediaStatusMessage ) {
			Log.i(TAG , msg.obj.toString());

			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;

			// sender 2: file publisher
			if (fmsMessage.getSenderId() == 2) {
				// Returning here reports the message as not handled.
				if (statusCallback == null) {
					Log.w(TAG, "statusCallback == null!");
					return bHandled;
				}

				switch( fmsMessage.getMessageType() ) {
					case 1:
						statusCallback.engineStart();
						break;
					case 2:
						statusCallback.engineStop();
						break;
					case 3:
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
						break;
					default:
						Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
						break;
				}

			// sender 1: audio recorder
			} else if (fmsMessage.getSenderId() == 1) {
				if (statusCallback == null) {
					Log.w(TAG, "statusCallback == null!");
					return bHandled;
				}

				switch( fmsMessage.getMessageType() ) {
					case 3:
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
						break;
					default:
						Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
						break;
				}
			}

			bHandled = true;

		} else {
			Log.e(TAG, "Unknown message received!");
			bHandled = false;
		}

		return bHandled;
	}
}
