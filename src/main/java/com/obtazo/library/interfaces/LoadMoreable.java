/*
 * Contract for a list view that calls a listener to load more items, is told when loading ends and
 * whether more remain.
 */
package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnLoadMoreListener;

public interface LoadMoreable {
	
	void loadMoreComplete();

	void setOnLoadMoreListener(OnLoadMoreListener listener);
	
	void setHasMore(boolean flag);
	
	int getId();

	AdapterInterface<?> getAbsAdapter();
}
