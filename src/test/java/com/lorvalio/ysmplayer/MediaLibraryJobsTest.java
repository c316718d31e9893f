/*
 * Runs the media library's recorders, mixers, microphone loopback and device self-test under
 * Robolectric. The shadow microphone always returns bytes of 0x22, and every AudioTrack write is
 * copied into one shared buffer. Each test starts a job, polls FlyRtmpRecorder2Test.waitFor until
 * the engine callbacks it expects appear in the events list, and stops the job if it does not end
 * by itself. It then checks the written file or the played bytes against the known input. setUp
 * installs the microphone source and the playback listener before each test, and tearDown removes
 * both.
 */
package com.lorvalio.ysmplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvalio.ysmplayer.test.TestMain;
import com.lorvalio.ysmplayer.test.TestMainCallback;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The media library's jobs the app does not use: file and karaoke recorders, mixers, the
 * microphone loopback and the device self-test, through the engine stand-in (stubs/audiomixer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaLibraryJobsTest {
	// What the microphone hears: samples of 0x2222 (a chunk may end in half a sample)
	private static final byte MIC_LO = 0x22, MIC_HI = 0x22;

	/**
	 * Callback words in arrival order. The list is synchronized because engine callbacks can add
	 * to it while waitFor lambdas on the test thread call contains on it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Every byte written to any AudioTrack during the test, in write order. Readers take its
	 * monitor, as the listener does.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	// Records what is played; the pause stands for a device track that takes time to play
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
				FlyRtmpRecorder2Test.sleep(10);
			};
	/**
	 * Turns each engine event into one word in events, so tests can compare whole sequences; for
	 * example, the karaoke test expects exactly start, first, stop. Errors carry their code.
	 */
	private final IFlyMediaCallback callback = new IFlyMediaCallback() {
		public void engineStart() { events.add("start"); }
		public void engineStop() { events.add("stop"); }
		public void enginePause() { events.add("pause"); }
		public void engineResume() { events.add("resume"); }
		public void engineFirstDataArrived() { events.add("first"); }
		public void engineError(int errCode, String errString) { events.add("error " + errCode); }
	};
	private Activity activity;

	@Before
	public void setUp() {
		// Every read fills the whole requested range with 0x22 and reports it all as read. Because
		// both bytes of a sample are equal, a read that starts or ends mid-sample still yields
		// samples of 0x2222. The 5 ms sleep paces reads like a device microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				java.util.Arrays.fill(buf, off, off + size, MIC_LO);
				FlyRtmpRecorder2Test.sleep(5);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(listener);
		// The activity supplies the Context the constructors take and the files directory the
		// outputs go to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void fileRecorderWritesTheMicrophoneToAWaveFileAndEchoesItAtItsVolume() throws Exception {
		File out = new File(activity.getFilesDir(), "voice.wav");
		FlyFileRecorder recorder = new FlyFileRecorder(0, null, activity);
		recorder.setStatusCallback(callback);
		recorder.setAudioRecorderSampleRate(48000);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.enableMicEcho(true));
		recorder.setMicVolume(50);
		assertTrue(recorder.start(out.getPath(), false));
		// The pts threshold of 300 matches the size check below, which treats it as milliseconds.
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("start") && recorder.getAudioPts() > 300);
		recorder.stop();
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		assertFalse(recorder.isRunning());

		byte[] wav = Files.readAllBytes(out.toPath());
		// Lower bound: the 44-byte header plus 44100 * 2 * 300 / 1000 = 26460 bytes, so 26504
		// bytes.
		assertTrue(wav.length > 44 + 44100 * 2 * 300 / 1000);
		// Every 16-bit sample after the header must be the microphone's, so nothing else is mixed
		// into the file.
		assertEquals(0, countNonMic(wav, 44));
		// Offset 40 of a canonical 44-byte WAV header is the data chunk size, which must equal the
		// bytes that follow the header.
		assertEquals(wav.length - 44, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
		// The singer hears the microphone at half its level
		synchronized (played) {
			byte[] echo = played.toByteArray();
			assertTrue(echo.length > 0);
			// With the volume at 50, the last echoed sample is 0x2222 / 2 = 4369.
			assertEquals(0x2222 / 2, ByteBuffer.wrap(echo).order(ByteOrder.LITTLE_ENDIAN).getShort(echo.length - 2));
		}
		recorder.destroyRecorder();
	}

	@Test
	public void karaokeRecorderRecordsTheSingerWhileTheSongPlaysAndSavesTheSong() throws Exception {
		// 88200 stereo frames at 44100 Hz is two seconds, or 352800 bytes.
		byte[] song = tone(44100, 2, 44100 * 2);
		File out = new File(activity.getFilesDir(), "take.wav");
		HyperAudioRecorder recorder = new HyperAudioRecorder(activity, true);
		recorder.setStatusChangeListener(callback);
		assertTrue(recorder.initRecorder());
		assertTrue(recorder.start(FlySoxPlayerTest.writeWav(song, 44100, 2).getPath(), out.getPath()));
		// The song ends by itself, which ends the recording
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		// Exact equality also shows that no pause, resume or error event fired.
		assertEquals(List.of("start", "first", "stop"), events);
		assertFalse(recorder.isRunning());

		byte[] voice = Files.readAllBytes(out.toPath());
		assertTrue(voice.length > 44);
		assertEquals(0, countNonMic(voice, 44));
		byte[] bgm = Files.readAllBytes(new File(recorder.getBgmOutputName(out.getPath())).toPath());
		// The song copy written next to the take must hold the input song byte for byte after its
		// 44-byte header.
		assertArrayEquals(song, java.util.Arrays.copyOfRange(bgm, 44, bgm.length));
		recorder.destoryRecorder();
	}

	@Test
	public void videoKaraokeRecorderRecordsCameraAndMicrophoneSolo() throws Exception {
		// The AVC encoder is registered before the recorder is built and initialised.
		addAvcEncoder();
		File out = new File(activity.getFilesDir(), "take.mp4");
		HyperVideoRecorder recorder = new HyperVideoRecorder(activity, new SurfaceView(activity), false);
		recorder.setStatusChangeListener(callback);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.start(null, out.getPath()));
		// Waiting for 16 KiB makes sure media has been written before stop is called.
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("start") && out.length() > 16 * 1024);
		recorder.stop();
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));

		byte[] data = Files.readAllBytes(out.toPath());
		// The file starts with the 8-byte tag FLYREC1 plus a newline, and the byte after the tag
		// is 'A'.
		assertEquals("FLYREC1\n", new String(data, 0, 8, "US-ASCII"));
		assertEquals('A', data[8]);
		recorder.destoryRecorder();
	}

	@Test
	public void filteredVideoKaraokeRecorderRecordsWhileTheSongPlays() throws Exception {
		addAvcEncoder();
		File out = new File(activity.getFilesDir(), "filtered.mp4");
		// Registers camera id 0 with the shadow camera, which is the id passed to initRecorder
		// below.
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		HyperVideoFilterRecorder recorder = new HyperVideoFilterRecorder(activity, new GLSurfaceView(activity), false);
		recorder.setStatusChangeListener(callback);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.start(FlySoxPlayerTest.writeWav(tone(44100, 2, 44100), 44100, 2).getPath(), out.getPath()));
		// stop() is never called, so this waits for the recorder to end by itself once the
		// one-second song runs out.
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		assertTrue(events.toString(), events.containsAll(List.of("start", "first")));
		byte[] data = Files.readAllBytes(out.toPath());
		assertEquals("FLYREC1\n", new String(data, 0, 8, "US-ASCII"));
		assertTrue(data.length > 4096);
		recorder.destoryRecorder();
	}

	@Test
	public void audioMixerPlaysTheSumOfVoiceAndMusic() throws Exception {
		// Both inputs last 0.1 s: the voice is 4410 stereo frames of 1000 at 44100 Hz, and the
		// music is 2205 mono frames of 300 at 22050 Hz.
		byte[] voice = constant(44100, 2, 4410, 1000), music = constant(22050, 1, 2205, 300);
		MultiFileAudioMixer mixer = new MultiFileAudioMixer();
		mixer.setStatusChangeListener(callback);
		assertTrue(mixer.initMixer());
		// Music volume 200 doubles it, which is why the expected sum below is 1000 + 2 * 300 =
		// 1600.
		assertEquals(0, mixer.setVolume(1, 200));
		assertTrue(mixer.startPlay(FlySoxPlayerTest.writeWav(voice, 44100, 2).getPath(), FlySoxPlayerTest.writeWav(music, 22050, 1).getPath()));
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		assertFalse(mixer.isRunning());

		byte[] out;
		synchronized (played) {
			out = played.toByteArray();
		}
		ByteBuffer bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		int mixed = 0;
		for (int i = 0; i + 1 < out.length; i += 2) {
			// Counts played samples equal to exactly 1600, walking the bytes two at a time as
			// little-endian shorts.
			mixed += bb.getShort(i) == 1000 + 600 ? 1 : 0;
		}
		// 4410 frames * 2 channels = 8820 samples: every output sample across the 0.1 s must be
		// the mix.
		assertEquals(4410 * 2, mixed);
		mixer.destroyMixer();
	}

	@Test
	public void audioMixerSavesTheMixThroughTheAacEncoder() throws Exception {
		// A device AAC encoder; this one hands the PCM back as it is
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build())
				.build());
		// This encoder copies each input buffer to its output unchanged, so the file holds raw PCM
		// that can be checked at byte offsets.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, o) -> o.put(in)));
		byte[] voice = constant(44100, 2, 44100, 700);
		File out = new File(activity.getFilesDir(), "mix.aac");
		MultiFileAudioMixer mixer = new MultiFileAudioMixer();
		mixer.setStatusChangeListener(callback);
		assertTrue(mixer.initMixer());
		// 100 ms at 44100 Hz is 4410 frames of silence placed before the voice.
		mixer.setVoiceOffsetInMilliSeconds(100);
		assertTrue(mixer.saveToFile(FlySoxPlayerTest.writeWav(voice, 44100, 2).getPath(), null, out.getPath()));
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));

		byte[] data = Files.readAllBytes(out.toPath());
		// 100 ms of silence, then the voice
		assertEquals((44100 + 4410) * 4, data.length);
		// Byte 17639 is the last byte of the silence, and the voice's first sample of 700 starts
		// at byte 17640.
		assertEquals(0, data[4410 * 4 - 1]);
		assertEquals(700, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(4410 * 4));
	}

	@Test
	public void videoMixerPlaysAudioFilesAndGivesAView() throws Exception {
		MultiFileVideoMixer mixer = new MultiFileVideoMixer(activity);
		mixer.setStatusChangeListener(callback);
		// The view is requested before initMixer, in the same order the RTMP player test uses.
		assertNotNull(mixer.getVideoView(new Point(640, 360)));
		assertTrue(mixer.initMixer());
		// The second file is null, so only one second of samples of value 5 is played.
		assertTrue(mixer.startPlay(FlySoxPlayerTest.writeWav(constant(44100, 2, 44100, 5), 44100, 2).getPath(), null));
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("start"));
		mixer.stop();
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		assertFalse(mixer.isRunning());
	}

	@Test
	public void audioRouterLoopsTheMicrophoneToTheSpeaker() {
		FlyAudioRouter router = new FlyAudioRouter();
		router.start();
		assertTrue(router.isRunning());
		FlyRtmpRecorder2Test.waitFor(() -> {
			synchronized (played) {
				// Waits for more than 8192 played bytes, so several microphone chunks have gone
				// through the router.
				return played.size() > 8192;
			}
		});
		router.stop();
		FlyRtmpRecorder2Test.waitFor(() -> !router.isRunning());
		synchronized (played) {
			// Every played sample is the microphone's, so nothing but the loopback reaches the
			// speaker.
			assertEquals(0, countNonMic(played.toByteArray(), 0));
		}
	}

	@Test
	public void olderRtmpRecorderPublishesToAPlayerOfTheSameUrl() {
		addAvcEncoder();
		// The recorder and the player are given the same URL string.
		String url = "rtmp://127.0.0.1:1935/live/old1";
		FlyRtmpRecorder recorder = new FlyRtmpRecorder(new SurfaceView(activity), activity);
		recorder.setStatusCallback(callback);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.start(url));
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("start"));

		FlyRtmpPlayer player = new FlyRtmpPlayer(activity);
		player.setStatusCallback(callback);
		player.getVideoView(new Point(640, 480));
		assertTrue(player.initPlayer());
		assertTrue(player.start(url));
		// The microphone's samples come out of the player
		FlyRtmpRecorder2Test.waitFor(() -> {
			synchronized (played) {
				// size / 2 is the number of played samples; subtracting the non-microphone ones
				// leaves the microphone samples, and the wait ends past 4096 of them.
				return played.size() / 2 - countNonMic(played.toByteArray(), 0) > 4096;
			}
		});
		recorder.stop();
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		assertFalse(recorder.isRunning());
		recorder.destroy();
	}

	@Test
	public void deviceSelfTestRunsEveryStep() {
		addAvcEncoder();
		// Synchronized because onTestProgress can be called while the test thread reads the list.
		List<Integer> steps = Collections.synchronizedList(new ArrayList<>());
		TestMain test = new TestMain();
		test.setContext(activity);
		SurfaceView view = new SurfaceView(activity);
		test.setSurfaceView(view);
		test.setVideoOutputPath(activity.getFilesDir().getPath());
		test.setTestCallback(new TestMainCallback() {
			public void onTestStart() { events.add("start"); }
			public void onTestProgress(int step) { steps.add(step); }
			public void onTestStop() { events.add("stop"); }
		});
		assertTrue(test.startTest());
		// While the video stage waits for it, the window that shows the view creates its surface
		Set<SurfaceHolder.Callback> holderCallbacks = shadowOf(view).getFakeSurfaceHolder().getCallbacks();
		// waitFor blocks until the self-test has registered a holder callback. Then surfaceCreated
		// is delivered to each callback by hand, as a window would do.
		FlyRtmpRecorder2Test.waitFor(() -> !holderCallbacks.isEmpty());
		for (SurfaceHolder.Callback holderCallback : holderCallbacks) {
			holderCallback.surfaceCreated(view.getHolder());
		}
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stop"));
		// All seven steps are reported once, in order.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), steps);
		assertFalse(test.getTestLogs(0).isEmpty());

		// Stopped once the audio stage is done, it has that stage's logs
		TestMain stopped = new TestMain();
		stopped.setContext(activity);
		stopped.setTestCallback(new TestMainCallback() {
			public void onTestStart() { }
			// Calling stopTest from inside the step-4 progress callback ends the run after the
			// audio stage.
			public void onTestProgress(int step) { if (step == 4) stopped.stopTest(); }
			public void onTestStop() { events.add("stopped"); }
		});
		assertTrue(stopped.startTest());
		FlyRtmpRecorder2Test.waitFor(() -> events.contains("stopped"));
		assertFalse(stopped.getTestLogs(0).isEmpty());
	}

	/**
	 * Registers a codec info named test.avc.encoder for 640x480 AVC with YUV420 semi-planar input.
	 * It adds pass-through encoders with 1 MiB buffers under both the MIME type and that codec
	 * name.
	 */
	private static void addAvcEncoder() {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
	}

	// Samples (16-bit) from offset on that are not the microphone's
	private static int countNonMic(byte[] data, int offset) {
		// Walks whole 16-bit samples from offset and ignores an odd trailing byte. For example, 22
		// 22 00 22 gives 1, and an array no longer than offset + 1 gives 0.
		int n = 0;
		for (int i = offset; i + 1 < data.length; i += 2) {
			n += data[i] == MIC_LO && data[i + 1] == MIC_HI ? 0 : 1;
		}
		return n;
	}

	/**
	 * Fills frames * channels little-endian shorts with value cut to 16 bits; for example, (44100,
	 * 2, 4410, 1000) gives 17640 bytes.
	 */
	private static byte[] constant(int rate, int channels, int frames, int value) {
		ByteBuffer bb = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		while (bb.hasRemaining()) {
			bb.putShort((short) value);
		}
		return bb.array();
	}

	/**
	 * A 440 Hz sine with amplitude 8000. i / channels is integer division, so every channel of a
	 * frame gets the same sample; for stereo, i = 0 and i = 1 are both 0.
	 */
	private static byte[] tone(int rate, int channels, int frames) {
		ByteBuffer bb = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames * channels; i++) {
			bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate)));
		}
		return bb.array();
	}
}
