package com.calsavex.mystyle;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.calsavex.mystyle.manager.XmppManager;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.phone.PhoneCommand;

/**
 * The app started as AppRun starts it, for the job tests: the backend stand-in up, the launcher
 * run through to MainActivity, the box's account logged in to the XMPP server; box commands come
 * from the phone stand-in.
 */
public class StartedApp {
	public final BackendServer backend;
	public final AppHost host = new AppHost();
	public final MainActivity main;
	public final String boxAccount;
	private PhoneCommand phone;

	public StartedApp() throws Exception {
		backend = BackendServer.start(java.net.URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		host.launch();
		assertTrue("MainActivity with XMPP logged in", host.runUntil(() -> host.current() instanceof MainActivity
				&& XmppManager.getInstance().getServiceState() == XmppManager.SERVICE_STATE.CONNECTED, 60000));
		main = (MainActivity) host.current();
		// the main screen sets itself up at its first frame (onFinishAnimation), its QR code made last
		Field qrCode = MainActivity.class.getDeclaredField("initQRCode");
		qrCode.setAccessible(true);
		assertTrue("main screen set up", host.runUntil(() -> {
			try {
				return qrCode.get(main) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 30000));
		boxAccount = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("userAccount", null);
	}

	public String deviceId() {
		return MApplication.getDeviceId_2();
	}

	/** The phone stand-in, logged in as a user of its own. */
	public PhoneCommand phone() throws Exception {
		if (phone == null) {
			phone = new PhoneCommand("phone" + Long.toHexString(System.nanoTime()), "pw");
		}
		return phone;
	}

	public void command(TVBoxMessageType type, String body) throws Exception {
		phone().sendBoxCommand(boxAccount, type.getType(), body);
	}

	public void close() throws Exception {
		if (phone != null) {
			phone.close();
		}
	}
}
