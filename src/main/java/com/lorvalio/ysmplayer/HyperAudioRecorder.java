/*
 * Runs a file recorder, optionally alongside a FlySoxPlayer. With a file to play, both run, and
 * the player may be given a .bgm.wav path derived from the recording name. With none, only the
 * recorder runs. initRecorder must succeed before start. The two inner IFlyMediaCallback handlers
 * react to each component's events: when one component stops, they stop the other if it is still
 * running, and they forward pause, resume, error and first-data events to the app's callback. The
 * isStartEventNotified flag makes the app's engineStop follow only an engineStart it actually
 * received.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.utils.FilenameUtils;

public class HyperAudioRecorder implements Handler.Callback {  
	
	private static String TAG = HyperAudioRecorder.class.getName();

	// Status callback to application
	private IFlyMediaCallback statusCallback = null;	
	/**
	 * Covers the whole session. It is cleared by stop and by either inner handler's engineStop.
	 */
	private boolean recorderRunning = false;
	private boolean recorderPaused = false;
	/**
	 * Set only after both the player and the recorder have initialized. start refuses to run
	 * without it.
	 */
	private boolean initialized = false;
	
	// Player: on file or Rtmp url, video may or may not be included
	private FlySoxPlayer filePlayer;
	// Mic or NO mic, recorded to a file
	private FlyFileRecorder fileRecorder;
	// Control flag
	private boolean recordPlayerAudio = false;
	/**
	 * Set by start when there is nothing to play. getAudioPts uses it to choose its clock source.
	 */
	private boolean soloRecording = false;
    /**
     * Although both inner handlers can call notifyStop, this flag lets the app get at most one
     * engineStop per engineStart.
     */
    private boolean isStartEventNotified = false;
	// Status handlers for player and recorder
	private PlayerStatusHandler playerStatusHandler = new PlayerStatusHandler(this);
	private RecorderStatusHandler recorderStatusHandler = new RecorderStatusHandler(this);
		
	public HyperAudioRecorder(Activity mainActivity, boolean recordPlayerAudio) {
		
		this.recordPlayerAudio = recordPlayerAudio;
		
		// The subclass chosen here is what start later casts filePlayer to when recordPlayerAudio
		// is true.
		if (recordPlayerAudio == true) {
			
			filePlayer = new FlySoxPlayerWithOutput(mainActivity);
			
		} else {
		    
			filePlayer = new FlySoxPlayer(mainActivity);		
		}

		fileRecorder = new FlyFileRecorder(0, null, mainActivity);
	}
	
	public boolean initRecorder() {

		boolean retCode = false;

		// If player initialization fails, false is returned and the recorder is not initialized.
		// Each status callback is attached only after its component's initialization succeeds.
		if(filePlayer.initPlayer() == false) {
			
		
		} else {

			filePlayer.setStatusCallback(playerStatusHandler);
			
			if (fileRecorder.initRecorder(0)) {

				fileRecorder.setStatusCallback(recorderStatusHandler);
				
				initialized = true;
				retCode = true;			
			}
		}

		return retCode;
	}

	public void destoryRecorder() {
		
		// Cleared first, so start refuses until initRecorder runs again.
		initialized = false;
		
		filePlayer.destroyPlayer();
		fileRecorder.destroyRecorder();
	}

	public void setStatusChangeListener(IFlyMediaCallback statusCallback) {
		
		this.statusCallback = statusCallback;
	}
	
	public boolean isRunning() {
		
		return recorderRunning;
	}
	
	public long getAudioPts() {
		
		// During solo recording there is no player, so the recorder's own timestamp is used.
		// Otherwise the player's audio timestamp is used.
		return soloRecording ? fileRecorder.getAudioPts() : filePlayer.getAudioTimestamp();
	}
	
	public String getBgmOutputName(String micOutputName) {
				
		String path = FilenameUtils.getFullPath(micOutputName);
		String filename = FilenameUtils.getBaseName(micOutputName);

		// The parts are concatenated without adding a separator, so any separator must come from
		// getFullPath. The extension of micOutputName is replaced by .bgm.wav.
		return path + filename  + ".bgm.wav";
	}
	
	public boolean enableMicEcho(boolean enable) {
		
		return fileRecorder.enableMicEcho(enable);
	}

	public boolean isMicEchoEnabled() {
		
		return fileRecorder.isMicEchoEnabled();
	}

	public void setAudioRecorderSampleRate(int sampleRate)  {
		
		fileRecorder.setAudioRecorderSampleRate(sampleRate);
	}
	

	public void setMusicVolume(int percent) {
		filePlayer.setPlayerVolume(percent);
	}
	
	public void setMicVolume(int percent) {
		fileRecorder.setMicVolume(percent);
	}
	
	public void setMusicPitchLevel(int level) {
		filePlayer.setPlayerPitchLevel(level);
	}
	
	public SurfaceView getVideoView(Point screenSize) {
		
		return filePlayer.getVideoView(screenSize);	
	}

	public int getNumberOfAudioStreams() {
		
		return filePlayer.getNumberOfAudioStreams();
	}
	
	public int getSelectedAudioStreamIndex() {
		
		return filePlayer.getSelectedAudioStreamIndex();
	}
	
	public void selectAudioStream(int index) {
		
		filePlayer.selectAudioStream(index);
	}

	public boolean start(String fileToPlay, String localFileToSave) {

		boolean retCode = false;

		if (!initialized) {
		
			Log.e(TAG, "Not initialized!");

		} else if ( recorderRunning == true) { 
			
			Log.w(TAG, "Recorder already running!");
			// A start while already running reports success without restarting anything.
			retCode = true;		
		} else {
			
			if (fileToPlay == null)  {
				soloRecording = true;
			} else {
				soloRecording = false;
			}
			
			// The second argument is true exactly when a player will also run.
			if (fileRecorder.start(localFileToSave, !soloRecording) == false) {
			
				Log.e(TAG, "Start recorder failed!");
				
			} else {

				if (fileToPlay == null)  {

					// Solo recording counts as running as soon as the recorder has started.
					recorderRunning = true;
										
				} else {
					
					recorderRunning = false;
					
					// Start player with a specific audio output filename					
					if (recordPlayerAudio == true) {
						
						String playerAudioOutput = getBgmOutputName(localFileToSave);
						Log.i(TAG, "getBgmOutputName return: " + playerAudioOutput);
						// This cast holds because recordPlayerAudio being true made the
						// constructor build a FlySoxPlayerWithOutput.
						recorderRunning = ((FlySoxPlayerWithOutput) filePlayer).start(fileToPlay, playerAudioOutput, FlySoxPlayer.PLAYER_MODE_NORMAL);
						
					} else {
					    
						recorderRunning = filePlayer.start(fileToPlay, FlySoxPlayer.PLAYER_MODE_NORMAL);
					}
					
					// Rolls back: if the player cannot start, the recorder that was just started
					// is stopped, and false is returned.
					if (recorderRunning == false) {
						Log.e(TAG, "Start player failed!");
						if (fileRecorder.stop() == false) {
							Log.w(TAG, "Stop recorder failed!");
						}
					}
				}
				
				retCode = recorderRunning;
			}
		}

		return retCode;
	}
	
	public void stop() {
		
		// Returns without touching either component when the recorder is not running. Otherwise
		// the recorder is stopped before the player.
		if ( recorderRunning == false) { 
			
			Log.w(TAG, "Recorder not running!");
			
		} else {
			
			recorderRunning = false;
			recorderPaused = false;
			
			if (fileRecorder.stop() == false) {
				Log.w(TAG, "Stop recorder failed!");
			} 
			
			if (filePlayer.stop() == false) {			
				Log.w(TAG, "Stop player failed!");
			}											
		}		
	}

	public boolean isPaused() {
		
		return recorderPaused;
	}
	
	public void pause() {
		
		// The flag is set whether or not a session is running.
		recorderPaused = true;
		
		filePlayer.pause();
		fileRecorder.pause();
	}
	
	public void resume() {
		
		recorderPaused = false;
		// The recorder resumes from the player's sync timestamp, which is read before the player
		// itself resumes.
		fileRecorder.resume(filePlayer.getSyncTimestamp());
		filePlayer.resume();
	}
	
	public void notifyStart() {
		
		if (statusCallback != null) {
		    isStartEventNotified = true;
			statusCallback.engineStart();
		}		
	}
	
	public void notifyStop() {
		
		if (statusCallback != null && isStartEventNotified) {
		    isStartEventNotified = false;
			statusCallback.engineStop();
		}
	}
	
	public void notifyPause() {
		
		if (statusCallback != null) {
			statusCallback.enginePause();
		}
	}

	public void notifyResume() {
		
		if (statusCallback != null) {
			statusCallback.engineResume();
		}
	}

	public void notifyError(int errorCode, String errorString) {
		
		if (statusCallback != null) {
			statusCallback.engineError(errorCode, errorString);
		}
	}
	
	public void playerFirstDataArrived() {
		
		Log.w(TAG, "engineFirstDataArrived: " + System.currentTimeMillis());
		// Tells the recorder how many bytes to skip, using the player's count with recordVideo set
		// to false, before the app is notified.
		fileRecorder.setWriteFlag(filePlayer.getIgnoreBytes(false));
		
		if (statusCallback != null ) {
			statusCallback.engineFirstDataArrived();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {

		boolean result = false;
		if(msg.obj instanceof FlyMediaStatusMessage) {
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;

			// Message from the hyper audio recorder
			if(fmsMessage.getSenderId() == 100) { 

				if(statusCallback == null) {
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
				case 3:
					statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					break;
				default:
				    Log.e(TAG, "Message not implemented: " + fmsMessage.getMessageType());
					break;
				} 
				
			}
			result = true;
				
		} else {
			Log.e(TAG, "Unknown message received!");
			result = false;
		}
		return result;
	}
	
	/**
	 * Receives the player's status. A player stop also ends the recording, and the other events
	 * are forwarded to the app.
	 */
	class PlayerStatusHandler implements IFlyMediaCallback {

		HyperAudioRecorder parent = null;		
		public PlayerStatusHandler(HyperAudioRecorder parent) {
			this.parent = parent;			
		}

		@Override
		public void engineStart() {

			Log.i(TAG, "Audio player started!");
		}

		@Override
		public void engineStop() {

			Log.i(TAG, "Audio player stopped!");

			recorderRunning = false;

			// If the recorder is still running, it is stopped. Its own engineStop callback then
			// finishes the shutdown.
			if (fileRecorder.isRunning()) { 

				if (fileRecorder.stop() == false) {
					Log.w(TAG, "Stop recorder failed!");
				}
				// parent.notifyStop will be called in the next cycle of message loop
				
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
		public void engineError(int errorCode, String errorString) {

			Log.e(TAG, "Audio player engine error: " + errorCode);

			parent.notifyError(errorCode, errorString);
		}	
	}
	
	/**
	 * Receives the recorder's status. The recorder's start is what the app sees as engineStart,
	 * and a recorder stop also stops the player.
	 */
	class RecorderStatusHandler implements IFlyMediaCallback {

		HyperAudioRecorder parent = null;		
		public RecorderStatusHandler(HyperAudioRecorder parent) {
			this.parent = parent;			
		}

		@Override
		public void engineStart() {

			parent.notifyStart();
		}

		@Override
		public void engineStop() {

			Log.i(TAG, "File recorder stopped!");

			recorderRunning = false;
			recorderPaused = false;
			
			// If the player is still running, it is stopped. Its engineStop callback then finishes
			// the shutdown.
			if (filePlayer.isRunning()) { 

				if (filePlayer.stop() == false) {
					Log.w(TAG, "Stop player failed!");
				}
				// parent.notifyStop will be called in the next cycle of message loop
				
			} else {

				parent.notifyStop();					
			} 
		}

		/**
		 * Recorder pause and resume events are not forwarded. The app sees pause and resume only
		 * through the player's events.
		 */
		@Override
		public void enginePause() {

	    	// Do nothing
	    }

	    @Override
	    public void engineResume() {

	    	// Do nothing
	    }

		@Override
		public void engineFirstDataArrived() {

			// Do nothing
		}

		@Override
		public void engineError(int errorCode, String errorString) {

			// Recorder errors reach the app through the same notifyError path as player errors.
			Log.e(TAG, "File recorder engine error: " + errorCode);

			parent.notifyError(errorCode, errorString);
		}		
	}	
}
