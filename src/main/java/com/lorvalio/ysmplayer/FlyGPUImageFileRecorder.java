/*
 * Runs a recording session to a file in which video always goes through a GpuImage recorder,
 * either hardware-encoded or software-encoded. The audio recorder and the video recorder share one
 * file publisher, and status messages come back through a Handler bound to this object and are
 * passed on to an IFlyMediaCallback. The call order is constructor, initRecorder, then
 * startPreview or start, and finally stop or destroyRecorder. start() sets the codec info, starts
 * the publisher and the camera preview, then starts audio.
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
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorder;
import com.lorvalio.ysmplayer.recorder.GpuImageVideoRecorderHardware;
import com.lorvalio.ysmplayer.recorder.IFlyVideoRecorderController;

import java.util.List;

/**
 * 使用GPUImage录像的文件录制封装
 */
public class FlyGPUImageFileRecorder implements Handler.Callback {
	private static String TAG = FlyGPUImageFileRecorder.class.getName();

	/**
	 * Set by start() just before audio starts and cleared by stop(). stop() does nothing unless it
	 * is true.
	 */
	private boolean recorderRunning = false;
	/**
	 * Stays null until initRecorder runs with video enabled. Several methods call it without a
	 * null check.
	 */
	private IFlyVideoRecorderController videoRecorder = null;
	private FlyAudioRecorder audioRecorder = null;
	private FlyFilePublisher filePublisher = null;

	/**
	 * Any value above zero adds video; zero or below records audio only.
	 */
	private int publisherMode = 1; 	 	// Audio + Video by default

	/**
	 * initRecorder overwrites these: 640x480 on the hardware path or the high-quality software
	 * path, 320x240 otherwise.
	 */
	private int cameraVideoWidth = 640;
	private int cameraVideoHeight = 480;
	private int screenRotation = 0;			// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
	private boolean useSimulatedScreenRotation = false;
	private int simulatedScreenRotation = 0;// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
	/**
	 * initRecorder overwrites this: 30 on the hardware path, 24 on the software path.
	 */
	private int videoFps = 24;
	private int videoQuality = 6;			// Encoder's quality
	private int keyFrameInterval = 30 * 2;
	/**
	 * When true, start() uses the height for both sides, so 640x480 is encoded as 480x480.
	 */
	private boolean cropVideo = true;
	private boolean useSoftwareEncodingOnVideo = false;
	private boolean useHighQualitySoftwareEncoding = false;
	/**
	 * Stored by startPreview or setCameraFacing and reused by start().
	 */
	private int cameraFacing = 0;

	private int audioSampleRate = 44100;

	/**
	 * Built in the constructor, so handleMessage runs on the Looper of the constructing thread.
	 */
	private Handler messageHandler = null;
	private IFlyMediaCallback statusCallback = null;

	private SurfaceView mSurfaceView;
	private Activity mActivity;

	/**
	 * The video recorder is created later, in initRecorder, and receives the same publisher as the
	 * audio recorder.
	 */
	public FlyGPUImageFileRecorder(int mode, SurfaceView sView, Activity activity) {
		messageHandler = new Handler(this);
		publisherMode = mode;
		mSurfaceView = sView;
		mActivity = activity;
		filePublisher = new FlyFilePublisher();
		audioRecorder = new FlyAudioRecorder(messageHandler, filePublisher);
	}


	public void setSoftwareEncode(boolean useSoftwareEncodingOnVideo, boolean useHighQualitySoftwareEncoding) {
		this.useSoftwareEncodingOnVideo = useSoftwareEncodingOnVideo;
		this.useHighQualitySoftwareEncoding = useHighQualitySoftwareEncoding;
	}

	public void setTestMode(int testMode) {
		if (videoRecorder != null) {
			videoRecorder.setTestMode(testMode);
		}
	}

	/**
	 * False before initRecorder, in audio-only mode, and on the software path.
	 */
	public boolean isHardwareEncoderOnVideo() {
		return  ((videoRecorder instanceof GpuImageVideoRecorderHardware));
	}

