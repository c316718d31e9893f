/*
 * Callback asked to load more items, given the list that requested it.
 */
package com.obtazo.library.listener;

import com.obtazo.library.interfaces.LoadMoreable;

public interface OnLoadMoreListener {

	void onLoadMore(LoadMoreable listView);
}
