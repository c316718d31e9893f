package com.calsavex.mystyle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.calsavex.mystyle.receiver.BoxBroadcastAction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;
import standin.kfun.KFunConsoleStandIn;
import standin.router.RouterStandIn;

/**
 * The app's start (README: "Starting the app"), not a test: surefire runs it only when asked, with
 * -Dtest=AppRun. It starts the backend stand-in (unless ktvbox.offline) and the room's other
 * machines (the router and KFun console stand-ins, the console's songs from ktvbox.kfunSongs),
 * then Android's part: the Application and the launcher activity, and lets the app run in real
 * time for ktvbox.runSeconds (0: until stopped). Requests are files in ktvbox.screenDir:
 * "screenshot" writes a PNG of the current screen there, "key" sends the remote control's keys it
 * names (MENU, DPAD_DOWN, ENTER, BACK, ...), "click" clicks the view of the id name it holds. When
 * the app ends its process after its restart broadcast, the JVM (and the other machines in it)
 * stays up and the broadcast brings the app back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		if (!Boolean.getBoolean("ktvbox.offline")) {
			BackendServer.start(java.net.URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		}
		String routerAddr = System.getProperty("ktvbox.routerAddr");
		new RouterStandIn(Integer.parseInt(routerAddr.substring(routerAddr.indexOf(':') + 1)), "admin", "admin").start();
		new KFunConsoleStandIn(new File(System.getProperty("ktvbox.kfunSongs", "src/test/resources/kfun-songs.tsv"))).start();
		long seconds = Long.getLong("ktvbox.runSeconds", 0);
		File screens = new File(System.getProperty("ktvbox.screenDir", "target/screens"));
		screens.mkdirs();
		File request = new File(screens, "screenshot"), keys = new File(screens, "key"), click = new File(screens, "click");
		AppHost host = new AppHost();
		AppHost.guardExit(true);
		try {
			host.launch();
			long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
			for (int shot = 1; System.currentTimeMillis() < end; ) {
				try {
					host.runFor(100);
					if (request.delete()) {
						File png = new File(screens, "screen-" + shot++ + "-" + host.current().getClass().getSimpleName() + ".png");
						host.screenshot(png);
						System.out.println("AppRun: wrote " + png);
					}
					if (keys.exists()) {
						String names = new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).trim();
						keys.delete();
						for (String name : names.split("\\s+")) {
							host.key(KeyEvent.class.getField("KEYCODE_" + name).getInt(null));
						}
					}
					if (click.exists()) {
						String id = new String(Files.readAllBytes(click.toPath()), StandardCharsets.UTF_8).trim();
						click.delete();
						System.out.println("AppRun: click " + id + (host.click(id) ? "" : ": no such view shown"));
					}
				} catch (NoSuchFieldException e) {
					System.out.println("AppRun: no such key " + e.getMessage());
				} catch (RuntimeException crash) {
					// the app's exit ends its process (AppHost.guardExit); a crash on the main thread
					// goes to the app's handler, as on Android
					if (!AppHost.processEnded()) {
						try {
							Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
						} catch (SecurityException exit) {
							// the handler ended the process
						}
					}
				}
				if (AppHost.processEnded()) {
					boolean restart = false;
					for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
						restart |= BoxBroadcastAction.ACTION_RESTART_MYSTYLE.equals(sent.getAction());
					}
					if (!restart) {
						System.out.println("AppRun: the app ended its process");
						return;
					}
					System.out.println("AppRun: the app ended its process; its restart broadcast brings it back");
					AppHost.processRestarted();
					shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
				}
			}
		} finally {
			AppHost.guardExit(false);
		}
	}
}
