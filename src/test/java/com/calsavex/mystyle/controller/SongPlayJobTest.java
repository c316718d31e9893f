/*
 * Plays a song through and follows the hand-overs: the same song ordered twice in a row, then a
 * second song with an LRC lyric. The first must play through MediaPlayer with its lyric list
 * filled, and the next-song notice must name the repeat. Each end then moves the backend queue on,
 * first to the repeat and then to the second song.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lyric.LyricListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SongPlayJobTest {

	@Test
	public void aSongPlaysWithItsLyricsAnnouncesTheNextAndHandsOverToIt() throws Exception {
		// lyric_type 2: the lyrics as a scrolling list
		RuntimeEnvironment.getApplication().getSharedPreferences(MApplication.APPNAME, 0).edit().putString("lyric_type", "2").commit();
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.VIDEO_AND_VOD);
			// Per-word timed lines; the second song below uses plain line-timed LRC.
			String trc = "[00:00.50]<500>春<600>江<700>花\n[00:04.00]<1000>Hi<500>you\n";
			BackendServer.Entry first = VodRoom.put(app, "first", 30, "trc", trc);
			// the same song ordered twice in a row: both entries share its cached files
			BackendServer.Entry again = VodRoom.put(app, "first", 30, "trc", trc);
			BackendServer.Entry second = VodRoom.put(app, "second", 30, "lrc", "[ti:x]\n[00:01.00]春江花月\n[00:04.00]Hi you\n");
			VodRoom.operate(app, 1, first);
			// The repeat is ordered only after first reports downloaded, so its shared files are
			// already in place.
			assertTrue("first downloaded", app.host.runUntil(() -> "1".equals(first.isDown), 30000));
			VodRoom.operate(app, 1, again);
			VodRoom.operate(app, 1, second);
			assertTrue("PLAY_START", app.host.runUntil(() -> "playing".equals(first.state), 30000));
			// mediaPlayer is read by reflection; isPlaying shows playback really went through the
			// platform player, not just a state report.
			assertTrue("through MediaPlayer", ((MediaPlayer) LiveJobs.get(VodRoom.music(app).getSongPlayController(), "mediaPlayer")).isPlaying());
			LyricListView lyrics = (LyricListView) app.main.findViewById(R.id.lyricView);
			assertTrue("lyrics shown", app.host.runUntil(() -> lyrics.getAdapter() != null && lyrics.getAdapter().getCount() > 0, 10000));

			TextView next = (TextView) app.main.findViewById(R.id.rl_selected_song_next).findViewById(R.id.tv_song_name);
			// While first plays, the next row names the repeat, which carries the same song name.
			assertTrue("next song notice", app.host.runUntil(() -> "first".equals(String.valueOf(next.getText())), 30000));
			// Each hand-over needs the new entry playing and the old one gone from the backend
			// queue; with 30 s songs these waits allow for a full play.
			assertTrue("PLAY_END, then the song again", app.host.runUntil(() -> "playing".equals(again.state)
					&& !app.backend.device(app.deviceId()).queue.contains(first), 30000));
			assertTrue("then the next song", app.host.runUntil(() -> "playing".equals(second.state)
					&& !app.backend.device(app.deviceId()).queue.contains(again), 40000));
		} finally {
			app.close();
		}
	}
}
