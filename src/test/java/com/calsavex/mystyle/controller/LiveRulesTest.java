/*
 * Checks the live publisher, the live player and the HDMI-in controller one at a time. Each is
 * built over a plain Robolectric Activity whose content is a shared FrameLayout. Publisher errors
 * and stops are judged by the play tag's text and visibility, and by the private needReOpenCamera
 * flag read through LiveJobs. The player is judged by its view's visibility and by the toasts it
 * shows. The HDMI check reads width and height files in a temporary folder, which is named to the
 * app through the ktvbox.hdmiInSysfs system property.
 */
package com.calsavex.mystyle.controller;

import com.calsavex.mystyle.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The rules the live video and HDMI-in jobs rest on: engine errors, stop texts, the HDMI signal check. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
	/**
	 * JUnit deletes this folder after each test, so the HDMI files never outlive the test that
	 * wrote them.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private FrameLayout screen;

	@Before
	public void setUp() {
		// Called before the Activity is built, so each test starts with a fresh Activity and an
		// empty FrameLayout as its content.
		AppHost.boxDevices();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		screen = new FrameLayout(activity);
		activity.setContentView(screen);
	}

	private ViewGroup inflate(int layout) {
		// Inflating with attachToRoot false returns the layout's own root instead of the parent.
		// The screen's layout params are still applied, and the root is then added to the screen
		// by hand.
		ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(layout, screen, false);
		screen.addView(root);
		return root;
	}

	private BoxCommandLivePublishController publisher() {
		BoxCommandLivePublishController publish = new BoxCommandLivePublishController();
		// init needs the inflated publisher layout, and the tests read that layout's
		// tv_publish_play_tag.
		publish.init(activity, inflate(R.layout.layout_live_publisher));
		return publish;
	}

	@Test
	public void noVideoAsksForTheCameraToBeReopenedAndAnEncoderErrorOnlySaysSo() {
		BoxCommandLivePublishController publish = publisher();
		TextView tag = (TextView) publish.getRlPublisher().findViewById(R.id.tv_publish_play_tag);
		// An encoder error of -10 only sets the encoder text. needReOpenCamera stays false.
		publish.publishError(-10, null);
		assertEquals(activity.getString(R.string.group_live_error_encoder), tag.getText().toString());
		assertEquals(false, LiveJobs.get(publish, "needReOpenCamera"));
		// The engine is not running: the reopen waits for the next check
		publish.publishError(-21, null);
		assertEquals(activity.getString(R.string.group_live_error_no_video), tag.getText().toString());
		assertEquals(true, LiveJobs.get(publish, "needReOpenCamera"));
	}

	@Test
	public void anUnaskedPublishStopReadsAbortedAndAnEndedLiveReadsClosed() {
		BoxCommandLivePublishController publish = publisher();
		TextView tag = (TextView) publish.getRlPublisher().findViewById(R.id.tv_publish_play_tag);
		// A stop that no one asked for shows the abort text and makes the tag INVISIBLE.
		publish.publishStop();
		assertEquals(activity.getString(R.string.group_live_abort), tag.getText().toString());
		assertEquals(View.INVISIBLE, tag.getVisibility());
		// Ending the live through startOrEndLive with END makes the stop an asked one, so the
		// following publishStop shows the closed text instead.
		publish.startOrEndLive(com.calsavex.mystyle.bean.GroupLiveCheck.StartOrEnd.END, "rtmp://127.0.0.1/live/box");
		publish.publishStop();
		assertEquals(activity.getString(R.string.group_live_close), tag.getText().toString());
	}

	@Test
	public void projectionStoppingUnaskedIsAnErrorAndAskedIsNot() {
		BoxCommandLivePlayController play = new BoxCommandLivePlayController();
		play.init(activity, inflate(R.layout.layout_live_player));
		play.livePlay(new BoxCommandBodyForLive(1, BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT.getValue()), "rtmp://127.0.0.1/live/room2");
		assertEquals(View.VISIBLE, play.getRlPlayer().getVisibility());
		// The engine stops by itself (the stream gone)
		play.engineStop();
		// The engine reports its stop from another thread by posting to the main looper, so the
		// visibility and toast checks wait for settle.
		settle();
		assertEquals(View.INVISIBLE, play.getRlPlayer().getVisibility());
		assertTrue(LiveJobs.toasts().contains(activity.getString(R.string.group_live_play_error)));

		// The toast count is taken before the asked stop, so an equal count afterwards proves that
		// stop showed no error.
		int shown = LiveJobs.toasts().size();
		play.livePlay(new BoxCommandBodyForLive(1, BoxCommandBodyForLive.DisplayType.LIVE_DISPLAY_RIGHT.getValue()), "rtmp://127.0.0.1/live/room2");
		play.stop();
		settle();
		assertEquals(View.INVISIBLE, play.getRlPlayer().getVisibility());
		assertEquals(shown, LiveJobs.toasts().size());
	}

	@Test
	public void hdmiCheckHidesANonStandardSignalAndTakesOnAStandardOne() throws Exception {
		File bridge = tmp.newFolder("tc358743");
		// Set before the controller is built and cleared in finally, so a failing check does not
		// leave the folder path for later tests.
		System.setProperty("ktvbox.hdmiInSysfs", bridge.getPath());
		try {
			checkHdmi(bridge);
		} finally {
			System.clearProperty("ktvbox.hdmiInSysfs");
		}
	}

	private void checkHdmi(File bridge) throws Exception {
		TextureView view = new TextureView(activity);
		screen.addView(view);
		// getInstance hands out one shared controller, which is why onDestroy ends the check.
		HDMIInputController hdmi = HDMIInputController.getInstance();
		hdmi.init(activity, view);
		// The listener is called by hand with a 1920x1080 texture so that the controller has a
		// surface, as it would once the TextureView is laid out.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);

		// 1366x768 is the non-standard signal: after the check, isHdmiInputted is false and the
		// view is INVISIBLE.
		signal(bridge, "1366", "768");
		hdmi.cameraPreviewCheck();
		// The check's view changes are posted to the main looper, so it is idled before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(hdmi.isHdmiInputted());
		assertEquals(View.INVISIBLE, view.getVisibility());

		// 1280x720 is taken on: the view becomes VISIBLE and the size is stored.
		signal(bridge, "1280", "720");
		hdmi.cameraPreviewCheck();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hdmi.isHdmiInputted());
		assertEquals(View.VISIBLE, view.getVisibility());
		// The default of 0 would show that nothing was stored.
		assertEquals(1280, PreferencesUtil.readInt(HDMIInputController.LAST_WIDTH, 0));
		assertEquals(720, PreferencesUtil.readInt(HDMIInputController.LAST_HEIGHT, 0));
		hdmi.onDestroy();
	}

	// Lets the engine's events reach the main looper
	private static void settle() {
		// Thirty rounds of a 10 ms sleep followed by a main-looper idle give the engine's thread
		// about 300 ms to post its events. Each posted event runs within the same round.
		for (int i = 0; i < 30; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared, then keeps looping.
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Overwrites both files with the digits in the platform's default charset, as two plain text
	 * values.
	 */
	private static void signal(File bridge, String width, String height) throws Exception {
		Files.write(new File(bridge, "input_width").toPath(), width.getBytes());
		Files.write(new File(bridge, "input_height").toPath(), height.getBytes());
	}
}
