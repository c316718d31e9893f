/*
 * Drives a background-audio player and a camera and microphone file recorder as one recording
 * session, and passes filter, capture and audio-stream settings through to the two engines.
 * initRecorder must succeed before start: it initialises the player, then the recorder, and
 * retries once with software video encoding if hardware setup fails. The listener's start event
 * comes from the recorder's start callback in both solo and playback mode. Stopping is two-sided:
 * whichever engine reports stop while the other still runs stops that other. The engine that finds
 * its partner already down reports engineStop, which isStartEventNotified lets through at most
 * once per reported start.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

import java.util.List;

public class HyperVideoRecorder implements Handler.Callback
{
    private static String TAG = HyperVideoRecorder.class.getName();
	
	private IFlyMediaCallback statusCallback = null;
	
    private boolean recorderRunning = false;
    private boolean recorderPaused = false;
    private boolean initialized = false;
    private boolean useSoftwareEncodingOnVideo = false;
    /**
     * Set by notifyStart when a listener exists and cleared by notifyStop; without a prior
     * reported start, engineStop is not sent.
     */
    private boolean isStartEventNotified = false;
    
    private FlySoxPlayer filePlayer = null;
    private FlyFileRecorder fileRecorder = null;
    
    private boolean recordPlayerAudio = false;
    /**
     * True when start was given no file to play; it makes getAudioPts read the recorder's clock
     * instead of the player's.
     */
    private boolean soloRecording = false;

    private PlayerStatusHandler playerStatusHandler = new PlayerStatusHandler(this);
    private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);

    /**
     * Player callbacks; the player's start is only logged because the recorder's start callback
     * reports the session start.
     */
    class PlayerStatusHandler implements IFlyMediaCallback   
    {
    	HyperVideoRecorder parent = null;
    	public PlayerStatusHandler(HyperVideoRecorder parent)
    	{
    		this.parent = parent;
    	}
    	
		@Override
		public void engineStart() {
			Log.i(TAG, "Audio player started!");
		}

		@Override
		public void engineStop() {
			Log.i(TAG, "Audio player stopped!");
			// Clears the flags, then stops the recorder if it still runs and leaves the report to
			// the recorder's stop callback; if the recorder is already down, the end is reported
			// here.
			recorderRunning = false;
			recorderPaused = false;
			if (fileRecorder.isRunning()) {
	        	if (!fileRecorder.stop()) {
	        		Log.w(TAG, "Stop recorder failed!");
	        	}
			} else {
				parent.notifyStop();
			}
		}

		@Override
		public void enginePause() {
			Log.i(TAG, "Audio player paused!");
			parent.notifyPause();
		}

		@Override
		public void engineResume() {
			Log.i(TAG, "Audio player resumed!");
			parent.notifyResume();
		}

		@Override
		public void engineFirstDataArrived() {
			Log.i(TAG, "Audio player data arrived!");
			parent.playerFirstDataArrived();
		}

		@Override
		public void engineError(int errCode, String errString) {
			Log.e(TAG, "Audio player engine error: " + errCode);
			parent.notifyError(errCode, errString);
		}
    }

    /**
     * Recorder callbacks; start, stop and error are acted on, while pause, resume and first-data
     * are ignored.
     */
    class RecorderStatusHandler implements IFlyMediaCallback   
	{
		HyperVideoRecorder parent = null;
		public RecorderStatusHandler(HyperVideoRecorder parent)
		{
			this.parent = parent;
		}
		
		@Override
		public void engineStart() {
			// Both branches call notifyStart, so the listener hears of the start in solo and
			// playback mode alike.
			if (soloRecording) {
				parent.notifyStart();
			} else {
				parent.notifyStart();
			}
		}

		@Override
		public void engineStop() {
			Log.i(TAG, "File recorder stopped!");
			
			recorderRunning = false;
			recorderPaused = false;
			
			// Mirrors the player's stop callback. After stop(), if this callback comes while the
			// player still runs, it stops the player; the player's later callback then finds the
			// recorder down and calls notifyStop.
			if (filePlayer.isRunning()) {
	        	if (!filePlayer.stop()) {
	        		Log.w(TAG, "Stop player failed!");
	        	}
			} else {
				parent.notifyStop();
			}
		}

		@Override
		public void enginePause() {
			// Seems impossible :)
		}

		@Override
		public void engineResume() {
			// Seems impossible...
		}

		@Override
		public void engineFirstDataArrived() {
			// Not used...
		}

		@Override
		public void engineError(int errCode, String errString) {
			Log.e(TAG, "File recorder engine error: " + errCode);
			parent.notifyError(errCode, errString);
		}
	}

    /**
     * recordPlayerAudio picks the player subtype, matching the cast start makes on the same flag;
     * no filter is set here, which is left to enableSoftwareFilter.
     */
    public HyperVideoRecorder(Activity activity, SurfaceView sView, boolean recordPlayerAudio)
    {
    	this.recordPlayerAudio = recordPlayerAudio;
    	if (recordPlayerAudio) {
    		this.filePlayer = new FlySoxPlayerWithOutput(activity);
    	} else {
    		this.filePlayer = new FlySoxPlayer(activity);
    	}
        this.fileRecorder = new FlyFileRecorder(1, sView, activity);
    }

	public void enableSoftwareFilter(boolean enabled) {
		fileRecorder.enableSoftwareFilter(enabled);
	}
	
    public boolean initRecorder(int rotateAngle)
    {
    	boolean result = false;
    	
       	// The do/while(false) block lets each failed step break out with result still false and
       	// initialized unchanged.
       	do { // Not a real loop...
	    	if (false == filePlayer.initPlayer()) {
	    		break;
	    	}
	    	// The player callback is registered only after initPlayer succeeds.
	    	filePlayer.setStatusCallback(playerStatusHandler);

	    	// If software encoding was requested beforehand, a failure aborts. Otherwise a
	    	// hardware attempt runs first, and a failure switches to software and tries exactly
	    	// once more.
	    	if (useSoftwareEncodingOnVideo) {
	    		fileRecorder.setSoftwareEncode(true, false);
	    	} 	    	

	    	if (false == fileRecorder.initRecorder(rotateAngle)) {
	    		if (useSoftwareEncodingOnVideo) {
	    			Log.e(TAG, "initRecorder(sw) failed, abort!");
	    	    	break;
	    		}
	    		else {
	    			Log.w(TAG, "initRecorder(hw) failed, try software encode.");    			
	    			fileRecorder.setSoftwareEncode(true, false);
		    		if (false == fileRecorder.initRecorder(rotateAngle)) {
		    			Log.e(TAG, "initRecorder(sw) failed, abort!");
		    	    	break;
		    		}
	    		}
	    	}    	
	    	// Registered only once a recorder initialisation has succeeded, so the listener's
	    	// start can only come from an initialised recorder.
	    	fileRecorder.setStatusCallback(recorderStatusHandler);
	    	
	    	initialized = true;
	    	result = true;
       	} while(false);
       	
    	return result;
    }
    
    public void destoryRecorder()
    {
    	// Clearing initialized first makes any later start fail until initRecorder runs again.
    	initialized = false;
    	filePlayer.destroyPlayer();
    	fileRecorder.destroyRecorder();
    }

    public void setStatusChangeListener(IFlyMediaCallback cb) {
    	this.statusCallback = cb;
    }
    
    // This function should be called before initRecorder, return with no effect otherwise.
    public void setSoftwareVideoEncoding(boolean useSoftwareEncoding)
    {
		Log.w(TAG, "Software encode: " + useSoftwareEncoding);
    	useSoftwareEncodingOnVideo = useSoftwareEncoding;
    }
    
    public boolean isRunning() {
    	return recorderRunning;
    }

    // When no audio player in use, return the audio PTS that going to write down to the file.
    public long getAudioPts() {
    	// In solo mode the player never starts, so the recorder's own audio PTS is the running
    	// clock.
    	if (soloRecording) {
    		// No audio player in this pure recording mode, just return the audio PTS
    		// that going to write down to the file.
    		return fileRecorder.getAudioPts();
    	}
    	// When a file is played, the player's audio timestamp is the session clock.
    	return filePlayer.getAudioTimestamp();    	
    }

    public int getVideoFps() {
    	return fileRecorder.getVideoFps();
    }
    
    /**
     * Joins the directory part, the base name and ".bgm.wav" with no separator added here. For
     * example, /sdcard/rec/take1.mp4 gives /sdcard/rec/take1.bgm.wav when getFullPath keeps the
     * trailing slash and getBaseName drops the extension.
     */
    public String getBgmOutputName(String fileToRecord) {
    	String path = FilenameUtils.getFullPath(fileToRecord);
    	String fname = FilenameUtils.getBaseName(fileToRecord);
    	return path + fname + ".bgm.wav";
    }
    
	public boolean enableMicEcho(boolean enabled) {
		return fileRecorder.enableMicEcho(enabled);
	}

	public boolean isMicEchoEnabled() {
		return fileRecorder.isMicEchoEnabled();
	}

	public void setAudioRecorderSampleRate(int sampleRate) {
		fileRecorder.setAudioRecorderSampleRate(sampleRate);
	}
	
    public void setScreenRotation(int rotateAngle) {
    	fileRecorder.setScreenRotation(rotateAngle);
    }
    
	public void setSimulatedScreenRotation(boolean enableSimRotation, int rotateAngle) {
		fileRecorder.setSimulatedScreenRotation(enableSimRotation, rotateAngle);
	}

	/**
	 * Combines two recorder settings in one call: wide-screen portrait mode on and output cropping
	 * off.
	 */
	public void setWildScreenModeAndNoCrop() {
		fileRecorder.setWildScreenPortraitMode(true);
		fileRecorder.setCropOutputImage(false);
	}

	public boolean startPreview(int cameraId) {
		return fileRecorder.startPreview(cameraId);
	}
	
	public void setMusicVolume(int volPercent) {
		filePlayer.setPlayerVolume(volPercent);
	}
	
	public void setMicVolume(int volPercent) {
		fileRecorder.setMicVolume(volPercent);
	}
	
	public void setMusicPitchLevel(int level) {
		filePlayer.setPlayerPitchLevel(level);
	}
	
	public void changeCameraZoom(int zoomPercent) {
		fileRecorder.changeCameraZoom(zoomPercent);
	}
	
	public int getCameraMaxZoom() {
		return fileRecorder.getCameraMaxZoom();
	}
	
	public void stopPreview() {
		fileRecorder.stopPreview();
	}
	
	public List<String> getSupportedColorEffects() {
		return fileRecorder.getSupportedColorEffects();
	}
	
	public void setColorEffect(String newColorEffect) {
		fileRecorder.setColorEffect(newColorEffect);
	}
	
	public void setWrongUVColor(boolean isWrong) {
		fileRecorder.setWrongUVColor(isWrong);
	}
	
	/**
	 * The video view, stream count and stream selection all come from the player, so they concern
	 * the played file, not the recording.
	 */
	public SurfaceView getVideoView(Point dispSize) {
		return filePlayer.getVideoView(dispSize);
	}
	
	public int getNumberOfAudioStreams() {
		return filePlayer.getNumberOfAudioStreams();
	}
	
	public int getSelectedAudioStreamIndex() {
		return filePlayer.getSelectedAudioStreamIndex();
	}
	
	public void selectAudioStream(int newIndex) {
		filePlayer.selectAudioStream(newIndex);
	}
	
    public boolean start(String fileToPlay, String fileToRecord)
    {
    	boolean result = false;
    	// The steps run in order: checks, recorder start, then player start, so a player failure
    	// can roll back the recorder. Calling start while running returns true without restarting
    	// anything.
    	do { // Not a real loop...
    		if (!initialized) {
    			Log.e(TAG, "Not initialized!");
    			break;
    		}
    		
    		if (recorderRunning) {
    			result = true; // Oh, already running...
    			Log.w(TAG, "Recorder already running!");
    			break;
    		}
    		
    		if (fileToPlay == null) {
    			soloRecording = true;
    		} else {
    			soloRecording = false;
    		}

        	// The second argument is true only when a file is played alongside the recording.
        	if (fileRecorder.start(fileToRecord, !soloRecording) == false) {
        		Log.e(TAG, "Start recorder failed!");
    			break;
        	}
        	
        	// With no player, a started recorder alone makes the session running.
        	if (fileToPlay == null) {
        		recorderRunning = true;
        	} else {
            	recorderRunning = false;
            	
            	if (recordPlayerAudio) {
            		String BgmOutputName = getBgmOutputName(fileToRecord);
            		Log.i(TAG, "getBgmOutputName return: " + BgmOutputName);
                	recorderRunning = ((FlySoxPlayerWithOutput)filePlayer).start(fileToPlay, BgmOutputName, 0);
            	} else {
                	recorderRunning = filePlayer.start(fileToPlay, 0);
            	}
            	
            	// Rolls back the recorder so a failed start leaves neither engine running; a
            	// failed rollback is only logged.
            	if (recorderRunning == false) {
            		Log.e(TAG, "Start player failed!");
            		if (!fileRecorder.stop()) {
            			Log.w(TAG, "Stop recorder failed!");
            		}
            	}
        	}
        	
        	// No start message is posted here; the listener's engineStart comes from the
        	// recorder's start callback.
        	result = recorderRunning;
    	} while(false);
    	
    	return result;
    }

    public void stop()
    {
    	do {
    		if (!recorderRunning) {
    			Log.w(TAG, "Recorder not running!");
    			break;
    		}
    		
    		// The flags are cleared before either engine is stopped, so the engines' stop
    		// callbacks see the session as ended. Stop failures are only logged.
    		recorderRunning = false;
    		recorderPaused = false;

        	if (!fileRecorder.stop()) {
        		Log.w(TAG, "Stop recorder failed!");
        	}
        	
    		if (!filePlayer.stop()) {
    			Log.w(TAG, "Stop player failed!");
    		}

    	} while(false);
    }

    public boolean isPaused()
    {
    	return recorderPaused;
    }
    
    public void pause()
    {
    	// No running check is made: the flag is set and both engines are paused, player first.
    	recorderPaused = true;
    	filePlayer.pause();
    	fileRecorder.pause();
    }

    public void resume()
    {
    	// The recorder resumes first and takes the player's sync timestamp while the player is
    	// still paused; then the player continues.
    	recorderPaused = false;
    	fileRecorder.resume(filePlayer.getSyncTimestamp());
    	filePlayer.resume();
    }
    
    public void notifyStart()
    {
    	// isStartEventNotified is set only when a listener is present, so a later stop is reported
    	// only to a listener that was told of the start.
    	if (statusCallback != null) {
    		isStartEventNotified = true;
        	statusCallback.engineStart();
    	}
    }
    
    public void notifyStop()
    {
    	// When no start was reported, for example because no listener was set at that time, the
    	// stop is dropped as well.
    	if ((statusCallback != null) && isStartEventNotified) {
    		isStartEventNotified = false;	// Avoid notifying the stop event multiple times.
    		statusCallback.engineStop();
    	}
    }
    
    public void notifyPause()
    {
    	if (statusCallback != null) {
    		statusCallback.enginePause();
    	}
    }
    
    public void notifyResume()
    {
    	if (statusCallback != null) {
    		statusCallback.engineResume();
    	}
    }

    public void notifyError(int errCode, String errString) {
    	if (statusCallback != null) {
    		statusCallback.engineError(errCode, errString);
    	}
    }

    public void playerFirstDataArrived()
    {
    	Log.w(TAG, "engineFirstDataArrived: " + System.currentTimeMillis());
    	// When player has data, enable the write flag.
    	fileRecorder.setWriteFlag(filePlayer.getIgnoreBytes(false));
    	if (statusCallback != null) {
    		statusCallback.engineFirstDataArrived();
    	}
    }

	/**
	 * For sender id 100, type 1 and type 2 call the listener directly and bypass notifyStart and
	 * notifyStop, so they do not update isStartEventNotified. Returns true for any
	 * FlyMediaStatusMessage, and false for other objects or for a null listener with sender 100.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean result = false;
		if (msg.obj instanceof FlyMediaStatusMessage) {
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage) msg.obj;
			if (fmsMessage.getSenderId() == 100) {
				if (statusCallback == null) {
					Log.w(TAG, "statusCallback == null!");
					return result;
				}
				switch(fmsMessage.getMessageType()) {
				case 1:
					statusCallback.engineStart();
					break;
				case 2:
					statusCallback.engineStop();
					break;
				default:
					Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
					break;
				}
			}
			result = true;
		} else {
			Log.e(TAG, "Unknown message received!");
		}
		return result;
	}
}
