/*
 * A GridView that lets the user pull its content past the top or bottom edge at a third of finger
 * speed, then springs it back when the finger is released. Every touch event goes both to the
 * GridView and to a GestureDetector. The detector's onScroll builds up scrollY and applies it
 * through onOverScrolled. On release, onMotionUp starts an OverScroller animation that
 * computeScroll steps each frame until the offset is back at zero. The view registers itself as
 * the superclass scroll listener and passes calls on to any external listener. Scroll state and
 * data changes also lock or unlock image loading in an AbsAdapter.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;

/**
 * 支持下拉的GridView
 */
public class OverScrollGridView extends GridView implements GestureDetector.OnGestureListener,
		AbsListView.OnScrollListener {
	/**
	 * Divisor applied to finger distance while over-scrolled, so a 30px drag moves the content
	 * 10px; it is also the offset threshold in onScroll past which the parent may no longer
	 * intercept.
	 */
	private static final short SPEED = 3;
	private GestureDetector gestureDetector;
	protected OverScroller mScroller;
	/**
	 * 是否在触屏
	 */
	protected boolean inTouch;
	/**
	 * Set on the first move consumed as over-scroll since the last down, so tap cancellation and
	 * press clearing run once per gesture.
	 */
	protected boolean moved;
	/**
	 * y轴滚动的距离
	 */
	protected float scrollY;
	/**
	 * 是否在滚动状态变化时控制适配器的图片加载，默认为true
	 */
	protected boolean needParentOnScrollListener = true;
	/**
	 * Last state reported to onScrollStateChanged, returned by getScrollState.
	 */
	private int scrollState;
	private OverScrollListView.OnSingleTapUpListener onSingleTapUpListener;
	private OverScrollListView.OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;
	protected MyProgressBar progressBar;
	private AbsAdapter<?> adapter;
	/**
	 * Handles to private AbsListView fields. If the lookup in init fails, the error is printed and
	 * each later use fails inside its own try block.
	 */
	private Field mPendingCheckForTap;
	private Field mPendingCheckForLongPress;
	private Field mTouchMode;
	/**
	 * Called from onSingleTapUp, because setOnClickListener is overridden to store the listener
	 * here.
	 */
	private OnClickListener onClickListener;
	/**
	 * External listener; this view itself is the listener registered with the superclass, and it
	 * forwards every call here.
	 */
	private OnScrollListener onScrollListener;

	public OverScrollGridView(Context context) {
		super(context);
		init();
	}

	public OverScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFadingEdgeLength(0);
		setCacheColorHint(Color.TRANSPARENT);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setSelector(R.color.transparent);
		} else {
			setDrawSelectorOnTop(true);
		}
		// Calls super directly so the overridden setter does not capture this view; its own
		// callbacks are needed for image-load locking.
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
		try {
			mPendingCheckForTap = AbsListView.class
					.getDeclaredField("mPendingCheckForTap");
			mPendingCheckForTap.setAccessible(true);
			mPendingCheckForLongPress = AbsListView.class
					.getDeclaredField("mPendingCheckForLongPress");
			mPendingCheckForLongPress.setAccessible(true);
			mTouchMode = AbsListView.class.getDeclaredField("mTouchMode");
			mTouchMode.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			inTouch = false;
			break;

		default:
			break;
		}
		// 回弹动画进行中时直接拦截
		boolean myIntercept = true;
		// When no spring-back is running, GridView decides whether to intercept. If it declines,
		// the event is still fed to onTouchEvent so the detector sees the whole gesture even while
		// a child handles it. While the animation runs, everything is intercepted.
		if (mScroller.isFinished()) {
			myIntercept = super.onInterceptTouchEvent(ev);
			if (!myIntercept)
				onTouchEvent(ev);
		}
		return myIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector runs first; its return value is onScroll's, true only when the move was
		// taken as over-scroll.
		boolean onScrollReturn = gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			inTouch = false;
			// Releasing with a nonzero offset starts the spring-back, and the parent regains
			// interception that onScroll may have disallowed.
			if (scrollY != 0)
				onMotionUp((int) scrollY);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// On the first over-scroll move, the pending tap and long-press runnables are removed
			// so the touched item registers no click. The touch mode is then changed and the
			// pressed child is unpressed.
			if (onScrollReturn) {
				onMotionMove();
				if (!moved) {
					moved = true;
					if (getHandler() != null) {
						try {
							Runnable mPendingCheckForTapRunnable = (Runnable) mPendingCheckForTap
									.get(this);
							getHandler().removeCallbacks(
									mPendingCheckForTapRunnable);
							Runnable mPendingCheckForLongPressRunnable = (Runnable) mPendingCheckForLongPress
									.get(this);
							getHandler().removeCallbacks(
									mPendingCheckForLongPressRunnable);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// AbsListView内部的过度滚动触摸模式
					setTouchMode(5);
					for (int i = 0, size = getChildCount(); i < size; i++) {
						View child = getChildAt(i);
						if (child.isPressed()) {
							child.setPressed(false);
							break;
						}
					}
				}
			}
			break;

		default:
			break;
		}
		// While the offset is nonzero, the event is consumed here so GridView's own scrolling does
		// not move the list as well.
		return scrollY != 0 ? true : super.onTouchEvent(ev);
	}

	/**
	 * Subclass hook, called for each move consumed as over-scroll.
	 */
	protected void onMotionMove() {

	}

	/**
	 * Animates from scrollY to 0 over 400 ms. For example, -60 gives startScroll(0, -60, 0, 60).
	 */
	protected void onMotionUp(int scrollY) {
		if (scrollY != 0) {
			mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame until the OverScroller finishes, copies its current y into scrollY and
		// reapplies it; postInvalidate schedules the next frame.
		if (mScroller.computeScrollOffset()) {
			scrollY = mScroller.getCurrY();
			onOverScrolled(0, (int) scrollY, false, false);
			postInvalidate();
		}
	}

	private void setTouchMode(int value) {
		try {
			mTouchMode.set(this, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The click listener runs first, then the tap listener. If the tap listener does not consume
	 * the tap, the empty-area listener runs only when pointToPosition finds no item (negative
	 * index).
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onClickListener != null)
			onClickListener.onClick(this);
		boolean result = false;
		if (onSingleTapUpListener != null) {
			result = onSingleTapUpListener.onSingleTapUp(e);
		}
		if (!result && onSingleTapUpInNoItemListener != null) {
			int index = pointToPosition((int) e.getX(), (int) e.getY());
			if (index < 0)
				onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
		}
		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceY is previous minus current y, so pulling down is negative. When the content
		// fits the view, the offset follows either way. At the top pulling down, or already
		// negative, it is clamped at 0 so pushing back never crosses into bottom over-scroll; the
		// bottom is the mirror case. Otherwise false lets GridView scroll normally. Example: at
		// the top, a 30px pull gives distanceY -30 and scrollY -10.
		boolean atTop = isAtTop();
		boolean atBottom = isAtBottom();
		if (atTop && atBottom) {// 内容不足滑屏
			scrollY += distanceY / SPEED;
		} else if ((atTop && distanceY < 0.0f) || scrollY < 0) {// 头部中拉或者反弹动作
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {
				scrollY = 0;
			}
		} else if ((atBottom && distanceY > 0.0f) || (scrollY > 0)) {// 底部中拉或反弹动作
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {
				scrollY = 0;
			}
		} else {
			return false;
		}
		// Stops any running spring-back so the finger has control.
		mScroller.abortAnimation();
		onOverScrolled(0, (int) scrollY, false, false);
		if (Math.abs(scrollY) > SPEED) {
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mScroller.abortAnimation();
		return false;
	}

	/**
	 * False with no children; true only when item 0 is shown and its top has not moved above the
	 * top padding.
	 */
	protected boolean isAtTop() {
		return (getChildCount() > 0 && getFirstVisiblePosition() == 0 && getChildAt(
				0).getTop()
				- getPaddingTop() >= 0);
	}

	/**
	 * True only when the last adapter item is shown and its bottom plus bottom padding fits within
	 * the height.
	 */
	protected boolean isAtBottom() {
		return getChildCount() > 0
				&& getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom()
						+ getPaddingBottom() <= getHeight();
	}

	public int getScrollState() {
		return scrollState;
	}

	/**
	 * Creates the bar once and centers it on every layout pass. Subtraction binds before the
	 * shift, so width 720 with bar 100 gives left 310. setWillNotDraw(false) makes draw run.
	 */
	public void showProgress() {
		if (progressBar == null) {
			progressBar = new MyProgressBar(getContext());
			getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							@SuppressWarnings("deprecation")
							int leftPadding = getWidth()
									- progressBar.getWidth() >> 1;
							@SuppressWarnings("deprecation")
							int topPadding = getHeight()
									- progressBar.getHeight() >> 1;
							progressBar.setLeft(leftPadding);
							progressBar.setTop(topPadding);
						}
					});
		}
		progressBar.startAnimation();
		postInvalidate();
		setWillNotDraw(false);
	}

	public void hideProgress() {
		if (progressBar != null)
			progressBar.stopAnimation();
	}

	/**
	 * While the bar is running, it is drawn at the current scroll offset and the view invalidates
	 * itself for the next frame; this stops once hideProgress stops the bar.
	 */
	public void draw(android.graphics.Canvas canvas) {
		super.draw(canvas);
		if (progressBar != null && progressBar.isStart()) {
			progressBar.draw(canvas, 0, getScrollY());
			invalidate();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaches the superclass first, then unregisters the observer from the old adapter
		// (ignoring errors) and clears the cached AbsAdapter. The observer is registered on the
		// new adapter, which is cached only if it is an AbsAdapter.
		ListAdapter oldAdapter = getAdapter();
		super.setAdapter(null);
		if (oldAdapter != null) {
			try {
				oldAdapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
		}
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		if (adapter instanceof AbsAdapter)
			this.adapter = (AbsAdapter<?>) adapter;
		super.setAdapter(adapter);
	}

	public AbsAdapter<?> getAbsAdapter() {
		return adapter;
	}

	/**
	 * On data change, unlocks image loading for the visible position range.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (adapter != null && !adapter.isEmpty()) {
				adapter.unlockloadingImageThread(getFirstVisiblePosition(),
						getLastVisiblePosition());
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle unlocks loading for the visible range; fling and touch scroll lock it. This is
		// skipped when needParentOnScrollListener is false, but the external listener is still
		// called.
		this.scrollState = scrollState;
		if (adapter != null && needParentOnScrollListener) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				adapter.unlockloadingImageThread(getFirstVisiblePosition(),
						getLastVisiblePosition());
				break;

			case SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			default:
				break;
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setNeedParentOnScrollListener(boolean needParentOnScrollListener) {
		this.needParentOnScrollListener = needParentOnScrollListener;
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setOnSingleTapUpListener(
			OverScrollListView.OnSingleTapUpListener onSingleTapUpListener) {
		this.onSingleTapUpListener = onSingleTapUpListener;
	}

	public void setOnSingleTapUpInNoItemListener(
			OverScrollListView.OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener) {
		this.onSingleTapUpInNoItemListener = onSingleTapUpInNoItemListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
}
