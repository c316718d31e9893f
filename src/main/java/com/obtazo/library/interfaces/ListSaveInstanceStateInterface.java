package com.obtazo.library.interfaces;

import android.os.Parcelable;

/**
 * A scrolling view whose scroll state can be saved from outside.
 */
public interface ListSaveInstanceStateInterface {

	Parcelable onSaveInstanceState();
}
