/*
 * Plays a local file or stream: a FlySoxReceiver supplies the media and a FlyAudioPlayer outputs
 * the audio, while decoded video frames arrive through onRecvVideoData and are queued to a
 * VideoStreamsView. Both helpers post FlyMediaStatusMessage objects to one Handler whose callback
 * is handleMessage, and that method drives the lifecycle. A start message from the audio player
 * triggers doPublisherStart. Stop messages pass between player and receiver until the
 * application's IFlyMediaCallback receives engineStop. Video is only shown after getVideoView has
 * created the view, since every rendering path checks it for null.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.FlyAudioPlayer;
import com.lorvalio.ysmplayer.player.FlySoxReceiver;
import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.player.VideoRenderer;
import com.lorvalio.ysmplayer.player.VideoStreamsView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Player for local file or rtmp stream(single audio channel now)
 * 
 */
public class FlySoxPlayer implements Handler.Callback, IFlyMediaDataReceiver {

	// Player mode, normal
	public static final int PLAYER_MODE_NORMAL = 0;	
	// Audio player only, do not start with video
	public static final int PLAYER_MODE_AUDIO_ONLY = 1;	
	
	// Player running
	protected boolean playerRunning = false;
		
	// Audio player & receiver
	protected FlyAudioPlayer audioPlayer = null;
	/**
	 * Protected so FlySoxPlayerWithOutput can call initReceiver and startWithOutput on it
	 * directly.
	 */
	protected FlySoxReceiver audioReceiver = null;

	// Player message handler
	private Handler messageHandler = null;
	// Status callback to application
	private IFlyMediaCallback statusCallback = null;	
	// Java activity of app
	private Activity mainActivity = null;
	// Video render view	
	private VideoStreamsView videoView = null;
	// Video size
	private Point frameSize = new Point(0, 0);
	// Video YUV data
	private VideoRenderer.I420Frame blackImage = null;
	
	// Turn on display or turn off
    protected boolean displayOn = true;
	// Player paused
	protected boolean playerPaused = false;
	// Player mode
	protected int playerMode = PLAYER_MODE_NORMAL;
	
    /**
     * The Handler binds to the Looper of the constructing thread, so that thread needs a Looper,
     * and every status message from the receiver and the audio player is handled on it.
     */
    public FlySoxPlayer(Activity mainActivity){

    	this.mainActivity = mainActivity;
		messageHandler = new Handler(this);		
		audioReceiver = new FlySoxReceiver(messageHandler, this);
		audioPlayer = new FlyAudioPlayer(messageHandler, audioReceiver);		
    }
    
	public void setStatusCallback(IFlyMediaCallback statusCallback) {
		this.statusCallback = statusCallback;
	}
	
	// Service initialize
	public boolean initPlayer() {
		
		return audioReceiver.initReceiver(false);
	}

	// Service destroy
	public void destroyPlayer() {
		
		stop();
		
		if(audioReceiver != null) {
			
			audioReceiver.destroyReceiver();
		}		
	}
	
	// Check player running or not
	public boolean isRunning() {

		return playerRunning;
	}

	public long getPlayingFileDuration() {
		
		// Returns -1 when there is no receiver to ask.
		return audioReceiver != null ? audioReceiver.getPlayingFileDuration() : -1;		
	}
	
	public static long getFileDuration(String localFilePath) {

		return FlySoxReceiver.getFileDuration(localFilePath);

	}	

	public int getNumberOfAudioStreams() {

		return audioReceiver.getNumberOfAudioStreams();
	}
	
	public int getSelectedAudioStreamIndex() {

		return audioReceiver.getSelectedAudioStreamIndex();
	}
	
	public void selectAudioStream(int index) {
		
		audioReceiver.selectAudioStream(index);
	}
	
	public long getSyncTimestamp() {
		
		// Backs off two audio buffer lengths from the current audio timestamp and clamps the
		// result at zero. For example, pts 1000 with buffer time 200 gives 600, and pts 300 with
		// the same buffer gives -100, which is returned as 0.
		long syncTime = audioReceiver.getAudioPts() - 2 * audioPlayer.getBufferTime();
		
		return (syncTime > 0) ? syncTime : 0;
	}
	
	public int getIgnoreBytes(boolean recordVideo) {
		
		return audioPlayer.getBytesToIgnore(recordVideo);
	}

