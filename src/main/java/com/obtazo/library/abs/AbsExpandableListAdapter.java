/*
 * Base adapter for an ExpandableListView over a nullable group list, with each group's children
 * supplied by the subclass through getChildList(). The group mutators change or replace the list
 * and then call notifyDataSetChanged(), and the counting and emptiness checks walk the groups
 * through getChildrenCount(). Long-press menus are built through a ContextMenuDialog that calls
 * back into this adapter. Image loads go to an AsyncListImageManager created on the first
 * loadImage call.
 */
package com.obtazo.library.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 如果需要异步加载图片，就使用loadImage()相关的函数，
 * 图片会交给异步图片加载管理器去加载
 * <p>
 * 列表滚动时调用lockLoadingImageThreadWhenScrolling()，锁定加载图片管理器，
 * 需要恢复加载时调用unlockloadingImageThread(start, end)，并传入当前可见项的起止位置。
 */
public abstract class AbsExpandableListAdapter<T, K extends AbsModel> extends BaseExpandableListAdapter implements AdapterInterface<T>, ControllerInterface {
    /**
     * May be null, and every count treats that as zero groups; lists passed to the constructor,
     * setList() or a first addAll() are held by reference, not copied.
     */
    protected List<T> list;
    /**
     * 图片异步管理器
     */
    private AsyncListImageManager asyncImageManager;

    /**
     * Leaves the list null until setList(), add() or addAll() supplies one.
     */
    public AbsExpandableListAdapter() {
    }

    public AbsExpandableListAdapter(List<T> list) {
        this.list = list;
    }

    public int getGroupCount() {
        return list != null ? list.size() : 0;
    }

    public int getChildrenCount(int groupPosition) {
        T groupModel = getGroup(groupPosition);
        // An out-of-range position gives a null group and so 0; getChildList() must return
        // non-null for any real group, because its result is sized directly.
        return groupModel == null ? 0 : getChildList(groupModel).size();
    }

    public abstract List<K> getChildList(T group);

    public final T getGroup(int groupPosition) {
        // Positions at or past the size give null, but a negative position reaches list.get() and
        // throws IndexOutOfBoundsException.
        return groupPosition < getSize() ? list.get(groupPosition) : null;
    }

    public final void setList(List<T> items) {
        // When a list was already set, observers are first notified of an empty adapter and then
        // of the new list, so there are two notifications.
        if (list != null) {
            list = null;
            notifyDataSetChanged();
        }
        list = items;
        notifyDataSetChanged();
    }

    public final List<T> getList() {
        return list;
    }

    public final void add(int position, T t) {
        // With no list yet, position is ignored and the item becomes the only element; otherwise
        // List.add() throws for a position greater than the size.
        if (list == null) {
            list = new ArrayList<T>();
            list.add(t);
        } else {
            list.add(position, t);
        }
        notifyDataSetChanged();
    }

