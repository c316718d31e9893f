/*
 * Checks three rules of RequestMusicController by driving it directly in one Robolectric
 * MainActivity. Operations 2 and 3 only take effect in VIDEO_AND_VOD mode. A second song switch
 * within three seconds of the last accepted one is dropped. A song whose file MediaPlayer cannot
 * open is dropped, with a toast. setUp builds the activity, points the request URL at a closed
 * local port, and waits for the controller's handler; each test then sets the mode by reflection,
 * stores songs and sends operations parsed from JSON, advancing the shadow main looper by hand.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperate;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.library.abs.AbsDbHelper;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/** The rules the song commands rest on: the mode NEXT and REPLAY need, one switch per 3 s, dropping a song that will not play. */
@RunWith(RobolectricTestRunner.class)
public class RequestMusicControllerTest {
	private MainActivity activity;
	/**
	 * One controller per test instance; tearDown calls destory on it after each test.
	 */
	private final RequestMusicController music = new RequestMusicController();

	@Before
	public void setUp() throws Exception {
		// No backend: the box's reports fail locally
		System.setProperty("ktvbox.requestUrl", "http://127.0.0.1:1");
		System.setProperty("ktvbox.hostIp", "127.0.0.1");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		music.init(activity);
		Field handler = RequestMusicController.class.getDeclaredField("handler");
		handler.setAccessible(true);
		// The private handler field is read by reflection and polled, since it may still be null
		// when init returns; waitFor fails setUp if it stays null past its limit.
		assertTrue(waitFor(() -> get(handler, music) != null));
	}

	@After
	public void tearDown() {
		music.destory();
		// Both properties are cleared so later tests in the same JVM do not inherit them.
		System.clearProperty("ktvbox.requestUrl");
		System.clearProperty("ktvbox.hostIp");
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls at most 200 rounds, each sleeping 10 ms of real time and advancing the looper 25 ms,
	 * so about 2 s of wall clock and 5 s of looper time; the final check still returns true if the
	 * condition turned true on the last round.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		return condition.getAsBoolean();
	}

	/**
	 * Writes MainActivity's private boxMode directly, so only the controller's own mode check is
	 * exercised, not a mode command.
	 */
	private void mode(BoxCommandBodyForModeType mode) throws Exception {
		Field f = MainActivity.class.getDeclaredField("boxMode");
		f.setAccessible(true);
		f.set(activity, mode);
	}

	/** A stored, downloaded song; MediaPlayer can play it when playable. */
	private static SongsEntity song(String uid, boolean playable) throws Exception {
		String url = "http://127.0.0.1:1/songs/" + uid + ".mp3";
		SongsEntity s = new Gson().fromJson("{\"uid\":\"" + uid + "\",\"songId\":\"s" + uid + "\",\"songName\":\"" + uid + "\",\"filePath\":\"" + url + "\"}", SongsEntity.class);
		// The file goes where FileUtil.urlToFilename maps the URL, so the song counts as
		// downloaded; its 16 zero bytes are not audio.
		File f = new File(FileUtil.urlToFilename(url));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[16]);
		if (playable) {
			// Only a registered data source gets a duration (60000 ms) in ShadowMediaPlayer;
			// leaving it unregistered is what makes a song fail to start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		AbsDbHelper.saveOrUpdateDBModel(s, false);
		return s;
	}

	private void execute(int type, SongsEntity item) {
		// For type 2 and song a this gives {"type":2,"item":{...}}; a null item leaves the field
		// out.
		String json = "{\"type\":" + type + (item == null ? "" : ",\"item\":" + new Gson().toJson(item)) + "}";
		BoxCommandBodyForOperate<SongsEntity> op = new Gson().fromJson(json, new TypeToken<BoxCommandBodyForOperate<SongsEntity>>() {
		}.getType());
		// The last argument is the sender name that prefixes each danmaku line, as the expected
		// "op:" texts show.
		music.execute(op, true, "op");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> danmaku() throws Exception {
		Field f = DanmakuView.class.getDeclaredField("items");
		f.setAccessible(true);
		List<String> texts = new ArrayList<>();
		for (Object d : (List<?>) f.get(activity.findViewById(R.id.sv_danmaku))) {
			texts.add(((BaseDanmaku) d).text);
		}
		return texts;
	}

	private String present() {
		SongsEntity s = music.getPresentSongsEntity();
		return s == null ? null : s.getUid();
	}

	@Test
	public void nextAndReplayAreOnlyForTheVideoAndVodMode() throws Exception {
		// INIT and LIVE_AND_VOD must both ignore next (2) and replay (3), adding no danmaku line.
		for (BoxCommandBodyForModeType other : new BoxCommandBodyForModeType[] {BoxCommandBodyForModeType.INIT, BoxCommandBodyForModeType.LIVE_AND_VOD}) {
			mode(other);
			execute(2, null);
			execute(3, null);
			assertEquals(other.toString(), 0, danmaku().size());
		}
		mode(BoxCommandBodyForModeType.VIDEO_AND_VOD);
		execute(2, null);
		execute(3, null);
		// In VIDEO_AND_VOD each accepted operation adds one line, in the order sent.
		assertEquals(List.of("op:切歌", "op:重放了歌曲"), danmaku());
	}

	@Test
	public void onlyOneSongSwitchGoesThroughEveryThreeSeconds() throws Exception {
		mode(BoxCommandBodyForModeType.VIDEO_AND_VOD);
		music.start();
		SongsEntity a = song("a", true), b = song("b", true);
		execute(2, a);
		assertTrue("a plays", waitFor(() -> "a".equals(present())));
		execute(2, b);
		execute(3, null);
		// 300 ms of real and looper time is well inside 3 s, so the switch to b and the replay are
		// still blocked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("switches within 3 s are dropped", "a", present());
		// Three lines, one per operation including the two dropped switches, so the danmaku is
		// posted even when the switch is not.
		assertEquals(3, danmaku().size());
		// Only wall-clock time passes here, no looper time, and b is then accepted, so the window
		// follows the real clock.
		Thread.sleep(3000);
		execute(2, b);
		assertTrue("b plays", waitFor(() -> "b".equals(present())));
	}

	@Test
	public void aSongThatWillNotStartIsDroppedWithItsToast() throws Exception {
		mode(BoxCommandBodyForModeType.VIDEO_AND_VOD);
		music.start();
		execute(2, song("broken", false));
		// A toast matches only when its custom view shows the song name followed by the fixed
		// suffix.
		assertTrue("toast", waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(t -> "broken 无法播放".equals(text(t)))));
		assertTrue("dropped", waitFor(() -> present() == null));
	}

	private static String text(Toast t) {
		// A toast without a custom view, or without the library's toast_text view, reads as an
		// empty string and never matches.
		TextView v = t.getView() == null ? null : (TextView) t.getView().findViewById(com.obtazo.library.R.id.toast_text);
		return v == null ? "" : String.valueOf(v.getText());
	}
}
