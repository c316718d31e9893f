/*
 * Wraps one AbsListView or ScrollView in a RelativeLayout and takes every touch event itself.
 * Vertical drags past the content's top or bottom move the whole layout with damping, and a pull
 * down past the header height can start a refresh callback. Touches go through onTouchEvent to a
 * GestureDetector whose onScroll accumulates scrollY; when it consumes the event the layout
 * scrolls by scrollY, otherwise the event is forwarded to the child. Moves update the header state
 * and arrow flip, and up or cancel either springs back through the Scroller or enters the
 * refreshing state, which lasts until refreshComplete. The header sits above the visible area
 * because of a negative top padding, which is taken off while refreshing and put back afterwards.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.util.ViewUtil;
import com.obtazo.library.widget.progress.MyProgressBar;

/**
 * 动态拉动刷新效果Layout实现<br>
 * 用于作为listview或者scrollview的容器,加入过度拉伸效果
 *
 */
public class ReFreshOverScrollView extends RelativeLayout implements GestureDetector.OnGestureListener,Refreshable {

    /**
     * At most one of these is set, by onFinishInflate or setContentView; the edge checks, touch
     * forwarding and height fixes all test listView first.
     */
    protected AbsListView listView;
    protected ScrollView scrollView;

    private GestureDetector gestureDetector;
    protected Scroller mScroller;
    /**
     * Damped drag offset applied with scrollTo: negative means pulled down at the top so the
     * header shows, positive means pushed up at the bottom, 0 means at rest.
     */
    protected float scrollY;

    /**
     * Drag divisor: a 30px finger move changes scrollY by 10px.
     */
    protected static final short SPEED = 3;


    /**
     * Header cycle: PULL_TO_REFRESH to RELEASE_TO_REFRESH once dragged past the header height,
     * then REFRESHING on release when a listener is set, then back to PULL_TO_REFRESH in
     * refreshComplete.
     */
    protected static final int STATE_PULL_TO_REFRESH = 0x02;
    protected static final int STATE_RELEASE_TO_REFRESH = 0x03;
    protected static final int STATE_REFRESHING = 0x04;
    protected int mHeaderState = STATE_PULL_TO_REFRESH;

    protected RotateAnimation mFlipAnimation;
    protected RotateAnimation mReverseFlipAnimation;

    protected View mHeaderView;
    private ImageView mHeaderImageView;
    private ProgressBar mHeaderProgressBar;
    /**
     * Measured once in addHeaderView; it is both the pull threshold and the padding shift used to
     * hide or show the header.
     */
    private int mHeaderViewHeight;

    protected MyProgressBar progressBar;

    /**
     * When false, moves never flip the header and release only springs back.
     */
    protected boolean freshable = true;

    private OnRefreshListener mOnRefreshListener;

    public ReFreshOverScrollView(Context context) {
        super(context);
        init();
    }