    public final void addAll(List<T> items) {
        // Null or empty input changes nothing and sends no notification; on a null list the
        // caller's list is adopted, so later adds also change the caller's list.
        if (items != null && !items.isEmpty()) {
            if (list == null) {
                list = items;
            } else {
                list.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    public final void remove(int position) {
        // Positions at or past the size are ignored without notifying; negative positions are not
        // checked.
        if (list != null && position < list.size()) {
            list.remove(position);
            notifyDataSetChanged();
        }
    }

    public final int getSize() {
        return list != null ? list.size() : 0;
    }

    /**
     * Sums children across all groups; for groups with 2, 0 and 3 children it returns 5.
     */
    public final int getAllChildCount() {
        if (list != null) {
            int count = 0;
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                count += getChildrenCount(i);
            }
            return count;
        }
        return 0;
    }

    /**
     * Counts as empty when no group has children, so two groups with zero children each still give
     * true.
     */
    public final boolean isEmpty() {
        if (list != null) {
            int size = getGroupCount();
            for (int i = 0; i < size; i++) {
                if (getChildrenCount(i) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public final K getChild(int groupPosition, int childPosition) {
        // No bounds check here: a group position past the end passes null into getChildList().
        return getChildList(getGroup(groupPosition)).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        // Group ids are just positions, and every child id is 0; hasStableIds() returns false to
        // match.
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 长按dialog
     */
    public final void showMenuDialog(View emptyView) {
        // A position of -1, used by the overloads that take no position, means the menu is not
        // tied to an item.
        showMenuDialog(emptyView, -1, true);
    }

    /**
     * 长按dialog
     */
    public final void showMenuDialog(View emptyView, int position) {
        showMenuDialog(emptyView, position, true);
    }

    /**
     * 长按dialog
     */
    public final void showMenuDialog(View emptyView, boolean cancelable) {
        showMenuDialog(emptyView, -1, cancelable);
    }

    /**
     * 长按dialog
     */
    public final void showMenuDialog(View emptyView, int position, boolean cancelable) {
        // The position is set before onCreateMenuDialog() so subclasses can read it while adding
        // items, and show() runs only after they are added.
        ContextMenuDialog contextMenuDialog = new ContextMenuDialog(emptyView, cancelable, this);
        contextMenuDialog.position = position;
        onCreateMenuDialog(contextMenuDialog, emptyView);
        contextMenuDialog.show();
    }

    public void onCreateMenuDialog(ContextMenuDialog contextMenuDialog, View emptyView) {
    }

    /**
     * Empty ControllerInterface hooks for subclasses to override.
     */
    public void onMemuDialogItemSelected(View emptyView, CharSequence itemTitle, int itemGroupId, int itemId, int position) {
    }

    public void onMemuDialogCancel(View emptyView) {
    }

    /**
     * 按指定宽高加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int width, int height, int defaultImage, boolean isNew) {
        loadImage(imageView, position, imageUrl, width, height, defaultImage, isNew, null);
    }

    /**
     * 按指定宽高加载图片，交给图片异步管理器
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int width, int height, int defaultImage, boolean isNew, AsyncImageListener asyncImageListener) {
        if (asyncImageManager == null) {
            // The manager is created on first use, so lockLoadingImageThreadWhenScrolling() and
            // unlockloadingImageThread() do nothing until an image has been requested.
            asyncImageManager = new AsyncListImageManager();
        }
        // The sized path passes width, height and isNew through; the unsized overloads call the
        // manager's shorter prepareLoadImageThread().
        asyncImageManager.prepareLoadImageThread(position, imageUrl, width, height, imageView, defaultImage, isNew, asyncImageListener);
    }

    /**
     * 按指定宽高加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int width, int height, boolean isNew) {
        // 0 is passed as defaultImage when the caller gives none.
        loadImage(imageView, position, imageUrl, width, height, 0, isNew);
    }

    /**
     * 按指定宽高加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int width, int height, boolean isNew, AsyncImageListener asyncImageListener) {
        loadImage(imageView, position, imageUrl, width, height, 0, isNew, asyncImageListener);
    }

    /**
     * 加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl) {
        loadImage(imageView, position, imageUrl, 0);
    }

    /**
     * 加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, AsyncImageListener asyncImageListener) {
        loadImage(imageView, position, imageUrl, 0, asyncImageListener);
    }

    /**
     * 加载图片
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int defaultImage) {
        loadImage(imageView, position, imageUrl, defaultImage, null);
    }

    /**
     * 加载图片，交给图片异步管理器
     */
    protected final void loadImage(ImageView imageView, int position, String imageUrl, int defaultImage, AsyncImageListener asyncImageListener) {
        if (asyncImageManager == null) {
            asyncImageManager = new AsyncListImageManager();
        }
        asyncImageManager.prepareLoadImageThread(position, imageUrl, imageView, defaultImage, asyncImageListener);
    }

    /**
     * 锁定图片加载
     */
    public final void lockLoadingImageThreadWhenScrolling() {
        if (asyncImageManager != null) {
            asyncImageManager.lock();
        }
    }

    /**
     * 解锁图片加载，并传入可见项的起止位置
     */
    public final void unlockloadingImageThread(int start, int end) {
        if (asyncImageManager != null) {
            // start and end are the first and last visible positions when scrolling stops.
            asyncImageManager.unlock(start, end);
        }
    }
}
