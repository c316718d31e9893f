/*
 * Each text change calls search, and so does each index press, through the text it sets. An empty
 * query runs UpdataKtvListTask and fills the adapter only if the field is still empty when the
 * task returns. A non-empty query cancels the previous pinyin task and starts
 * GetStoresListByPinyinTask, which reaches the adapter, the progress display and paging through
 * the inner KtvList. onScroll requests the next page through KtvList's hasMore flag and load-more
 * listener.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.task.GetStoresListByPinyinTask;
import com.calsavex.mystyle.ktvbox.task.UpdataKtvListTask;
import com.calsavex.mystyle.ktvbox.widget.adapter.KtvListAdapter;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.widget.FastScrollIndexView;
import com.obtazo.library.widget.OverScrollListView;

import java.util.ArrayList;

/**
 * KTV store search, started by BindActivity for a result: lists every store, then the stores whose
 * pinyin starts with the text typed or the index letter pressed (paged, more on reaching the
 * end). A tap returns the store as the "ktvInfo" extra.
 */
public final class SearchKtvListActivity extends FenteriaActivity implements TextWatcher,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, FastScrollIndexView.OnIndexPressedListener {
    private EditText etKtvId;
    private OverScrollListView lvKtvNameList;
    private FastScrollIndexView indexView;
    private final KtvListAdapter adapter = new KtvListAdapter();
    /**
     * Passed to every pinyin task as the LoadMoreRefreshable it reports to; its hasMore and
     * listener are shared with onScroll.
     */
    private final KtvList ktvList = new KtvList();
    /**
     * Kept only so the next search can cancel it.
     */
    private GetStoresListByPinyinTask pinyinTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mystylektvbox_searchktvlist);
        findViewById();
        lvKtvNameList.setAdapter(adapter);
        lvKtvNameList.setOnItemClickListener(this);
        lvKtvNameList.setOnScrollListener(this);
        etKtvId.addTextChangedListener(this);
        indexView.setAllIndexes();
        indexView.setOnIndexPressedListener(this);
        // Fills the list with every store before anything is typed.
        search("");
    }

    protected void findViewById() {
        etKtvId = (EditText) findViewById(R.id.et_ktvId);
        lvKtvNameList = (OverScrollListView) findViewById(R.id.lv_ktvNameList);
        indexView = (FastScrollIndexView) findViewById(R.id.indexView);
    }

    /**
     * Empty text lists every store; otherwise the stores matching the pinyin.
     */
    private void search(String pinyin) {
        // Stops an earlier pinyin query, so its late results don't land on top of the new search.
        if (pinyinTask != null) {
            pinyinTask.cancel();
        }
        // Cleared so onScroll can't ask for another page of the previous query before setHasMore
        // is called again.
        ktvList.hasMore = false;
        if (pinyin.isEmpty()) {
            new UpdataKtvListTask(this, null, new OnTaskCompleteListener<ArrayList<KtvInfo>>() {
                @Override
                public void onTaskComplete(ArrayList<KtvInfo> result) {
                    // Text may have been typed while the task ran; showing the full list then
                    // would cover the pinyin results, so it is dropped.
                    if (etKtvId.getText().toString().trim().isEmpty()) {
                        adapter.setList(result);
                    }
                }

                @Override
                public void onTaskLoadMoreComplete(ArrayList<KtvInfo> result) {
                }

                @Override
                public void onTaskFailed(String error, int code) {
                }

                @Override
                public void onTaskCancel() {
                }
            }).start();
        } else {
            // The same ktvList is given to every pinyin task, so results and paging go to this
            // screen's adapter.
            pinyinTask = new GetStoresListByPinyinTask(ktvList, new GetStoresListByPinyinTask.GetStoreListByPinYinRequest(pinyin));
            pinyinTask.start();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so text made only of spaces counts as empty and brings the full list back.
        search(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onIndexPressed(String index, int indexPositionInIndexes) {
        // Setting the text fires afterTextChanged, so a pressed letter searches just like typed
        // text; the cursor then moves after it.
        etKtvId.setText(index);
        etKtvId.setSelection(index.length());
    }

    @Override
    public void onIndexPressedStart() {
    }

    @Override
    public void onIndexPressedEnd() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition reads from the list's adapter, so the store returned is the row that
        // was tapped.
        setResult(RESULT_OK, new Intent().putExtra("ktvInfo", (KtvInfo) parent.getItemAtPosition(position)));
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last row is on screen: first 20, 10 visible and 30 in total gives 30 >=
        // 30. totalItemCount > 0 stops an empty list from loading.
        if (ktvList.hasMore && ktvList.onLoadMoreListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Lowered before the call, so later scroll callbacks don't ask for the same page again
            // until setHasMore sets it.
            ktvList.hasMore = false;
            ktvList.onLoadMoreListener.onLoadMore(ktvList);
        }
    }

    /**
     * The store list as the paged search task drives it.
     */
    private final class KtvList implements LoadMoreRefreshable {
        private boolean hasMore;
        private OnLoadMoreListener onLoadMoreListener;

        @Override
        public AdapterInterface<?> getAbsAdapter() {
            return adapter;
        }

        @Override
        public boolean refreshComplete() {
            // Reports success at once; this screen has no pull-to-refresh, and
            // setOnRefreshListener ignores its listener.
            return true;
        }

        @Override
        public int getId() {
            return lvKtvNameList.getId();
        }

        @Override
        public Context getContext() {
            return SearchKtvListActivity.this;
        }

        @Override
        public void showProgress() {
            lvKtvNameList.showProgress();
        }

        @Override
        public void hideProgress() {
            lvKtvNameList.hideProgress();
        }

        @Override
        public void setOnRefreshListener(OnRefreshListener l) {
        }

        @Override
        public void loadMoreComplete() {
        }

        @Override
        public void setOnLoadMoreListener(OnLoadMoreListener listener) {
            onLoadMoreListener = listener;
        }

        @Override
        public void setHasMore(boolean flag) {
            hasMore = flag;
        }
    }
}
