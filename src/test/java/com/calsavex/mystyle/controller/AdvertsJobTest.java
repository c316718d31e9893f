/*
 * Starts the full app and follows the advert controller's pages as the box goes from unbound to
 * bound, then closed and reopened. It reads the controller's private page list by reflection and
 * scrolls the ViewPager by hand inside each wait.
 */
package com.calsavex.mystyle.controller;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.AdvType;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForModeType;
import com.calsavex.mystyle.ktvbox.R;
import com.fenteria.lib.chat.message.TVBoxMessageType;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertsJobTest {

	/**
	 * A page counts as shown only when it has a drawable and both the drawable and the view are
	 * fully opaque, so pages still fading in do not pass.
	 */
	static boolean shown(ImageView page) {
		return page.getDrawable() != null && page.getDrawable().getAlpha() == 255 && page.getAlpha() == 1f;
	}

	@Test
	public void unboundBoxShowsTheIntroThenTheScanGuideThenTheServersCarouselWhichTurnsWhenBound() throws Exception {
		StartedApp app = new StartedApp();
		try {
			AdvController adv = AdvController.getInstance();
			// The test keeps this one reference and expects later pages to appear in the same
			// list.
			List<?> pages = (List<?>) field(adv, "advImgs");
			assertEquals(AdvType.KTV_USAGE, adv.getAdvType());
			assertEquals(String.valueOf(R.drawable.bg_free_time_text1), ((ImageView) pages.get(0)).getTag());

			View pager = app.main.findViewById(R.id.vp_adv);
			assertTrue("intro finished, scan guide shown", app.host.runUntil(() -> {
				pager.computeScroll(); // the page turns advance as frames are drawn
				return app.main.findViewById(R.id.rl_qrcode_scan_guide).getVisibility() == View.VISIBLE;
			}, 30000));
			assertTrue("server's pictures carousel", app.host.runUntil(() -> adv.getAdvType() == AdvType.FREE_BACKGROUND
					&& pages.size() == 2 && shown((ImageView) pages.get(0)), 30000));
			// A tag holds the picture's source: a drawable id as text for built-in pages, the
			// backend's media URL for server pictures.
			assertEquals(app.backend.mediaUrl() + "carousel/pic1.png", ((ImageView) pages.get(0)).getTag());
			assertTrue(adv.isRunning());

			// bound in mode 6 (待机) the box shows the server's carousel; it turns in a loop, each page its picture
			VodRoom.bind(app, BoxCommandBodyForModeType.PREVIEW);
			ViewPager vp = (ViewPager) pager;
			assertTrue(app.host.runUntil(() -> adv.getAdvType() == AdvType.FREE_BACKGROUND, 20000));
			int first = vp.getCurrentItem();
			assertTrue("two turns", app.host.runUntil(() -> {
				pager.computeScroll();
				return vp.getCurrentItem() >= first + 2;
			}, 20000));
			Set<Object> tags = new HashSet<>();
			for (int i = 0; i < vp.getChildCount(); i++) {
				ImageView page = (ImageView) vp.getChildAt(i);
				assertTrue(page.getTag() + " shown", shown(page));
				tags.add(page.getTag());
			}
			// Three child views but only two distinct tags, so one picture sits on two pages of
			// the looping carousel.
			assertEquals(3, vp.getChildCount());
			assertEquals(new HashSet<>(Arrays.asList(app.backend.mediaUrl() + "carousel/pic1.png",
					app.backend.mediaUrl() + "carousel/pic2.png")), tags);

			// with no pictures left at the server, the carousel that comes back once the box is closed (关闭) stays empty
			for (File pic : new File(app.backend.mediaDir(), "carousel").listFiles()) {
				assertTrue(pic.delete());
			}
			// Mode 5 and then mode 0 take the carousel through a stop and a start, so the
			// restarted carousel reflects the now-empty folder.
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":5}");
			assertTrue(app.host.runUntil(() -> !adv.isRunning(), 20000));
			app.command(TVBoxMessageType.BOX_MODE_COMMAND, "{\"mode\":0}");
			assertTrue("the carousel started again", app.host.runUntil(adv::isRunning, 30000));
			// Five seconds give the carousel time to load whatever the server offers before the
			// adapter count is checked.
			app.host.runFor(5000);
			assertEquals(0, vp.getAdapter().getCount());
		} finally {
			app.close();
		}
	}
}
