/*
 * Drives one group live through the whole running app. Binding the box to group g14 in mode 4
 * starts the publish engine, and a LIVE_COMMAND of type 2 starts the live. The test then watches
 * the test backend's record of the group, the on-screen play tag and the publish URL. Next it
 * stalls the shadowed camera so that the engine has to reopen it within the same live. A second
 * type 2 command ends the live.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calsavex.mystyle.AppHost;
import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LivePublishJobTest {

	@Test
	public void liveCommandPublishesToTheGroupWithHeartbeatAndCoverAndReopensADarkCamera() throws Exception {
		StartedApp app = new StartedApp();
		// The main screen has to be up before its publish controller is read on the next line.
		LiveJobs.mainUp(app);
		BoxCommandLivePublishController publish = app.main.getBoxCommandLivePublishController();
		try {
			// Mode 4 is the live-and-VOD mode named in the assertion message below, which is the
			// mode that brings the publish engine up.
			LiveJobs.bind(app, "g14", 4);
			assertTrue("engine up in LIVE_AND_VOD", app.host.runUntil(publish::isRunning, 20000));
			TextView tag = (TextView) app.main.findViewById(R.id.tv_publish_play_tag);
			// The box's own uid. It is empty if no uid is stored. The backend must list it as the
			// live's otherId, and it must end the publish URL.
			String uid = PreferenceManager.getDefaultSharedPreferences(app.main).getString("uid", "");

			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":2}");
			BackendServer.Group group = app.backend.groups.get("g14");
			assertTrue("live told to the group", app.host.runUntil(() -> group.live != null && publish.isUploadingToServer()
					&& tag.getText().toString().equals(app.main.getString(R.string.group_live_success)), 20000));
			assertEquals(uid, group.live.otherId);
			assertEquals(BackendServer.RTMP_PREFIX + uid, com.calsavex.mystyle.ktvbox.launcher.MainActivity.getParentBoxLivePublishUrl());
			// Kept so that the next wait proves a later heartbeat reached the backend, not only
			// the first one.
			long firstBeat = group.live.lastBeat;
			assertTrue("heartbeat and front cover", app.host.runUntil(() -> group.live.cover != null && group.live.lastBeat > firstBeat, 30000));
			// The file name is the text after the cover URL's last '/'. When there is no '/',
			// lastIndexOf gives -1 and the whole string is used.
			assertTrue(new File(app.backend.mediaDir(), "upload/" + group.live.cover.substring(group.live.cover.lastIndexOf('/') + 1)).exists());

			// The camera hangs: the engine's -21 reopens it and the live goes on
			Camera camera = LiveJobs.camera(publish);
			((AppHost.HostCamera) Shadow.extract(camera)).stall();
			// Kept so that the check after the reopen shows the same live went on rather than a
			// new one starting.
			String liveId = group.live.uid;
			// The camera is compared by identity: only a newly opened Camera object passes.
			assertTrue("camera reopened", app.host.runUntil(() -> LiveJobs.camera(publish) != null
					&& LiveJobs.camera(publish) != camera && publish.isUploadingToServer(), 25000));
			assertEquals(liveId, group.live.uid);

			// The same type 2 command that started the live now ends it.
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":2}");
			assertTrue("live ended", app.host.runUntil(() -> group.live == null && !publish.isPublishRunning()
					&& tag.getText().toString().equals(app.main.getString(R.string.group_live_close)), 20000));
		} finally {
			// Runs even when an assertion fails, so the app is closed either way.
			app.close();
		}
	}
}