	public void setStatusCallback(IFlyMediaCallback cb) {
		statusCallback = cb;
	}

	/**
	 * Returns true only if audio, video (when enabled) and the publisher all initialise. API 16
	 * (JELLY_BEAN) or later with software encoding off selects GpuImageVideoRecorderHardware.
	 * Otherwise GpuImageVideoRecorder runs at 640x480 in high quality or 320x240 without it.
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

					videoRecorder = new GpuImageVideoRecorderHardware(messageHandler, mActivity, filePublisher, mSurfaceView);
				} else {
					if (useHighQualitySoftwareEncoding) {
						cameraVideoWidth = 640;
						cameraVideoHeight = 480;
					} else {
						cameraVideoWidth = 320;
						cameraVideoHeight = 240;
					}

					videoFps = 24;

					videoRecorder = new GpuImageVideoRecorder(messageHandler, mActivity, filePublisher, mSurfaceView);
				}

				screenRotation = scrRotation;
				result = videoRecorder.initVideoRecorder( scrRotation );
				if( result ) {
					// Wide-screen portrait is always passed as false here.
					videoRecorder.setCameraResolution( cameraVideoWidth, cameraVideoHeight, cropVideo, false );
					videoRecorder.setCameraFps( videoFps );
				} else {
					exitError = true;
				}
			}

			// In audio-only mode the result comes from the publisher alone. A failed video init
			// skips the publisher and returns false.
			if( false == exitError ) {
				result  = filePublisher.initPublisher( publisherMode );
			}
		}

		return result;
	}

	/**
	 * stop() runs before the publisher and the video recorder are released.
	 */
	public void destroyRecorder() {
		stop();
		filePublisher.destroyPublisher();

		if(videoRecorder!=null){
			videoRecorder.destroyVideoRecorder();
		}
	}

	/**
	 * For example, mode 1 enables video and mode 0 does not.
	 */
	private boolean isVideoEnabled() {
		return ((publisherMode > 0)? true : false);
	}


	public List<String> getSupportedColorEffects() {
		// Null in audio-only mode or before initRecorder.
		return ((isVideoEnabled() && (videoRecorder != null))? videoRecorder.getSupportedColorEffects() : null);
	}

	public void setColorEffect(String effectName) {
		if (isVideoEnabled() && (videoRecorder != null)) {
			videoRecorder.setColorEffect( effectName );
		}
	}

	public boolean isRunning() {
		return (recorderRunning || audioRecorder.isRunning());
	}

