package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.dbhelper.SongDbHelper;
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

/** Job: in KFun mode the phones' song and volume commands go to the console, and what it does is reported. */
@RunWith(RobolectricTestRunner.class)
public class KFunCommandsJobTest {

	@Test
	public void phoneCommandsDriveTheConsole() throws Exception {
		KFunConsoleStandIn console = new KFunConsoleStandIn(new File("src/test/resources/kfun-songs.tsv"));
		console.start();
		// The preference key is the kfun string resource, written before the app starts.
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.kfun), "127.0.0.1");
		StartedApp app = new StartedApp();
		try {
			BackendServer.Device box = app.backend.device(app.deviceId());
			assertTrue("link reported", app.host.runUntil(() -> box.kfunLinked == 1, 15000));
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":6}");
			// Gives the mode change a second before the first song command.
			app.host.runFor(1000);
			for (String id : new String[] {"k1", "k2", "k3"}) {
				// Operate type 1 orders a song; each id is awaited before the next is sent, so the
				// queue builds as k1, k2, k3.
				app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":1,\"item\":{\"songId\":\"" + id + "\"}}");
				assertTrue("ordered on the console", app.host.runUntil(() -> box.kfunQueue.contains(id), 10000));
			}
			// Type 5 moves k3 up ahead of k2, while k1 stays first.
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":5,\"item\":{\"songId\":\"k3\"}}");
			assertTrue("moved to top", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k1", "k3", "k2")), 10000));
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":6,\"item\":{\"songId\":\"k2\"}}");
			assertTrue("deleted", app.host.runUntil(() -> box.kfunQueue.equals(Arrays.asList("k1", "k3")), 10000));
			// Type 2 with no item skips; the console's playing song must become the one named Hey
			// Jude in the tsv.
			app.command(TVBoxMessageType.OPERATOR_CMD, "{\"type\":2}");
			assertTrue("skipped to the next", app.host.runUntil(() -> "Hey Jude".equals(console.getPlayingSong()), 10000));
			// Volume action 2 mutes, which shows as the console's mute button state 1.
			app.command(TVBoxMessageType.VOLUME_COMMAND, "{\"action\":2}");
			assertTrue("muted", app.host.runUntil(() -> "1".equals(console.getButtonState("mute")), 10000));
			assertTrue("not queued on the local player", new SongDbHelper().query().isEmpty());
		} finally {
			console.stop();
			app.close();
		}
	}
}
