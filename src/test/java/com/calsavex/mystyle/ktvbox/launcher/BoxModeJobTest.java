package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxModeJobTest {

	@Test
	public void modesComeFromTheBackendTheCommandAndTheMenuAndAGroupGoneAtTheBackendUnbindsTheBox() throws Exception {
		StartedApp app = new StartedApp();
		try {
			// getModeByDeviceId after the bind puts the box in the group's mode
			BoxRoom.bind(app, "g1", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":4}");
			assertTrue("LIVE_AND_VOD", app.host.runUntil(() -> BoxRoom.main(app).getBoxMode() == BoxCommandBodyForModeType.LIVE_AND_VOD, 30000));
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":6}");
			assertTrue("PREVIEW", app.host.runUntil(() -> BoxRoom.main(app).getBoxMode() == BoxCommandBodyForModeType.PREVIEW, 30000));
			// "close EK" in the menu: SwitchModeByDeviceIdTask, then INIT
			BoxRoom.menu(app, "rl_close_ek");
			assertTrue("INIT", app.host.runUntil(() -> BoxRoom.main(app).getBoxMode() == BoxCommandBodyForModeType.INIT, 30000));
			assertEquals(0, app.backend.device(app.deviceId()).mode);

			// bound to another group: the main screen restarts; the backend drops the group meanwhile,
			// so the new screen's getModeByDeviceId fails with 12 and the box unbinds
			MainActivity first = BoxRoom.main(app);
			BoxRoom.sendBind(app, "g2", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			assertTrue("restarting", app.host.runUntil(first::isFinishing, 20000));
			app.backend.device(app.deviceId()).groupId = null;
			assertTrue("unbound", app.host.runUntil(() -> BoxRoom.pref("group_id") == null && app.host.current() instanceof MainActivity
					&& app.host.current() != first && !app.host.current().isFinishing(), 40000));
			assertTrue(BoxRoom.main(app).getBoxMode() == null);
		} finally {
			app.close();
		}
	}
}
