package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.testin.agent.TestinUncaughtExceptionHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void crashIsSentThenKeptWhenRefusedAndResentWithTheNextReport() throws Exception {
		final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		replies.add("{\"en\":1}");
		replies.add("{\"en\":0}");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cpi/crash", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			bodies.add(body.toString("UTF-8"));
			byte[] reply = replies.poll().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.setProperty("ktvbox.crashUrl", "http://127.0.0.1:" + server.getAddress().getPort());
		final AtomicBoolean handedOn = new AtomicBoolean();
		CrashHandler.userHandler = new TestinUncaughtExceptionHandler() {
			@Override
			public void testinUncaughtException() {
				handedOn.set(true);
			}
		};
		CrashHandler handler = CrashHandler.getInstance(RuntimeEnvironment.getApplication());

		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		JSONArray first = new JSONArray(bodies.poll(5, TimeUnit.SECONDS));
		assertEquals(1, first.length());
		assertEquals("submit", first.getJSONObject(0).getString("action"));
		assertTrue(first.getJSONObject(0).getJSONObject("data").getString("title").contains("boom"));
		assertTrue(handedOn.get());

		// The refused crash (en 1) was kept and goes along with the next report.
		handler.reportAsync(1, "caught", "detail");

		JSONArray second = new JSONArray(bodies.poll(5, TimeUnit.SECONDS));
		assertEquals(2, second.length());
		assertEquals("exception", second.getJSONObject(0).getString("action"));
		assertTrue(second.getJSONObject(1).toString().contains("boom"));
	}
}
