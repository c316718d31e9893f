/*
 * Callback receiving a view whose size changed, with w, h, oldw and oldh.
 */
package com.obtazo.library.listener;

import android.view.View;

public interface OnSizeChangedListener {

	void sizeChanged(View v, int w, int h, int oldw, int oldh);
}
