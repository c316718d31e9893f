/*
 * Follows a store prop from a group message to the stage hardware on a box of the brand set here.
 * The serial port property points at a temp file, and the store's effect 201 must be registered on
 * both box and backend with its sound loaded. The prop message must then write one exact frame to
 * that file, add a gift danmaku line, put a GIF view over the screen and play the prop sound
 * through the SoundPool.
 */
package com.calsavex.mystyle.controller;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.danmakus;
import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.field;
import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.over;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.utils.FileUtils;
import com.fenteria.lib.chat.message.media.ChatMediaPropInfo;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageEffectJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPropFromTheGroupFiresTheStoresEffectOnTheSerialDevice() throws Exception {
		ShadowBuild.setBrand("Sunchip"); // a box of the brand the effects run on
		File serial = tmp.newFile("ttyS2");
		// Set before the app starts; the frame is later read back from this file.
		System.setProperty("ktvbox.serialPort", serial.getPath());
		StartedApp app = new StartedApp();
		try {
			assertTrue("the store's effect registered for this box", app.host.runUntil(() ->
					EffectiveController.getInstance().getEnabledEffectives().containsKey("201")
							&& app.backend.device(app.deviceId()).effects.containsKey("201"), 20000));
			Object show = field(app.main, "commodityControllerShow");
			SoundPool sounds = (SoundPool) field(show, "soundPool");
			// soundList is checked through its toString, so effect 201 must show up as a "201="
			// entry.
			assertTrue("its sound loaded", app.host.runUntil(() -> field(show, "soundList").toString().contains("201="), 10000));

			// The message names prop uid 201, and its charset is an escaped JSON string with one
			// type-1 detail, lightIndex 1 for 300 seconds.
			app.phone().sendGroupMessage(app.boxAccount, "g1", "{\"uid\":\"201\",\"name\":\"bubble\",\"tag\":\"!\",\"resource\":\"prop/bubble.gif\","
					+ "\"sounds\":\"sound/prop.wav\",\"charset\":\"[{\\\"type\\\":1,\\\"detail\\\":{\\\"lightIndex\\\":1,\\\"seconds\\\":300}}]\"}",
					new ChatMediaPropInfo());

			// The whole file must equal the frame, so any extra or earlier write fails; a read
			// error while the file is written counts as not yet.
			byte[] frame = {0x55, (byte) 0xAA, 0x00, 0x06, 0x00, 0x01, 0x01, 0x01, 0x2C, 0x2B};
			assertTrue("light frame on the serial line", app.host.runUntil(() -> {
				try {
					return Arrays.equals(frame, Files.readAllBytes(serial.toPath()));
				} catch (Exception e) {
					return false;
				}
			}, 15000));
			// The gift line is the sender's name, the prop name and its tag.
			assertTrue(danmakus(app.main).contains("phone赠送给大家一个bubble!"));
			assertTrue("prop animation", app.host.runUntil(() -> over(app.main, v -> v instanceof GifImageView) != null, 5000));
			// The sound must be played from the local path FileUtil maps the media URL to.
			assertTrue("prop sound", shadowOf(sounds).wasPathPlayed(FileUtil.urlToFilename(FileUtils.getMediaUrl("sound/prop.wav"))));
		} finally {
			app.close();
		}
	}
}
