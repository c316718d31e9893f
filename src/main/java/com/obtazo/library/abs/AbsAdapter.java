/*
 * Base list adapter that keeps a List<T>, treats a null list as empty, and calls
 * notifyDataSetChanged after each change. Image loading goes to an AsyncListImageManager created
 * on first use. Scrolling code pauses that manager and resumes it for a range of visible rows.
 */
package com.obtazo.library.abs;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncListImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a List<T>. Images are loaded through loadImage(); while the list scrolls,
 * lockLoadingImageThreadWhenScrolling() pauses them and unlockloadingImageThread(start, end)
 * resumes them for the visible rows.
 */
public abstract class AbsAdapter<T> extends BaseAdapter implements AdapterInterface<T> {
    protected List<T> list;
    private AsyncListImageManager asyncImageManager;

    public AbsAdapter() {
    }

    public AbsAdapter(List<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return getSize();
    }

    @Override
    public T getItem(int position) {
        // Positions at or beyond the size return null instead of throwing.
        return list != null && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    /**
     * Keeps the caller's list object; null empties the adapter.
     */
    public void setList(List<T> items) {
        list = items;
        notifyDataSetChanged();
    }

    public List<T> getList() {
        return list;
    }

    public int getSize() {
        return list != null ? list.size() : 0;
    }

    public void add(int position, T t) {
        // With no list yet, a new ArrayList holding only t is created and position is ignored.
        if (list == null) {
            list = new ArrayList<T>();
            list.add(t);
        } else {
            list.add(position, t);
        }
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        if (items != null && !items.isEmpty()) {
            if (list == null) {
                // With no list yet, the caller's list object itself is adopted, so later adds and
                // removes change that list.
                list = items;
            } else {
                list.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        if (list != null && position < list.size()) {
            list.remove(position);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // Empties the list object in place, so a list handed to setList is emptied too.
        if (list != null) {
            list.clear();
            notifyDataSetChanged();
        }
    }

    protected final void loadImage(ImageView imageView, int position, String imageUrl, int width, int height, int defaultImage, boolean isNew, AsyncImageListener asyncImageListener) {
        // Created lazily, so lock and unlock do nothing until the first image has been requested.
        if (asyncImageManager == null) {
            asyncImageManager = new AsyncListImageManager();
        }
        asyncImageManager.prepareLoadImageThread(position, imageUrl, width, height, imageView, defaultImage, isNew, asyncImageListener);
    }

    public final void lockLoadingImageThreadWhenScrolling() {
        if (asyncImageManager != null) {
            asyncImageManager.lock();
        }
    }

    public final void unlockloadingImageThread(int start, int end) {
        if (asyncImageManager != null) {
            asyncImageManager.unlock(start, end);
        }
    }
}
