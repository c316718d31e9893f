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
			VodRoom.operate(app, 1, a);
			assertTrue("a plays", app.host.runUntil(() -> "playing".equals(a.state), 30000));

			VodRoom.operate(app, 7, null);
			assertTrue(VodRoom.danmaku(app, "phone:暂停了歌曲"));
			assertTrue("paused", music.getSongPlayController().isPause());
			VodRoom.operate(app, 7, null);
			assertTrue(VodRoom.danmaku(app, "phone:播放了歌曲"));
			assertTrue("resumed", app.host.runUntil(() -> !music.getSongPlayController().isPause(), 5000));

			SongsEntity before = music.getPresentSongsEntity();
			VodRoom.operate(app, 3, null);
			assertTrue(VodRoom.danmaku(app, "phone:重放了歌曲"));
			assertTrue("a again", app.host.runUntil(() -> music.getPresentSongsEntity() != null && music.getPresentSongsEntity() != before
					&& music.getPresentSongsEntity().getUid().equals(a.uid), 10000));

			app.host.runFor(3000);
			VodRoom.operate(app, 2, null);
			assertTrue(VodRoom.danmaku(app, "phone:切歌"));
			assertTrue("a ends, b plays", app.host.runUntil(() -> "playing".equals(b.state)
					&& !app.backend.device(app.deviceId()).queue.contains(a), 20000));

			AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":99,\"item\":{\"list\":[{\"type\":4},{\"type\":5}]}}");
			assertTrue(VodRoom.danmaku(app, "phone:置顶了歌曲"));
			assertTrue("muted", audio.isStreamMute(AudioManager.STREAM_MUSIC));
			assertEquals(View.VISIBLE, app.main.findViewById(R.id.iv_mute).getVisibility());

			VodRoom.operate(app, 6, b);
			assertTrue("b stopped and dropped", app.host.runUntil(() -> music.getPresentSongsEntity() == null
					&& !app.backend.device(app.deviceId()).queue.contains(b), 15000));
			SongDbHelper db = new SongDbHelper();
			assertNull(db.queryOne(b.uid));
			db.close();
		} finally {
			app.close();
		}
	}
}
