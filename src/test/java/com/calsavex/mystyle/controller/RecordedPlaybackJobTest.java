package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendServer;

/** A recording the box made earlier is played back over the song, which carries on afterwards. */
@RunWith(RobolectricTestRunner.class)
public class RecordedPlaybackJobTest {

	@Test
	public void aRecordingPlaysOverThePausedSongAndTheSongComesBack() throws Exception {
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.VIDEO_AND_VOD);
			RequestMusicController music = VodRoom.music(app);
			BackendServer.Entry song = VodRoom.put(app, "song", 60, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, song);
			assertTrue("song plays", app.host.runUntil(() -> "playing".equals(song.state), 30000));

			File video = new File(RecordController.getRecordsDir(), "rec1.mp4");
			video.getParentFile().mkdirs();
			Files.write(video.toPath(), new byte[1024]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":8,\"item\":{\"uid\":\"rec1\",\"videoPath\":\"/rec1.mp4\"}}");
			assertTrue(VodRoom.danmaku(app, "phone:开启了回放"));
			View panel = app.main.findViewById(R.id.rl_recorded);
			assertTrue("playback shown", app.host.runUntil(() -> app.main.getRecordedVideoController().isRunning(), 10000));
			assertEquals(View.VISIBLE, panel.getVisibility());
			assertEquals("回放中", ((TextView) panel.findViewById(R.id.tv_recorded_title_view)).getText().toString());
			assertTrue("song paused", music.getSongPlayController().isPause());
			assertEquals(View.GONE, app.main.findViewById(R.id.lyricView).getVisibility());

			VodRoom.operate(app, 9, null);
			assertTrue(VodRoom.danmaku(app, "phone:关闭了回放"));
			assertTrue("song resumed", app.host.runUntil(() -> !music.getSongPlayController().isPause(), 5000));
			assertEquals(View.INVISIBLE, panel.getVisibility());
			assertEquals(View.VISIBLE, app.main.findViewById(R.id.lyricView).getVisibility());
		} finally {
			app.close();
		}
	}
}
