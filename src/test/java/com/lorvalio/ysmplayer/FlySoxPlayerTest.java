/*
 * Plays generated WAV files through FlySoxPlayer under Robolectric and records its status
 * callbacks and every byte it writes to an AudioTrack. One test plays a half-second tone to its
 * end and compares the played bytes with the source. Another stops a ten-second tone early and
 * starts again, and a third offers a file that is not audio. tone and writeWav build the input,
 * and waitFor polls the event list while draining the main looper.
 */
package com.lorvalio.ysmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Software playback of a song file through FlySoxPlayer, called as SongPlayBySoftController does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlySoxPlayerTest {

	/**
	 * Status callbacks in the order they arrived, read by waitFor and by the assertions.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Locked on itself, because the listener may write from another thread while the test reads.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	// Records what is played; the pause stands for a device track that takes time to play
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			};
	private FlySoxPlayer player;

	@Before
	public void setUp() {
		// Registered before the player is made, so no write is missed; it is removed in tearDown
		// because the shadow's listener list is static.
		ShadowAudioTrack.addAudioDataListener(listener);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		player = new FlySoxPlayer(activity);
		player.setStatusCallback(new IFlyMediaCallback() {
			public void engineStart() { events.add("start"); }
			public void engineStop() { events.add("stop"); }
			public void enginePause() { events.add("pause"); }
			public void engineResume() { events.add("resume"); }
			public void engineFirstDataArrived() { events.add("first"); }
			public void engineError(int errCode, String errString) { events.add("error"); }
		});
		// initPlayer must succeed before any start.
		assertTrue(player.initPlayer());
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void playsFileToItsEnd() throws Exception {
		// 11025 frames at 22050 Hz is 0.5 s, which is the 500 ms the duration and the final
		// timestamp must show.
		byte[] pcm = tone(22050, 1, 11025); // 0.5 s
		File song = writeWav(pcm, 22050, 1);

		assertTrue(player.start(song.getPath(), FlySoxPlayer.PLAYER_MODE_AUDIO_ONLY));
		waitFor("stop");

		// Exactly these three events in this order: a plain play to the end brings no pause,
		// resume or error.
		assertEquals(List.of("start", "first", "stop"), events);
		assertFalse(player.isRunning());
		assertEquals(500, player.getPlayingFileDuration());
		assertEquals(500, player.getAudioTimestamp());
		// The decoded song reached the AudioTrack: its last half ends what was played
		byte[] out;
		synchronized (played) {
			out = played.toByteArray();
		}
		// Only the last half is compared; the played stream may hold other bytes first, but it
		// must end with the song's final samples.
		int half = pcm.length / 2;
		// ByteBuffer equality compares the remaining bytes, so the two equal-length windows must
		// match byte for byte.
		assertEquals(ByteBuffer.wrap(pcm, half, half), ByteBuffer.wrap(out, out.length - half, half));
	}

	@Test
	public void stopDuringPlaybackEndsOnceAndAllowsANewStart() throws Exception {
		// 44100 frames a second × 10 s × 4 bytes a frame is about 1.7 MB, far more than plays
		// before stop is called.
		File song = writeWav(tone(44100, 2, 44100 * 10), 44100, 2); // 10 s
		assertTrue(player.start(song.getPath(), FlySoxPlayer.PLAYER_MODE_AUDIO_ONLY));
		// Stop is sent only once data is flowing, so it interrupts playback that is under way.
		waitFor("first");

		player.stop();
		waitFor("stop");
		// The extra wait and idle give a second stop callback time to show before the count.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, events.stream().filter("stop"::equals).count());
		assertFalse(player.isRunning());
		// A fresh start on the same player must be accepted after a stop.
		assertTrue(player.start(song.getPath(), FlySoxPlayer.PLAYER_MODE_AUDIO_ONLY));
	}

	@Test
	public void unreadableFileIsRefused() throws Exception {
		// The file has a .wav name but holds text, so only its content can reject it.
		File notAudio = File.createTempFile("song", ".wav");
		try (FileOutputStream out = new FileOutputStream(notAudio)) {
			out.write("not a wave file".getBytes("UTF-8"));
		}

		assertFalse(player.start(notAudio.getPath(), FlySoxPlayer.PLAYER_MODE_AUDIO_ONLY));
		assertFalse(player.isRunning());
		// getFileDuration gives -1 for a file it cannot read as audio.
		assertEquals(-1, FlySoxPlayer.getFileDuration(notAudio.getPath()));
	}

	private void waitFor(String event) throws InterruptedException {
		// Up to 1000 × 10 ms, about 10 s; each idle runs callbacks posted to the main looper.
		for (int i = 0; i < 1000 && !events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + event + " in " + events, events.contains(event));
	}

	// 16-bit PCM sine of the given number of frames
	private static byte[] tone(int rate, int channels, int frames) {
		// Two bytes per sample per channel, little-endian as WAV stores them; for example, 11025
		// mono frames give 22050 bytes.
		ByteBuffer bb = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			// A 440 Hz sine with amplitude 8000, well inside the 16-bit range; every channel gets
			// the same sample.
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
			for (int c = 0; c < channels; c++) {
				bb.putShort(s);
			}
		}
		return bb.array();
	}

	/**
	 * Writes the 44-byte PCM WAV header followed by the samples; the result is a temp file.
	 */
	static File writeWav(byte[] pcm, int rate, int channels) throws Exception {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is 36 + data bytes (the whole file minus its first 8 bytes), followed by fmt
		// size 16, format 1 (PCM), channels, rate, byte rate rate × channels × 2, block size
		// channels × 2, 16 bits, and the data size.
		h.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII"))
				.putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
				.put("data".getBytes("US-ASCII")).putInt(pcm.length);
		File file = File.createTempFile("song", ".wav");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(h.array());
			out.write(pcm);
		}
		return file;
	}
}
