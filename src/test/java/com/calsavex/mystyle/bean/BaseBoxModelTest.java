/*
 * Runs two request tasks against a local HTTP server whose reply text each case sets, and checks
 * how the reply envelope becomes either a success result or a failure message and code. The run
 * helper attaches a listener, starts the task and idles the main looper until one of the
 * listener's callbacks fires.
 */
package com.calsavex.mystyle.bean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.task.GetModeByDeviceIdTask;
import com.calsavex.mystyle.ktvbox.task.GetServerUrlsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reply envelope {result, errorCode, errMsg, items} as the tasks read it. */
@RunWith(RobolectricTestRunner.class)
public class BaseBoxModelTest {
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it
	 * between runs.
	 */
	private volatile String reply;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The tasks build their requests from this static base URL, so it is pointed at this
		// server before any task starts.
		Constants.REQUEST_URL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void successFillsItemsAndFailuresCarryTheErrorCode() throws Exception {
		reply = "{\"result\":\"success\",\"errorCode\":0,\"errMsg\":\"\",\"items\":{\"appServer\":\"http://127.0.0.1:1\",\"chatServerPort\":\"5222\"}}";
		@SuppressWarnings("unchecked")
		BaseBoxModel<HashMap<String, String>> urls = (BaseBoxModel<HashMap<String, String>>) run(new GetServerUrlsTask(RuntimeEnvironment.getApplication(), null))[0];
		assertEquals("5222", urls.getItems().get("chatServerPort"));

		// 12: the box is bound to no group; MainActivity unbinds on it
		reply = "{\"result\":\"fail\",\"errorCode\":12,\"errMsg\":\"no group\"}";
		Object[] out = run(new GetModeByDeviceIdTask(RuntimeEnvironment.getApplication(), new GetModeByDeviceIdTask.GetModeByDeviceIdRequest("d"), null));
		// For code 12 the server's errMsg reaches onTaskFailed unchanged, alongside the code.
		assertEquals("no group", out[1]);
		assertEquals(12, out[2]);

		// codes above 100 hide the server's message
		reply = "{\"result\":\"fail\",\"errorCode\":500,\"errMsg\":\"stack trace\"}";
		out = run(new GetModeByDeviceIdTask(RuntimeEnvironment.getApplication(), new GetModeByDeviceIdTask.GetModeByDeviceIdRequest("d"), null));
		// The fixed message replaces the server's text, while the code 500 still passes through.
		assertEquals("网络数据异常", out[1]);
		assertEquals(500, out[2]);
	}

	/** {result, failure message, failure code}, the main looper idled while the worker runs. */
	private static <T extends Serializable> Object[] run(FenteriaTask<T> task) throws Exception {
		// Index 0 holds the result, 1 the failure message and 2 the code; a cancel leaves all
		// three null.
		final Object[] out = new Object[3];
		final CountDownLatch done = new CountDownLatch(1);
		task.addListenerWithOutPost(new OnTaskCompleteListener<T>() {
			public void onTaskComplete(T result) {
				out[0] = result;
				done.countDown();
			}

			public void onTaskLoadMoreComplete(T result) {
			}

			public void onTaskFailed(String msg, int code) {
				out[1] = msg;
				out[2] = code;
				done.countDown();
			}

			public void onTaskCancel() {
				done.countDown();
			}
		});
		task.start();
		// Waits up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper between waits
		// so any work the task queues there can run.
		for (int i = 0; i < 2000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when no callback arrived in time, instead of returning an empty array.
		assertEquals(0, done.getCount());
		return out;
	}
}
