/*
 * Adds rubber-band over-scrolling, a pinned group title, an inline empty view and a centred
 * progress spinner to an expandable list. The gesture callback onScroll turns drags past either
 * end into a damped offset in scrollY and applies it through onOverScrolled. On release,
 * onMotionUp starts mScroller back to zero, and computeScroll replays its frames through the same
 * path. Each applied offset and each list scroll runs the list-scroll onScroll, which creates the
 * floating groupTitle in the parent, rebinds it to the group under the blank header and slides it
 * up as the next group arrives. A DataSetObserver on the adapter adds or removes the empty view as
 * a header and resets the title's group.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsExpandableListAdapter;
import com.obtazo.library.interfaces.BlankHeadInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;

/**
 * The view is its own gesture and list-scroll listener; a listener set from outside is kept in
 * onScrollListener and called after this class's own handling.
 */
public class OverScrollExpandableListView extends ExpandableListView implements
        GestureDetector.OnGestureListener, BlankHeadInterface, ListSaveInstanceStateInterface,
        AbsListView.OnScrollListener {

    /**
     * Finger travel is divided by this, so a 30 px drag past an edge moves the content 10 px; it
     * is also the offset beyond which the parent may no longer intercept touches.
     */
    private static final short SPEED = 3;// 越界拖动的阻尼系数
    /**
     * setAdapter casts to this type, so any other ExpandableListAdapter throws ClassCastException.
     */
    private AbsExpandableListAdapter<?, ?> adapter;
    /**
     * Over-scroll offset in pixels, kept apart from the view's own scroll: negative when pulled
     * down past the top, positive when pushed up past the bottom, 0 at rest.
     */
    protected float scrollY;
    protected OverScroller mScroller; // used for scroll only
    protected MyProgressBar progressBar;
    /**
     * Applied as top padding of blankHeader, as the title's top margin and as the offset used by
     * setSelectedGroup.
     */
    protected int blankHeaderHeight;
    protected int blankFooterHeight;
    private GestureDetector gestureDetector;
    protected AbsListView.OnScrollListener onScrollListener;
    /**
     * True while emptyView is attached as a header; guards against adding or removing it twice.
     */
    protected boolean isEmptyViewShown;
    private View emptyView;
    /**
     * True from a down event until the matching up or cancel.
     */
    protected boolean inTouch;
    /**
     * Lets the tap and press cancelling in onTouchEvent run once per gesture, on its first
     * over-scroll move.
     */
    private boolean moved;
    /**
     * Floating group row created on demand in onScroll and added to the parent right after this
     * list, so it draws over the list.
     */
    private View groupTitle;
    /**
     * Group currently bound to groupTitle; -1 means none, which forces a rebind on the next scroll
     * pass.
     */
    protected int lastPosition = -1;
    private View blankHeader;
    private View blankFooter;
    protected OnGroupChangedListener onGroupChangedListener;

    /**
     * Each constructor ends in init; the one without attributes skips reading the styled height.
     */
    public OverScrollExpandableListView(Context context) {
        super(context);
        init(null);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setFadingEdgeLength(0);
        // A zero cache colour hint gives rows a transparent background while they scroll.
        setCacheColorHint(0x00000000);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        // Null indicators remove the default expand arrows from group and child rows.
        setGroupIndicator(null);
        setChildIndicator(null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // KITKAT以下使用透明的selector
            setSelector(R.color.transparent);
        } else {
            // On newer releases the selector is drawn over rows instead of being replaced.
            setDrawSelectorOnTop(true);
        }
        // Registered on super because setOnScrollListener here only stores the outside listener.
        super.setOnScrollListener(this);
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.OverScrollListView);
            // Height of the blank band at the top, in pixels; 0 when the attribute is absent.
            blankHeaderHeight = array.getDimensionPixelSize(R.styleable.OverScrollListView_blankHeadHeight, 0);
            array.recycle();
        }
        // Added in init so it is the first header; emptyView and other headers follow it.
        blankHeader = new FrameLayout(getContext());
        addHeaderView(blankHeader);
        if (blankHeaderHeight > 0) {
            blankHeader.setPadding(0, blankHeaderHeight, 0, 0);
        }

    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Routes every adapter through the typed overload so the observer is moved across.
        setAdapter((AbsExpandableListAdapter<?, ?>) adapter);
    }

    private void setAdapter(AbsExpandableListAdapter<?, ?> adapter) {
        if (getAbsAdapter() != null) {
            // Detaches the observer from the previous adapter so its changes no longer toggle the
            // empty view.
            getAbsAdapter().unregisterDataSetObserver(observer);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        this.adapter = adapter;
        // The field is set before super so observer callbacks fired during super.setAdapter see
        // the new adapter.
        super.setAdapter(adapter);
    }

    public AbsExpandableListAdapter<?, ?> getAbsAdapter() {
        return adapter;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only stored; the base list keeps this view as its scroll listener.
        this.onScrollListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Nothing to pin without an adapter or rows, and the outside listener is not called in
        // this case.
        if (adapter == null || totalItemCount == 0) {
            return;
        }

        // Counts leading rows whose bottom lies within the blank band plus the over-scroll offset.
        // Example: blank height 100 and scrollY 0, with child bottoms 100 and 160, give head 1,
        // because 100 < 100 fails but 100 < 160 holds.
        int head = 0;
        float temp_scrollY = scrollY + blankHeaderHeight;
        // 跳过被顶部空白区域遮住的item
        for (; head < visibleItemCount; head++) {
            View view2 = getChildAt(head);
            if (temp_scrollY < view2.getBottom()) {
                break;
            }
        }
        firstVisibleItem += head;
        visibleItemCount -= head;
        // Group of the first row below the blank band; header and footer rows give -1.
        int packedPositionGroup = getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));

        // 第一组没有数据,或者未展开
        if ((packedPositionGroup == 0 && firstVisibleItem - getHeaderViewsCount() == 0
                && getChildAt(firstVisibleItem) != null && getChildAt(firstVisibleItem).getTop()
                + scrollY == blankHeaderHeight)
                || (packedPositionGroup < 0 && (visibleItemCount > 0 && head == 0
                || visibleItemCount > 1 && head > 0))) {
            if (groupTitle != null && groupTitle.getVisibility() == VISIBLE) {
                groupTitle.setVisibility(GONE);
            }
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            return;
        } else if (visibleItemCount > 1 && getPositionChild(firstVisibleItem) == -1 && getPositionChild(firstVisibleItem + 1) == -1) {
            // 所有item都折叠,全部显示为组
            if (groupTitle != null
                    && (visibleItemCount > 0 && head == 0 || visibleItemCount > 1 && head > 0)
                    && groupTitle.getVisibility() == VISIBLE) {
                groupTitle.setVisibility(GONE);
            }
        } else if (visibleItemCount > 0) {
            if (groupTitle != null && groupTitle.getVisibility() != VISIBLE) {
                groupTitle.setVisibility(VISIBLE);
            }
            // Rebinds only when the group changes, so repeated scroll passes within one group
            // reuse the bound view.
            if (packedPositionGroup != -1 && lastPosition != packedPositionGroup) {
                lastPosition = packedPositionGroup;
                if (groupTitle == null) {
                    // With groupTitle null the adapter is asked for a new group view; the list's
                    // parent must be a ViewGroup for the insert.
                    groupTitle = changeGroupTitle(lastPosition);// 获取新的子View
                    ViewGroup parent = (ViewGroup) getParent();
                    int index = parent.indexOfChild(this) + 1;
                    parent.addView(groupTitle, index);
                    // In a RelativeLayout the title is aligned to this list's top, left and right
                    // edges and pushed down by the blank height; a view with id titleLay is then
                    // raised so it stays above the title.
                    if (parent instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams.addRule(RelativeLayout.ALIGN_TOP, getId());
                        lParams.addRule(RelativeLayout.ALIGN_LEFT, getId());
                        lParams.addRule(RelativeLayout.ALIGN_RIGHT, getId());
                        lParams.topMargin = blankHeaderHeight;
                        groupTitle.setLayoutParams(lParams);
                        View titleLay = ((RelativeLayout) getParent())
                                .findViewById(R.id.titleLay);
                        if (titleLay != null) {
                            titleLay.bringToFront();
                        }
                    } else {
                        // Other parents get plain margin params, so where the title lands depends
                        // on that parent.
                        MarginLayoutParams lParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParams.topMargin = blankHeaderHeight;
                        groupTitle.setLayoutParams(lParams);
                    }
                } else {
                    // The returned view is discarded here, so the adapter's getGroupView must
                    // rebind the passed convertView in place for the title to change.
                    changeGroupTitle(lastPosition);
                }
            }

            if (groupTitle != null) {
                View nextView = null;
                // The last group has no following group row, so its title is never pushed.
                if (packedPositionGroup < adapter.getGroupCount() - 1) {
                    // 下一组的折叠view
                    nextView = getChildAt(getFlatListPosition(getPackedPositionForGroup(packedPositionGroup + 1)) - firstVisibleItem + head);
                }

                if (nextView != null) {
                    // Distance from the next group's top to the blank band's lower edge. Example:
                    // top 130, scroll 0 and blank 100 give 30; with a 50 px title, tempY is -20
                    // and the title slides up 20 px so its bottom meets the next group.
                    int gap = nextView.getTop() - getScrollY() - blankHeaderHeight;
                    // 组的高度小于组title的高度时，既nextView刚离开
                    if (gap < groupTitle.getHeight()) {
                        // 底部被遮住
                        if (gap <= 0) {
                            // 下一个view已回到原位,不在跟组的title出现遮挡
                            if (groupTitle.getTop() != blankHeaderHeight) {
                                // The next group now occupies the title slot, so the title is
                                // rebound to the group found above and its slide is reset.
                                changeGroupTitle(packedPositionGroup);
                                scrollGroupTitle(0);
                            }
                        } else {
                            int tempY = gap - groupTitle.getHeight();
                            // 组刚从顶部滚动，显示是title发生y变化，且title即将改变这种情况
                            if (getScrollY() > 0 && groupTitle.getScrollY() == 0 && tempY != blankHeaderHeight) {
                                changeGroupTitle(packedPositionGroup);
                            }
                            scrollGroupTitle(tempY);
                        }
                    } else {
                        scrollGroupTitle(0);
                    }

                } else {
                    scrollGroupTitle(0);
                }
            }
        }
        // The outside listener receives the positions moved past the rows under the blank band.
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private int getPositionChild(int firstVisibleItem) {
        // Gives -1 for group rows as well as for header and footer rows.
        return ExpandableListView.getPackedPositionChild(getExpandableListPosition(firstVisibleItem));
    }

    /**
     * 更新GroupTitle内容
     */
    private View changeGroupTitle(int packedPositionGroup) {
        View view = null;
        // An index at or past the group count returns null with no callback.
        if (packedPositionGroup < adapter.getGroupCount()) {
            // 只有第一次创建view时，不用回调，其余情况触发回调
            if (onGroupChangedListener != null && (groupTitle != null || packedPositionGroup != 0)) {
                onGroupChangedListener.onGroupdChange(this, packedPositionGroup);
            }
            view = adapter.getGroupView(packedPositionGroup, true, groupTitle, this);
        }
        return view;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (adapter != null) {
            // Fling and finger scrolling pause the adapter's image loading; idle resumes it for
            // the rows now visible.
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_FLING:
                    // 惯性滑
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // 滚动停止
                    adapter.unlockloadingImageThread(getFirstVisiblePosition(),
                            getLastVisiblePosition());
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // 触屏
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
            }
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }


    private void scrollGroupTitle(int scrollY) {
        // Negative values lift the title above its laid-out place; 0 returns it to the band's
        // edge.
        if (groupTitle.getTranslationY() != (float) scrollY) {
            groupTitle.setTranslationY(scrollY);
        }
    }

    public void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(getContext());
            // Registered once with the bar; each layout centres it in the area between the blank
            // bands.
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Subtraction binds before the shift. Example: height 1800, header
                            // 200, footer 100 and bar 100 give (1800 - 200 - 100 - 100) >> 1 =
                            // 700, plus 200 = 900.
                            int left = getWidth() - progressBar.getWidth() >> 1;
                            int top = (getHeight() - getBlankHeaderHeight()
                                    - getBlankFooterHeight() - progressBar.getHeight() >> 1)
                                    + getBlankHeaderHeight();
                            progressBar.setLeft(left);
                            progressBar.setTop(top);
                        }
                    });
        }
        // Lifts the no-draw flag so draw runs and can paint the bar.
        setWillNotDraw(false);
        progressBar.startAnimation();
        postInvalidate();
        // The spinner replaces the empty view while loading.
        hideEmptyView();
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.stopAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The bar is drawn at the current view scroll so it stays put while content over-scrolls;
        // invalidating each frame keeps it animating until stopped.
        if (progressBar != null && progressBar.isStart()) {
            progressBar.draw(canvas, 0, getScrollY());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the empty view filling the area between the blank bands. Example: h 1800, header
        // 200 and footer 100 give a 1500 px empty view.
        if (emptyView != null) {
            if (emptyView.getLayoutParams() == null) {
                emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h
                        - blankHeaderHeight - blankFooterHeight));
            } else {
                LayoutParams params = (LayoutParams) emptyView.getLayoutParams();
                params.height = h - blankHeaderHeight - blankFooterHeight;
                emptyView.requestLayout();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                inTouch = false;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                inTouch = true;
                moved = false;
                break;
            }
        }
        // 回弹动画进行中时拦截所有事件
        boolean intercepted = true;
        if (mScroller.isFinished()) {
            intercepted = super.onInterceptTouchEvent(event);
            if (!intercepted) {
                onTouchEvent(event);
            }
        }
        return intercepted;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs first so an over-scroll drag is already applied before the move or up handling
        // below.
        boolean handler = gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                inTouch = true;
                moved = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                inTouch = false;
                if (scrollY != 0f) {
                    // Releasing an over-scrolled list starts the spring back to zero.
                    onMotionUp((int) scrollY);
                    invalidate();
                }
                // 允许父View重新拦截touch事件
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (handler) {
                    onMotionMove();
                    // On the first over-scroll move, reflection clears AbsListView's pending tap
                    // and long-press runnables and sets its touch mode, so the drag cannot end in
                    // a click. A missing field is printed and skips the rest of the try; the
                    // pressed-child loop still runs.
                    if (!moved) {
                        moved = true;
                        try {
                            // 移除mPendingCheckForTap监听
                            Field field = AbsListView.class.getDeclaredField("mPendingCheckForTap");
                            field.setAccessible(true);
                            removeCallbacks((Runnable) field.get(this));
                            // 移除mPendingCheckForLongPress监听
                            field = AbsListView.class.getDeclaredField("mPendingCheckForLongPress");
                            field.setAccessible(true);
                            removeCallbacks((Runnable) field.get(this));
                            // 设置mTouchMode状态为TOUCH_MODE_OVERSCROLL
                            field = AbsListView.class.getDeclaredField("mTouchMode");
                            field.setAccessible(true);
                            field.set(this, 5);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        int count = getChildCount();
                        // Only the first pressed child is released.
                        for (int i = 0; i < count; i++) {
                            View child = getChildAt(i);
                            if (child.isPressed()) {
                                // 取消子View的按下状态
                                child.setPressed(false);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
        // While the content is offset, the base list gets no events, so its own scrolling does not
        // compete with the drag; the event counts as handled.
        boolean result = scrollY == 0f ? super.onTouchEvent(event) : true;
        return result;
    }

    // 越界拖动时回调，供子类处理
    protected void onMotionMove() {
    }

    protected void onMotionUp(int scrollY) {
        // Animates from the current offset back to 0 over 400 ms. Example: scrollY -90 scrolls by
        // +90.
        mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's value and schedules the next until it finishes;
        // applying also repositions the pinned title.
        if (mScroller.computeScrollOffset()) {
            scrollY = mScroller.getCurrY();
            onOverScrolled(0, (int) scrollY, false, false);
            postInvalidate();
        }
    }

    @Override
    public void addHeaderView(View v) {
        // Headers added without data are not selectable.
        addHeaderView(v, null, false);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        boolean containsEmptyView = false;
        // Moves the empty view after the new header so it remains the last header; it is re-added
        // with the new header's data and selectable flag.
        if (emptyView != null && isEmptyViewShown) {
            removeHeaderView(emptyView);
            containsEmptyView = true;
        }
        super.addHeaderView(v, data, isSelectable);
        if (containsEmptyView) {
            super.addHeaderView(emptyView, data, isSelectable);
        }
    }

    @Override
    public void addFooterView(View v) {
        // Footers added without data are not selectable.
        addFooterView(v, null, false);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean handler = false;
        boolean isAtTop = isAtTop();
        boolean isAtBottom = isAtBottom();
        handler = true;
        // When the content fits on one screen, both ends apply and the offset moves freely in
        // either direction.
        if (isAtTop && isAtBottom) {
            // 正好一屏
            scrollY += distanceY / SPEED;
        } else if ((isAtTop && distanceY < 0) || scrollY < 0) {
            scrollY += distanceY / SPEED;
            if (scrollY > 0) {
                scrollY = 0;
            }
        } else if ((isAtBottom && distanceY > 0) || scrollY > 0) {
            scrollY += distanceY / SPEED;
            if (scrollY < 0) {
                scrollY = 0;
            }
        } else {
            // Not at an edge and not offset, so the list scrolls normally.
            handler = false;
        }
        if (handler) {
            // A new drag takes over from any running spring back.
            mScroller.abortAnimation();
            onOverScrolled(0, (int) scrollY, false, false);
            // 使listView在滚动的时候不接受来自父View的touch事件(onScroll)
            if (Math.abs(scrollY) > SPEED && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return handler;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // 中断滚动
        mScroller.abortAnimation();
        // Returning false lets the base list handle the down event.
        return false;
    }

    protected final boolean isAtTop() {
        // True only when the first row is visible and not above the top padding; an empty list is
        // never at the top.
        final boolean result = getChildCount() > 0 && getFirstVisiblePosition() == 0
                && getChildAt(0).getTop() - getPaddingTop() >= 0;
        return result;
    }

    protected final boolean isAtBottom() {
        // True only when the last row is visible and its bottom plus the bottom padding fits in
        // the view height.
        final boolean result = getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() <= getHeight();
        return result;
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Resetting forces the next scroll pass to rebind the title, even when the group
            // number is unchanged.
            lastPosition = -1;
            if (adapter == null || adapter.isEmpty()) {
                showEmptyView();
                if (groupTitle != null && groupTitle.getVisibility() == VISIBLE) {
                    groupTitle.setVisibility(GONE);
                }
            } else {
                // Resumes image loading for the rows now visible and removes the empty view.
                adapter.unlockloadingImageThread(getFirstVisiblePosition(),
                        getLastVisiblePosition());
                hideEmptyView();
            }
        }
    };

    @Override
    public void setVisibility(int visibility) {
        // The title lives in the parent, not in the list, so its visibility is mirrored here.
        super.setVisibility(visibility);
        if (groupTitle != null) {
            groupTitle.setVisibility(visibility);
        }
    }

    @Override
    public final void setSelectedGroup(int groupPosition) {
        // Places the group row just below the blank band rather than at the view's top.
        long packedPosition = getPackedPositionForGroup(groupPosition);
        setSelectionFromTop(getFlatListPosition(packedPosition), blankHeaderHeight);
    }


    @Override
    public final int getBlankHeaderHeight() {
        return blankHeaderHeight;
    }

    @Override
    public final void setBlankHeaderHeight(int blankHeaderHeight) {
        // Changes the blank band through padding; blankHeader is created in init, before any call
        // here.
        this.blankHeaderHeight = blankHeaderHeight;
        if (blankHeader != null) {
            blankHeader.setPadding(0, blankHeaderHeight, 0, 0);
        }
    }

    public final int getBlankFooterHeight() {
        return blankFooterHeight;
    }

    public final void setBlankFooterHeight(int blankFooterHeight) {
        this.blankFooterHeight = blankFooterHeight;
        // Created and added on the first call; later calls only change its top padding, which sets
        // the band's height.
        if (blankFooter == null) {
            blankFooter = new FrameLayout(getContext());
            addFooterView(blankFooter);
        }
        blankFooter.setPadding(0, blankFooterHeight, 0, 0);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Re-runs the list-scroll callback with current positions so the pinned title follows the
        // offset.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
    }

    private void showEmptyView() {
        // Only when not already shown; existing layout params are kept as they are.
        if (emptyView != null && !isEmptyViewShown) {
            if (emptyView.getLayoutParams() == null) {
                // Before the first layout the height is 0, so sizing waits for a pre-draw with a
                // real height; returning false drops that frame so the new params apply before
                // drawing.
                if (getHeight() == 0) {
                    getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    if (getHeight() != 0) {
                                        getViewTreeObserver().removeOnPreDrawListener(this);
                                        emptyView.setLayoutParams(new LayoutParams(
                                                LayoutParams.MATCH_PARENT, getHeight()
                                                - blankHeaderHeight - blankFooterHeight));
                                        return false;
                                    }
                                    return true;
                                }
                            });
                } else {
                    emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            getHeight() - blankHeaderHeight - blankFooterHeight));
                }
            }
            // Goes through the header override, which keeps it last among the headers.
            addHeaderView(emptyView);
            isEmptyViewShown = true;
        }
    }

    private void hideEmptyView() {
        if (emptyView != null && isEmptyViewShown) {
            removeHeaderView(emptyView);
            isEmptyViewShown = false;
        }
    }

    @Override
    public void setEmptyView(View emptyView) {
        hideEmptyView();
        this.emptyView = emptyView;
        if (adapter == null || adapter.isEmpty()) {
            showEmptyView();
        }
    }

    @Override
    public View getEmptyView() {
        return emptyView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Called from changeGroupTitle when the pinned title switches group, but not when the title is
     * first created for group 0.
     */
    public interface OnGroupChangedListener {
        public void onGroupdChange(OverScrollExpandableListView expandableListView,
                                   int groupPosition);
    }

    public void setOnGroupChangedListener(OnGroupChangedListener onGroupChangedListener) {
        this.onGroupChangedListener = onGroupChangedListener;
    }
}
