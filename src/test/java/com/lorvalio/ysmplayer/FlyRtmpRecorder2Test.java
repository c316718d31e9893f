/*
 * Runs FlyRtmpRecorder2 under Robolectric with an H.264 encoder, registered through
 * ShadowMediaCodec, whose codec copies input to output. A microphone source fills every buffer
 * with one fixed sample, and a listener captures each byte written to any AudioTrack. setUp takes
 * the recorder through init, preview and a started engine, with audio and video muted. The tests
 * then publish and play the stream back with FlyRtmpPlayer, refuse unreachable or malformed URLs,
 * or save to a file. Because the sample is fixed, the tests can find the microphone's data in what
 * is played or written.
 */
package com.lorvalio.ysmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Live publishing and recording through FlyRtmpRecorder2, set up as LivePublisherViewController
 * does, with a FlyRtmpPlayer on the same loopback URL as LivePlayerViewController uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlyRtmpRecorder2Test {

	/**
	 * Publisher and player use this same URL, so the player receives what the recorder publishes.
	 */
	private static final String URL = "rtmp://127.0.0.1:1935/live/box1";
	// What the microphone hears: samples of 0x2211
	private static final byte MIC_LO = 0x11, MIC_HI = 0x22;

	/**
	 * Callbacks arrive on other threads, so the list is synchronized; waitFor reads it from the
	 * test thread.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Written by the listener and read by countMicSamples, which may run on different threads;
	 * both lock on this stream.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			};
	private Activity activity;
	private FlyRtmpRecorder2 recorder;

	@Before
	public void setUp() {
		// A device H.264 encoder and a microphone
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
		// The encoder is registered under both the MIME type and the codec name, so it is found by
		// either; buffers are 1 << 20 bytes, and each input is copied straight to output.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				// Writes each 16-bit sample low byte first; with an odd size, the last byte is
				// left as it was.
				for (int i = off; i + 1 < off + size; i += 2) {
					buf[i] = MIC_LO;
					buf[i + 1] = MIC_HI;
				}
				// The 10 ms pause per read keeps the capture loop from spinning, so the amount of
				// audio grows with elapsed time.
				sleep(10);
				return size;
			}
		});
		// The listener list on ShadowAudioTrack is static, so it is removed again in tearDown.
		ShadowAudioTrack.addAudioDataListener(listener);

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recorder = new FlyRtmpRecorder2(new SurfaceView(activity), activity);
		// All settings are made before initRecorder; both tracks start muted, and the publish test
		// unmutes them only after publishing has begun.
		recorder.setHardwareEncode(true);
		recorder.setCustomPreviewResolution(640, 480, 800000, 15);
		recorder.setWildScreenPortraitMode(true);
		recorder.setAudioRecorderSampleRate(44100);
		recorder.setAutoReconnect(true);
		recorder.muteVideo(true);
		recorder.muteAudio(true);
		recorder.setStatusCallback(new IFlyMediaCallback2() {
			public void engineReady() { events.add("ready"); }
			public void publishStart() { events.add("publishStart"); }
			public void publishStop() { events.add("publishStop"); }
			public void publishError(int errorCode, String errorMsg) { events.add("publishError " + errorCode); }
		});
		// Init, preview and engine start must each return true before any test runs.
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.startPreview(0));
		assertTrue(recorder.startEngine());
	}

	@After
	public void tearDown() {
		// The engine is stopped before destroy, then the static shadow registrations are undone so
		// the next test starts with a fresh microphone and listener.
		recorder.stopEngine();
		recorder.destroy();
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void publishStartsAndStopsAndReachesAPlayerOfTheSameUrl() {
		assertTrue(recorder.startPublish(URL));
		recorder.muteAudio(false);
		recorder.muteVideo(false);
		// publishStart comes as a callback that can follow the return of startPublish, so it is
		// awaited.
		waitFor(() -> events.contains("publishStart"));

		FlyRtmpPlayer player = new FlyRtmpPlayer(activity);
		player.setStatusCallback(new IFlyMediaCallback() {
			public void engineStart() { events.add("playStart"); }
			public void engineStop() { events.add("playStop"); }
			public void enginePause() { }
			public void engineResume() { }
			public void engineFirstDataArrived() { }
			public void engineError(int errCode, String errString) { events.add("playError"); }
		});
		// The view is requested at the published 640×480 size before initPlayer.
		player.getVideoView(new Point(640, 480));
		assertTrue(player.initPlayer());
		assertTrue(player.start(URL));
		waitFor(() -> events.contains("playStart"));
		assertEquals(new Point(640, 480), player.getSourceVideoSize());
		// The microphone's samples come out of the player
		waitFor(() -> countMicSamples() > 4096);

		// stopPublish must end both sides: the player sees its stream end.
		assertTrue(recorder.stopPublish());
		waitFor(() -> events.contains("playStop") && events.contains("publishStop"));
		// A short wait and a final idle let any late or repeated callback arrive before the counts
		// are checked.
		sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recorder.isPublishRunning());
		assertFalse(player.isRunning());
		assertEquals(1, Collections.frequency(events, "playStop"));
		assertEquals(1, Collections.frequency(events, "publishStop"));
		assertFalse(events.toString(), events.contains("publishError") || events.contains("playError"));
	}

	@Test
	public void publishToAHostOutsideThisMachineFails() {
		// A host that cannot be reached makes startPublish return false, and nothing is left
		// running.
		assertFalse(recorder.startPublish("rtmp://192.0.2.1:1935/live/box1"));
		assertFalse(recorder.isPublishRunning());
		// Too few path parts
		assertFalse(recorder.startPublish("rtmp://127.0.0.1/box1"));
	}

	@Test
	public void savesTheRecordingToAFileThatGrowsWithTheInput() throws Exception {
		// mkdirs creates the records folder first; the recorder is given only the file path.
		File file = new File(activity.getFilesDir(), "records/take1-.mp4");
		file.getParentFile().mkdirs();

		assertTrue(recorder.startSaveToFile(file.getPath()));
		assertTrue(recorder.isSavingToFile());
		// More than 64 KiB means over 0.7 s of 16-bit mono audio at 44100 Hz (88200 bytes a
		// second).
		waitFor(() -> file.length() > 64 * 1024);
		recorder.stopSaveToFile();
		assertFalse(recorder.isSavingToFile());

		long size = file.length();
		byte[] data = Files.readAllBytes(file.toPath());
		int mic = 0;
		// Steps one byte at a time, so a sample is found whatever its alignment inside the
		// container.
		for (int i = 0; i + 1 < data.length; i++) {
			if (data[i] == MIC_LO && data[i + 1] == MIC_HI) {
				mic++;
			}
		}
		// Nearly all of the file is the microphone's PCM (44100 Hz mono), which makes its duration;
		// nothing is added once stopped
		assertTrue(mic * 2 > size * 9 / 10);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(file.getPath());
		long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		// Matches divided by the rate give ms: 44100 matches make 1000 ms, and the container's
		// duration may differ by up to 50 ms.
		assertEquals(mic * 1000L / 44100, duration, 50);
		sleep(100);
		// The size after another 100 ms must be unchanged, so stopSaveToFile left nothing writing
		// to the file.
		assertEquals(size, file.length());
	}

	/**
	 * Copies the bytes under the lock, then counts in whole 2-byte samples from the start, so only
	 * sample-aligned pairs are counted.
	 */
	private int countMicSamples() {
		byte[] out;
		synchronized (played) {
			out = played.toByteArray();
		}
		int n = 0;
		for (int i = 0; i + 1 < out.length; i += 2) {
			if (out[i] == MIC_LO && out[i + 1] == MIC_HI) {
				n++;
			}
		}
		return n;
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls up to 1000 × 10 ms, about 10 s, idling the main looper each turn so callbacks
		// posted there run.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test once the time is up and the condition is still false.
		assertTrue(condition.getAsBoolean());
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of throwing, so lambdas such as the microphone
			// source can call it.
			Thread.currentThread().interrupt();
		}
	}
}
