/*
 * Checks that projection, started by a LIVE_COMMAND of type 1, follows the group's live messages.
 * With no live, the player stays hidden. After a phone posts an online live to group g1, the same
 * command shows rl_player. A later offline message for that live hides the player again without
 * any further command.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.message.media.ChatMediaLiveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStateJobTest {

	/**
	 * The body of a group live message. startTime is the current time, and online is 1 for a
	 * running live or 0 for an ended one.
	 */
	static String live(int online) {
		return "{\"uid\":\"l1\",\"otherId\":\"box9\",\"appPlayUrl\":\"rtmp://127.0.0.1/live/box9\",\"startTime\":"
				+ System.currentTimeMillis() + ",\"online\":" + online + "}";
	}

	@Test
	public void theGroupsLiveMessagesDecideWhatProjectionPlays() throws Exception {
		StartedApp app = new StartedApp();
		try {
			View player = app.main.findViewById(R.id.rl_player);
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			// Three seconds let the command be handled, so the hidden player reflects a handled
			// command rather than a slow one.
			app.host.runFor(3000);
			assertTrue("nothing to project before a live", player.getVisibility() != View.VISIBLE);

			app.phone().sendGroupMessage(app.boxAccount, "g1", live(1), new ChatMediaLiveInfo());
			// Lets the live message arrive before the projection command that depends on it.
			app.host.runFor(2000);
			app.command(TVBoxMessageType.LIVE_COMMAND, "{\"type\":1}");
			assertTrue("projection of the group's live", app.host.runUntil(() -> player.getVisibility() == View.VISIBLE, 15000));

			// The same live uid with online 0 counts as the live going offline.
			app.phone().sendGroupMessage(app.boxAccount, "g1", live(0), new ChatMediaLiveInfo());
			assertTrue("closed when the live goes offline", app.host.runUntil(() -> player.getVisibility() != View.VISIBLE, 15000));
		} finally {
			app.close();
		}
	}
}
