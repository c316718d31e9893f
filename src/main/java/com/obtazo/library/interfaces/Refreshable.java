/*
 * Contract for a pull-to-refresh view, which exposes its adapter, progress display and refresh
 * listener.
 */
package com.obtazo.library.interfaces;

import android.content.Context;

import com.obtazo.library.listener.OnRefreshListener;

public interface Refreshable {

	/**
	 * The three pull states use the values 2, 3 and 4.
	 */
	int STATE_PULL_TO_REFRESH = 0x2;

	int STATE_RELEASE_TO_REFRESH = 0x3;

	int STATE_REFRESHING = 0x4;

	AdapterInterface<?> getAbsAdapter();

	boolean refreshComplete();
	
	int getId();

	Context getContext();
	
	void showProgress();
	
	void hideProgress();

	void setOnRefreshListener(OnRefreshListener l);
}
