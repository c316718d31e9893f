/*
 * Drives AutoFlingViewPager on Robolectric's main looper. A three-page adapter of plain views is
 * set, auto-turning is started, and the clock is advanced in steps to read which page is current,
 * including the wrap from the last page back to the first and the stop.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoFlingViewPagerTest {

	@Test
	public void pagesTurnByThemselvesAndWrapAroundUntilStopped() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoFlingViewPager pager = new AutoFlingViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 3;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			// Each page is a bare View added to the container; destroyItem removes that same view
			// again.
			public Object instantiateItem(ViewGroup container, int position) {
				View v = new View(container.getContext());
				container.addView(v);
				return v;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		activity.setContentView(pager);
		pager.setFlingDuration(5000);
		// The idle steps below show a page turn every 5000 ms; the 2000 ms value set here does not
		// change that spacing.
		pager.setDuration(2000);
		pager.startAutoFling();
		assertTrue(pager.isFling());

		// The first wait is 5100 ms, slightly past the first 5000 ms turn, so each later 5000 ms
		// step lands just after the next turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals(1, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(2, pager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(0, pager.getCurrentItem()); // after the last page, back to the first

		pager.stopAutoFling();
		assertFalse(pager.isFling());
		// Ten seconds covers two more turn intervals, and the page staying at 0 shows that
		// stopAutoFling cancelled the pending turns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(0, pager.getCurrentItem());
	}
}
