/*
 * Adds a pull-to-refresh header to an over-scrolling expandable list. onOverScrolled turns a pull
 * past the top into header height. onMotionMove flips the arrow as the header reaches its full
 * measured height. onMotionUp then either holds the header open for a refresh or scrolls it shut
 * through the inherited mScroller. The header moves through pull, release and refreshing states.
 * Entering refreshing notifies the listener, and refreshComplete must follow to return to the pull
 * state and post the closing scroll.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.util.ViewUtil;

@SuppressWarnings("deprecation")
public class ReFreshOverScrollExpandableListView extends OverScrollExpandableListView implements Runnable, Refreshable {
	/**
	 * These animations are static, so all instances of this class share them. Each rotates the
	 * arrow about its centre over 250 ms, and fillAfter keeps the arrow at the end angle until the
	 * other animation runs.
	 */
	private static RotateAnimation mFlipAnimation;
	private static RotateAnimation mReverseFlipAnimation;
	/**
	 * Full measured height of the header, which is the pull distance that arms a refresh.
	 */
	private int mHeaderViewHeight;
	private View mHeaderView;
	private View mheaderViewParent;
	private ImageView mHeaderImageView;
	private ProgressBar mHeaderProgressBar;
	private OnRefreshListener mOnRefreshListener;
	private int mHeaderState = STATE_PULL_TO_REFRESH;
	/**
	 * Pull means below the threshold, release means past it so letting go refreshes, and
	 * refreshing lasts until refreshComplete.
	 */
	private static final int STATE_PULL_TO_REFRESH = 2;
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	private static final int STATE_REFRESHING = 4;
	/**
	 * Layout params of the header parent, cached on the first resize.
	 */
	private ViewGroup.LayoutParams params;
	private boolean refreshable = true;
	static {
		if (mFlipAnimation == null) {
			mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mFlipAnimation.setInterpolator(new LinearInterpolator());
			mFlipAnimation.setDuration(250);
			mFlipAnimation.setFillAfter(true);
		}
		if (mReverseFlipAnimation == null) {
			mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
			mReverseFlipAnimation.setDuration(250);
			mReverseFlipAnimation.setFillAfter(true);
		}
	}

	public ReFreshOverScrollExpandableListView(Context context) {
		super(context);
		init();

	}

	public ReFreshOverScrollExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public ReFreshOverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The header is inflated with this list as parent but not attached, so list layout params are
	 * generated. It is measured first to learn its full height, then collapsed to zero and added
	 * as a non-selectable header.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View inflatedView = inflater.inflate(R.layout.widget_refresh_header, this, false);
		mheaderViewParent = inflatedView.findViewById(R.id.pull_to_refresh_header_parent);
		mHeaderView = inflatedView.findViewById(R.id.pull_to_refresh_header);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		ViewUtil.measureViewHeight(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		setHeadHeight(0);
		addHeaderView(inflatedView, null, false);

	}

	private void setHeadHeight(int h) {
		if (params == null) {
			params = mheaderViewParent.getLayoutParams();
		}
		// A layout is requested only when the height actually changes, so repeated equal values
		// during a drag cost nothing.
		if (params.height != h) {
			params.height = h;
			mheaderViewParent.requestLayout();
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// A pull past the top becomes header height: scrollY -60 gives a 60 px header while the
		// base class receives 0, so the header grows instead of the list shifting.
		if (scrollY <= 0) {
			setHeadHeight(-scrollY);
			super.onOverScrolled(scrollX, 0, clampedX, clampedY);
		} else {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		}
	}

	/**
	 * 设置头视图的Bg
	 */
	public void setHeaderViewBackgroundResource(int resid) {
		mHeaderView.setBackgroundResource(resid);
	}

	protected void onMotionMove() {
		// The arrow flips only when the laid-out height crosses the full height, in either
		// direction, not on every move.
		if (mheaderViewParent.getHeight() >= mHeaderViewHeight) {
			if (mHeaderState == STATE_PULL_TO_REFRESH) {
				mHeaderImageView.startAnimation(mFlipAnimation);
				mHeaderState = STATE_RELEASE_TO_REFRESH;
			}
		} else if (mHeaderState == STATE_RELEASE_TO_REFRESH) {
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = STATE_PULL_TO_REFRESH;
		}

	}

	@Override
	final protected void onMotionUp(int scrollY) {
		mScroller.abortAnimation();
		// With a 100 px header and scrollY -150, a refreshing release scrolls by 50 and stops at
		// -100, leaving the header fully open. Otherwise the list scrolls by 150 back to 0. Thanks
		// to the short-circuit, headerRefreshing runs only when the pull passed the header height.
		if (scrollY < -mHeaderViewHeight && headerRefreshing()) {
			mScroller.startScroll(0, scrollY, 0, (-scrollY - mHeaderViewHeight), 400);
		} else {
			mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
		}
	}

	/**
	 * Refreshing starts only from the release state and only while refreshable, swapping the arrow
	 * for the progress bar and notifying the listener once. While already refreshing it keeps
	 * returning true, so a later release stays open.
	 */
	private boolean headerRefreshing() {
		if (refreshable && mHeaderState == STATE_RELEASE_TO_REFRESH) {
			mHeaderState = STATE_REFRESHING;

			mHeaderImageView.clearAnimation();
			mHeaderImageView.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onHeaderRefresh(this);
			}
			return true;
		} else if (mHeaderState == STATE_REFRESHING) {
			return true;
		} else {
			return false;
		}
	}

	private void onHeaderRefreshComplete() {
		// This is skipped while a finger is down or when the list is at or below the top. In that
		// case the next onMotionUp scrolls back to 0, because the state is already pull again.
		if (!inTouch && scrollY < 0) {
			mScroller.abortAnimation();
			int finalY = (int) scrollY;
			mScroller.startScroll(0, finalY, 0, -finalY, 400);
			invalidate();
		}
	}

	/**
	 * Only the listener is notified; header state and views stay as they are, so refreshComplete
	 * returns false afterwards unless a pull had already entered refreshing.
	 */
	final public void refresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	final public boolean refreshComplete() {
		// Outside the refreshing state this does nothing and returns false. Otherwise it restores
		// the arrow, resets the state and posts this, so run closes the header on the UI thread
		// after the current work.
		if (mHeaderState == STATE_REFRESHING) {

			mHeaderImageView.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderState = STATE_PULL_TO_REFRESH;
			if (mScroller != null) {
				post(this);
			}
			return true;
		}
		return false;
	}

	@Override
	final public void run() {
		onHeaderRefreshComplete();
	}

	/**
	 * The flag blocks new refreshes in headerRefreshing, and the inner header view is hidden or
	 * shown to match.
	 */
	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
		mHeaderView.setVisibility(refreshable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.mOnRefreshListener = onRefreshListener;

	}
}
