/*
 * Exercises ApplyPlaySongTask and GetLatestSongFileVersionTask against a BackendServer, which is
 * started before each test and stopped after it. Its port comes from the ktvbox.requestUrl
 * property, defaulting to BackendServer.PORT. The run helper starts a task, idles the main looper
 * until a listener callback arrives, and turns any failure or cancel into an assertion failure.
 */
package com.calsavex.mystyle.ktvbox.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** The tasks nothing in the app starts, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedTasksTest {
	private BackendServer server;
	private Context ctx;
	/**
	 * JUnit creates a new instance for each test method, so the nanoTime suffix gives each test
	 * its own device id on the server.
	 */
	private final String dev = "dev-" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		String base = System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:" + BackendServer.PORT);
		server = BackendServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		Constants.REQUEST_URL = base; // Constants may have been loaded by an earlier test
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void applyPlaySongAnswersTheFirstOrderedSongOfTheDevice() throws Exception {
		// With nothing ordered for the device, the task's result is null.
		assertNull(run(new ApplyPlaySongTask(ctx, new ApplyPlaySongTask.ApplyPlaySongRequest(dev), null)));
		String entry = server.orderSong(dev, "s1", "Song", "Singer", "p1", "Nick", "head.png", "songs/s1.mp3", "songs/s1.lrc");
		server.orderSong(dev, "s2", "Song2", "Singer", "p1", "Nick", "head.png", "songs/s2.mp3", "songs/s2.lrc");
		// With two songs ordered, the result is still the entry id of the first one.
		assertEquals(entry, run(new ApplyPlaySongTask(ctx, new ApplyPlaySongTask.ApplyPlaySongRequest(dev), null)));
	}

	@Test
	public void latestSongFileVersionIsTheBoxSongDbVersion() throws Exception {
		String box = run(new BindTask(ctx, new BindTask.BindRequest(dev, server.homeStoreId, "", "room"), null)).getUid();
		// The version is set directly on the server's device record, with no upload.
		server.device(dev).songDbVersion = "v9";
		assertEquals("v9", run(new GetLatestSongFileVersionTask(ctx,
				new GetLatestSongFileVersionTask.GetLatestSongFileVersionRequest(box))));
		// A box id the server does not know yields an empty string rather than a failure.
		assertEquals("", run(new GetLatestSongFileVersionTask(ctx,
				new GetLatestSongFileVersionTask.GetLatestSongFileVersionRequest("nobody"))));
	}

	/** The task's result; fails on a task failure. */
	private static <T extends Serializable> T run(FenteriaTask<T> task) throws Exception {
		// Slot 1 holds failure text and stays null on success.
		final Object[] out = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		task.addListenerWithOutPost(new OnTaskCompleteListener<T>() {
			public void onTaskComplete(T result) { out[0] = result; done.countDown(); }
			public void onTaskLoadMoreComplete(T result) { onTaskComplete(result); }
			// The message and code are joined so that a failure shows both in the assertion
			// message.
			public void onTaskFailed(String msg, int code) { out[1] = msg + " " + code; done.countDown(); }
			public void onTaskCancel() { out[1] = "cancelled"; done.countDown(); }
		});
		task.start();
		// Waits at most 2000 times 10 ms, idling the main looper between waits. If no callback
		// arrives, slot 1 stays null and the method returns null.
		for (int i = 0; i < 2000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// String.valueOf turns the failure text, or "null", into the assertion message.
		assertNull(String.valueOf(out[1]), out[1]);
		return (T) out[0];
	}
}
