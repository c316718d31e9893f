/*
 * Stand-in for the native "audiomixer" library's RTMP player behind FlyRtmpReceiver (a
 * Robolectric shadow of its native methods). Plays a loopback stream (RtmpLoopback): START once
 * the URL has a publisher, its PCM and raw frames, STOP when the publisher leaves or after a stop.
 * Other hosts fail to start.
 */
package audiomixer;

import com.lorvalio.ysmplayer.player.FlyRtmpReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(FlyRtmpReceiver.class)
public class ShadowFlyRtmpReceiver {
	private static final int EVT_STOP = 0, EVT_START = 1;
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	// Audio kept for a slow reader, in bytes
	private static final int MAX_QUEUED = 1 << 20;

	@RealObject
	private FlyRtmpReceiver realReceiver;

	private String streamKey = null;
	private volatile boolean started = false;
	private int[] info = new int[4];
	private ByteArrayOutputStream audio = new ByteArrayOutputStream();

	@Implementation
	protected int n_CreatePlayer() {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected int n_StartPlay(int id, String rtmpUrl) {
		String key = RtmpLoopback.keyOf(rtmpUrl);
		synchronized (this) {
			if (id < 0 || key == null || streamKey != null) {
				return -1;
			}
			streamKey = key;
			started = false;
			audio.reset();
		}
		RtmpLoopback.subscribe(key, this);
		return 0;
	}

	@Implementation
	protected int n_StopPlay(int id) {
		String key;
		synchronized (this) {
			key = streamKey;
			streamKey = null;
		}
		if (key != null) {
			RtmpLoopback.unsubscribe(key, this);
			NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_STOP, 0);
		}
		return 0;
	}

	@Implementation
	protected void n_DestroyPlayer(int id) {
		n_StopPlay(id);
	}

	@Implementation
	protected synchronized int[] n_GetAudioVideoInfo(int id) {
		return info.clone();
	}

	@Implementation
	protected synchronized byte[] n_GetAudioData(int id, int wantRead) {
		int frame = Math.max(info[1], 1) * 2;
		int len = Math.min(wantRead, audio.size()) / frame * frame;
		if (len == 0) {
			return null;
		}
		byte[] all = audio.toByteArray();
		audio.reset();
		audio.write(all, len, all.length - len);
		byte[] out = new byte[len];
		System.arraycopy(all, 0, out, 0, len);
		return out;
	}

	// The stream's publisher is there: its format, then START
	void onPublisherReady(int[] streamInfo) {
		synchronized (this) {
			if (started || streamKey == null) {
				return;
			}
			info = streamInfo;
			started = true;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_START, 0);
	}

	void onEndOfStream() {
		synchronized (this) {
			if (streamKey == null) {
				return;
			}
			streamKey = null;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_STOP, 0);
	}

	synchronized void onAudio(byte[] data, int len) {
		if (started && audio.size() + len <= MAX_QUEUED) {
			audio.write(data, 0, len);
		}
	}

	void onVideo(byte[] y, byte[] cb, byte[] cr, int w, int h) {
		if (started) {
			NativeCallbacks.call(realReceiver, "onReceiveVideoFrame", y, cb, cr, w, h);
		}
	}
}
