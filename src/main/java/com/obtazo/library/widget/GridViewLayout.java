/*
 * Fills a GridLayout with views from a BaseAdapter and sizes each child to one cell. A data change
 * or setAdapter adds a one-shot pre-draw listener. On the next pre-draw the children are moved
 * into a pool and removed, the adapter rebuilds them with pooled views as convert views, that draw
 * is cancelled, and a layout is posted. Cell width is the padded width divided by the column
 * count; cell height is the padded height divided by the row count unless the height wraps
 * content. Both are applied again on each size change. Clicks report the child's index, which
 * matches the adapter position because children are added in adapter order.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * 由BaseAdapter填充子View的GridLayout。
 */
public final class GridViewLayout extends GridLayout implements
        View.OnClickListener, Runnable, ViewTreeObserver.OnPreDrawListener {

    private BaseAdapter adapter;
    /**
     * Pool of removed children offered back to the adapter as convert views; being a HashSet, it
     * hands them out in no set order.
     */
    private final Set<View> views = new HashSet<View>();
    /**
     * Rebuilding waits for the next pre-draw instead of running inside the adapter's notify call.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            getViewTreeObserver().addOnPreDrawListener(GridViewLayout.this);
        }

    };
    private OnItemClickListener onItemClickListener;

    public GridViewLayout(Context context) {
        super(context);
        init();
    }

    public GridViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so each change rebuilds the children once.
        getViewTreeObserver().removeOnPreDrawListener(this);
        setViews();
        post(this);
        // Returning false cancels this frame; the posted requestLayout lays out the new children
        // before they are drawn.
        return false;
    }

    @Override
    public void run() {
        requestLayout();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private void setViews() {
        // Every current child goes into the pool before removal so the adapter can reuse it.
        int size = this.getChildCount();
        for (int i = 0; i < size; i++) {
            views.add(this.getChildAt(i));
        }
        this.removeAllViews();
        if (adapter != null) {
            boolean needResize = false;
            int w = getWidth();
            int h = getHeight();
            int itemWidth = 0;
            int itemHeight = 0;
            // Cell sizes are known only after a layout; until then children keep their own sizes
            // and onSizeChanged fits them later.
            if (w > 0 && h > 0) {
                int columns = this.getColumnCount();
                int rows = getRowCount();
                if (columns > 0) {
                    // E.g. width 400 with 20 px padding on each side and 3 columns gives (400 -
                    // 40) / 3 = 120.
                    itemWidth = (w - getPaddingLeft() - getPaddingRight())
                            / columns;
                }
                if (rows > 0 && getLayoutParams() != null
                        && getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    itemHeight = (h - getPaddingTop() - getPaddingBottom())
                            / rows;
                }
                needResize = true;
            }

            // With more than one view type a pooled view could be the wrong type for its position,
            // so none are reused.
            if (adapter.getViewTypeCount() > 1) {
                views.clear();
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = getConvertView();
                view = adapter.getView(i, view, this);
                view.setOnClickListener(this);
                view.setFocusable(true);
                GridLayout.LayoutParams params;
                // The child's own params are converted, keeping margins when present, so the
                // adapter's sizes and margins carry into the grid.
                if (view.getLayoutParams() == null) {
                    params = new GridLayout.LayoutParams();
                } else if (view.getLayoutParams() instanceof MarginLayoutParams) {
                    params = new GridLayout.LayoutParams(
                            (MarginLayoutParams) view.getLayoutParams());
                } else {
                    params = new GridLayout.LayoutParams(view.getLayoutParams());
                }
                if (needResize) {
                    setChildSize(itemWidth, itemHeight, view, params);
                }
                addView(view, params);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewsSize(w, h);
    }

    private void setViewsSize(int w, int h) {
        if (w > 0 && h > 0) {
            int columns = getColumnCount();
            int rows = getRowCount();
            int itemWidth = 0;
            int itemHeight = 0;

            if (columns > 0) {
                itemWidth = (w - getPaddingLeft() - getPaddingRight()) / columns;
            }

            if (rows > 0 && getLayoutParams() != null
                    && getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                itemHeight = (h - getPaddingTop() - getPaddingBottom()) / rows;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                setChildSize(itemWidth, itemHeight, view,
                        (GridLayout.LayoutParams) view.getLayoutParams());
            }
        }
    }

    private void setChildSize(int itemWidth, int itemHeight, View view,
                              GridLayout.LayoutParams params) {
        // UNSPECIFIED specs give the child's natural size to compare with the cell.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        if (itemWidth > 0 || itemHeight > 0) {
            // Width changes when it is 0, wrap_content, or natural width plus margins differs from
            // the cell; e.g. a 120 px cell with 5 px margins on each side sets width 110.
            if (itemWidth > 0 && (params.width == 0
                    || params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    || (view.getMeasuredWidth() + params.leftMargin + params.rightMargin != itemWidth))) {
                params.width = itemWidth - params.leftMargin - params.rightMargin;
            }
            if (itemHeight > 0 && (params.height == 0
                    || params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    || (view.getMeasuredHeight() + params.topMargin + params.bottomMargin != itemHeight))) {
                params.height = itemHeight - params.topMargin - params.bottomMargin;
            }
            // The posted run calls requestLayout so the changed params take effect.
            view.postInvalidate();
            post(this);
        }
    }

    private View getConvertView() {
        View view = null;
        if (!views.isEmpty()) {
            view = views.iterator().next();
            views.remove(view);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null && adapter != null) {
            int position = indexOfChild(v);
            onItemClickListener.onItemClick(this, v, position,
                    adapter.getItemId(position));
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Builds once right away for the new adapter, or clears the children when it is null.
        observer.onChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        void onItemClick(GridViewLayout parent, View view, int position,
                         long id);

    }

}
