/*
 * Turns a ListView into a list that can be pulled past its top or bottom edge and springs back on
 * release. It can also keep a blank spacer at the top and bottom, show an empty view held as the
 * last header row, and draw a progress bar centred between the spacers. Touch events go through a
 * GestureDetector whose onScroll adds one third of the finger movement to scrollY while the list
 * is at an edge, and onOverScrolled applies that offset. On release, onMotionUp starts an
 * OverScroller that computeScroll steps back to zero. Item clicks, and the visible range sent to
 * an AbsAdapter, are shifted by the header count, and a DataSetObserver shows or hides the empty
 * view as the data changes.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.BlankHeadInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ResizeChangeInterface;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OverScrollListView extends ListView implements BlankHeadInterface,
		AbsListView.OnScrollListener, GestureDetector.OnGestureListener, ResizeChangeInterface, ListSaveInstanceStateInterface {
	/**
	 * Divisor applied to finger movement in onScroll: a 30-pixel drag past an edge changes scrollY
	 * by 10. The offset must also exceed this value before the parent is asked to stop
	 * intercepting.
	 */
	private final static short SPEED = 3;

	protected MyProgressBar progressBar;
	/**
	 * Top spacer height in pixels, taken from the constructor, the blankHeadHeight attribute or
	 * setBlankHeaderHeight. It is subtracted when the empty view is sized and when the progress
	 * bar is centred.
	 */
	private int blankHeaderHeight;
	private int blankFooterHeight;
	/**
	 * Height limit enforced in onSizeChanged; zero or less means no limit.
	 */
	private int max_height;

	private View blankHeader;
	private View blankFooter;

	/**
	 * Private AbsListView fields looked up in init; a failed lookup leaves a field null, and the
	 * later reflective reads fall into their catch blocks.
	 */
	private Field mPendingCheckForTap;
	private Field mPendingCheckForLongPress;
	private Field mTouchMode;
	private GestureDetector gestureDetector;
	protected boolean needParentOnScrollListener = true;
	protected OverScroller mScroller;
	/**
	 * Overscroll offset in pixels: negative while pulled down past the top, positive while pushed
	 * up past the bottom, zero at rest. onScroll, onTouchEvent and computeScroll all read and
	 * write it.
	 */
	protected float scrollY;
	protected boolean inTouch;
	private OnSingleTapUpListener onSingleTapUpListener;
	/**
	 * Records whether blankHeader is in the header list, so setAdapter and setBlankHeaderHeight
	 * add it at most once.
	 */
	private boolean isBlankHeaderAdded;
	private int scrollState;
	private View emptyView;
	/**
	 * True while emptyView is attached as a header; showEmptyView and hideEmptyView check it so
	 * the view is never added or removed twice.
	 */
	protected boolean isEmptyViewShown;
	/**
	 * Last state returned by onSaveInstanceState; once set, onRestoreInstanceState uses it instead
	 * of its argument.
	 */
	private Parcelable state;
	private OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;
	/**
	 * 本次触摸是否发生了移动
	 */
	protected boolean moved;
	private OnScrollListener onScrollListener;
	/**
	 * Holds the same object as listAdapter only when that adapter is an AbsAdapter; otherwise
	 * null.
	 */
	private AbsAdapter<?> adapter;
	private ListAdapter listAdapter;
	private View.OnClickListener onClickListener;
	private OnSizeChangedListener onSizeChangedListener;

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public OverScrollListView(Context context) {
		super(context);
		init(null);
	}

	public OverScrollListView(Context context, int blankHeadHeight) {
		super(context);
		// Stored before init so the spacer padding uses it; init overwrites it only when attrs is
		// non-null, which this constructor never passes.
		this.blankHeaderHeight = blankHeadHeight;
		init(null);
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// 设置渐变边缘长度为0
		setFadingEdgeLength(0);
		setCacheColorHint(0x00000000);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		if (Build.VERSION.SDK_INT < 19) {
			setSelector(R.color.transparent);
		} else {
			setDrawSelectorOnTop(true);
		}

		// Registers itself through super because the overridden setOnScrollListener only stores an
		// outside listener, which the two scroll callbacks forward to.
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());

		if (attrs != null) {
			TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
			blankHeaderHeight = arr.getDimensionPixelSize(R.styleable.OverScrollListView_blankHeadHeight, 0);
			arr.recycle();
		}

		blankHeader = new FrameLayout(getContext());
		// A negative bottom padding equal to the divider height cancels the divider below the
		// spacer, so the visible gap equals blankHeaderHeight.
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
		// With a zero height the spacer is not added here; setAdapter adds it before attaching the
		// adapter and removes it again if the height is still zero.
		if (blankHeaderHeight > 0) {
			addHeaderView(blankHeader);
			isBlankHeaderAdded = true;
		}

		try {
			mPendingCheckForTap = AbsListView.class.getDeclaredField("mPendingCheckForTap");
			mPendingCheckForTap.setAccessible(true);
			mPendingCheckForLongPress = AbsListView.class.getDeclaredField("mPendingCheckForLongPress");
			mPendingCheckForLongPress.setAccessible(true);
			mTouchMode = AbsListView.class.getDeclaredField("mTouchMode");
			mTouchMode.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		hideProgress();
		super.onDetachedFromWindow();
	}

	public void showProgress() {
		if (progressBar == null) {
			progressBar = new MyProgressBar(getContext());
			// Runs on every global layout and centres the bar in the area between the spacers:
			// with height 1000, header 200, footer 0 and a bar of 100, top is (1000-200-0-100)>>1
			// = 350, plus 200 gives 550. It is registered once, because the bar is created once.
			getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int left = (getWidth() - progressBar.getWidth()) >> 1;
							int top = (getHeight() - getBlankHeaderHeight() - getBlankFooterHeight() - progressBar
									.getHeight()) >> 1;
							top += getBlankHeaderHeight();
							progressBar.setLeft(left);
							progressBar.setTop(top);
						}
					});
		}

		progressBar.startAnimation();
		postInvalidate();// 刷新及循环绘制
		// Clears the no-draw flag so draw runs and paints the bar.
		setWillNotDraw(false);
		hideEmptyView();// 当显示加载条时隐藏空视图
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stopAnimation();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// While the bar animates, each draw paints it at the current scroll offset and calls
		// invalidate, which keeps frames coming until hideProgress stops it.
		if (progressBar != null && progressBar.isStart()) {
			// 按当前滚动偏移绘制加载条
			progressBar.draw(canvas, 0, getScrollY());
			invalidate();
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// If the hook for the pulled edge returns true, super receives scrollY 0, so the rows do
		// not shift. With the base hooks, which return false, the offset reaches super unchanged.
		// A zero offset resets both hooks.
		if (scrollY == 0) {
			// 偏移归零时重置头尾高度
			setHeaderHeight(0);
			setFooterHeight(0);
		} else if ((scrollY < 0 && setHeaderHeight(-scrollY)) || (scrollY > 0 && setFooterHeight(scrollY))) {
			super.onOverScrolled(scrollX, 0, clampedX, clampedY);
			return;
		}

		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	/**
	 * Hook receiving the distance pulled past the top as a positive number; returning true makes
	 * onOverScrolled pass 0 to super. The base version handles nothing.
	 */
	protected boolean setHeaderHeight(int height) {
		return false;
	}

	protected boolean setFooterHeight(int height) {
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sizes the empty view to the list height minus both spacers: h 800, header 100 and footer
		// 50 give 650.
		if (emptyView != null) {
			if (emptyView.getLayoutParams() == null) {
				emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h - blankHeaderHeight -
						blankFooterHeight));
			} else {
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) emptyView.getLayoutParams();
				params.height = h - blankHeaderHeight - blankFooterHeight;
				emptyView.requestLayout();
			}
		}

		// An oversized height is clamped and relaid out without notifying the listener, which
		// hears the size only on the following pass, when h no longer exceeds max_height.
		if (max_height > 0 && h > max_height) {// 最大高度监测
			getLayoutParams().height = max_height;
			requestLayout();
		} else {
			// 把控件大小变化通知出去
			if (onSizeChangedListener != null) {
				onSizeChangedListener.sizeChanged(this, w, h, oldw, oldh);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Tracks touch state here as well, because this runs for events that may be delivered to a
		// child rather than to onTouchEvent.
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

		boolean intercept;// 是否拦截Touch事件
		// While the bounce-back animation runs, every event is intercepted so the list itself
		// takes the new gesture. Otherwise an event that is not intercepted is also fed to
		// onTouchEvent, so the gesture detector sees the whole stream even when a child receives
		// it.
		if (mScroller.isFinished()) {
			intercept = super.onInterceptTouchEvent(ev);
			if (!intercept) {
				onTouchEvent(ev);// 给自己消化一次
			}
		} else {
			intercept = true;
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean consume = true;
		// The detector runs first on every event; on a move, gl is true only when onScroll
		// accepted the movement as an overscroll.
		boolean gl = gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				inTouch = true;
				moved = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				inTouch = false;
				// Releasing with a nonzero offset starts the spring back, and the parent is
				// allowed to intercept again.
				if (scrollY != 0) {
					onMotionUp((int) scrollY);
				}
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// On the first overscrolling move of a touch, the pending tap and long-press
				// runnables are cancelled and the pressed state is cleared, so the row under the
				// finger neither highlights nor fires a long press.
				if (gl) {
					onMotionMove();// 正在滚动，移动了
					if (!moved) {
						moved = true;
						// 处理一部分Selector逻辑
						if (getHandler() != null) {
							try {
								Runnable runnable = (Runnable) mPendingCheckForTap.get(this);
								// 去掉按下事件，不设置按下状态，防止Selector抖动
								getHandler().removeCallbacks(runnable);
								runnable = (Runnable) mPendingCheckForLongPress.get(this);
								// 不响应长按事件
								getHandler().removeCallbacks(runnable);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// 去掉按下状态
						setTouchMode(5);// 过度滚动模式
						// Clears at most one child: the loop stops at the first pressed child it
						// finds.
						int count = getChildCount();
						for (int i = 0; i < count; i++) {
							View child = getChildAt(i);

							if (child.isPressed()) {
								child.setPressed(false);
								break;
							}
						}
					}
				}
				break;
		}

		// Y轴滚动偏移不为0时直接消化事件，否则交给父类处理
		if (scrollY == 0) {
			consume = super.onTouchEvent(ev);
		}
		return consume;
	}

	/**
	 * Writes AbsListView's private touch mode by reflection; any failure is only printed.
	 */
	private void setTouchMode(int value) {
		try {
			mTouchMode.set(this, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook called on each move that onScroll turned into an overscroll; empty here.
	 */
	protected void onMotionMove() {
	}

	/**
	 * Animates from lastY to 0 over 400 ms: lastY -90 gives startScroll(0, -90, 0, 90, 400), and
	 * computeScroll reads the current position on each frame.
	 */
	protected void onMotionUp(int lastY) {
		if (lastY != 0) {// 打开Y轴的惯性回滚模式
			mScroller.startScroll(0, lastY, 0, -lastY, 400);// scrollY偏移到0
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// On each frame of the animation, the scroller position is copied into scrollY and applied
		// through onOverScrolled, and postInvalidate requests the next frame until
		// computeScrollOffset returns false.
		if (mScroller.computeScrollOffset()) {
			scrollY = mScroller.getCurrY();
			onOverScrolled(0, (int) scrollY, false, false);
			postInvalidate();
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		// Wraps the listener so positions count from the first adapter row: with one blank header,
		// tapping the third row gives 3 from super and 2 to the listener. Passing null clears the
		// listener.
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void addHeaderView(View v) {
		// Routes through the three-argument form, as non-selectable with null data, so the empty
		// view is moved back to last place.
		this.addHeaderView(v, null, false);
	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		// 先移除emptyView，添加完后再把emptyView加回去，使emptyView保持在最后
		boolean hasEmptyView = false;
		if (emptyView != null && isEmptyViewShown) {
			removeHeaderView(emptyView);
			hasEmptyView = true;
		}

		super.addHeaderView(v, data, isSelectable);
		if (hasEmptyView) {
			super.addHeaderView(emptyView, data, isSelectable);
		}
	}

	@Override
	public void addFooterView(View v) {
		this.addFooterView(v, null, false);
	}

	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onClickListener != null) {
			onClickListener.onClick(this);
		}

		boolean has = false;
		if (onSingleTapUpListener != null) {
			has = onSingleTapUpListener.onSingleTapUp(e);
		}

		if (!has && onSingleTapUpInNoItemListener != null) {
			int position = pointToPosition((int) e.getX(), (int) e.getY());
			if (position < 0) {
				onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
			}
		}

		return has;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// distanceY is positive while the finger moves up. When all content fits on screen, every
		// movement accumulates. Otherwise the top branch takes downward pulls at the top or a
		// negative offset, and the bottom branch mirrors it. For example, dragging down 60 pixels
		// at the top gives distanceY -60 and scrollY -20. Returning false leaves the movement to
		// the normal list scroll.
		boolean isAtTop = isAtTop();
		boolean isAtBottom = isAtBottom();

		if (isAtTop && isAtBottom) { // 内容实际高度小于等于手机屏幕高度，不够消化完手指的滑动
			scrollY += distanceY / SPEED;
		} else if ((isAtTop && distanceY < 0) || scrollY < 0) { // 容器已在最顶端，并且用户继续向下拉动
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {// 不允许向下滚动完之后再跳回最上面
				scrollY = 0;
			}
		} else if ((isAtBottom && distanceY > 0) || scrollY > 0) { // 容器已在最底端，并且用户继续向上滑动
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {// 不允许向上滚动完之后再跳回最下面
				scrollY = 0;
			}
		} else {
			return false;
		}

		// Cancels any running spring back so the finger alone drives the offset.
		mScroller.abortAnimation();
		onOverScrolled(0, (int) scrollY, false, false);
		if (Math.abs(scrollY) > SPEED && getParent() != null) {// 如果已经进行了过度滚动才通知父控件不要拦截了
			getParent().requestDisallowInterceptTouchEvent(true);
		}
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
	public boolean onDown(MotionEvent e) {
		// 如果刚刚在移动，突然又按下点击，那么需要停止移动
		mScroller.abortAnimation();
		return false;
	}

	/**
	 * False with no children, so an empty list never overscrolls. Otherwise true only when
	 * position 0 is shown and its top is not above the top padding.
	 */
	protected boolean isAtTop() {
		return getChildCount() > 0 && getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() - getPaddingTop() >= 0;
	}

	protected boolean isAtBottom() {
		// getCount includes header and footer rows, so the bottom is reached only when the last
		// footer row is shown.
		return getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() <= getHeight();
	}

	public AbsAdapter<?> getAbsAdapter() {
		return adapter;
	}

	/**
	 * Ends the list's own fling by calling a private method through reflection; any failure is
	 * silently ignored.
	 */
	public void stopFling() {
		mScroller.abortAnimation();
		// 反射停止惯性滚动
		try {
			Field mFlingEndField = AbsListView.class.getDeclaredField("mFlingRunnable");
			mFlingEndField.setAccessible(true);
			Method mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod("endFling");
			mFlingEndMethod.setAccessible(true);
			mFlingEndMethod.invoke(mFlingEndField.get(this));
		} catch (Exception e) {
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// When idle, the AbsAdapter receives the visible range in adapter positions: first 5 and
		// last 12 with 2 headers give 3 to 10. Touch scrolling and fling both take the lock call.
		// The outside listener is notified even when needParentOnScrollListener is false.
		if (adapter != null && needParentOnScrollListener) {
			switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE: {
					int headCount = getHeaderViewsCount();
					adapter.unlockloadingImageThread(getFirstVisiblePosition() - headCount, getLastVisiblePosition() -
							headCount);
					break;
				}
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
					adapter.lockLoadingImageThreadWhenScrolling();
					break;
				}
				case OnScrollListener.SCROLL_STATE_FLING: {
					adapter.lockLoadingImageThreadWhenScrolling();
					break;
				}
			}
		}

		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// An adapter that is not an AbsAdapter leaves this.adapter null: its rows are checked
			// through listAdapter, and it has no image loading to resume.
			if (listAdapter == null || listAdapter.isEmpty()) {
				showEmptyView();
			} else {
				int headCount = getHeaderViewsCount();
				if (adapter != null) {
					adapter.unlockloadingImageThread(getFirstVisiblePosition() - headCount, getLastVisiblePosition() -
							headCount);
				}
				hideEmptyView();
			}
		}
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Detaches the current adapter and unregisters the observer before anything else; failures
		// while unregistering are ignored. Both fields are cleared, so a non-AbsAdapter leaves
		// adapter null.
		super.setAdapter(null);
		if (this.listAdapter != null) {
			try {
				this.listAdapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
			this.listAdapter = null;
		}

		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			this.listAdapter = adapter;
			// The spacer is added before super.setAdapter, then removed afterwards when its height
			// is zero.
			if (!isBlankHeaderAdded) {
				isBlankHeaderAdded = true;
				addHeaderView(blankHeader);
			}
		}

		if (adapter instanceof AbsAdapter)
			this.adapter = (AbsAdapter<?>) adapter;

		super.setAdapter(adapter);

		// 空白头高度为0时去掉blankHeader
		if (blankHeaderHeight == 0) {
			isBlankHeaderAdded = false;
			removeHeaderView(blankHeader);
		}

		// The observer reports only later changes, so the empty state is set once here for the new
		// adapter.
		if (adapter == null || adapter.isEmpty()) {
			showEmptyView();
		} else {
			hideEmptyView();
		}
	}

	@Override
	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		onClickListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
		this.onSingleTapUpListener = onSingleTapUpListener;
	}

	public void setOnSingleTapUpInNoItemListener(
			OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener) {
		this.onSingleTapUpInNoItemListener = onSingleTapUpInNoItemListener;
	}

	public void setNeedParentOnScrollListener(boolean need) {
		needParentOnScrollListener = need;
	}

	@Override
	public int getBlankHeaderHeight() {
		return blankHeaderHeight;
	}

	@Override
	public void setBlankHeaderHeight(int blankHeaderHeight) {
		// The padding is always updated. When the height turns positive and the spacer is not yet
		// listed, all headers are removed, the spacer is added, and the others are re-added after
		// it, so it comes first. The empty view is skipped, and the other headers return as
		// non-selectable. A zero height does not remove an already added spacer.
		this.blankHeaderHeight = blankHeaderHeight;
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
		if (blankHeaderHeight > 0 && !isBlankHeaderAdded) {
			List<FixedViewInfo> headViews = null;
			if (getHeaderViewsCount() > 0) {
				headViews = getHeaderViewInfos();
			}

			if (headViews != null) {
				for (FixedViewInfo fixedViewInfo : headViews) {
					removeHeaderView(fixedViewInfo.view);
				}
			}

			addHeaderView(blankHeader);
			isBlankHeaderAdded = true;
			if (headViews != null) {
				for (FixedViewInfo fixedViewInfo : headViews) {
					if (fixedViewInfo.view != emptyView)
						addHeaderView(fixedViewInfo.view);
				}
			}

		}
	}

	/**
	 * Reads ListView's private header list by reflection and copies it, so removing headers while
	 * looping does not change the list being walked. Returns null on failure, which
	 * setBlankHeaderHeight treats as having no headers.
	 */
	protected List<FixedViewInfo> getHeaderViewInfos() {
		List<FixedViewInfo> headVies = null;
		try {
			Field headFiled = ListView.class.getDeclaredField("mHeaderViewInfos");
			headFiled.setAccessible(true);
			// 复制一份，避免遍历时被增删头部修改
			headVies = new ArrayList<>((List<FixedViewInfo>) headFiled.get(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return headVies;
	}

	@Override
	public void setDividerHeight(int height) {
		if (getDividerHeight() != height) {// 真正有所变化才设置
			super.setDividerHeight(height);
			// Reapplies the negative bottom padding so both spacers keep cancelling the new
			// divider height. The null checks cover calls made before init or setBlankFooterHeight
			// creates the spacers.
			if (blankHeader != null)
				blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
			if (blankFooter != null)
				blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
		}
	}

	public int getBlankFooterHeight() {
		return blankFooterHeight;
	}

	/**
	 * The footer spacer is created and added on the first call only; later calls just update its
	 * padding.
	 */
	public void setBlankFooterHeight(int blankFooterHeight) {
		this.blankFooterHeight = blankFooterHeight;
		if (blankFooter == null) {
			blankFooter = new FrameLayout(getContext());
			addFooterView(blankFooter);
		}
		blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
	}

	/**
	 * Only stores the limit; it takes effect at the next onSizeChanged.
	 */
	public void setMaxHeight(int max_height) {
		this.max_height = max_height;
		invalidate();
	}

	public int getScrollState() {
		return scrollState;
	}

	/**
	 * 显示空视图
	 */
	private void showEmptyView() {
		// Layout params are created only if the view has none. If the list has no height yet, a
		// pre-draw listener waits for a nonzero height, sets the params, skips that frame by
		// returning false and removes itself. The view is added as a header, so it scrolls with
		// the list.
		if (emptyView != null && !isEmptyViewShown) {
			if (emptyView.getLayoutParams() == null) {
				if (getHeight() == 0) {// ListView高度为0时，等到绘制前有了高度再设置空视图的布局参数
					getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							if (getHeight() != 0) {
								getViewTreeObserver().removeOnPreDrawListener(this);
								emptyView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
										getHeight() - blankHeaderHeight - blankFooterHeight));
								return false;
							}
							return true;
						}
					});
				} else {
					emptyView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
							getHeight() - blankHeaderHeight - blankFooterHeight));
				}
			}
			addHeaderView(emptyView);
			isEmptyViewShown = true;
		}
	}

	/**
	 * 隐藏空视图
	 */
	private void hideEmptyView() {
		if (emptyView != null && isEmptyViewShown) {
			removeHeaderView(emptyView);
			isEmptyViewShown = false;
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		// A view that already has a parent is left to the framework's own handling. Otherwise the
		// old header empty view is hidden and replaced, and setting the same view again does
		// nothing.
		if (emptyView != null && emptyView.getParent() != null) {// 和原生一致，当emptyView有父布局时交给父类处理
			super.setEmptyView(emptyView);
		} else if (this.emptyView != emptyView) {
			hideEmptyView();
			this.emptyView = emptyView;

			if (listAdapter == null || listAdapter.isEmpty()) {// 没有数据时立即显示空视图
				showEmptyView();
			}
		}

	}

	@Override
	public View getEmptyView() {
		return emptyView;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return state = super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Prefers the state this instance saved itself over the one passed in.
		if (this.state != null) {
			super.onRestoreInstanceState(this.state);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Returning true suppresses the no-item listener, and the value becomes the result of
	 * onSingleTapUp.
	 */
	public interface OnSingleTapUpListener {
		boolean onSingleTapUp(MotionEvent e);
	}

	/**
	 * Called only when the tap listener returned false and no row lies under the tap; its result
	 * is ignored.
	 */
	public interface OnSingleTapUpInNoItemListener {
		boolean onSingleTapUpInNoItem(MotionEvent e);
	}
}
