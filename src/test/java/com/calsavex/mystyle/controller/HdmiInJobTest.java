/*
 * Launches the app with no backend, follows the offline button into HdmiInActivity and checks
 * HDMIInputController through one session. A temporary folder is given as the bridge's sysfs
 * directory through ktvbox.hdmiInSysfs. Its input_width and input_height files drive each
 * cameraPreviewCheck call. The stored last width and height choose the first preview size, the
 * HDMI audio setting is switched off with a toast, and finishing the activity releases camera 0.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import com.calsavex.mystyle.AppHost;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.HdmiInActivity;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

/** The box without its backend: the loading screen's "offline" button opens the HDMI-in picture. */
@RunWith(RobolectricTestRunner.class)
public class HdmiInJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void offlineScreenShowsCameraZeroAtTheLastResolutionAndFollowsTheBridgeSignal() throws Exception {
		File bridge = tmp.newFolder("tc358743");
		System.setProperty("ktvbox.hdmiInSysfs", bridge.getPath());
		// 1280x720 is stored before launch, and the first preview uses it even though the surface
		// arrives as 1920x1080.
		PreferencesUtil.writeInt(HDMIInputController.LAST_WIDTH, 1280);
		PreferencesUtil.writeInt(HDMIInputController.LAST_HEIGHT, 720);
		// Turned on so the test can see the controller switch it off.
		PreferencesUtil.writeBoolean("hdmi_in_audio_enable", true);
		AppHost host = new AppHost();
		host.launch();
		// Checks findViewById for null first because the current activity may not hold the button
		// yet; polls for up to 30 s.
		assertTrue("no backend: offline offered", host.runUntil(() -> host.current().findViewById(R.id.btn_go_to_off_line) != null
				&& host.current().findViewById(R.id.btn_go_to_off_line).getVisibility() == View.VISIBLE, 30000));
		host.current().findViewById(R.id.btn_go_to_off_line).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof HdmiInActivity, 5000));

		// The display hands the TextureView its surface: camera 0 previews on it at the last resolution
		TextureView view = (TextureView) host.current().findViewById(R.id.camera_surface);
		// Robolectric gives the view no surface, so the listener is called by hand; the 1920x1080
		// passed here does not set the preview size.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
		// LiveJobs.field reads the controller's private camera field, searching superclasses too.
		Camera camera = (Camera) LiveJobs.field(HDMIInputController.getInstance(), "camera");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(ImageFormat.YV12, camera.getParameters().getPreviewFormat());
		assertEquals(1280, camera.getParameters().getPreviewSize().width);
		assertEquals(720, camera.getParameters().getPreviewSize().height);
		// No vendor HDMI audio calls on this firmware: said so, and the setting goes off
		host.runFor(200);
		// The whole toast list is the failure message, so a miss shows every text that was shown.
		assertTrue(LiveJobs.toasts().toString(), LiveJobs.toasts().contains("不支持HDMI声音输入"));
		assertFalse(PreferencesUtil.readBoolean("hdmi_in_audio_enable", true));

		// The periodic preview check follows the bridge: 1080p in, then no signal
		Files.write(new File(bridge, "input_width").toPath(), "1920\n".getBytes());
		Files.write(new File(bridge, "input_height").toPath(), "1080\n".getBytes());
		HDMIInputController.getInstance().cameraPreviewCheck();
		host.runFor(100);
		assertEquals(1920, camera.getParameters().getPreviewSize().width);
		// The new width is stored as well, so the next session would start at 1920.
		assertEquals(1920, PreferencesUtil.readInt(HDMIInputController.LAST_WIDTH, 0));
		assertEquals(View.VISIBLE, view.getVisibility());
		// Only the width drops to 0, and that alone is read as no signal: the view goes INVISIBLE
		// and isHdmiInputted turns false.
		Files.write(new File(bridge, "input_width").toPath(), "0\n".getBytes());
		HDMIInputController.getInstance().cameraPreviewCheck();
		host.runFor(100);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertFalse(HDMIInputController.getInstance().isHdmiInputted());

		// Finishing the activity and running the loop must release the camera read from the field
		// above.
		host.current().finish();
		host.runFor(100);
		assertTrue(shadowOf(camera).isReleased());
	}
}
