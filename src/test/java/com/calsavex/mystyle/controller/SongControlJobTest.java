/*
 * Plays a whole room session: the box is bound in VIDEO_AND_VOD mode, two songs are ordered, and
 * phone OPERATOR_CMD messages then pause, resume, replay, cut, mute and top in one batch, top one
 * queued song over another and delete songs. Each step is checked against danmaku text, controller
 * state, the backend queue and the song table. Steps depend on earlier ones: the cut needs a
 * playing, top and delete need c and d downloaded behind b, and the last delete removes the song
 * that is playing.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** The room steers the song from the phone: pause, resume, sing again, cut, mute and top at once, delete. */
@RunWith(RobolectricTestRunner.class)
public class SongControlJobTest {

	@Test
	public void thePhoneSteersThePlayingSong() throws Exception {
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.VIDEO_AND_VOD);
			RequestMusicController music = VodRoom.music(app);
			BackendServer.Entry a = VodRoom.put(app, "a", 60, "ksc", VodRoom.KSC);
			BackendServer.Entry b = VodRoom.put(app, "b", 60, "ksc", VodRoom.KSC);
			// Type 1 orders a; the backend entry reads playing once the box reports it.
			VodRoom.operate(app, 1, a);
			assertTrue("a plays", app.host.runUntil(() -> "playing".equals(a.state), 30000));

			// Type 7 is sent twice, first pausing and then resuming, so it acts as a toggle.
			VodRoom.operate(app, 7, null);
			assertTrue(VodRoom.danmaku(app, "phone:暂停了歌曲"));
			assertTrue("paused", music.getSongPlayController().isPause());
			VodRoom.operate(app, 7, null);
			assertTrue(VodRoom.danmaku(app, "phone:播放了歌曲"));
			assertTrue("resumed", app.host.runUntil(() -> !music.getSongPlayController().isPause(), 5000));

			SongsEntity before = music.getPresentSongsEntity();
			VodRoom.operate(app, 3, null);
			assertTrue(VodRoom.danmaku(app, "phone:重放了歌曲"));
			// A replay counts only when the present entity is a new object with a's uid, which
			// rules out the old object still being held.
			assertTrue("a again", app.host.runUntil(() -> music.getPresentSongsEntity() != null && music.getPresentSongsEntity() != before
					&& music.getPresentSongsEntity().getUid().equals(a.uid), 10000));

			// The wait keeps the cut outside the 3 s switch window started by the replay.
			app.host.runFor(3000);
			VodRoom.operate(app, 2, null);
			assertTrue(VodRoom.danmaku(app, "phone:切歌"));
			assertTrue("a ends, b plays", app.host.runUntil(() -> "playing".equals(b.state)
					&& !app.backend.device(app.deviceId()).queue.contains(a), 20000));

			AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
			// Type 99 wraps a list of operations, here 4 and 5 with no song; together they must
			// add the top line to the screen and mute the music stream.
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":99,\"item\":{\"list\":[{\"type\":4},{\"type\":5}]}}");
			assertTrue(VodRoom.danmaku(app, "phone:置顶了歌曲"));
			assertTrue("muted", audio.isStreamMute(AudioManager.STREAM_MUSIC));
			assertEquals(View.VISIBLE, app.main.findViewById(R.id.iv_mute).getVisibility());

			// behind b the phone tops d over c, then deletes c (at the backend, then on the box)
			BackendServer.Entry c = VodRoom.put(app, "c", 60, "ksc", VodRoom.KSC);
			BackendServer.Entry d = VodRoom.put(app, "d", 60, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, d);
			// The list order is checked only once both c and d report downloaded, d ordered after
			// c.
			assertTrue(app.host.runUntil(() -> "1".equals(c.isDown) && "1".equals(d.isDown), 20000));
			ListHeadViewController list = (ListHeadViewController) LiveJobs.field(music, "listHeadViewController");
			Supplier<List<String>> listed = () -> list.getList().stream().map(SongsEntity::getUid).collect(Collectors.toList());
			// The backend order changes first and the phone command follows; the box's list must
			// then read b, d, c.
			app.backend.topSong(app.deviceId(), d.uid);
			VodRoom.operate(app, 5, d);
			assertTrue("d topped", app.host.runUntil(() -> listed.get().equals(Arrays.asList(b.uid, d.uid, c.uid)), 10000));
			app.backend.deleteSong(app.deviceId(), c.uid);
			VodRoom.operate(app, 6, c);
			assertTrue("c deleted", app.host.runUntil(() -> listed.get().equals(Arrays.asList(b.uid, d.uid)), 10000));

			// Deleting the playing b stops it and moves on to d, while c's backend entry still
			// reads queued after its earlier delete.
			VodRoom.operate(app, 6, b);
			assertTrue("b stopped and dropped, d next", app.host.runUntil(() -> "playing".equals(d.state)
					&& !app.backend.device(app.deviceId()).queue.contains(b), 20000));
			assertEquals("queued", c.state);
			// Neither deleted song remains in the box's song table.
			SongDbHelper db = new SongDbHelper();
			assertNull(db.queryOne(b.uid));
			assertNull(db.queryOne(c.uid));
			db.close();
		} finally {
			app.close();
		}
	}
}
