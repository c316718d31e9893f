package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that turns to the next page by itself every flingDuration ms, after the last page
 * back to the first; setDuration sets how long a page turn takes.
 */
public class AutoFlingViewPager extends ViewPager {
	private int flingDuration = 3000;
	private boolean isFling;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (!isFling) {
				return;
			}
			int count = getAdapter() != null ? getAdapter().getCount() : 0;
			if (count > 0) {
				int item = getCurrentItem() + 1;
				setCurrentItem(item < count ? item : 0, item < count);
			}
			postDelayed(this, flingDuration);
		}
	};

	public AutoFlingViewPager(Context context) {
		super(context);
	}

	public AutoFlingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Time between two automatic page turns, in ms.
	 */
	public void setFlingDuration(int flingDuration) {
		this.flingDuration = flingDuration;
	}

	/**
	 * Time one page turn takes, in ms.
	 */
	public void setDuration(final int duration) {
		try {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(this, new Scroller(getContext(), new Interpolator() {
				@Override
				public float getInterpolation(float t) {
					t -= 1.0f;
					return t * t * t * t * t + 1.0f;
				}
			}) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
					super.startScroll(startX, startY, dx, dy, duration);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startAutoFling() {
		if (!isFling) {
			isFling = true;
			postDelayed(next, flingDuration);
		}
	}

	public void stopAutoFling() {
		isFling = false;
		removeCallbacks(next);
	}

	public boolean isFling() {
		return isFling;
	}
}