	public boolean start(String mediaUrl, int audioMode ) {
		
		boolean startRet = true;
		
		// A second start while running changes no state and reports failure.
		if (playerRunning) { // Already running
			
			Log.w("FlyRtmpPlayer", "Player still running, stop first!");
			startRet = false;
			
		} else {

			// Set first, then overwritten a few lines below by the receiver's start result.
			playerRunning = true;	
			
			displayOn = true;
			this.playerMode = audioMode;
			
			// Start receive; a receiver that cannot open the media leaves the player stopped
			startRet = playerRunning = audioReceiver.start(mediaUrl, audioMode);
		}
		
		return startRet;
	}

	/**
	 * Always returns true, because the shutdown finishes later through handleMessage. Once the
	 * audio player is playing, stopping it starts the chain. Before that, for example before
	 * doPublisherStart has run, the receiver is stopped directly.
	 */
	public boolean stop() {
		
		if (audioPlayer.isRunning()) {
			audioPlayer.stopPlay();
			// playerRunning will be set to false and statusCallback.engineStop will be called in handleMessage()
		} else {
			audioReceiver.stop();
		}
		
		return true;
	}

	public void pause() {
		
		// The playerPaused flag makes repeated pause and resume calls no-ops. Pause stops the
		// player before the receiver, and resume restarts the receiver before the player.
		if (playerPaused == false ) {
			audioPlayer.pause();
			audioReceiver.pause();
			playerPaused = true;
		}
	}
	
	public boolean isPaused() {
		
		return playerPaused;
	}
	
	public void resume() {
		
		if (playerPaused == true ) {
			audioReceiver.resume();
			audioPlayer.resume();
			playerPaused = false;
		}
	}

	public void seekTo( long milliSec ) {
		
		// A seek is ignored unless the player is running.
		if ( playerRunning == true ) {
			audioReceiver.seekTo(milliSec);
		}
	}
	
	public long getAudioTimestamp() {
	
		return audioReceiver.getAudioPts();
	}
	
	public int getVideoFps() {
		
		return (videoView == null) ? 0 : videoView.getLastFps();
	}
	
	public void turnOnDisplay(boolean turnOn) {
		displayOn = turnOn;
	}

	public void setPlayerVolume(int percent) {
		audioReceiver.setPlayerVolume(percent);
	}
	
	public void setPlayerPitchLevel(int level) {
		audioReceiver.setPlayerPitchLevel(level);
	}
	
	public void clearView() {
		
		if (videoView != null) {
			
			// Queues the black frame before clearing, so the view is left showing black rather
			// than the last video frame.
			drawBackground();
			videoView.clearView();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		boolean result = false;
		// Any other message object returns false, so the Handler's own handleMessage also gets it.
		if(msg.obj instanceof FlyMediaStatusMessage) {
			Log.i("FlyRtmpPlayer:handleMessage", msg.obj.toString());	
			FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage)msg.obj;

			// Message from the audio player
			if(fmsMessage.getSenderId() == 13) { 

				// With no callback the message is dropped and false is returned, before any
				// lifecycle work, including doPublisherStart.
				if(statusCallback == null) {
					Log.e("FlyRtmpPlayer", "statusCallback == null!");
					return result;
				}
							
				switch(fmsMessage.getMessageType()) {	
				case 1:					
					// Output is configured from the receiver's stream info. If that fails, the
					// normal stop path runs instead of leaving a half-started player.
					if (doPublisherStart() == false) {
						stop();
					}
					break;					
				case 2:
					// Clearing playerRunning here means the receiver's own stop message, sender 12
					// type 2, takes the engineStop branch and does not stop the receiver again.
					playerRunning = false;
					playerPaused = false;					
					if (audioPlayer.isRunning()) {
						audioPlayer.stopPlay();
						// statusCallback.engineStop will be called in the next cycle of handleMessage()
					} else {
						statusCallback.engineStop();
					}					
					clearView();					
					break;					
				case 4:
					statusCallback.enginePause();
					break;					
				case 5:
					statusCallback.engineResume();
					break;					
				case 6:
					statusCallback.engineFirstDataArrived();
					break;					
				case 3:
					// Forwards the error code and text unchanged.
					statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
					break;
				default:
				    Log.e("FlyRtmpPlayer", "Message not implemented: " + fmsMessage.getMessageType());
					break;
				} 
				
			// Message from the audio receiver
			} else if(fmsMessage.getSenderId() == 12) {

				switch(fmsMessage.getMessageType()) {
				case 1:
					statusCallback.engineStart();
					break;					
				case 2:
					// While playerRunning is still true, the receiver is only told to stop and the
					// app is not yet notified. After the audio player's stop message has cleared
					// the flag, engineStop is reported.
					if (playerRunning) {
						audioReceiver.stop();
						// statusCallback.engineStop will be called in the next cycle of handleMessage()
					} else {
						statusCallback.engineStop();
					}
					break;					
				default:
				    Log.e("FlyRtmpPlayer", "Message not implemented: " + fmsMessage.getMessageType());
					break;
				}				
			}
			
			// Messages from any other sender id are still counted as handled, but nothing is done
			// with them.
			result = true;
				
		} else {
			 Log.e("FlyRtmpPlayer", "Unknown message received!");
			 result = false;
		}

		return result;
	}
	
