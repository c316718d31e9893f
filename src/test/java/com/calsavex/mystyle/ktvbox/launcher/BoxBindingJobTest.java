/*
 * Takes a box through its binding lifecycle against the test backend. The box reports its IP, is
 * bound to group g1, toggles its QR panel from the menu, is reset from the menu, receives
 * BOX_ROOM_RESET, and is then rebound from the confirmation screen. Each step waits on the
 * backend's device record and on the app's preferences or current screen, because the app reaches
 * each state in its own time.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.ktvbox.LoadingActivity;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BoxBindingJobTest {

	@Test
	public void aGroupBoundAtTheBackendReachesTheBoxAndTheResetsUnbindIt() throws Exception {
		StartedApp app = new StartedApp();
		try {
			String id = app.deviceId();
			// the box reports its address (setIPByDeviceId)
			assertTrue("ip", app.host.runUntil(() -> "127.0.0.1".equals(app.backend.device(id).ip), 10000));

			// The QR text before binding is kept to show later that the reset produces a different
			// one.
			String unbound = BoxRoom.qr(app.main);
			BoxRoom.bind(app, "g1", 0);
			// The group id appears in the QR text between @#@ separators.
			assertTrue(BoxRoom.qr(app.main).contains("@#@g1@#@"));
			assertEquals("房间群g1", BoxRoom.pref("group_name"));

			// the menu's QR entry shows or hides the QR code
			View qrPanel = app.main.findViewById(R.id.ll_qr_code_info);
			// The visibility is compared with its earlier value, not a fixed one, so the check
			// holds whichever state the panel starts in.
			int shown = qrPanel.getVisibility();
			BoxRoom.menu(app, "rl_qr_code_display");
			assertNotEquals(shown, qrPanel.getVisibility());

			// the menu's box reset: /box/unbinding, then the main screen restarts unbound
			BoxRoom.menu(app, "rl_box_reset");
			// Key events work the confirm dialog the way a remote control would.
			app.host.key(KeyEvent.KEYCODE_DPAD_RIGHT); // to the confirm button
			app.host.key(KeyEvent.KEYCODE_ENTER);
			// The condition also requires a MainActivity other than app.main, so the old screen
			// cannot satisfy it.
			assertTrue("unbound", app.host.runUntil(() -> app.backend.device(id).groupId == null && BoxRoom.pref("group_id") == null
					&& app.host.current() instanceof MainActivity && app.host.current() != app.main, 20000));
			assertFalse(BoxRoom.qr(BoxRoom.settled(app)).contains("g1"));
			assertNotEquals(unbound, BoxRoom.qr(BoxRoom.main(app)));

			// BOX_ROOM_RESET clears the box's data and restarts the app at its launcher
			String account = BoxRoom.pref("userAccount");
			app.command(TVBoxMessageType.BOX_ROOM_RESET, "{}");
			assertTrue("at the launcher", app.host.runUntil(() -> BoxRoom.pref("userAccount") == null
					&& app.host.current() instanceof LoadingActivity, 15000));
			assertTrue(app.host.runUntil(() -> app.host.current() instanceof ProduceQRCodeActivity, 15000));

			// rebind from the confirmation screen: BindActivity with isGoingToDestroy (/box/destroy), then a new bind
			Method unbind = ProduceQRCodeActivity.class.getDeclaredMethod("unBindKtvRoom");
			unbind.setAccessible(true);
			unbind.invoke(app.host.current());
			assertTrue("destroyed", app.host.runUntil(() -> {
				// Either a device removed from the backend or one whose account has changed counts
				// as destroyed.
				BackendServer.Device d = app.backend.devices.get(id);
				return d == null || !account.equals(d.userAccount);
			}, 15000));
			assertTrue("bound anew", app.host.runUntil(() -> BoxRoom.pref("userAccount") != null
					&& !account.equals(BoxRoom.pref("userAccount")), 30000));
		} finally {
			app.close();
		}
	}
}
