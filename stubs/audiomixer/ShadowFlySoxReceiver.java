/*
 * Stand-in for the native "audiomixer" library's file player behind FlySoxReceiver (a Robolectric
 * shadow of its native methods). Decodes WAV files (PCM 8/16-bit) and raw .pcm files
 * (44100 Hz stereo 16-bit) into 16-bit PCM; no video, one audio stream, no pitch shift.
 * Events (START, STOP at the end of the file or after a stop, PAUSE, RESUME) come from the
 * engine thread. A player with a writer also saves what it played as a WAV file when it stops.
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
	// Wall-clock ms at which startPosition played: data is handed out no faster than real time, as a device's audio output takes it
	private long clockBase, pausedAt;
	// The writer's file and what was played into it
	private String outputFile = null;
	private java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();

	@Implementation
	protected int n_CreatePlayer() {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected int n_CreatePlayerWithWriter(int sampleRate, int numChannels) {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected int n_StartPlayWithOutput(int id, String uri, String filename, int startTime) {
		synchronized (this) {
			if (playing) {
				return -1;
			}
			outputFile = filename;
			played.reset();
		}
		return n_StartPlay(id, uri, startTime);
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
			clockBase = System.currentTimeMillis();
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
			pausedAt = System.currentTimeMillis();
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
			clockBase += System.currentTimeMillis() - pausedAt;
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_RESUME, 0);
		return 0;
	}

	@Implementation
	protected void n_SeekTo(int id, long timeMs) {
		synchronized (this) {
			if (source != null) {
				position = Math.min(source.msToBytes(Math.max(timeMs, 0)), source.pcm.length);
				clockBase = System.currentTimeMillis() - source.bytesToMs(position - startPosition);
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
		long ahead;
		synchronized (this) {
			ahead = playing && !paused ? clockBase + source.bytesToMs(position - startPosition) - System.currentTimeMillis() : 0;
		}
		if (ahead > 200) {
			try {
				Thread.sleep(ahead - 200);
			} catch (InterruptedException e) {
				return null;
			}
		}
		synchronized (this) {
			if (!playing || paused) {
				return null;
			}
			int frame = source.channels * 2;
			int len = Math.min(wantRead / frame * frame, source.pcm.length - position);
			if (len > 0) {
				out = PcmSource.scale(source.pcm, position, len, volume);
				position += len;
				if (outputFile != null) {
					played.write(out, 0, len);
				}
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
			if (outputFile != null) {
				try (java.io.FileOutputStream out = new java.io.FileOutputStream(outputFile)) {
					out.write(ShadowFlyFilePublisher.wavHeader(source.sampleRate, source.channels, played.size()));
					played.writeTo(out);
				} catch (java.io.IOException e) {
					// nothing saved
				}
				outputFile = null;
			}
		}
		NativeCallbacks.post(realReceiver, "playerEventCallback", EVT_STOP, 0);
	}
}
