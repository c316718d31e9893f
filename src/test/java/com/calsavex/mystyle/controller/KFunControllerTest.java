/*
 * Tests KFunController directly, without a started app, against a KFunConsoleStandIn started for
 * each test. setUp clears the singleton by reflection before calling getInstance, so each test
 * gets its own controller. tearDown destroys that controller and stops the console. connect sets
 * the address, asks for a connection and polls isConnected. waitFor polls any condition every 50
 * ms and fails after 8 s. The tests cover which operate commands the controller takes, next with a
 * song, and sending mute only when the console's state differs.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForOperate;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForVolumeType;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.kfun.KFunConsoleStandIn;

/** KFunController's rules for the phones' commands in KFun mode, against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KFunControllerTest {
	private KFunConsoleStandIn console;
	private KFunController controller;

	@Before
	public void setUp() throws Exception {
		console = new KFunConsoleStandIn(new File("src/test/resources/kfun-songs.tsv"));
		console.start();
		// each test as a fresh process: Robolectric keeps statics between tests, and a destroyed
		// controller's action thread would still take (and reorder) this one's commands
		Field instance = KFunController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// not created: its group notices (danmaku) are dropped
		controller = KFunController.getInstance(Robolectric.buildActivity(MainActivity.class).get());
	}

	@After
	public void tearDown() {
		// The controller is destroyed before the console stops, and the next setUp clears the
		// singleton again.
		controller.destory();
		console.stop();
	}

	private void connect() throws InterruptedException {
		controller.init("127.0.0.1");
		controller.connectToKfunIfNeed();
		// The method reference reads the live state on each poll until the link is up.
		waitFor(controller::isConnected);
	}

	private static BoxCommandBodyForOperate<SongsEntity> op(String json) {
		// The anonymous TypeToken keeps the generic SongsEntity argument, so Gson parses item as a
		// song entity and not as a map.
		return new Gson().fromJson(json, new TypeToken<BoxCommandBodyForOperate<SongsEntity>>() {}.getType());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is checked before each sleep: a condition already true returns at once, and
		// the longest wait is about 8 s plus one poll.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void consoleTakesItsCommandsAndLeavesTheRestToTheApp() throws Exception {
		// Before init no console address is set, so handleOperate returns false and the order
		// stays with the app.
		assertFalse("no console ip yet", controller.handleOperate(op("{\"type\":1,\"item\":{\"songId\":\"k1\"}}"), "u"));
		connect();
		assertTrue(controller.handleOperate(op("{\"type\":1,\"item\":{\"songId\":\"k1\"}}"), "u"));
		// The console's nextsong button state names the next song; ordering k1 makes it Yesterday.
		waitFor(() -> "Yesterday".equals(console.getButtonState("nextsong")));
		// Type 8 with a videoPath and the unknown type 99 both return false even while connected,
		// leaving them to the app.
		assertFalse(controller.handleOperate(op("{\"type\":8,\"item\":{\"videoPath\":\"/v.mp4\"}}"), "u"));
		assertFalse(controller.handleOperate(op("{\"type\":99,\"item\":{\"list\":[]}}"), "u"));
	}

	@Test
	public void nextWithASongMovesItToTheTopThenSkips() throws Exception {
		connect();
		for (String id : new String[] {"k1", "k2", "k3"}) {
			controller.handleOperate(op("{\"type\":1,\"item\":{\"songId\":\"" + id + "\"}}"), "u");
		}
		waitFor(() -> controller.isConnected() && "Yesterday".equals(console.getButtonState("nextsong")));
		Thread.sleep(300); // the console's list comes back
		// Next carrying k3 moves k3 forward and skips to it, so Hey Jude plays while Yesterday
		// stays next.
		controller.handleOperate(op("{\"type\":2,\"item\":{\"songId\":\"k3\"}}"), "u");
		waitFor(() -> "Hey Jude".equals(console.getPlayingSong()) && "Yesterday".equals(console.getButtonState("nextsong")));
	}

	@Test
	public void modeMuteIsSentOnlyWhenTheConsoleStateDiffers() throws Exception {
		connect();
		controller.mute();
		waitFor(() -> "1".equals(console.getButtonState("mute")));
		Thread.sleep(300); // the console's state line comes back
		// The console already reports mute as 1, so this call finds no difference; 500 ms later
		// mute must still read 1.
		controller.mute();
		Thread.sleep(500);
		assertTrue("still muted", "1".equals(console.getButtonState("mute")));
		controller.unMute();
		waitFor(() -> "0".equals(console.getButtonState("mute")));
		// RAISE is checked by the console's musicvolume reaching 11.
		controller.handleVolume(BoxCommandBodyForVolumeType.RAISE);
		waitFor(() -> "11".equals(console.getButtonState("musicvolume")));
	}
}
