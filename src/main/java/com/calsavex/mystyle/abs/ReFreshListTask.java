/*
 * Loads a list of models from JSON into a refreshable list view's adapter. Built with a list view,
 * it wires pull-to-refresh to start and registers itself as its own completion listener, so each
 * result replaces the adapter's list. Each model is built through its JSONObject constructor,
 * which is found by reflection from the subclass's type argument. Success, failure and cancel all
 * end in onTaskFinish, which stops the refresh indicator.
 */
package com.calsavex.mystyle.abs;

import android.content.Context;

import com.obtazo.library.abs.AbsModel;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.listener.OnTaskCompleteListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特定布局为list时的任务
 * 
 */
public abstract class ReFreshListTask<T extends AbsModel> extends FenteriaTask<ArrayList<T>> implements OnRefreshListener,
        OnTaskCompleteListener<ArrayList<T>> {

    protected Refreshable listView;

    /**
     * The model class used by praseJson; it is set once, in the constructors.
     */
    private Class<? extends AbsModel> clz;

    public ReFreshListTask(Context context, FenteriaRequest request, OnTaskCompleteListener<ArrayList<T>> completeListener) {
        super(context, request, completeListener);
        initClass();
    }

    public ReFreshListTask(Refreshable listView, FenteriaRequest request) {
        super(listView.getContext(), request, null);
        // listView is assigned before initListViewListeners runs, because subclass overrides of
        // that method use it.
        this.listView = listView;
        addListener(this);
        initListViewListeners();
        initClass();
    }

    public ReFreshListTask(Refreshable listView, FenteriaRequest request,
            OnTaskCompleteListener<ArrayList<T>> onTaskCompleteListener) {
        this(listView, request);
        addListener(onTaskCompleteListener);
    }

    @SuppressWarnings("unchecked")
    private void initClass() {
        // Reads the type argument of the direct superclass: a subclass declared as extends
        // ReFreshListTask<Song> yields Song.class. A subclass without a concrete argument there
        // fails these casts.
        Type genType = getClass().getGenericSuperclass();
        clz = (Class<T>) ((ParameterizedType) genType).getActualTypeArguments()[0];
    }

    /**
     * listView初始化添加的监听器
     */
    protected void initListViewListeners() {
        listView.setOnRefreshListener(this);
    }

    @Override
    public void onHeaderRefresh(Refreshable listView) {
        start();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(ArrayList<T> list) {
        AdapterInterface<T> adapter = (AdapterInterface<T>) listView.getAbsAdapter();
        if (adapter != null) {
            // setList replaces the adapter's whole contents; if there is no adapter, the step is
            // skipped.
            adapter.setList(list);
        }
        onTaskFinish();
    }

    @Override
    public void onTaskLoadMoreComplete(ArrayList<T> list) {

    }

    @Override
    public void onTaskFailed(String error, int code) {
        onTaskFinish();
    }

    @Override
    public void onTaskCancel() {
        onTaskFinish();
    }

    protected void onTaskFinish() {
        if (listView != null) {
            listView.refreshComplete();
        }
    }

    @Override
    protected ArrayList<T> praseJson(JSONObject obj) throws Throwable {
        if (clz == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<T>();
        @SuppressWarnings("unchecked")
        Constructor<T> ctr = (Constructor<T>) clz.getConstructor(new Class<?>[] { JSONObject.class });
        // Each entry of the items array becomes one model; a missing or empty array yields an
        // empty list, not null.
        JSONArray array = obj.optJSONArray("items");
        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                list.add(ctr.newInstance(array.optJSONObject(i)));
            }
        }
        return list;
    }

}