	private boolean doPublisherStart() {

		boolean success = true;
		
		// Index 0 is treated as the sample rate, index 1 is passed as initPlayer's second
		// argument, and indexes 2 and 3 as video width and height. The array therefore needs four
		// entries when video sizing runs.
		int [] freqAndVideoSize = audioReceiver.getAudioVideoInfo();
		Log.i("FlyRtmpPlayer",  "AudioVideoInfo: " + Arrays.toString(freqAndVideoSize));
		
		if(freqAndVideoSize[0] == 0) {
			
			Log.e("FlyRtmpPlayer", "initPlayer falied! Sample rate == 0!");
			
			success = false;			
			
		} else if(audioPlayer.initPlayer(freqAndVideoSize[0], freqAndVideoSize[1]) == false) {

			Log.e("FlyRtmpPlayer", "initPlayer falied!");
			
			success = false;
			
		} else {
			
			if (this.playerMode != PLAYER_MODE_AUDIO_ONLY) {
				// A zero width or height leaves frameSize and the view unchanged.
				if ( freqAndVideoSize[2] != 0 && freqAndVideoSize[3] != 0 ) { 
					setSourceVideoSize( freqAndVideoSize[2], freqAndVideoSize[3] );
				}
			}			
			
			// Playback starts only after initPlayer has succeeded.
			audioPlayer.startPlay();
		}
		
		return success;
	}	

	public SurfaceView getVideoView(Point screenSize) {
		
		// The view is created once. Later calls ignore screenSize and return the same instance.
		if (videoView == null) {			
			videoView = new VideoStreamsView(mainActivity, screenSize); 
		}
		
		return videoView;
	}

	public void setVideoViewSize(int width, int height) {
		
		if (videoView != null) {
			
			// Display is switched off while the view is resized, so frames delivered by
			// onRecvVideoData are dropped meanwhile, and it is switched back on afterwards.
			turnOnDisplay(false);
			videoView.setScreenSize(width, height);
			clearView();
			turnOnDisplay(true);
		}
	}
		
	public Point getSourceVideoSize() {
		
		// Returns the field itself, so callers see later size changes.
		return frameSize;
	}
	
	private void setSourceVideoSize(final int videoWidth, final int videoHeight) {
		
		// No-op when the size is unchanged: a second 1280x720 report creates no new black image
		// and queues no resize.
		if ( videoWidth != frameSize.x || videoHeight != frameSize.y) {
			
			frameSize.x = videoWidth;
			frameSize.y = videoHeight;

			if (videoView != null) {
				
				// The black frame is only built when a view already exists. drawBackground queues
				// it.
				blackImage = VideoRenderer.I420Frame.createBlackImage( videoWidth, videoHeight );			
				
				videoView.queueEvent(new Runnable() {                                   // render threadで非同期に実行させる 
					@Override
					public void run() {
						videoView.setSize(VideoStreamsView.Endpoint.REMOTE, frameSize.x, frameSize.y);
					}
				});
			}
		}
	}
	
	protected void drawBackground() {
		
		Log.i("FlyRtmpPlayer",  "drawBackground called." );
		
		// Like video frames, the background is skipped while the display is off.
		if (displayOn == true && videoView != null) {
			
			videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, blackImage);
		}
	}
	
	@Override
	public void onRecvVideoData(byte[] pY, byte[] pCb, byte[] pCr, int width, int height) {

		ByteBuffer[] planes = new ByteBuffer[3];
		int stride[] = new int[3];

		// Despite its name, this is the full luma size. For 640x480 the Y plane is 307200 bytes,
		// each chroma plane is 76800 bytes, and the strides are 640, 320 and 320.
		int half_size = width * height;
		// ByteBuffer.wrap does not copy, so the queued frame shares the caller's arrays.
		planes[0] = ByteBuffer.wrap(pY, 0, half_size);
		planes[1] = ByteBuffer.wrap(pCb, 0, half_size / 4);
		planes[2] = ByteBuffer.wrap(pCr, 0, half_size / 4);

		stride[0] = width;
		stride[1] = width / 2;
		stride[2] = width / 2;

		// Frames are discarded when the display is off or no view has been created.
		if (displayOn == true && videoView != null) {

			videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, new VideoRenderer.I420Frame(width, height, stride, planes));
		}
	}
}
