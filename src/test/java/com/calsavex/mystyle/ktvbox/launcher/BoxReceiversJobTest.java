/*
 * Sends system broadcasts to the running app and checks how it reacts to each one. Connectivity is
 * written to the debug log, a Wi-Fi AP change makes the box report its IP again, screen off
 * restarts XmppService, and boot completed unbinds the group. The test then calls the
 * application's uncaught-exception handler. It expects every screen finished, recording stopped,
 * the process killed, an error toast shown, and a restart at LoadingActivity. The debug and
 * auto-AP preferences are written before the app starts so that it reads them at start-up.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.LoadingActivity;
import com.calsavex.mystyle.AppHost;
import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.service.XmppService;
import com.obtazo.library.util.PreferencesUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxReceiversJobTest {

	@Test
	public void theBoxAnswersTheSystemsBroadcastsAndACrashStopsItCleanly() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		PreferencesUtil.writeBoolean(context.getString(R.string.key_setting_is_debug), true);
		PreferencesUtil.writeBoolean(context.getString(R.string.auto_open_wifi_ap), true);
		StartedApp app = new StartedApp();
		try {
			String id = app.deviceId();
			TextView log = app.main.findViewById(R.id.tv_ktvboxInfo);
			// connectivity: BoxReceiver passes it on to the debug log
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue("logged", app.host.runUntil(() -> log.getText().toString().contains("[netState]true"), 5000));

			// the debug panel: a tap on the group name toggles the camera's publishing engine
			boolean publishing = app.main.getBoxCommandLivePublishController().isRunning();
			app.main.findViewById(R.id.tv_ktvboundName).performClick();
			assertTrue("toggled", app.host.runUntil(() -> app.main.getBoxCommandLivePublishController().isRunning() != publishing, 5000));

			// Wi-Fi AP enabled: the box reports its addresses again
			assertTrue(app.host.runUntil(() -> app.backend.device(id).ip != null, 10000));
			// Clearing the IP at the backend makes the next report visible.
			app.backend.device(id).ip = null;
			context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
			assertTrue("ip again", app.host.runUntil(() -> "127.0.0.1".equals(app.backend.device(id).ip), 10000));

			// screen off: XmppService's receiver starts the service again
			ShadowApplication shadowApp = shadowOf(context);
			// Drains the services started so far, so the peek below sees only what the broadcast
			// starts.
			while (shadowApp.getNextStartedService() != null) {
			}
			context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// past the next frame: a redraw's sync barrier holds the broadcast back until then
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			assertEquals(XmppService.class.getName(), shadowApp.peekNextStartedService().getComponent().getClassName());

			// boot completed: XmppService unbinds the group the box had
			BoxRoom.bind(app, "g1", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertTrue("unbound at boot", app.host.runUntil(() -> BoxRoom.pref("group_id") == null
					&& app.backend.device(id).groupId == null, 10000));

			// a crash on the main thread: reported, recording stopped, every screen finished, the process ended and restarted
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof MApplication);
			// guardExit turns the handler's process exit into a SecurityException so the test JVM
			// keeps running, and finally switches this off again.
			AppHost.guardExit(true);
			try {
				handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
			} catch (SecurityException exited) {
			} finally {
				AppHost.guardExit(false);
			}
			// current() becomes null only once every activity has finished.
			assertTrue("screens finished", app.host.runUntil(() -> app.host.current() == null, 5000));
			assertTrue("restarted through BoxReceiver", app.host.runUntil(() -> app.host.current() instanceof LoadingActivity, 10000));
			assertFalse(RecordController.isSavingToFile());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
			// The toast text is read from the library's toast layout, through its text view.
			assertEquals("抱歉 程序出错 即将退出", ((TextView) ShadowToast.getLatestToast().getView()
					.findViewById(com.obtazo.library.R.id.toast_text)).getText().toString());
		} finally {
			// Closing in finally shuts the app down even when an assertion fails.
			app.close();
		}
	}
}
