/*
 * Plays a recorded take back over a queued song. Moon is recorded while it plays, and the next
 * song then starts. An OPERATOR_CMD of type 8, naming Moon's take by its file path, opens the
 * recorded-video panel. That panel must lie above the camera preview at the same place, pause the
 * song and hide the lyrics. Operation 9 closes the playback, after which the song resumes and the
 * lyrics show again.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** A recording the box made of an earlier song is played back over the song, which carries on afterwards. */
@RunWith(RobolectricTestRunner.class)
public class RecordedPlaybackJobTest {

	@Test
	public void aRecordingPlaysOverThePausedSongAndTheSongComesBack() throws Exception {
		StartedApp app = new StartedApp();
		try {
			VodRoom.bind(app, BoxCommandBodyForModeType.VIDEO_AND_VOD);
			RequestMusicController music = VodRoom.music(app);
			BackendServer.Entry moon = VodRoom.put(app, "Moon", 35, "ksc", VodRoom.KSC);
			BackendServer.Entry song = VodRoom.put(app, "song", 60, "ksc", VodRoom.KSC);
			// Operation 1 starts Moon, and song follows it in the queue.
			VodRoom.operate(app, 1, moon);
			// Moon's take is found by its row name, and its file is what the playback later names.
			assertTrue("Moon recorded", app.host.runUntil(() -> Recordings.latest() != null && "Moon".equals(Recordings.latest().name), 30000));
			File take = new File(Recordings.latest().path);
			assertTrue("song plays after Moon", app.host.runUntil(() -> "playing".equals(song.state), 60000));

			// videoPath is the file name with a leading '/', in the same form as an announced
			// path.
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":8,\"item\":{\"songId\":\"s-Moon\",\"songName\":\"Moon\",\"videoPath\":\"/" + take.getName() + "\"}}");
			// The playback must also be announced as a message on screen.
			assertTrue(VodRoom.danmaku(app, "phone:开启了回放"));
			View panel = app.main.findViewById(R.id.rl_recorded);
			assertTrue("playback shown", app.host.runUntil(() -> app.main.getRecordedVideoController().isRunning(), 10000));
			assertEquals(View.VISIBLE, panel.getVisibility());
			// the camera preview (a SurfaceView, which clears what lies below it) shows on: the panel lies above it, at its place
			View preview = app.main.findViewById(R.id.rl_publisher);
			ViewGroup screen = (ViewGroup) panel.getParent();
			assertEquals(View.VISIBLE, preview.getVisibility());
			// A later child of the same parent is drawn on top, so the panel's higher index places
			// it over the preview.
			assertTrue("above the preview", screen.indexOfChild(panel) > screen.indexOfChild(preview));
			// Waits for layout, since a width of 0 means the panel has not been laid out yet. The
			// right edge, top and height must then match the preview's.
			assertTrue("at the preview's place", app.host.runUntil(() -> panel.getWidth() > 0 && panel.getRight() == preview.getRight()
					&& panel.getTop() == preview.getTop() && panel.getHeight() == preview.getHeight(), 5000));
			// The private mediaPlayer is read by reflection. The take's length shows the long
			// recording is the one playing.
			assertTrue("the take's length", ((MediaPlayer) LiveJobs.field(app.main.getRecordedVideoController(), "mediaPlayer")).getDuration() >= 30000);
			assertEquals("回放中", ((TextView) panel.findViewById(R.id.tv_recorded_title_view)).getText().toString());
			assertTrue("song paused", music.getSongPlayController().isPause());
			// GONE rather than INVISIBLE, and VISIBLE again once playback closes.
			assertEquals(View.GONE, app.main.findViewById(R.id.lyricView).getVisibility());

			// Operation 9 takes no entry, hence the null.
			VodRoom.operate(app, 9, null);
			assertTrue(VodRoom.danmaku(app, "phone:关闭了回放"));
			// Resuming happens after the close is handled, so it is polled for.
			assertTrue("song resumed", app.host.runUntil(() -> !music.getSongPlayController().isPause(), 5000));
			assertEquals(View.INVISIBLE, panel.getVisibility());
			assertEquals(View.VISIBLE, app.main.findViewById(R.id.lyricView).getVisibility());
		} finally {
			app.close();
		}
	}
}
