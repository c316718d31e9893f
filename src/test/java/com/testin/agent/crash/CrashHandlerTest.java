/*
 * Checks CrashHandler's route from an uncaught exception to the backend. The backend's port is
 * read from the ktvbox.requestUrl system property, and a BackendServer there is started and
 * stopped at once so the port refuses connections. The crash is then handed on to the user
 * handler, and once the backend is running again a later report arrives together with the crash
 * kept while it was down.
 */
package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.testin.agent.TestinUncaughtExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

	@Test
	public void crashIsKeptWhileTheBackendIsDownAndReachesItWithTheNextReport() throws Exception {
		int port = URI.create(System.getProperty("ktvbox.requestUrl")).getPort();
		// Starting and immediately stopping the server leaves nothing listening on the port, so
		// the first send fails.
		BackendServer.start(port).stop();
		final AtomicBoolean handedOn = new AtomicBoolean();
		// userHandler is static and is set before getInstance, so the handler passes the uncaught
		// exception on to it.
		CrashHandler.userHandler = new TestinUncaughtExceptionHandler() {
			@Override
			public void testinUncaughtException() {
				handedOn.set(true);
			}
		};
		CrashHandler handler = CrashHandler.getInstance(RuntimeEnvironment.getApplication());

		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(handedOn.get());

		BackendServer backend = BackendServer.start(port);
		handler.reportAsync(1, "caught", "detail");

		JsonArray reports = new JsonArray();
		// Polls up to 100 times at 50 ms, about five seconds, until the backend's state lists two
		// crash reports.
		for (int i = 0; i < 100 && reports.size() < 2; i++) {
			Thread.sleep(50);
			reports = backend.state().getAsJsonArray("crashReports");
		}
		assertEquals(2, reports.size());
		assertEquals("exception", reports.get(0).getAsJsonObject().get("action").getAsString());
		assertEquals("cached", reports.get(1).getAsJsonObject().get("action").getAsString());
		// The second report, labelled "cached", carries the "boom" message from the crash that
		// happened while the backend was down.
		assertTrue(reports.get(1).toString().contains("boom"));
	}
}
