/*
 * Stand-in for the native "audiomixer" library's file player behind FlySoxReceiver (a Robolectric
 * shadow of its native methods). Decodes WAV files (PCM 8/16-bit) and raw .pcm files
 * (44100 Hz stereo 16-bit) into 16-bit PCM; no video, one audio stream, no pitch shift.
 * Events (START, STOP at the end of the file or after a stop, PAUSE, RESUME) come from the
 * engine thread.
 */
package audiomixer;

import com.lorvalio.ysmplayer.player.FlySoxReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(FlySoxReceiver.class)
public class ShadowFlySoxReceiver {
	private static final int EVT_STOP = 0, EVT_START = 1, EVT_PAUSE = 3, EVT_RESUME = 4;
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	@RealObject
	private FlySoxReceiver realReceiver;

	private PcmSource source = null;
	private int position = 0;
	private int startPosition = 0;
	private boolean playing = false;
	private boolean paused = false;
	private int volume = 100;

	@Implementation
	protected int n_CreatePlayer() {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected void n_DestroySoxPlayer(int id) {
		synchronized (this) {
			playing = false;
			source = null;
		}
	}

	// startTime in ms from the beginning of the file
	@Implementation
	protected int n_StartPlay(int id, String uri, int startTime) {
		PcmSource decoded = PcmSource.open(uri);
		synchronized (this) {
			if (id < 0 || decoded == null || playing) {
				return -1;
			}
			source = decoded;
			startPosition = Math.min(decoded.msToBytes(Math.max(startTime, 0)), decoded.pcm.length);
			position = startPosition;
			paused = false;
			playing = true;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_START, 0);
		return 0;
	}

	@Implementation
	protected int n_StopPlay(int id) {
		finish();
		return 0;
	}

	@Implementation
	protected int n_Pause(int id) {
		synchronized (this) {
			if (!playing || paused) {
				return -1;
			}
			paused = true;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_PAUSE, 0);
		return 0;
	}

	@Implementation
	protected int n_Resume(int id) {
		synchronized (this) {
			if (!playing || !paused) {
				return -1;
			}
			paused = false;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_RESUME, 0);
		return 0;
	}

	@Implementation
	protected void n_SeekTo(int id, long timeMs) {
		synchronized (this) {
			if (source != null) {
				position = Math.min(source.msToBytes(Math.max(timeMs, 0)), source.pcm.length);
			}
		}
	}

	@Implementation
	protected void n_SetPlayerVolume(int id, int percent) {
		volume = percent;
	}

	// {sample rate, channels, video width, video height}
	@Implementation
	protected synchronized int[] n_GetAudioVideoInfo(int id) {
		return source == null ? new int[4] : new int[] { source.sampleRate, source.channels, 0, 0 };
	}

	// Next PCM of at most wantRead bytes, whole sample frames; STOP once the file is used up
	@Implementation
	protected byte[] n_GetAudioData(int id, int wantRead) {
		byte[] out;
		synchronized (this) {
			if (!playing || paused) {
				return null;
			}
			int frame = source.channels * 2;
			int len = Math.min(wantRead / frame * frame, source.pcm.length - position);
			if (len > 0) {
				out = PcmSource.scale(source.pcm, position, len, volume);
				position += len;
				return out;
			}
		}
		finish();
		return null;
	}

	@Implementation
	protected synchronized boolean n_IsFirstAudioPktProcessed(int id) {
		return source != null && position > startPosition;
	}

	@Implementation
	protected synchronized int n_GetAudioPts(int id) {
		return source == null ? 0 : (int) source.bytesToMs(position);
	}

	@Implementation
	protected synchronized long n_GetPlayingFileDuration(int id) {
		return source == null ? 0 : source.bytesToMs(source.pcm.length);
	}

	@Implementation
	protected static long n_GetFileDuration(String uri) {
		PcmSource decoded = PcmSource.open(uri);
		return decoded == null ? -1 : decoded.bytesToMs(decoded.pcm.length);
	}

	@Implementation
	protected int n_GetNumberOfAudioStreams(int id) {
		return 1;
	}

	private void finish() {
		synchronized (this) {
			if (!playing) {
				return;
			}
			playing = false;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_STOP, 0);
	}
}
