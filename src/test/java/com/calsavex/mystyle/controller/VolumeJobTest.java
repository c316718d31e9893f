/*
 * Drives the started app through TV-box volume commands and checks the music stream after each
 * one: action 1 lowers it one step, action 2 mutes it, and action 3 raises it and clears the mute.
 * Each check polls the host for up to 15 seconds because the command does not take effect at once.
 */
package com.calsavex.mystyle.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.calsavex.mystyle.StartedApp;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeJobTest {

	@Test
	public void thePhoneTurnsTheMusicDownMutesAndTurnsItUpAgain() throws Exception {
		StartedApp app = new StartedApp();
		try {
			AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
			// Starting at 5 fixes the expected values: one step down gives 4, and the later raise
			// must bring it back to 5.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			app.command(TVBoxMessageType.VOLUME_COMMAND, "{\"action\":1}");
			assertTrue("lower", app.host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 4, 15000));
			app.command(TVBoxMessageType.VOLUME_COMMAND, "{\"action\":2}");
			assertTrue("mute", app.host.runUntil(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 15000));
			app.command(TVBoxMessageType.VOLUME_COMMAND, "{\"action\":3}");
			assertTrue("raise", app.host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5, 15000));
			assertFalse("a raise unmutes", audio.isStreamMute(AudioManager.STREAM_MUSIC));
		} finally {
			// Closing in finally shuts the app down even when an assertion fails.
			app.close();
		}
	}
}