    public ReFreshOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The two rotations turn the arrow between 0 and -180 degrees about its centre; setFillAfter
     * keeps the end angle after the animation stops.
     */
    private void init() {
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        // Inflated with this as parent only for layout params; it is added as a child later by
        // addHeaderView.
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.widget_refresh_header, this, false);
        mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
    }

    @Override
    protected void onAttachedToWindow() {
        // Created on attach and cleared on detach, so touch handling and computeScroll rely on the
        // view being attached.
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new Scroller(getContext());
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        gestureDetector = null;
        mScroller = null;
        super.onDetachedFromWindow();
    }

    /**
     * Measures the header before layout so its height is known for the padding shift, and puts it
     * at index 0 so it sits above the content.
     */
    private void addHeaderView() {
        ViewUtil.measureViewHeight(mHeaderView);
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        addView(mHeaderView, 0);
    }

    public void setHeaderViewBackgroundResource(int resid) {
        mHeaderView.setBackgroundResource(resid);
    }

    /**
     * True when the list shows position 0 with its first child at the top padding, or the
     * ScrollView has scroll 0; an empty list counts as at top, and no content at all counts as not
     * at top.
     */
    private boolean isAtTop() {
        boolean result = true;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                if (listView.getFirstVisiblePosition() != 0
                        || listView.getChildAt(0).getTop()
                        - listView.getPaddingTop() != 0)
                    result = false;
            }
        } else if (scrollView != null && scrollView.getChildCount() > 0) {
            if (scrollView.getScrollY() != 0)
                result = false;
        } else
            result = false;
        return result;
    }

    /**
     * True when the list shows its last item with the last child's bottom plus padding within the
     * list height, or when the ScrollView is scrolled to its end; a ScrollView child no taller
     * than this layout counts as at bottom.
     */
    private boolean isAtBottom() {
        boolean result = true;
        if (listView != null) {
            if (listView.getChildCount() > 0) {
                if (listView.getLastVisiblePosition() != listView.getCount() - 1 || listView.getChildAt(listView.getChildCount() - 1).getBottom() + listView.getPaddingBottom() > listView.getHeight())
                    result = false;
            }
        } else if (scrollView != null && scrollView.getChildCount() > 0) {
            // Both must hold to leave the bottom, so short content always counts as at bottom.
            if (scrollView.getScrollY() + scrollView.getHeight() != scrollView.getChildAt(0).getHeight() && scrollView.getChildAt(0).getHeight() > getHeight())
                result = false;
        } else result = false;
        return result;
    }

    /**
     * Takes the first XML child as the content if it is a list or ScrollView and no content was
     * set in code.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0 && listView == null && scrollView == null) {
            View view = getChildAt(0);
            if (view instanceof AbsListView) {
                listView = (AbsListView) view;
                setTotalHeight();
            } else if (view instanceof ScrollView) {
                scrollView = (ScrollView) view;
                setTotalHeight();
            }
        }
    }

    /**
     * Other view types are ignored and not added.
     */
    public void setContentView(View view) {
        if (view instanceof AbsListView) {
            listView = (AbsListView) view;
        } else if (view instanceof ScrollView) {
            scrollView = (ScrollView) view;
        } else {
            return;
        }
        addView(view);
        setTotalHeight();
    }

    /**
     * Runs its body only while mHeaderViewHeight is still 0. The top padding is lowered by the
     * header height so the header lies above the visible area, and the content is placed below the
     * header at full size.
     */
    protected void setTotalHeight() {
        if (mHeaderViewHeight == 0) {
            addHeaderView();
            setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight,
                    getPaddingRight(), getPaddingBottom());
            final View view;
            if (listView != null) {
                view = listView;
            } else if (scrollView != null) {
                view = scrollView;
            } else return;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, mHeaderView.getId());
            view.setLayoutParams(params);
            final View contentView = view;
            // 此处基于view树并非绘制完毕,使用布局绘制时间暂时阻止绘制,更改view高等信息,优化绘制.
            contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Removed at once so the height fix runs only on the first pre-draw.
                    contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                    RelativeLayout.LayoutParams params = (LayoutParams) contentView
                            .getLayoutParams();
                    params.height = getHeight();
                    contentView.requestLayout();
                    // Returning false cancels this draw pass so the frame is redrawn after the new
                    // layout.
                    return false;
                }
            });
        }
    }

    /**
     * Keeps the content as tall as this layout on later size changes; the first size (oldh 0) is
     * handled by the pre-draw listener in setTotalHeight.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0 && oldh > 0) {
            final View view;
            if (listView != null) {
                view = listView;
            } else if (scrollView != null) {
                view = scrollView;
            } else return;
            view.getLayoutParams().height = getHeight();
            view.requestLayout();
        }

    }

    public void setFreshable(boolean freshable) {
        this.freshable = freshable;
    }

    /**
     * Drops the content references and all children, including the header.
     */
    public void onDestory() {
        scrollView = null;
        listView = null;
        gestureDetector = null;
        removeAllViews();
    }

    /**
     * Every event reaches onTouchEvent, which forwards it to the content itself when there is no
     * overscroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onScroll returned true, so scrollY changed and the layout follows it.
        if (gestureDetector.onTouchEvent(event)) {
            scrollTo(0, (int) scrollY);
        } else if (getScrollY() == 0) {
            if (scrollView != null)
                scrollView.dispatchTouchEvent(event);
            else if (listView != null) {
                listView.setClickable(true);
                try {
                    listView.dispatchTouchEvent(event);
                } catch (Exception e) {
                }
            }
        } else {
            // Overscrolled: a synthetic ACTION_UP ends the list's pending press so it does not
            // fire a click; the clickable flag makes this happen once per overscroll.
            if (listView != null && listView.isClickable()) {
                listView.setClickable(false);
                MotionEvent event2 = MotionEvent.obtain(event);
                event2.setAction(MotionEvent.ACTION_UP);
                try {
                    listView.dispatchTouchEvent(event2);
                } catch (Exception e) {
                }
                event2.recycle();
            } else if (scrollView != null) {
                scrollView.setPressed(false);
            }
        }
        // The header state is checked on every move, and release handling runs on every up or
        // cancel, whichever branch above ran.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                onActionMove();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onActionUp();
                break;
        }
        return true;
    }

    protected void onActionMove() {
        if (freshable) {
            headerPrepareToRefresh();
        }
    }

    /**
     * Each frame of a running Scroller animation moves the layout and asks for the next frame.
     */
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * With scrollY 0 nothing moves. A release past the header while refresh is enabled keeps the
     * header shown; any other release springs back to 0 over 400ms.
     */
    protected void onActionUp() {
        if (scrollY != 0) {
            if (freshable && scrollY < 0 && headerRefreshing()) {
                // Adding the header height back to the top padding pushes the content down by that
                // much, so the animation starts that much higher to keep the view still: with
                // header 60 and scrollY -90 it scrolls from -30 to 0.
                setPadding(getPaddingLeft(), getPaddingTop() + mHeaderViewHeight, getPaddingRight(), getPaddingBottom());
                mScroller.startScroll(0, (int) scrollY + mHeaderViewHeight, 0, (int) -scrollY - mHeaderViewHeight, 400);
            } else {
                mScroller.startScroll(0, (int) scrollY, 0, (int) -scrollY, 400);
            }
            invalidate();
            // Resets the drag so the next gesture starts from rest; the Scroller now owns the
            // visual position.
            scrollY = 0;
        }
    }

    /**
     * Uses the applied scroll, not scrollY; reaching -mHeaderViewHeight flips the arrow once, and
     * dragging back above it reverses the flip once.
     */
    private void headerPrepareToRefresh() {
        if (mHeaderView != null) {
            if (getScrollY() <= -mHeaderViewHeight) {
                if (mHeaderState == STATE_PULL_TO_REFRESH) {
                    mHeaderImageView.startAnimation(mFlipAnimation);
                    mHeaderState = STATE_RELEASE_TO_REFRESH;
                }
            } else {
                if (mHeaderState == STATE_RELEASE_TO_REFRESH) {
                    mHeaderImageView.startAnimation(mReverseFlipAnimation);
                    mHeaderState = STATE_PULL_TO_REFRESH;
                }
            }
        }
    }

    /**
     * Starts a refresh only from RELEASE_TO_REFRESH and only with a listener; without one the
     * state stays and onActionUp springs back.
     */
    private boolean headerRefreshing() {
        boolean result = false;
        if (mHeaderView != null) {
            if (mHeaderState == STATE_RELEASE_TO_REFRESH) {
                if (mOnRefreshListener != null) {
                    mHeaderState = STATE_REFRESHING;
                    mHeaderImageView.clearAnimation();
                    mHeaderImageView.setVisibility(View.INVISIBLE);
                    mHeaderProgressBar.setVisibility(View.VISIBLE);
                    mOnRefreshListener.onHeaderRefresh(this);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Undoes the refresh layout: padding shifts the header out of view again, and the scroll from
     * -mHeaderViewHeight to 0 makes it slide up instead of jumping. Returns false when no refresh
     * is running.
     */
    private boolean onHeaderRefreshComplete() {
        boolean result = false;
        if (mHeaderState == STATE_REFRESHING) {
            setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight,
                    getPaddingRight(), getPaddingBottom());
            mHeaderImageView.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            mHeaderState = STATE_PULL_TO_REFRESH;
            if (mScroller != null)
                mScroller.startScroll(0, -mHeaderViewHeight, 0, mHeaderViewHeight, 400);
            invalidate();
            result = true;
        }
        return result;
    }


    @Override
    public boolean refreshComplete() {
        return onHeaderRefreshComplete();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * distanceY is positive when the finger moves up. Content that fits fully moves either way; at
     * the top only a pull down or an existing pull-down offset is taken, at the bottom only the
     * reverse; anything else returns false so the content scrolls itself.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean isAtTop = isAtTop();
        boolean isAtBottom = isAtBottom();
        if (isAtTop && isAtBottom) {
            scrollY += distanceY / SPEED;
        } else if (isAtTop && (distanceY < 0 || scrollY < 0)) {
            // Clamps to 0 so a push back up cannot carry a top overscroll past rest into a bottom
            // overscroll: scrollY -6 with distanceY 30 gives 0, not 4.
            if (scrollY < 0 && scrollY + distanceY / SPEED > 0)
                scrollY = 0;
            else
                scrollY += distanceY / SPEED;
        } else if (isAtBottom && (distanceY > 0 || scrollY > 0)) {
            // Same clamp for the bottom: an upward overscroll cannot turn into a pull down within
            // one step.
            if (scrollY > 0 && scrollY + distanceY / SPEED < 0)
                scrollY = 0;
            else
                scrollY += distanceY / SPEED;
        } else
            return false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener mOnRefreshListener) {
        this.mOnRefreshListener = mOnRefreshListener;
    }

    public AbsListView getListView() {
        return listView;
    }

    @Override
    public AdapterInterface<?> getAbsAdapter() {
        return null;
    }

    /**
     * The bar is created once and centred after the next layout; the shift halves the gap, as in
     * (1080 - 200) >> 1 = 440.
     */
    public void showProgress() {
        if (progressBar == null) {
            progressBar = new MyProgressBar(getContext());
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int left = ReFreshOverScrollView.this.getWidth() - progressBar.getWidth() >> 1;
                    int top = ReFreshOverScrollView.this.getHeight() - progressBar.getHeight() >> 1;
                    progressBar.setLeft(left);
                    progressBar.setTop(top);
                }
            });
        }
        // Lets draw run for this layout so the overridden draw can paint the bar.
        setWillNotDraw(false);
        progressBar.startAnimation();
        postInvalidate();
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.stopAnimation();
        }
    }

    /**
     * Paints the bar offset by the current scroll so it stays in view while the layout is pulled,
     * and invalidates again to animate it while it runs.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (progressBar != null && progressBar.isStart()) {
            progressBar.draw(canvas, 0, getScrollY());
            invalidate();
        }
    }
}
