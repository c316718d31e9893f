/*
 * Base Fragment that builds its root view once, from the getViewId() layout or else from
 * getRootView(), and caches it in view so later onCreateView calls reuse it. onDestroyView()
 * detaches that cached view from its old parent so it can be attached again. onViewCreated() runs
 * init() and then initListeners() only the first time, and onStart() calls reload() once after
 * setNeedReloadWhenRestart(true). Long-press menus and activity starts are routed back through
 * this fragment.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.util.DestoryUtil;

public abstract class AbsFragment extends Fragment implements ControllerInterface {
    /**
     * Cached root view; it outlives onDestroyView(), so fields set up in init() stay valid when
     * the view is shown again.
     */
    public View view;
    /**
     * 判断fragment是否已经初始化完成，避免重复执行init()函数
     */
    protected boolean isInited;
    /**
     * A one-shot flag that onStart() consumes.
     */
    protected boolean needReloadWhenRestart = false;

    protected abstract void init();

    protected abstract void initListeners();

    public ViewGroup getView() {
        // Cast of the framework's view, so a root that is not a ViewGroup throws
        // ClassCastException.
        return (ViewGroup) super.getView();
    }

    /**
     * 获取布局资源id。为0时，则执行{@link #getRootView(Context context)}
     */
    protected int getViewId() {
        return 0;
    }

    /**
     * 如果没有R.layout.xxxxxx，就直接返回一个根视图
     */
    protected View getRootView(Context context) {
        return null;
    }

    protected View findViewById(int id) {
        return view != null ? view.findViewById(id) : null;
    }

    public void reload() {
    }

    public void checkPrompts() {
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The view is normally built here with the activity as context; the null checks here and
        // in onCreateView() make only the first build count.
        if (view == null) {
            if (getViewId() == 0) {
                view = this.getRootView(activity);
            } else {
                view = View.inflate(activity, getViewId(), null);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            if (getViewId() == 0) {
                // Reached only if onAttach() left view null; a null container would throw here.
                view = this.getRootView(container.getContext());
            } else {
                view = View.inflate(container.getContext(), getViewId(), null);
            }
        }
        return view;
    }

    public void onStart() {
        super.onStart();
        if (needReloadWhenRestart) {
            // Cleared before reload() so that a reload which sets the flag again keeps it for the
            // next start.
            needReloadWhenRestart = false;
            reload();
        }
    }

    protected void setTitle(String txtTitle) {
        ((TextView) findViewById(R.id.txtTitle)).setText(txtTitle);
    }

    protected void setTitle(int title) {
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
    }

    protected void setBtnTitleRightText(String txtTitleRight) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(txtTitleRight);
    }

    protected void setBtnTitleRightText(int txtTitleRight) {
        ((TextView) findViewById(R.id.btn_title_right)).setText(txtTitleRight);
    }

    protected void hideBtnTitleLeft() {
        findViewById(R.id.btn_title_left).setVisibility(View.GONE);
    }

    /**
     * Fragment被选中时调用，子类可重写
     */
    public void onSelect() {

    }

    /**
     * Fragment取消选中时调用，子类可重写
     */
    public void onUnselect() {

    }

    /**
     * 长按dialog
     */
    public void showMenuDialog(View emptyView) {
        showMenuDialog(emptyView, -1, true);
    }

    /**
     * 长按dialog
     */
    public void showMenuDialog(View emptyView, int position) {
        showMenuDialog(emptyView, position, true);
    }

    /**
     * 长按dialog
     */
    public void showMenuDialog(View emptyView, boolean cancelable) {
        showMenuDialog(emptyView, -1, cancelable);
    }

    /**
     * 长按dialog
     */
    public void showMenuDialog(View emptyView, int position, boolean cancelable) {
        ContextMenuDialog contextMenuDialog = new ContextMenuDialog(emptyView, cancelable, this);
        contextMenuDialog.position = position;
        onCreateMenuDialog(contextMenuDialog, emptyView);
        contextMenuDialog.show();
    }

    public void onCreateMenuDialog(ContextMenuDialog contextMenuDialog, View emptyView) {
    }

    public void onMemuDialogItemSelected(View emptyView, CharSequence itemTitle, int itemGroupId, int itemId, int position) {
    }

    public void onMemuDialogCancel(View emptyView) {
    }

    public void onDestroyView() {
        // A view can have only one parent, so the cached view must leave its old container before
        // onCreateView() returns it again.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DestoryUtil.onDestory(this);
        super.onDestroy();
    }

    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /* 调用子类的初始化和监听器设置部分 */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // isInited stops init() and initListeners() from running again when the view is recreated,
        // because the cached view still holds their earlier setup.
        if (!isInited) {
            isInited = true;
            init();
            initListeners();
        }
    }

    /**
     * 此方法用于点击返回键的时候调用
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * 用于停止列表的fling
     */
    public void stopFling() {
    }

    /**
     * 当这个fragment再次onStart的时候，执行reload()<br>
     * 需要将此项设置为true
     */
    public void setNeedReloadWhenRestart(boolean needReloadWhenRestart) {
        // The next onStart() calls reload() and clears this flag.
        this.needReloadWhenRestart = needReloadWhenRestart;
    }

    @Override
    public void startActivity(Intent intent) {
        // Sent through the host activity with request code -1, meaning no result;
        // startActivityForResult() passes its code so the result is delivered to this fragment.
        getActivity().startActivityFromFragment(this, intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityFromFragment(this, intent, requestCode);
    }
}