	/**
	 * Returns false in audio-only mode or when the facing has no camera. The facing is stored
	 * either way so start() can reuse it.
	 */
	public boolean startPreview(int whichCamera) {
		boolean returnCode = false;
		cameraFacing = whichCamera;
		if( isVideoEnabled() ) {
			if (!FlyCameraUtil.hasCamera( cameraFacing )) {
				android.util.Log.e(TAG, "startPreview: camera facing not supported: " + cameraFacing);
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
	 * Stored for start()'s orientation choice, and sent to the video recorder only if one exists.
	 */
	public void setScreenRotation(int rotation) {
		// 0: no rotation, 1: 90 rotation, 2: 180 rotation, 3: 270 rotation
		screenRotation = rotation;
		if (videoRecorder != null) {
			videoRecorder.setScreenRotation(screenRotation);
		}
	}

	/**
	 * While useSimulated is true, start() uses this rotation instead of screenRotation.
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
	 * Needs the video recorder from initRecorder.
	 */
	public void changeCameraZoom(int cameraZoom)
	{
		videoRecorder.setCameraZoom(cameraZoom);
	}

	public int getCameraMaxZoom()
	{
		return videoRecorder.getCameraMaxZoom();
	}

	public boolean start(String newOutputFile, boolean waitForPlayerStart) {
		// The steps run in order: codec info, write flag, publisher start, camera preview, then
		// audio. A preview failure stops the publisher and returns false.
		android.util.Log.i(TAG, "start: " + newOutputFile);
		if( isVideoEnabled() ) {
			int tmpRotation = screenRotation;
			if (useSimulatedScreenRotation) {
				tmpRotation = simulatedScreenRotation;
			}

			// Example at 640x480 with crop on: tmpWidth becomes 480, so either orientation passes
			// 480x480. With crop off, rotation 0 or 2 passes 480 wide by 640 high.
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
			// Audio only: video width, height, fps and key-frame interval are all passed as zero.
			filePublisher.setCodecInfo(audioSampleRate, 1, 0, 0, 0, 0, videoQuality);
		}

		// Flag 0 waits for setWriteFlag to raise it to 1.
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
				return false;
			}
		}

		// Set before audio starts so that stop(), run when audio fails, tears down the publisher
		// and the video.
		recorderRunning = true;
		boolean result = audioRecorder.startRecording();
		if( false == result ) {
			stop();
		}
		return result;
	}

	/**
	 * Always returns true. The publisher is stopped, then video, then audio.
	 */
	public boolean stop() {
		if( recorderRunning == true ) {
			android.util.Log.i(TAG, "stop");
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


	// The player's ignored bytes are dropped on the first call only
	static private boolean	s_bFirst = true;

	/**
	 * s_bFirst is static, so only the first call made by any instance in the process zeroes the
	 * player count. Example with player 2048 and recorder 4096: the first call ignores 4096 bytes,
	 * and later calls ignore 6144.
	 */
	public void setWriteFlag(int player_ignore_bytes) {
		int recorder_ignore_bytes = audioRecorder.getAudioOutputBuffer();
		if( s_bFirst ) {
			s_bFirst = false;
			player_ignore_bytes = 0;
		}
		int total_ignore = player_ignore_bytes + recorder_ignore_bytes;

		android.util.Log.w(TAG, "setWriteFlag: player ignore = " + player_ignore_bytes + "," +
				"  recorder ignore = " + recorder_ignore_bytes);

		filePublisher.setAudioIgnoreBytes(total_ignore);
		filePublisher.setWriteFlag(1);
	}


	/**
	 * The video recorder is paused first, then audio, then the publisher.
	 */
	public void pause() {
		videoRecorder.pause();
		audioRecorder.pause();
		filePublisher.pause();
	}


	public boolean enableMicEcho(boolean enabled) {
		return audioRecorder.enableMicEcho(enabled);
	}

	public boolean isMicEchoEnabled() {
		return audioRecorder.isMicEchoEnabled();
	}

	public void setMicEchoVolume( int volume ) {
		audioRecorder.setVolume(volume);
	}


	/**
	 * The publisher and the video recorder both receive newSyncTime. The publisher resumes first.
	 */
	public void resume( long newSyncTime ) {
		filePublisher.resume(newSyncTime);
		audioRecorder.resume();
		videoRecorder.resume(newSyncTime);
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
	 * Returns false for non-status messages or when no callback is set. Publisher types 1, 2 and 3
	 * map to start, stop and error. Only type 3 from the audio recorder is forwarded, and any
	 * other sender id is ignored but counted as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean bHandled = false;

		if( msg.obj instanceof FlyMediaStatusMessage ) {
			android.util.Log.i(TAG , msg.obj.toString());

			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;

			// sender 2: file publisher
			if (fmsMessage.getSenderId() == 2) {
				if (statusCallback == null) {
					android.util.Log.w(TAG, "statusCallback == null!");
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
						android.util.Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
						break;
				}

			// sender 1: audio recorder
			} else if (fmsMessage.getSenderId() == 1) {
				if (statusCallback == null) {
					android.util.Log.w(TAG, "statusCallback == null!");
					return bHandled;
				}

				switch( fmsMessage.getMessageType() ) {
					case 3:
						statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
						break;
					default:
						android.util.Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
						break;
				}
			}

			bHandled = true;

		} else {
			android.util.Log.e(TAG, "Unknown message received!");
			bHandled = false;
		}

		return bHandled;
	}
}
