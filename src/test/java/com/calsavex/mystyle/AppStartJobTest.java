package com.calsavex.mystyle;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.fenteria.lib.chat.message.TVBoxMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {

	@Test
	public void launcherReachesMainScreenLoggedInAndDispatchesABoxCommand() throws Exception {
		StartedApp app = new StartedApp();
		try {
			AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			// Level 5 is set first and read back as the baseline, so the test can tell a raise
			// apart from the level it started at.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			app.command(TVBoxMessageType.VOLUME_COMMAND, "{\"action\":3}");
			assertTrue("volume raised", app.host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before, 15000));
		} finally {
			app.close();
		}
	}
}
