/*
 * Drives a KFunConsoleStandIn directly over HTTP on port 4777 and checks what the box reports to
 * the backend device. The reports are kfunLinked when the link comes up and when it is lost, and
 * kfunQueue after each order, move to top, delete and next. Each step waits for its report before
 * the next console request is sent, so every expected list follows from the one before.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import standin.backend.BackendServer;
import standin.kfun.KFunConsoleStandIn;

/** Job: the box follows the KFun console over TCP 9999 and tells the server what happens there. */
@RunWith(RobolectricTestRunner.class)
public class KFunConsoleJobTest {

	/** Someone presses a button or orders a song on the console itself. */
	static void atConsole(String command) throws Exception {
		// atConsole fails the test on any status other than 200 and disconnects once the status is
		// read.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4777" + command).openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	@Test
	public void consoleEventsReachTheServerAndTheLinkIsReported() throws Exception {
		KFunConsoleStandIn console = new KFunConsoleStandIn(new File("src/test/resources/kfun-songs.tsv"));
		console.start();
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.kfun), "127.0.0.1");
		StartedApp app = new StartedApp();
		try {
			BackendServer.Device box = app.backend.device(app.deviceId());
			assertTrue("link reported", app.host.runUntil(() -> box.kfunLinked == 1, 15000));
			for (String id : new String[] {"k1", "k2", "k3"}) {
				atConsole("/selectsong?id=" + id + "&mode=append&type=song");
				assertTrue("order reported", app.host.runUntil(() -> box.kfunQueue.contains(id), 10000));
			}
			// Indexes count from zero here: in k1, k2, k3, index 2 is k3, which moves up to follow
			// k1.
			atConsole("/pselectsong?index=2");
			assertTrue("top reported", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k1", "k3", "k2")), 10000));
			// Index 2 of k1, k3, k2 is k2.
			atConsole("/deletesong?index=2");
			assertTrue("delete reported", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k1", "k3")), 10000));
			// After next, k1 leaves the reported list and only k3 remains.
			atConsole("/pannel?button=next");
			assertTrue("next reported", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k3")), 10000));
			// the console's list holds k1 twice, and the song after them is deleted
			atConsole("/selectsong?id=k1&mode=append&type=song");
			assertTrue("the same song ordered again", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k3", "k1")), 10000));
			atConsole("/selectsong?id=k2&mode=append&type=song");
			assertTrue(app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k3", "k1", "k2")), 10000));
			// Index 2 of k3, k1, k2 is k2, so the expected list keeps k1 even though the console's
			// list holds it twice.
			atConsole("/deletesong?index=2");
			assertTrue("delete beside a song listed twice reported", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k3", "k1")), 10000));
			// Stopping the console inside the try is what makes the box report kfunLinked 0.
			console.stop();
			assertTrue("lost link reported", app.host.runUntil(() -> box.kfunLinked == 0, 10000));
		} finally {
			console.stop();
			app.close();
		}
	}
}
