/*
 * Drives a started app through group-chat gift messages and checks that each kind of gift is shown
 * and heard. It first waits until the gift media has been fetched and unpacked under the HTML5
 * path. It then reads the gift controller's sound pool and sound list through field. Each gift is
 * sent from the phone to group "g1", and the host loop is polled until a GIF view, a WebView page
 * or a played sound path appears. The steps depend on order: the group gift only shows once the
 * HTML5 gift has left.
 */
package com.calsavex.mystyle.ktvbox.widget.Commodity;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.field;
import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.over;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.webkit.WebView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.utils.FileUtils;
import com.fenteria.lib.chat.message.media.ChatMediaGiftInfo;
import com.obtazo.library.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftAnimationsJobTest {

	/**
	 * True when some view under the main screen is a WebView whose last loaded URL ends with page.
	 * String.valueOf turns a null URL into the text "null", so endsWith cannot throw before
	 * anything has loaded.
	 */
	static boolean pageShown(StartedApp app, String page) {
		return over(app.main, v -> v instanceof WebView && String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()).endsWith(page)) != null;
	}

	/**
	 * Builds the gift's JSON body by plain string joining, so giftId 101 with num 2 gives giftName
	 * "g101". The values are not escaped, so none of them may contain a quote.
	 */
	static void gift(StartedApp app, String giftId, int num, String resource) throws Exception {
		app.phone().sendGroupMessage(app.boxAccount, "g1", "{\"giftId\":\"" + giftId + "\",\"num\":" + num
				+ ",\"giftName\":\"g" + giftId + "\",\"nickName\":\"ann\",\"androidImageUrl\":\"" + resource + "\"}", new ChatMediaGiftInfo());
	}

	@Test
	public void groupGiftsPlayTheirAnimationsAndSounds() throws Exception {
		StartedApp app = new StartedApp();
		try {
			String gift = Constants.getHtml5Path();
			assertTrue("gift media fetched and unpacked", app.host.runUntil(() -> new File(gift, "rose.gif").exists()
					&& new File(gift, "html/heart/index.html").exists() && new File(gift, "html/temp50/index.html").exists(), 30000));
			// The controller and its sound pool are read by field name, so renaming those fields
			// breaks the test rather than the build.
			Object show = field(app.main, "commodityControllerShow");
			SoundPool sounds = (SoundPool) field(show, "soundPool");
			// Waits until the sound list's string form contains "101=", so the entry for gift 101
			// exists before that gift is sent and its sound can be played.
			assertTrue("sounds loaded", app.host.runUntil(() -> field(show, "soundList").toString().contains("101="), 10000));

			gift(app, "101", 2, "commodity/rose.gif");
			assertTrue("GIF gift", app.host.runUntil(() -> over(app.main, v -> v instanceof GifImageView && ((GifImageView) v).getDrawable() != null) != null, 15000));
			// The sound pool is checked by the path it played, so the expected value is the local
			// file name that FileUtil derives from the media URL.
			String giftSound = FileUtil.urlToFilename(FileUtils.getMediaUrl("sound/gift.wav"));
			assertTrue("its sound", app.host.runUntil(() -> shadowOf(sounds).wasPathPlayed(giftSound), 5000));

			gift(app, "102", 1, "commodity/1398843746424_heart.zip");
			assertTrue("HTML5 gift", app.host.runUntil(() -> pageShown(app, "gift/html/heart/index.html"), 15000));

			// Fifty of gift 101 is expected to appear as the temp50 HTML page rather than as the
			// GIF shown for two.
			gift(app, "101", 50, "commodity/rose.gif");
			app.host.runFor(20000); // the HTML5 gift leaves after 20 s, then the group gift shows
			assertTrue("group gift", app.host.runUntil(() -> pageShown(app, "gift/html/temp50/index.html"), 15000));
			// The unpacked group page must also bring its image file along.
			assertTrue(new File(gift, "html/temp50/images/gift.png").exists());

			// Gift id "0" with an empty resource is the free kiss gift; only its sound is checked.
			gift(app, "0", 1, "");
			String kissSound = FileUtil.urlToFilename(FileUtils.getMediaUrl("sound/kiss.wav"));
			assertTrue("free kiss gift with its sound", app.host.runUntil(() -> shadowOf(sounds).wasPathPlayed(kissSound), 15000));
		} finally {
			// Closing in finally releases the app even when an assertion fails.
			app.close();
		}
	}
}
