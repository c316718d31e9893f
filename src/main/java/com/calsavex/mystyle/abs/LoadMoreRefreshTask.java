/*
 * Drives a paged list: a header refresh loads from offset zero and replaces the list, and reaching
 * the end loads from the adapter's current size. Before each start, the offset is written into the
 * shared LoadMoreRequest. After each result, the footer is told whether more pages may exist.
 * Success and failure both end with loadMoreComplete, so the footer leaves its loading state.
 */
package com.calsavex.mystyle.abs;

import android.content.Context;

import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.util.ArrayList;

/**
 * 带动态加载功能的任务
 * 
 */
public abstract class LoadMoreRefreshTask<T extends AbsModel> extends ReFreshListTask<T> implements OnLoadMoreListener,
        OnTaskCompleteListener<ArrayList<T>> {

    public LoadMoreRefreshTask(Context context, LoadMoreRequest request, OnTaskCompleteListener<ArrayList<T>> completeListener) {
        super(context, request, completeListener);
    }

    public LoadMoreRefreshTask(LoadMoreRefreshable listView, LoadMoreRequest request,
            OnTaskCompleteListener<ArrayList<T>> onTaskCompleteListener) {
        super(listView, request, onTaskCompleteListener);
    }

    public LoadMoreRefreshTask(LoadMoreRefreshable listView, LoadMoreRequest request) {
        super(listView, request);
    }

    @Override
    protected void initListViewListeners() {
        // The parent sets the refresh listener first; the cast needs listView to be a
        // LoadMoreRefreshable, which the list constructors ensure by their parameter type.
        super.initListViewListeners();
        ((LoadMoreRefreshable) listView).setOnLoadMoreListener(this);
    }

    @Override
    public void onHeaderRefresh(Refreshable listView) {
        ((LoadMoreRequest) request).start = 0;
        // The offset is reset first, so a refresh always reloads the first page.
        start();
    }

    @Override
    public void onLoadMore(LoadMoreable listView) {
        int start = 0;
        if (listView != null) {
            // The offset is the number of rows already shown; for example, 20 loaded rows give
            // start 20.
            start = listView.getAbsAdapter().getSize();
        }
        ((LoadMoreRequest) request).start = start;
        // With no rows yet, a plain start loads the first page; otherwise start(true) requests the
        // next one.
        if (start == 0) {
            start();
        } else {
            start(true);
        }
    }

    @Override
    protected void onTaskFinish() {
        if (listView != null) {
            ((LoadMoreRefreshable) listView).loadMoreComplete();
        }
        super.onTaskFinish();
    }

    /**
     * 重写OnTaskCompleteListener接口的方法 判断当前请求的流量 如果请求流量等于请求的总数量 意味着还有更多 即可以显示footer
     * 
     * @param list
     */
    @Override
    public void onTaskComplete(ArrayList<T> list) {
        // After the parent replaces the list, a full page means more may follow: with count 20, a
        // result of 20 items shows the footer and a result of 7 hides it.
        super.onTaskComplete(list);
        ((LoadMoreRefreshable) listView).setHasMore(list.size() >= ((LoadMoreRequest) request).count);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskLoadMoreComplete(ArrayList<T> list) {
        AdapterInterface<T> adapter = (AdapterInterface<T>) listView.getAbsAdapter();
        // Appends the page to the rows already shown instead of replacing them.
        adapter.addAll(list);
        onTaskFinish();
        ((LoadMoreRefreshable) listView).setHasMore(list.size() >= ((LoadMoreRequest) request).count);
    }

    @Override
    public void onTaskFailed(String error, int code) {
        super.onTaskFailed(error, code);
        ((LoadMoreRefreshable) listView).loadMoreComplete();
    }
}
