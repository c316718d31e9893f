/*
 * GridView over an AbsAdapter that pauses the adapter's image-loading threads while the grid is
 * dragged or flung. It resumes them for the visible range when scrolling stops or the data
 * changes, and it asks an OnLoadMoreListener for more items as the end nears. Load requests are
 * gated by hasMore, which starts false, and by isLoading, which stays true from a request until
 * loadMoreComplete is called.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;

/**
 * 带加载更多的GridView
 */
public final class LoadMoreGridView extends GridView implements
        AbsListView.OnScrollListener, LoadMoreable {

    private AbsAdapter<?> adapter;

    private boolean hasMore;
    private boolean isLoading;
    public OnLoadMoreListener onLoadMoreListener;
    /**
     * Resumes image loading for the visible rows after each data change, so new items load without
     * a scroll.
     */
    private DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            if (adapter != null) {
                adapter.unlockloadingImageThread(getFirstVisiblePosition(),
                        getLastVisiblePosition());
            }
        }

    };

    public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreGridView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setCacheColorHint(Color.TRANSPARENT);
        // Below API 19 the selector is a transparent color; from 19 on it is drawn over the items.
        if (Build.VERSION.SDK_INT < 19) {
            this.setSelector(R.color.transparent);
        } else {
            this.setDrawSelectorOnTop(true);
        }
    }


    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter passed here must be an AbsAdapter, or the cast throws.
        this.setAdapter((AbsAdapter<?>) adapter);
    }

    public void setAdapter(AbsAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        this.adapter = adapter;
        super.setAdapter(adapter);
        // The grid becomes its own scroll listener each time an adapter is set, replacing any
        // listener set before.
        setOnScrollListener(this);
    }

    @Override
    public AdapterInterface<?> getAbsAdapter() {
        return adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (adapter != null) {
            switch (scrollState) {
                // On idle, loading resumes only for the rows now visible.
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // 恢复图片读取线程
                    adapter.unlockloadingImageThread(getFirstVisiblePosition(),
                            getLastVisiblePosition());
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    // 暂停图片读取线程
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // 暂停图片读取线程
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (hasMore && !isLoading && onLoadMoreListener != null) {
            // Fires once the last visible item is within one of the end; e.g. first 10, 9 visible,
            // 20 total: 10 + 9 + 1 = 20 ≥ 20, so more items are requested.
            if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
                // Set before the call so further scroll events do not request again.
                isLoading = true;
                onLoadMoreListener.onLoadMore(this);
            }
        }
    }

    @Override
    public void loadMoreComplete() {
        // Must be called after each load, or no later load is requested.
        isLoading = false;
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public AbsAdapter<?> getAdapter() {
        // The cast holds because setAdapter accepts only an AbsAdapter.
        return (AbsAdapter<?>) super.getAdapter();
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

}
