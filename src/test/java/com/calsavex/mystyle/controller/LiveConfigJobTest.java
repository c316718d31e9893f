/*
 * Starts a BackendServer on the port taken from the ktvbox.requestUrl property, with set live
 * upload and play addresses. It then checks that the started app copies them into
 * Constants.SERVER_URLS. It also checks that the app builds the parent box publish URL as the
 * upload address followed by the uid stored in default shared preferences.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveConfigJobTest {

	@Test
	public void mainScreenTakesTheGroupLiveAddressesFromTheServer() throws Exception {
		// Started before the app, on the port the app requests, so the app finds these addresses
		// when it starts.
		BackendServer backend = BackendServer.start(java.net.URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		backend.liveUploadUrl = "rtmp://127.0.0.1/publish14/";
		backend.livePlayUrl = "rtmp://127.0.0.1/watch14/";
		StartedApp app = new StartedApp();
		try {
			// Waits for the publish address; once it is set, the subscribe address is checked
			// right away.
			assertTrue(app.host.runUntil(() -> backend.liveUploadUrl.equals(Constants.SERVER_URLS.get("livePublishUrl")), 20000));
			assertEquals(backend.livePlayUrl, Constants.SERVER_URLS.get("liveSubscribeUrl"));
			String uid = PreferenceManager.getDefaultSharedPreferences(app.main).getString("uid", "");
			assertEquals(backend.liveUploadUrl + uid, MainActivity.getParentBoxLivePublishUrl());
		} finally {
			app.close();
		}
	}
}
