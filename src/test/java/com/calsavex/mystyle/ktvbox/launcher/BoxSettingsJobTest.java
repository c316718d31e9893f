/*
 * Runs the whole box-settings path in one Robolectric run. A RouterStandIn listens on the port
 * named by the ktvbox.routerAddr property and the app starts against it; the settings screen's
 * fragment then has its preferences changed directly on the Preference objects. The test visits
 * the status screen, goes back to the main screen and triggers the menu's app reboot, guarding the
 * process exit so the test JVM survives it. After the restart it checks that the new MainActivity
 * applied each changed setting: QR panel position, lyric view, Wi-Fi text, debug panel, kfun
 * controller, router SSID and key, hotspot config, ping results and camera id.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.mystyle.AppHost;
import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.bean.ServerInfo;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.fragment.BoxSettingFragment;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.wifihotspotutils.WifiApManager;
import com.fenteria.lyric.LyricListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BoxSettingsJobTest {
	/**
	 * The form path the router receives when asked to reboot. Its presence in getForms() is the
	 * sign that the main screen has finished its router setup.
	 */
	private static final String REBOOT = "/boafrm/formRebootCheck.htm";

	@Test
	public void settingsChangedOnTheSettingsScreenTakeEffectAfterTheMenusAppReboot() throws Exception {
		String routerAddr = System.getProperty("ktvbox.routerAddr");
		RouterStandIn router = new RouterStandIn(Integer.parseInt(routerAddr.substring(routerAddr.indexOf(':') + 1)), "admin", "admin");
		router.start();
		StartedApp app = new StartedApp();
		// The try/finally closes both the app and the router even when an assertion fails part way
		// through.
		try {
			// the main screen sets the room's Wi-Fi on the router and reboots it
			assertTrue("router rebooted", app.host.runUntil(() -> router.getForms().contains(REBOOT), 15000));

			// The settings fragment is read only after the host reports BoxSettingActivity as
			// current; before that, current() would still return the main screen.
			app.main.startActivity(new Intent(app.main, BoxSettingActivity.class));
			assertTrue(app.host.runUntil(() -> app.host.current() instanceof BoxSettingActivity, 5000));
			Activity settings = app.host.current();
			BoxSettingFragment f = (BoxSettingFragment) settings.getFragmentManager().findFragmentById(R.id.fg_box_setting);
			list(f, settings, R.string.camera_id).setValue("0");
			// the resolutions offered are rebuilt from what camera 0 supports
			assertEquals("640*480", list(f, settings, R.string.live_camera_resolution).getValue());
			list(f, settings, R.string.lyric_type).setValue("2");
			list(f, settings, R.string.qr_code_location).setValue("3");
			((EditTextPreference) pref(f, settings, R.string.wifi_ap_name)).setText("KTV-Room8");
			((EditTextPreference) pref(f, settings, R.string.wifi_ap_password)).setText("room8pass");
			((CheckBoxPreference) pref(f, settings, R.string.auto_open_wifi_ap)).setChecked(true);
			((CheckBoxPreference) pref(f, settings, R.string.key_setting_is_debug)).setChecked(true);
			((EditTextPreference) pref(f, settings, R.string.kfun)).setText("127.0.0.2");
			// The summaries show that the fragment reacted to the new texts: the Wi-Fi entry's
			// summary carries the AP name, and kfun's summary carries the address.
			assertTrue(pref(f, settings, R.string.wifi_ap_name_and_password).getSummary().toString().contains("KTV-Room8"));
			assertEquals("127.0.0.2", pref(f, settings, R.string.kfun).getSummary());

			// The count is taken before the click, so the wait below looks for a toast shown after
			// it rather than an earlier one.
			int toasts = ShadowToast.shownToastCount();
			click(f.findPreference("check_app_update"));
			assertTrue("update checked", app.host.runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
			assertEquals("已是最新版本", ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.obtazo.library.R.id.toast_text)).getText().toString());
			click(f.findPreference("system_launcher"));
			// peekNextStartedActivity returns the intent the click started without running it, so
			// the system launcher never actually opens.
			assertEquals("com.android.launcher2.Launcher", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());

			// the status screen pings each server host (127.0.0.1 here)
			click(pref(f, settings, R.string.box_check));
			assertTrue(app.host.runUntil(() -> app.host.current() instanceof StatusActivity, 5000));
			ListView servers = app.host.current().findViewById(R.id.lv_server_status);
			ListAdapter rows = servers.getAdapter();
			assertTrue(rows.getCount() > 2);
			// The loop starts past the header rows and builds each data row's view. The same
			// adapter is read again after the reboot for the ping results.
			for (int i = servers.getHeaderViewsCount(); i < rows.getCount(); i++) {
				rows.getView(i, null, servers);
			}
			// The status screen is finished and given 200 ms to close before settings is finished,
			// so that the main screen ends up current.
			app.host.current().finish();
			app.host.runFor(200);
			settings.finish();
			assertTrue(app.host.runUntil(() -> app.host.current() == app.main, 5000));

			// the menu's reboot: BoxReceiver starts the app again from its launcher
			AppHost.guardExit(true);
			try {
				BoxRoom.menu(app, "rl_reboot_app");
			} catch (SecurityException exited) {
			} finally {
				AppHost.guardExit(false);
			}
			// The restarted screen must be a new MainActivity, not the original app.main, and must
			// not be finishing.
			assertTrue("restarted", app.host.runUntil(() -> app.host.current() instanceof MainActivity && app.host.current() != app.main
					&& !app.host.current().isFinishing(), 40000));
			MainActivity main = BoxRoom.main(app);
			// The 500 ms gives the new screen time to lay itself out before its views are read.
			app.host.runFor(500);
			// The QR panel's gravity is checked against the qr_code_location value "3" set before
			// the reboot.
			assertEquals(Gravity.END | Gravity.CENTER, ((FrameLayout.LayoutParams) main.findViewById(R.id.ll_qr_code_info).getLayoutParams()).gravity);
			assertTrue(main.findViewById(R.id.lyricView) instanceof LyricListView);
			assertTrue(((TextView) main.findViewById(R.id.ll_qr_code_info).findViewById(R.id.tv_wifi_info)).getText().toString().contains("room8pass"));
			assertNotNull("debug panel", main.findViewById(R.id.tv_ktvboxInfo));
			// kFunController is private, so it is read by reflection; a non-null value shows that
			// the kfun address set earlier took effect.
			Field kfun = MainActivity.class.getDeclaredField("kFunController");
			kfun.setAccessible(true);
			assertNotNull(kfun.get(main));
			// The router's ssid0 and pskValue0 fields must come to hold the name and password
			// typed into settings.
			assertTrue("router set", app.host.runUntil(() -> "KTV-Room8".equals(router.get("ssid0")) && "room8pass".equals(router.get("pskValue0")), 15000));
			// the hotspot, once the platform reports it off, comes up with the room's name and password
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
			// The run gives the receiver time to handle the broadcast before the hotspot
			// configuration is read.
			app.host.runFor(200);
			assertEquals("KTV-Room8", WifiApManager.getInstance().getWifiApConfiguration().SSID);
			assertEquals("room8pass", WifiApManager.getInstance().getWifiApConfiguration().preSharedKey);
			// The rows come from the status screen opened before the reboot; each must report no
			// loss to 127.0.0.1.
			for (int i = servers.getHeaderViewsCount(); i < rows.getCount(); i++) {
				assertTrue(((ServerInfo) rows.getItem(i)).getPingInfo().contains("0% packet loss"));
			}
			// the camera chosen is the one the publisher opens once a mode shows it
			BoxRoom.bind(app, "g1", BoxCommandBodyForModeType.VIDEO_AND_VOD.getValue());
			// Camera id 0 is the value chosen in camera_id at the start of the test.
			assertEquals(0, BoxRoom.main(app).getBoxCommandLivePublishController().getCameraId());
		} finally {
			app.close();
			router.stop();
		}
	}

	/**
	 * The fragment's preferences are keyed by the text of these string resources, so the id is
	 * resolved through the activity first.
	 */
	private static Preference pref(BoxSettingFragment f, Activity a, int key) {
		return f.findPreference(a.getString(key));
	}

	/**
	 * The cast throws ClassCastException if the key does not belong to a ListPreference.
	 */
	private static ListPreference list(BoxSettingFragment f, Activity a, int key) {
		return (ListPreference) pref(f, a, key);
	}

	/**
	 * This calls the preference's own listener directly, bypassing the list's click handling. A
	 * preference with no listener throws NullPointerException here.
	 */
	private static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}
}
