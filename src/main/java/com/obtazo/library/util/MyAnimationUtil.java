/*
 * Both fades go through start, which builds a 300 ms AlphaAnimation and starts it on the given
 * view.
 */
package com.obtazo.library.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Fade animations; callers set the visibility themselves.
 */
public final class MyAnimationUtil {

	private MyAnimationUtil() {
	}

	public static void show(View view) {
		start(view, 0f, 1f);
	}

	public static void hide(View view) {
		start(view, 1f, 0f);
	}

	private static void start(View view, float from, float to) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		// Without fillAfter, the view's own alpha shows again once the fade ends.
		animation.setDuration(300);
		view.startAnimation(animation);
	}
}
