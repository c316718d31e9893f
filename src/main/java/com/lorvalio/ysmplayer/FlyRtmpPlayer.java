/*
 * Runs a start/stop handshake between receiver and audio player through one Handler. start only
 * starts the receiver; when the receiver reports start, startAudio reads the stream info, sizes
 * the view and starts audio, and the audio start reaches the caller as engineStart. Stopping runs
 * the other way: audio stops first, its stop message stops the receiver, and the receiver's stop
 * produces engineStop. playerRunning and displayOn gate these steps and the drawing of frames.
 */
package com.lorvalio.ysmplayer;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.player.FlyAudioPlayer;
import com.lorvalio.ysmplayer.player.FlyRtmpReceiver;
import com.lorvalio.ysmplayer.player.IFlyMediaDataReceiver;
import com.lorvalio.ysmplayer.player.VideoRenderer;
import com.lorvalio.ysmplayer.player.VideoStreamsView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Player of a live RTMP stream: FlyRtmpReceiver receives and decodes, FlyAudioPlayer plays the
 * audio and VideoStreamsView draws the video. Build it on a thread with a Looper; every callback
 * runs there. Senders: 13 the receiver, 12 the audio player.
 */
public class FlyRtmpPlayer implements Handler.Callback, IFlyMediaDataReceiver {

	private static final String TAG = "FlyRtmpPlayer";

	private final Activity mainActivity;
	private final Handler messageHandler;
	private final FlyRtmpReceiver receiver;
	private final FlyAudioPlayer audioPlayer;
	/**
	 * Optional; each use checks it for null.
	 */
	private IFlyMediaCallback statusCallback = null;
	private VideoStreamsView videoView = null;
	private VideoRenderer.I420Frame blackImage = null;
	/**
	 * Last non-zero video size from the stream info; getSourceVideoSize returns this same object,
	 * so callers see later updates.
	 */
	private final Point frameSize = new Point(0, 0);
	private boolean playerRunning = false;
	/**
	 * False while setVideoViewSize resizes, so onRecvVideoData drops frames and clearView skips
	 * the black frame.
	 */
	private boolean displayOn = true;

	public FlyRtmpPlayer(Activity mainActivity) {
		this.mainActivity = mainActivity;
		// Handler(this) binds to the constructing thread's Looper and routes messages to
		// handleMessage.
		messageHandler = new Handler(this);
		receiver = new FlyRtmpReceiver(messageHandler, this);
		audioPlayer = new FlyAudioPlayer(messageHandler, receiver);
	}

	public void setStatusCallback(IFlyMediaCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	public boolean initPlayer() {
		return receiver.initReceiver();
	}

	public void destroyPlayer() {
		stop();
		receiver.destroyReceiver();
	}

	public boolean isRunning() {
		return playerRunning;
	}

	public boolean start(String rtmpUrl) {
		if (playerRunning) {
			Log.w(TAG, "Player still running, stop first!");
			return false;
		}
		displayOn = true;
		// Only the receiver starts here; audio starts once the receiver's start message arrives.
		playerRunning = receiver.start(rtmpUrl);
		return playerRunning;
	}

	// engineStop follows through handleMessage
	public boolean stop() {
		if (audioPlayer.isRunning()) {
			audioPlayer.stopPlay();
		} else {
			receiver.stop();
		}
		return true;
	}

	public SurfaceView getVideoView(Point screenSize) {
		if (videoView == null) {
			videoView = new VideoStreamsView(mainActivity, screenSize);
		}
		return videoView;
	}

	public void setVideoViewSize(int width, int height) {
		if (videoView != null) {
			displayOn = false;
			videoView.setScreenSize(width, height);
			// With displayOn false, clearView drops queued frames without queuing the black image.
			clearView();
			displayOn = true;
		}
	}

	public Point getSourceVideoSize() {
		return frameSize;
	}

	public void clearView() {
		if (videoView != null) {
			if (displayOn && blackImage != null) {
				videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE, blackImage);
			}
			videoView.clearView();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!(msg.obj instanceof FlyMediaStatusMessage)) {
			return false;
		}
		FlyMediaStatusMessage fmsMessage = (FlyMediaStatusMessage) msg.obj;
		Log.i(TAG, fmsMessage.toString());
		int type = fmsMessage.getMessageType();
		if (fmsMessage.getSenderId() == 13) {
			if (type == 1) {
				// A failed audio start stops the whole player, and the receiver's stop message
				// follows.
				if (!startAudio()) {
					stop();
				}
			} else if (type == 2) {
				// The receiver may report one stop twice (its own stop and the engine's)
				if (playerRunning) {
					playerRunning = false;
					if (audioPlayer.isRunning()) {
						audioPlayer.stopPlay();
					} else if (statusCallback != null) {
						statusCallback.engineStop();
					}
					clearView();
				}
			} else if (type == 3 && statusCallback != null) {
				// An error only reaches the callback; it does not change playerRunning.
				statusCallback.engineError(fmsMessage.getIntValue(), fmsMessage.getStrValue());
			}
		} else if (fmsMessage.getSenderId() == 12) {
			if (type == 1) {
				if (statusCallback != null) {
					statusCallback.engineStart();
				}
			} else if (type == 2) {
				// Audio stopped while the receiver still runs, so stop the receiver, whose stop
				// message then reports engineStop. If the receiver already stopped, report it now.
				if (playerRunning) {
					receiver.stop();
				} else if (statusCallback != null) {
					statusCallback.engineStop();
				}
			}
		}
		return true;
	}

	// info: sample rate, channels, video width, height
	private boolean startAudio() {
		int[] info = receiver.getAudioVideoInfo();
		Log.i(TAG, "AudioVideoInfo: " + Arrays.toString(info));
		// info[0] is the sample rate; zero means there is no usable audio, and playback is not
		// started.
		if (info == null || info[0] == 0 || !audioPlayer.initPlayer(info[0], info[1])) {
			Log.e(TAG, "initPlayer failed!");
			return false;
		}
		// The view is resized only when both dimensions are known and differ from the last size,
		// e.g. 640x360 after 0x0.
		if (info[2] != 0 && info[3] != 0 && (info[2] != frameSize.x || info[3] != frameSize.y)) {
			frameSize.set(info[2], info[3]);
			if (videoView != null) {
				blackImage = VideoRenderer.I420Frame.createBlackImage(info[2], info[3]);
				// setSize is queued onto the render thread and reads frameSize when it runs.
				videoView.queueEvent(new Runnable() {
					@Override
					public void run() {
						videoView.setSize(VideoStreamsView.Endpoint.REMOTE, frameSize.x, frameSize.y);
					}
				});
			}
		}
		audioPlayer.startPlay();
		return true;
	}

	@Override
	public void onRecvVideoData(byte[] pY, byte[] pCb, byte[] pCr, int width, int height) {
		if (displayOn && videoView != null) {
			// I420 sizes: the Y plane is width*height bytes and each chroma plane a quarter of
			// that. E.g. 640x480 gives 307200 and 76800, with strides width and width/2.
			int size = width * height;
			ByteBuffer[] planes = { ByteBuffer.wrap(pY, 0, size), ByteBuffer.wrap(pCb, 0, size / 4),
					ByteBuffer.wrap(pCr, 0, size / 4) };
			videoView.queueFrame(VideoStreamsView.Endpoint.REMOTE,
					new VideoRenderer.I420Frame(width, height, new int[] { width, width / 2, width / 2 }, planes));
		}
	}
}
