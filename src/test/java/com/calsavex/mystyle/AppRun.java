package com.calsavex.mystyle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.calsavex.mystyle.receiver.BoxBroadcastAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;
import standin.kfun.KFunConsoleStandIn;
import standin.router.RouterStandIn;

/**
 * The app's start (README: "Starting the app"), not a test: surefire runs it only when asked, as
 * start.sh does, machines() in a JVM of its own, then run() in a fresh JVM for each process of the
 * app. The Application is created only in run().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppRun {
	private static final File BOX = new File("target/box");

	/**
	 * The room's other machines, which outlive the app's processes: the backend stand-in (unless
	 * ktvbox.offline; under Robolectric for the engine stand-in that publishes the other room's
	 * stream), the router and the KFun console stand-ins (the console's songs from ktvbox.kfunSongs).
	 * The file machines.ready in target/box tells they are up; they run until stopped.
	 */
	@Test
	public void machines() throws Exception {
		ShadowLog.stream = System.out;
		if (!Boolean.getBoolean("ktvbox.offline")) {
			BackendServer.start(java.net.URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		}
		String routerAddr = System.getProperty("ktvbox.routerAddr");
		new RouterStandIn(Integer.parseInt(routerAddr.substring(routerAddr.indexOf(':') + 1)), "admin", "admin").start();
		new KFunConsoleStandIn(new File(System.getProperty("ktvbox.kfunSongs", "src/test/resources/kfun-songs.tsv"))).start();
		BOX.mkdirs();
		new File(BOX, "machines.ready").createNewFile();
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * A process of the app: Android's part, the Application and the launcher activity, or the
	 * restart broadcast that the app's previous process sent before it ended; the app then runs in
	 * real time for ktvbox.runSeconds (0: until stopped). The box's storage is kept in target/box.
	 * Requests are files in ktvbox.screenDir: "screenshot" writes a PNG of the current screen there,
	 * "key" sends the remote control's keys it names (MENU, DPAD_DOWN, ENTER, BACK, ...), "click"
	 * clicks the view of the id name it holds. When the app ends its process, this one ends, and
	 * target/box/restart tells that the app's restart broadcast is to start it again.
	 */
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		keepStorage();
		long seconds = Long.getLong("ktvbox.runSeconds", 0);
		File screens = new File(System.getProperty("ktvbox.screenDir", "target/screens"));
		screens.mkdirs();
		File request = new File(screens, "screenshot"), keys = new File(screens, "key"), click = new File(screens, "click");
		File restart = new File(BOX, "restart");
		String broadcast = restart.exists() ? new String(Files.readAllBytes(restart.toPath()), StandardCharsets.UTF_8) : null;
		restart.delete();
		AppHost host = new AppHost();
		AppHost.guardExit(true);
		try {
			if (broadcast == null) {
				host.launch();
			} else {
				host.broadcast(new Intent(broadcast));
			}
			long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
			for (int shot = 1; System.currentTimeMillis() < end; ) {
				try {
					host.runFor(100);
					if (request.delete()) {
						if (host.current() == null) {
							System.out.println("AppRun: no screen shown yet, no screenshot");
						} else {
							File png = new File(screens, "screen-" + shot++ + "-" + host.current().getClass().getSimpleName() + ".png");
							host.screenshot(png);
							System.out.println("AppRun: wrote " + png);
						}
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
					for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
						if (BoxBroadcastAction.ACTION_RESTART_MYSTYLE.equals(sent.getAction())) {
							Files.write(restart.toPath(), sent.getAction().getBytes(StandardCharsets.UTF_8));
						}
					}
					System.out.println("AppRun: the app ended its process" + (restart.exists() ? "; its restart broadcast starts it again" : ""));
					return;
				}
			}
		} finally {
			AppHost.guardExit(false);
			// Robolectric's folder again, for it to clean up at the JVM's end, not the box's storage
			Files.delete(RuntimeEnvironment.getTempDirectory().getBasePath());
			Files.createDirectory(RuntimeEnvironment.getTempDirectory().getBasePath());
		}
	}

	// The box's storage (the app's data and external storage) outlives its process: Robolectric's
	// folder for them becomes a link to target/box/data
	private static void keepStorage() throws IOException {
		Path temp = RuntimeEnvironment.getTempDirectory().getBasePath(); // empty until the app is created
		Files.createDirectories(new File(BOX, "data").toPath());
		Files.delete(temp);
		Files.createSymbolicLink(temp, new File(BOX, "data").toPath().toAbsolutePath());
	}
}
