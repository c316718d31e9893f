package com.calsavex.mystyle.controller;

import static com.calsavex.mystyle.ktvbox.launcher.RoomSight.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.calsavex.mystyle.StartedApp;
import com.calsavex.mystyle.controller.model.AdvType;
import com.calsavex.mystyle.ktvbox.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertsJobTest {

	@Test
	public void unboundBoxShowsTheIntroThenTheScanGuideThenTheServersCarousel() throws Exception {
		StartedApp app = new StartedApp();
		try {
			AdvController adv = AdvController.getInstance();
			List<?> pages = (List<?>) field(adv, "advImgs");
			assertEquals(AdvType.KTV_USAGE, adv.getAdvType());
			assertEquals(String.valueOf(R.drawable.bg_free_time_text1), ((ImageView) pages.get(0)).getTag());

			View pager = app.main.findViewById(R.id.vp_adv);
			assertTrue("intro finished, scan guide shown", app.host.runUntil(() -> {
				pager.computeScroll(); // the page turns advance as frames are drawn
				return app.main.findViewById(R.id.rl_qrcode_scan_guide).getVisibility() == View.VISIBLE;
			}, 30000));
			assertTrue("server's pictures carousel", app.host.runUntil(() -> adv.getAdvType() == AdvType.FREE_BACKGROUND
					&& pages.size() == 2 && ((ImageView) pages.get(0)).getDrawable() != null, 30000));
			assertEquals(app.backend.mediaUrl() + "carousel/pic1.png", ((ImageView) pages.get(0)).getTag());
			assertTrue(adv.isRunning());
		} finally {
			app.close();
		}
	}
}
