/*
 * Stand-in for the native "audiomixer" library's mixer behind FlyMixerAdaptor (a Robolectric
 * shadow of its native methods). Mixes a voice file and a music file (PcmSource formats) into
 * 44100 Hz stereo 16-bit PCM, with a volume per file (0 = voice, 1 = music) and the voice offset;
 * no sound effects, no video. Playing hands the mix out through n_GetAudioData; saving writes it
 * as a WAV file, or, with the hardware encoder on, passes it through the Java encoder
 * (onReceivePcmAudioData) and writes the encoded frames that come back. Events come from the
 * engine thread.
 */
package audiomixer;

import com.lorvalio.ysmplayer.mixer.FlyMixerAdaptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(FlyMixerAdaptor.class)
public class ShadowFlyMixerAdaptor {
	private static final int EVT_STOP = 0, EVT_START = 1;
	private static final int RATE = 44100, FRAME = 4;
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	@RealObject
	private FlyMixerAdaptor realMixer;

	private final int[] volume = { 100, 100 };
	private int voiceOffsetMs = 0, ignoreBytes = 0;
	private boolean hardwareEncoder = false, running = false, paused = false;
	private byte[] mix = null;
	private int position = 0;
	private FileOutputStream encoded = null;
	private volatile long encodedBytes = 0;

	@Implementation
	protected int n_CreateMixer() {
		return NEXT_ID.getAndIncrement();
	}

	@Implementation
	protected void n_DestroyMixer(int id) {
		n_Stop(id);
	}

	@Implementation
	protected boolean n_StartPlay(int id, String voice, String music) {
		if (!open(voice, music)) {
			return false;
		}
		NativeCallbacks.post(realMixer, "mixerEventCallback", EVT_START, 0);
		return true;
	}

	@Implementation
	protected boolean n_SaveToFile(int id, String voice, String music, final String out) {
		if (!open(voice, music)) {
			return false;
		}
		NativeCallbacks.post(realMixer, "mixerEventCallback", EVT_START, 0);
		NativeCallbacks.run(() -> save(out));
		return true;
	}

	@Implementation
	protected byte[] n_GetAudioData(int id, int maxDataLen) {
		synchronized (this) {
			if (!running || paused || mix == null) {
				return null;
			}
			int len = Math.min(maxDataLen / FRAME * FRAME, mix.length - position);
			if (len > 0) {
				byte[] out = new byte[len];
				System.arraycopy(mix, position, out, 0, len);
				position += len;
				return out;
			}
		}
		n_Stop(id);
		return null;
	}

	@Implementation
	protected void n_Stop(int id) {
		synchronized (this) {
			if (!running) {
				return;
			}
			running = false;
		}
		NativeCallbacks.post(realMixer, "mixerEventCallback", EVT_STOP, 0);
	}

	@Implementation
	protected synchronized void n_SeekTo(int id, long ms) {
		if (mix != null) {
			position = (int) Math.min(Math.max(ms, 0) * RATE / 1000 * FRAME, mix.length);
		}
	}

	@Implementation
	protected synchronized boolean n_Pause(int id) {
		paused = running;
		return running;
	}

	@Implementation
	protected synchronized boolean n_Resume(int id) {
		paused = false;
		return running;
	}

	@Implementation
	protected synchronized int n_SetVolume(int id, int fileIndex, int vol) {
		if (fileIndex < 0 || fileIndex > 1) {
			return -1;
		}
		volume[fileIndex] = vol;
		return 0;
	}

	@Implementation
	protected synchronized int n_GetVolume(int id, int fileIndex) {
		return fileIndex < 0 || fileIndex > 1 ? -1 : volume[fileIndex];
	}

	@Implementation
	protected synchronized void n_SetVoiceOffset(int id, int ms) {
		voiceOffsetMs = ms;
	}

	@Implementation
	protected synchronized void n_SetAudioIgnoreBytes(int id, int bytes) {
		ignoreBytes = bytes;
	}

	// ms of the mix handed out, less what the player still holds
	@Implementation
	protected synchronized long n_GetAudioPts(int id) {
		return Math.max(0, position - ignoreBytes) / FRAME * 1000L / RATE;
	}

	@Implementation
	protected void n_EnableHardwareEncoder(int id, boolean enable) {
		hardwareEncoder = enable;
	}

	@Implementation
	protected int n_WriteCompressedAudioData(int id, byte[] data, int len, long timestamp) {
		synchronized (this) {
			try {
				if (encoded != null) {
					encoded.write(data, 0, len);
					encodedBytes += len;
				}
			} catch (IOException e) {
				return -1;
			}
		}
		return 0;
	}

	@Implementation
	protected static long n_GetFileDuration(String filename) {
		PcmSource source = PcmSource.open(filename);
		return source == null ? -1 : source.bytesToMs(source.pcm.length);
	}

	private boolean open(String voice, String music) {
		PcmSource v = PcmSource.open(voice), m = PcmSource.open(music);
		synchronized (this) {
			if (running || (v == null && m == null)) {
				return false;
			}
			int offset = (int) ((long) voiceOffsetMs * RATE / 1000);
			int frames = Math.max(frames(m), v == null ? 0 : frames(v) + offset);
			mix = new byte[Math.max(frames, 0) * FRAME];
			for (int i = 0; i < frames; i++) {
				for (int c = 0; c < 2; c++) {
					int s = sample(v, i - offset, c) * volume[0] / 100 + sample(m, i, c) * volume[1] / 100;
					s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
					mix[i * FRAME + 2 * c] = (byte) s;
					mix[i * FRAME + 2 * c + 1] = (byte) (s >> 8);
				}
			}
			position = 0;
			paused = false;
			running = true;
		}
		return true;
	}

	// Frames of the source at 44100 Hz
	private static int frames(PcmSource s) {
		return s == null ? 0 : (int) ((long) s.pcm.length / (2 * s.channels) * RATE / s.sampleRate);
	}

	// Sample of channel c at output frame i (nearest source frame), 0 outside the source
	private static int sample(PcmSource s, int i, int c) {
		if (s == null || i < 0) {
			return 0;
		}
		long at = ((long) i * s.sampleRate / RATE * s.channels + Math.min(c, s.channels - 1)) * 2;
		return at + 1 < s.pcm.length ? (short) ((s.pcm[(int) at] & 0xff) | (s.pcm[(int) at + 1] << 8)) : 0;
	}

	private void save(String out) {
		byte[] data;
		synchronized (this) {
			data = mix;
		}
		try {
			if (!hardwareEncoder) {
				try (FileOutputStream file = new FileOutputStream(out)) {
					file.write(ShadowFlyFilePublisher.wavHeader(RATE, 2, data.length));
					file.write(data);
				}
			} else {
				synchronized (this) {
					encoded = new FileOutputStream(out);
					encodedBytes = 0;
				}
				for (int pos = 0; pos < data.length && running; pos += 4096) {
					byte[] chunk = java.util.Arrays.copyOfRange(data, pos, Math.min(pos + 4096, data.length));
					realMixer.onReceivePcmAudioData(chunk, chunk.length, (long) pos / FRAME * 1000 / RATE);
					Thread.sleep(10); // the pace of a decoder
				}
				// the encoder hands its frames back on a thread of its own
				for (long seen = -1; seen != encodedBytes; ) {
					seen = encodedBytes;
					Thread.sleep(100);
				}
				synchronized (this) {
					encoded.close();
					encoded = null;
				}
			}
		} catch (IOException | InterruptedException e) {
			NativeCallbacks.post(realMixer, "mixerEventCallback", 2, -1);
		}
		n_Stop(-1);
	}
}
