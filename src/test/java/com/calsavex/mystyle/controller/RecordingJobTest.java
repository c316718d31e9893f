package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.Record;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/** The box records the room to <files>/records while recording is on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

	@Test
	public void recordsInModesFourAndFiveOnTheSwitchEveryTenMinutesAndPerSong() throws Exception {
		StartedApp app = new StartedApp();
		try {
			Recordings.settle(app);
			View tag = app.main.findViewById(R.id.tv_publish_record_tag);
			// mode 5 turns recording on: a take without a song, "录像<date>-.mp4", and its row
			LiveJobs.bind(app, "g1", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && Recordings.latest() != null, 20000));
			Record first = Recordings.latest();
			File file = new File(first.path);
			assertEquals(new File(RecordController.getRecordsDir(), first.name), file);
			assertTrue(first.name, first.name.matches("录像\\d{8}_\\d{6}-\\.mp4"));
			assertEquals(View.VISIBLE, tag.getVisibility());
			assertTrue("the take grows", app.host.runUntil(() -> file.length() > 64 * 1024, 10000));

			// the phone's switch turns it off, then on again with a new take
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");
			assertTrue(app.host.runUntil(() -> !RecordController.isSavingToFile() && tag.getVisibility() != View.VISIBLE, 10000));
			app.host.runFor(1100);
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && !first.uid.equals(Recordings.latestUid()), 10000));
			Record second = Recordings.latest();

			// a take without a song ends after 10 minutes and the next one begins
			app.host.runFor(1100);
			for (int s = 0; s < 600; s += 10) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				app.host.runFor(20);
			}
			assertTrue(app.host.runUntil(() -> !second.uid.equals(Recordings.latestUid()), 10000));
			assertTrue(RecordController.isSavingToFile());

			// off, then mode 4 turns it on again
			app.command(TVBoxMessageType.BOX_TAPED_SWITCH_COMMAND, "{}");
			assertTrue(app.host.runUntil(() -> !RecordController.isSavingToFile(), 10000));
			String third = Recordings.latestUid();
			app.host.runFor(3100);
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":4}");
			assertTrue(app.host.runUntil(() -> RecordController.isSavingToFile() && !third.equals(Recordings.latestUid()), 10000));
			assertEquals(BoxCommandBodyForModeType.LIVE_AND_VOD, app.main.getBoxMode());
			assertEquals(View.VISIBLE, tag.getVisibility());

			// a song that starts gets a take of its own, named after it, by its singer
			BackendServer.Entry song = VodRoom.put(app, "晴天", 60, "ksc", VodRoom.KSC);
			VodRoom.operate(app, 1, song);
			assertTrue(app.host.runUntil(() -> Recordings.latest() != null && "晴天".equals(Recordings.latest().name), 30000));
			Record sung = Recordings.latest();
			assertEquals("小明", sung.author);
			assertTrue(sung.path, new File(sung.path).getName().matches("晴天\\d{8}_\\d{6}-\\.mp4"));
			assertTrue(RecordController.isSavingToFile());
			assertEquals(RecordController.getRecordsDir(), new File(sung.path).getParentFile());

			// the camera is reopened, as after a dark spell: restarting the engine ends the take,
			// and the check every 10 s begins the song's take again
			BoxCommandLivePublishController publish = app.main.getBoxCommandLivePublishController();
			publish.stop();
			assertTrue(publish.start());
			assertFalse(LivePublisherViewController.isSavingToFile());
			assertTrue(RecordController.isSavingToFile());
			assertTrue(app.host.runUntil(() -> LivePublisherViewController.isSavingToFile() && !sung.uid.equals(Recordings.latestUid()), 15000));
			assertEquals("晴天", Recordings.latest().name);
		} finally {
			app.close();
		}
	}
}
