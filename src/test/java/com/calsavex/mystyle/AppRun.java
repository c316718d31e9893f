package com.calsavex.mystyle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendServer;

/**
 * The app's start (README: "Starting the app"), not a test: surefire runs it only when asked,
 * with -Dtest=AppRun. It starts the backend stand-in, then Android's part: the Application and the
 * launcher activity, and lets the app run in real time for ktvbox.runSeconds (0: until stopped).
 * Touching the file "screenshot" in ktvbox.screenDir writes a PNG of the current screen there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		BackendServer.start(java.net.URI.create(System.getProperty("ktvbox.requestUrl")).getPort());
		long seconds = Long.getLong("ktvbox.runSeconds", 0);
		File screens = new File(System.getProperty("ktvbox.screenDir", "target/screens"));
		screens.mkdirs();
		File request = new File(screens, "screenshot");
		AppHost host = new AppHost();
		host.launch();
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		for (int shot = 1; System.currentTimeMillis() < end; ) {
			host.runFor(100);
			if (request.delete()) {
				File png = new File(screens, "screen-" + shot++ + "-" + host.current().getClass().getSimpleName() + ".png");
				host.screenshot(png);
				System.out.println("AppRun: wrote " + png);
			}
		}
	}
}
