/*
 * A HorizontalScrollView where dragging past either end moves the content at a third of finger
 * speed and releasing springs it back; flings run on its own OverScroller. Touch events reach the
 * GestureDetector from both the intercept and touch paths. onScroll keeps scrollX and applies it
 * through onOverScrolled, while scrollBack and computeScroll animate the return. Scroll changes
 * are forwarded to an external listener.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.util.DipUtil;

/**
 * 支持回弹的HorizontalScrollView
 */
public final class OverScrollHorizontalScrollView extends HorizontalScrollView
		implements GestureDetector.OnGestureListener, ListSaveInstanceStateInterface {
	private static final short SPEED = 3;
	/**
	 * The view's own float offset, which may be negative or beyond the right limit; it is resynced
	 * from getScrollX on each down.
	 */
	private float scrollX;
	private GestureDetector gestureDetector;
	private OverScroller mScroller;
	private OnScrollListener onScrollListener;

	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverScrollHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setFadingEdgeLength(0);
		setOverScrollMode(OVER_SCROLL_NEVER);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Touch moves return true without scrolling, so dragging is driven only by onScroll. Other
		// calls allow over-scroll of up to a third of the width.
		return isTouchEvent ? true : super.overScrollBy(deltaX, deltaY,
				scrollX, scrollY, scrollRangeX, scrollRangeY, getWidth() / 3,
				maxOverScrollY, isTouchEvent);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, l, t, oldl, oldt);
		}
	}

	// 拦截前先交给本view的touch处理，保证手势检测收到所有事件
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// While touching, computeScroll does not start a spring-back.
				isTouching = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isTouching = false;
				// If a spring-back started, the release is consumed.
				if (scrollBack())
					return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * 松手惯性复位效果
	 * 
	 * @return 是否开始了复位滚动
	 */
	protected boolean scrollBack() {
		// There are three cases. Left of the start animates to 0. Content wider than the view and
		// past its right limit animates to that limit: content 1000, view 400, scrollX 650 gives
		// delta -50. Content narrower than the view animates back to 0. Returns false when nothing
		// starts or there is no child.
		boolean scrollBack = false;
		if (getChildCount() > 0) {
			if (scrollX < 0) {// 左拉动作
				mScroller.startScroll((int) scrollX, 0, -(int) scrollX, 0, 400);
				invalidate();
				scrollBack = true;
			} else {
				int width = getWidth();
				final View item = getChildAt(0);
				if (item.getWidth() > width) {
					if (scrollX + width > item.getWidth()) {
						mScroller.startScroll(
								(int) scrollX,
								0,
								item.getWidth() - width - (int) scrollX, 0, 400);
						invalidate();
						scrollBack = true;
					}
				} else {// 内容不足本身宽度
					mScroller.startScroll((int) scrollX, 0, -(int) scrollX, 0,
							400);
					invalidate();
					scrollBack = true;
				}
			}
		}
		return scrollBack;
	}

	@Override
	public void computeScroll() {
		// Once an animation, including a fling, ends and the finger is up, scrollBack pulls back
		// any overshoot.
		if (mScroller.computeScrollOffset()) {
			scrollX = mScroller.getCurrX();
			onOverScrolled((int) scrollX, 0, false, false);
			postInvalidate();
		} else {
			if (!isTouching)
				scrollBack();
		}
	}

	private boolean isAtLeft() {
		return !canScrollHorizontally(-1);
	}

	private boolean isAtRight() {
		return !canScrollHorizontally(1);
	}

	private boolean isTouching;

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean atLeft = isAtLeft();
		boolean atRight = isAtRight();
		// Assumes a child exists. maxX is negative when the content is narrower, which is the
		// first branch.
		int maxX = getChildAt(0).getWidth() - getWidth();
		if (atLeft && atRight) {// item不足本身宽度的时候
			scrollX += distanceX / SPEED;
		} else if ((atLeft && distanceX < 0.0f) || scrollX < 0) {// 左侧中拉或者反弹动作
			scrollX += distanceX / SPEED;
			if (scrollX > 0) {
				scrollX = 0;
			}
		} else if ((atRight && distanceX > 0.0f) || (scrollX > maxX)) {// 右侧中拉或反弹动作
			scrollX += distanceX / SPEED;
			if (scrollX < maxX) {
				scrollX = maxX;
			}
		} else {
			// Inside the range, content follows the finger one to one.
			scrollX += distanceX;
		}
		onOverScrolled((int) scrollX, 0, false, false);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (getChildCount() > 0) {
			// Fling bounds allow 50dp beyond each end; the overshoot is corrected by
			// computeScroll's spring-back.
			int _overScroll = DipUtil.getIntDip(50.0f);
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, -_overScroll,
					getChildAt(0).getWidth() - getWidth() + _overScroll, 0, 0);
			invalidate();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Resyncs scrollX with the real position so a new drag starts from where the content is.
		mScroller.abortAnimation();
		scrollX = getScrollX();
		return false;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

}
