/*
 * Lets a view report its size changes to a listener set from outside.
 */
package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnSizeChangedListener;

public interface ResizeChangeInterface {

	void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener);
}
