/*
 * Drives a background-audio player and a camera and microphone file recorder as one recording
 * session, and the constructor switches on the recorder's software filter. initRecorder must
 * succeed before start: it initialises the player, then the recorder, and retries once with
 * software video encoding when hardware setup fails. start launches the recorder and, when a file
 * to play is given, the player; stop, pause and resume act on both. Engine events arrive through
 * the two inner callback classes and reach the one listener set by setStatusChangeListener. In
 * solo recording, with nothing played, start and stop are reported through messages posted to this
 * object's own Handler.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

import java.util.List;

public class HyperVideoFilterRecorder implements Handler.Callback
{
    private static String TAG = HyperVideoFilterRecorder.class.getName();
	
	/**
	 * Listener for forwarded events; while it is null every notify method and handleMessage drop
	 * the event.
	 */
	private IFlyMediaCallback statusCallback = null;
	
    /**
     * Set to true only by a successful start; cleared by stop and by the player's stop callback.
     * start and stop check it to refuse a double start or stop.
     */
    private boolean recorderRunning = false;
    private boolean recorderPaused = false;
    private boolean initialized = false;
    private boolean useSoftwareEncodingOnVideo = false;

    private FlySoxPlayer filePlayer = null;
    private FlyFileRecorder fileRecorder = null;
    
    private boolean recordPlayerAudio = false;
    /**
     * True when start was given no file to play; it picks the clock in getAudioPts and makes stop
     * post its own stop message.
     */
    private boolean soloRecording = false;
    /**
     * Built in the constructor with this object as its callback, so it uses the Looper of the
     * constructing thread, which must have one; it delivers the solo-mode start and stop messages
     * to handleMessage.
     */
    private Handler messageHandler = null;
    
    private PlayerStatusHandler playerStatusHandler = new PlayerStatusHandler(this);
    private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);

    /**
     * Forwards player events to the listener; the end of playback also ends the recording.
     */
    class PlayerStatusHandler implements IFlyMediaCallback   
    {
    	HyperVideoFilterRecorder parent = null;
    	public PlayerStatusHandler(HyperVideoFilterRecorder parent)
    	{
    		this.parent = parent;
    	}
    	
		@Override
		public void engineStart() {
			Log.i(TAG, "Audio player started!");
			parent.notifyStart();
		}

		@Override
		public void engineStop() {
			Log.i(TAG, "Audio player stopped!");
			// The flags are cleared before the recorder is stopped, so if the recorder then
			// reports its own stop, the resulting parent.stop() finds nothing running and only
			// logs a warning.
			recorderRunning = false;
			recorderPaused = false;
			fileRecorder.stop();
			parent.notifyStop();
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
     * Only stop and error from the recorder are acted on; start, pause, resume and first-data are
     * ignored.
     */
    class RecorderStatusHandler implements IFlyMediaCallback   
	{
		HyperVideoFilterRecorder parent = null;
		public RecorderStatusHandler(HyperVideoFilterRecorder parent)
		{
			this.parent = parent;
		}
		
		@Override
		public void engineStart() {
			// File recorder started...
		}

		@Override
		public void engineStop() {
			Log.i(TAG, "File recorder stopped!");
			// parent.stop() also stops the player, so a recorder that ends on its own ends
			// playback too.
			parent.stop();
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
     * recordPlayerAudio picks the player subtype, and start casts the player to
     * FlySoxPlayerWithOutput on the same flag, so the cast always matches the object.
     */
    public HyperVideoFilterRecorder(Activity activity, SurfaceView sView, boolean recordPlayerAudio)
    {
    	this.messageHandler = new Handler(this);
    	this.recordPlayerAudio = recordPlayerAudio;
    	
    	if (recordPlayerAudio) {
    		this.filePlayer = new FlySoxPlayerWithOutput(activity);
    	} else {
    		this.filePlayer = new FlySoxPlayer(activity);
    	}
    	
    	this.fileRecorder = new FlyFileRecorder(1, sView, activity);
    	this.fileRecorder.enableSoftwareFilter(true);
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

			// If software encoding was requested beforehand, it is set before the first attempt
			// and a failure aborts. Otherwise a hardware attempt runs first, and a failure
			// switches to software and tries exactly once more.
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
	    	// Registered only once a recorder initialisation has succeeded.
	    	fileRecorder.setStatusCallback(recorderStatusHandler);
	    	
	    	initialized = true;
	    	result = true;
       	} while(false);
       	
    	return result;
    }
    
    /**
     * Clearing initialized first makes any later start fail until initRecorder runs again.
     */
    public void destoryRecorder()
    {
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

    public void setScreenRotation(int rotateAngle) {
    	fileRecorder.setScreenRotation(rotateAngle);
    }
    
	public void setSimulatedScreenRotation(boolean enableSimRotation, int rotateAngle) {
		fileRecorder.setSimulatedScreenRotation(enableSimRotation, rotateAngle);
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
	
    public boolean start(String fileToPlay, String fileToRecord)
    {
    	boolean result = false;
    	// The steps run in order: checks, recorder start, then player start, so a player failure
    	// can roll back the recorder that is already running. Calling start while running returns
    	// true without restarting anything.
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
            	
            	// Rolls back the recorder so a failed start leaves neither engine running, and
            	// result then returns false.
            	if (recorderRunning == false) {
            		Log.e(TAG, "Start player failed!");
            		fileRecorder.stop();
            	}
        	}
        	
        	// The message is handled later on the Handler's thread, so when start is called on
        	// that thread the listener's engineStart arrives after start returns. With a player,
        	// the start is reported by the player's engineStart callback instead.
        	if (soloRecording) {
        		// When using no audio player, just notify the start using internal message to the Handler.
        		sendInternalStatusMessage(1);
        	}
        	result = recorderRunning;
    	} while(false);
    	
    	return result;
    }

    /**
     * The flags are cleared before either engine is stopped, so a stop callback that re-enters
     * stop() returns at the first check. Engine stop failures are only logged; the player is
     * stopped even in solo mode.
     */
    public void stop()
    {
    	do {
    		if (!recorderRunning) {
    			Log.w(TAG, "Recorder not running!");
    			break;
    		}
    		
    		recorderRunning = false;
    		recorderPaused = false;

        	if (!fileRecorder.stop()) {
        		Log.w(TAG, "Stop recorder failed!");
        	}

    		if (!filePlayer.stop()) {
    			Log.w(TAG, "Stop player failed!");
    		}

    		if (soloRecording) {
    			// In solo mode no player stop callback reports the end, so a type 2 message
    			// produces the listener's engineStop.
    			sendInternalStatusMessage(2);
    		}
    	} while(false);
    }

    public boolean isPaused()
    {
    	return recorderPaused;
    }
    
    /**
     * No running check is made: the flag is set and both engines are paused, player first.
     */
    public void pause()
    {
    	recorderPaused = true;
    	filePlayer.pause();
    	fileRecorder.pause();
    }

    /**
     * The recorder resumes first and takes the player's sync timestamp while the player is still
     * paused; then the player continues.
     */
    public void resume()
    {
    	recorderPaused = false;
    	fileRecorder.resume(filePlayer.getSyncTimestamp());
    	filePlayer.resume();
    }
    
    public void notifyStart()
    {
    	if (statusCallback != null) {
        	statusCallback.engineStart();
    	}
    }
    
    public void notifyStop()
    {
    	if (statusCallback != null) {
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

    /**
     * On the player's first data, the recorder's write flag is set from
     * filePlayer.getIgnoreBytes(false), and then the listener is told.
     */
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
	 * Sender id 100 is the only one handleMessage acts on; there, type 1 means start and type 2
	 * means stop.
	 */
	private void sendInternalStatusMessage(int messageType) {
		FlyMediaStatusMessage stMessage = new FlyMediaStatusMessage(100);
		stMessage.setMessageType(messageType);
		Message msg = messageHandler.obtainMessage();
		msg.obj = stMessage;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Returns true for any FlyMediaStatusMessage, even one from another sender id, which is
	 * ignored. Returns false when the listener is null for sender 100 or when the object is of
	 * another type. Unknown message types are only logged.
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
