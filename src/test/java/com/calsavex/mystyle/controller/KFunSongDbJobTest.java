/*
 * Runs a started app beside a KFunConsoleStandIn and checks two jobs. The first is the console's
 * song DB version reaching the backend device. The second is the periodic sync of the console's
 * song list. After KFun mode is set, two songs are ordered and next is pressed through
 * KFunConsoleJobTest.atConsole. The reported queue is then cleared, and the test waits for the
 * sync to refill it.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.backend.BackendServer;
import standin.kfun.KFunConsoleStandIn;

/** Job: the console's song DB goes up to the server when its version is newer, and the console's list is synced. */
@RunWith(RobolectricTestRunner.class)
public class KFunSongDbJobTest {

	@Test
	public void songDbUploadedAndSongListSynced() throws Exception {
		KFunConsoleStandIn console = new KFunConsoleStandIn(new File("src/test/resources/kfun-songs.tsv"));
		console.start();
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.kfun), "127.0.0.1");
		StartedApp app = new StartedApp();
		try {
			BackendServer.Device box = app.backend.device(app.deviceId());
			assertTrue("song DB uploaded", app.host.runUntil(() -> KFunConsoleStandIn.DB_VERSION.equals(box.songDbVersion), 20000));
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":6}");
			KFunConsoleJobTest.atConsole("/selectsong?id=k1&mode=append&type=song");
			KFunConsoleJobTest.atConsole("/selectsong?id=k2&mode=append&type=song");
			KFunConsoleJobTest.atConsole("/pannel?button=next");
			// lastCommand 1:k1 shows that next reached the server before the queue is cleared.
			assertTrue("next reported", app.host.runUntil(() -> "1:k1".equals(box.lastCommand), 10000));
			// Cleared while holding the backend's monitor, so the list seen next can only come
			// from a later report.
			synchronized (app.backend) {
				box.kfunQueue.clear();
			}
			// every 7th 10 s check in KFun mode sends the list, the song playing first
			assertTrue("list synced", app.host.runUntil(() -> box.kfunQueue.size() == 2, 90000));
			assertEquals(Arrays.asList("k1", "k2"), box.kfunQueue);
		} finally {
			console.stop();
			app.close();
		}
	}
}
