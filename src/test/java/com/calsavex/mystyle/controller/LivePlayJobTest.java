/*
 * Follows BoxCommandLivePlayController through one group live. After the box binds to g24, the
 * backend starts a live for Room 2 and a phone sends the LIVE message; each LIVE_COMMAND then
 * toggles playback. Playing and closed are judged by isRunning, the player panel's visibility and
 * its title text. The projection is closed in turn by a second toggle, an offline message, a mode
 * change to VIDEO_AND_VOD, and a replay of a song that paused when the projection started.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.message.media.ChatMediaLiveInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/** Projection: the box plays the live another room of its group publishes. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayJobTest {

	@Test
	public void liveCommandPlaysTheGroupLiveUntilToggledOfflineOrModeChanged() throws Exception {
		StartedApp app = new StartedApp();
		// mainUp runs first because the controller and panel are taken from the main screen.
		LiveJobs.mainUp(app);
		BoxCommandLivePlayController play = app.main.getBoxCommandLivePlayController();
		View panel = play.getRlPlayer();
		TextView title = (TextView) panel.findViewById(R.id.tv_live_cast_title);
		try {
			// Bound in INIT mode, so the later switch to VIDEO_AND_VOD is a real mode change.
			LiveJobs.bind(app, "g24", BoxCommandBodyForModeType.INIT.getValue());
			// Room 2 goes live: the server's live with its stream, the LIVE message to the group
			BackendServer.Live live = app.backend.startLive("g24", "room2", "Room 2");
			ChatMediaLiveInfo media = new ChatMediaLiveInfo();
			app.phone().sendGroupMessage(app.boxAccount, "g24", new Gson().toJson(live), media);
			// The box holds the last LIVE message in main's liveMessage; waiting for it means the
			// toggle has a live to play.
			assertTrue(app.host.runUntil(() -> LiveJobs.get(app.main, "liveMessage") != null, 15000));

			BooleanSupplier playing = () -> play.isRunning() && panel.getVisibility() == View.VISIBLE
					&& title.getText().toString().equals("投屏中");
			BooleanSupplier closed = () -> !play.isRunning() && panel.getVisibility() == View.INVISIBLE;
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue("playing", app.host.runUntil(playing, 15000));
			// Room 2's picture (its 640*480 camera upright)
			assertEquals(new android.graphics.Point(480, 640), play.getLivePlayerViewController().getRtmpPlayer().getSourceVideoSize());
			// The chronometer counts from the live's start
			long shown = SystemClock.elapsedRealtime() - play.getPlayerChronometer().getBase();
			assertEquals(System.currentTimeMillis() - live.startTime, shown, 3000);

			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue("closed by the toggle", app.host.runUntil(closed, 15000));

			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue(app.host.runUntil(playing, 15000));
			// The same live sent again with online 0 closes playback with no command.
			live.online = 0;
			app.phone().sendGroupMessage(app.boxAccount, "g24", new Gson().toJson(live), media);
			assertTrue("closed by the offline message", app.host.runUntil(closed, 15000));

			// Back online; the 2 s run gives the box time to take the message before the next
			// toggle.
			live.online = 1;
			app.phone().sendGroupMessage(app.boxAccount, "g24", new Gson().toJson(live), media);
			app.host.runFor(2000);
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue(app.host.runUntil(playing, 15000));
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":" + BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue() + "}");
			assertTrue("closed by a mode change", app.host.runUntil(closed, 15000));

			// Over a song: the song pauses, and a replay closes the projection and the song goes on
			assertTrue(app.host.runUntil(() -> app.main.getBoxMode() == BoxCommandBodyForModeType.VIDEO_AND_VOD, 10000));
			// VodRoom puts a song with KSC lyrics on the backend and orders it with operate type
			// 1.
			RequestMusicController music = VodRoom.music(app);
			BackendServer.Entry song = VodRoom.put(app, "song", 60, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, song);
			assertTrue("song plays", app.host.runUntil(() -> "playing".equals(song.state), 30000));
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue(app.host.runUntil(playing, 15000));
			assertTrue("song paused", music.getSongPlayController().isPause());
			// Operate type 3 on the same song is the replay, which closes the projection and
			// resumes the song.
			VodRoom.operate(app, 3, song);
			assertTrue("closed by a replay", app.host.runUntil(closed, 15000));
			assertTrue("song on", app.host.runUntil(() -> !music.getSongPlayController().isPause(), 10000));
		} finally {
			app.close();
		}
	}
}
