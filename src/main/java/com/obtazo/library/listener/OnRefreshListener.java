/*
 * Callback for a header refresh, given the list being refreshed.
 */
package com.obtazo.library.listener;

import com.obtazo.library.interfaces.Refreshable;

public interface OnRefreshListener {

	void onHeaderRefresh(Refreshable listView);
}
