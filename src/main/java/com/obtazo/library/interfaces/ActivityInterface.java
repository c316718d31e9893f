package com.obtazo.library.interfaces;

import android.view.ViewGroup;

/**
 * What the activity registry needs of a tracked activity.
 */
public interface ActivityInterface {

	ViewGroup getDecorView();

	void setHasFinishAnimation(boolean hasFinishAnimation);

	void finish();
}
