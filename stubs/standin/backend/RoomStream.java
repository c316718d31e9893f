/*
 * Part of the backend stand-in: the live stream of another room of the group, as that room's box
 * sends it while its live is on. Publishes at the live's play URL through the project's media
 * engine (FlyRtmpPublisher2, under Robolectric the engine stand-in) from a thread of its own at real-time
 * pace: a grey picture of 480x640 (an upright 640x480 camera) at 15 fps, I420, and a quiet 440 Hz
 * tone, 44.1 kHz mono 16-bit, in 1/30 s chunks. Where the engine's native library is missing (the
 * backend stand-in run alone) nothing is published.
 */
package standin.backend;

import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;

import java.util.Arrays;

final class RoomStream extends Thread {
	private static final int RATE = 44100, TICKS = 30, W = 480, H = 640; // sound every tick, a frame every other
	private final FlyRtmpPublisher2 publisher;

	private RoomStream(FlyRtmpPublisher2 publisher) {
		super("backend-room-stream");
		setDaemon(true);
		this.publisher = publisher;
	}

	/** Starts publishing at url; null when there is no engine to publish with. */
	static RoomStream start(String url) {
		FlyRtmpPublisher2 p;
		try {
			p = new FlyRtmpPublisher2(null);
		} catch (Throwable noEngine) { // LinkageError: no native library outside the app's host
			return null;
		}
		p.initPublisher(RATE);
		p.setCodecInfo(RATE, 1, W, H, 15, 30);
		p.initAudioCodec();
		p.initVideoCodec();
		if (!p.startPublish(url)) {
			p.destroyPublisher();
			return null;
		}
		RoomStream s = new RoomStream(p);
		s.start();
		return s;
	}

	/** Stops publishing, when the live ends. */
	void end() {
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		byte[] y = new byte[W * H], c = new byte[W * H / 4], pcm = new byte[RATE / TICKS * 2];
		Arrays.fill(y, (byte) 128);
		Arrays.fill(c, (byte) 128);
		long start = System.nanoTime(), sample = 0;
		try {
			for (int n = 0; !isInterrupted(); n++) {
				for (int i = 0; i < pcm.length; i += 2, sample++) {
					short v = (short) (600 * Math.sin(2 * Math.PI * 440 * sample / RATE));
					pcm[i] = (byte) v;
					pcm[i + 1] = (byte) (v >> 8);
				}
				publisher.onRecvAudioData(pcm, pcm.length);
				if (n % 2 == 0)
					publisher.onRecvVideoData(y, c, c, W, H);
				long wait = start + (n + 1) * 1000000000L / TICKS - System.nanoTime();
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (InterruptedException stopped) {
			// the live ended
		}
		publisher.stopPublish();
		publisher.uninitCodecs();
		publisher.destroyPublisher();
	}
}
