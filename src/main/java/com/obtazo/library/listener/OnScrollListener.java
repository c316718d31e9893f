/*
 * Callback receiving a scrolled view with its l, t, oldl and oldt values.
 */
package com.obtazo.library.listener;

import android.view.View;

public interface OnScrollListener {

	void onScroll(View v, int l, int t, int oldl, int oldt);
}
