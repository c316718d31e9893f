/*
 * Checks that a phone's group text appears on the main screen's danmaku line as "phone:" followed
 * by the text, and that each BULLET_SCREEN_COMMAND toggles that line. The first command turns it
 * off: a line naming who closed it appears, and later group text stays off the line. The second
 * command turns it back on. Texts are read through RoomSight.danmakus.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.danmakus;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DanmakuJobTest {

	@Test
	public void groupTextRunsOnTheDanmakuLineWhichTheBulletCommandTurnsOffAndOn() throws Exception {
		StartedApp app = new StartedApp();
		try {
			app.phone().sendGroupMessage(app.boxAccount, "g1", "hello room", new ChatMediaTextInfo());
			assertTrue(app.host.runUntil(() -> danmakus(app.main).contains("phone:hello room"), 15000));

			// The body is an empty JSON object; sending the same command twice gives both the off
			// and the on toggle.
			app.command(TVBoxMessageType.BULLET_SCREEN_COMMAND, "{}");
			assertTrue("told who closed it", app.host.runUntil(() -> danmakus(app.main).stream().anyMatch(t -> t.contains("关闭了弹幕")), 15000));
			app.phone().sendGroupMessage(app.boxAccount, "g1", "unseen", new ChatMediaTextInfo());
			app.host.runFor(5000); // group messages take the multicast service's way: let it arrive
			// This negative check only means something after the wait above, because otherwise the
			// message might simply not have arrived yet.
			assertFalse(danmakus(app.main).contains("phone:unseen"));
			app.command(TVBoxMessageType.BULLET_SCREEN_COMMAND, "{}");
			assertTrue(app.host.runUntil(() -> danmakus(app.main).stream().anyMatch(t -> t.contains("打开了弹幕")), 15000));
		} finally {
			// Closing in finally shuts the app down even when an assertion fails.
			app.close();
		}
	}
}
