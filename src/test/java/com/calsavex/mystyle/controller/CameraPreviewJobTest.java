package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive.DisplayType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForLive;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.launcher.MainActivity;
import com.fenteria.lib.chat.message.TVBoxMessageType;
import com.lorvalio.ysmplayer.FlyRtmpRecorder2;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera preview and encoder engine placed by the box's modes and by the publish controller. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewJobTest {

	@Test
	public void previewFollowsModesPositionsAndCameraSettings() throws Exception {
		StartedApp app = new StartedApp();
		LiveJobs.mainUp(app);
		BoxCommandLivePublishController publish = app.main.getBoxCommandLivePublishController();
		View panel = publish.getRlPublisher();
		try {
			// Live-and-songs mode: the preview on the right at full publish height, the engine on
			LiveJobs.bind(app, "g21", BoxCommandBodyForModeType.LIVE_AND_VOD.getValue());
			assertTrue(app.host.runUntil(() -> publish.isRunning() && panel.getVisibility() == View.VISIBLE, 20000));
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) panel.getLayoutParams();
			assertEquals(LivePublisherViewController.publishFullScreenWidth, p.width);
			assertEquals(Gravity.END, p.gravity);

			// A corner at half size with its margin, then the centre
			place(publish, DisplayType.LIVE_DISPLAY_TOP_LEFT);
			p = (FrameLayout.LayoutParams) panel.getLayoutParams();
			assertEquals(LivePublisherViewController.publishNormalHeight, p.height);
			assertEquals(LivePublisherViewController.publishFullScreenHeight / 2, p.height);
			assertEquals(20, p.topMargin);
			place(publish, DisplayType.LIVE_DISPLAY_CENTER);
			assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, panel.getLayoutParams().width);

			// A new resolution re-creates the engine at that size
			FlyRtmpRecorder2 before = publish.getLivePublisherViewController().getRtmpRecorder();
			PreferencesUtil.writeString("live_camera_resolution", "640*480");
			place(publish, DisplayType.LIVE_DISPLAY_RIGHT);
			assertNotSame(before, publish.getLivePublisherViewController().getRtmpRecorder());
			assertEquals(640, publish.getLivePublisherViewController().width);
			assertTrue(publish.isRunning());

			// The box's mode off: preview hidden, engine stopped; the room mode stays off in the family build
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":0}");
			assertTrue(app.host.runUntil(() -> !publish.isRunning() && panel.getVisibility() == View.INVISIBLE, 20000));
			assertEquals(3, app.main.getPlaceType());
			app.host.runFor(3500);
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":1}");
			app.host.runFor(5000);
			assertFalse(publish.isRunning());

			// No camera to open: the engine does not start and the room is told
			ShadowCamera.clearCameraInfo();
			place(publish, DisplayType.LIVE_DISPLAY_RIGHT);
			assertFalse(publish.isRunning());
			app.host.runFor(200);
			assertTrue(LiveJobs.toasts().toString(), LiveJobs.toasts().contains("开启直播失败...请检查摄像头是否正常"));
		} finally {
			app.close();
		}
	}

	private static void place(BoxCommandLivePublishController publish, DisplayType position) {
		publish.preLivePublish(new BoxCommandBodyForLive(1, position.getValue()), MainActivity.getParentBoxLivePublishUrl());
	}
}
