/*
 * Adds a pull-to-refresh header to an over-scrolling list. The header parent's height is set
 * through setHeaderHeight, which also makes up for a negative divider height. onMotionMove flips
 * the arrow as the header reaches its full measured height, and onMotionUp holds the header open
 * for a refresh or scrolls it shut through the inherited mScroller. The header goes through pull,
 * release and refreshing states. Entering refreshing notifies the listener, and refreshComplete
 * must follow to return to pull and post the closing scroll.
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
public class ReFreshOverScrollListView extends OverScrollListView implements Runnable, Refreshable {
	/**
	 * These animations are static, so all instances of this class share them. Each rotates the
	 * arrow about its centre over 250 ms, and fillAfter holds the end angle between flips.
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
	/**
	 * Pull means below the threshold, release means past it so letting go refreshes, and
	 * refreshing lasts until refreshComplete.
	 */
	private static final int STATE_PULL_TO_REFRESH = 2;
	private static final int STATE_RELEASE_TO_REFRESH = 3;
	private static final int STATE_REFRESHING = 4;
	private ViewGroup.LayoutParams params;
	private int mHeaderState = STATE_PULL_TO_REFRESH;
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

	public ReFreshOverScrollListView(Context context) {
		super(context);
		init();
	}

	/**
	 * blankHeadHeight is passed to the base constructor as given, and the refresh header is added
	 * after it.
	 */
	public ReFreshOverScrollListView(Context context, int blankHeadHeight) {
		super(context, blankHeadHeight);
		init();
	}

	public ReFreshOverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReFreshOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The header is inflated against this list without attaching, so list layout params are
	 * generated. It is measured for its full height, then collapsed to zero and added as a
	 * non-selectable header.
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
		setHeaderHeight(0);
		addHeaderView(inflatedView, null, false);

	}

	/**
	 * Returns false while the header parent has not been looked up yet, as happens before init;
	 * otherwise it returns true.
	 */
	final protected boolean setHeaderHeight(int h) {
		if (mheaderViewParent == null) {
			return false;
		}
		if (params == null) {
			params = mheaderViewParent.getLayoutParams();
		}
		// A negative divider height is added back: with a divider of -5, a request of 0 becomes 5
		// and a request of 60 becomes 65.
		if (getDividerHeight() < 0) {
			h -= getDividerHeight();
		}
		// A layout is requested only on a real change, so equal values during a drag do no work.
		if (params.height != h) {
			params.height = h;
			mheaderViewParent.requestLayout();
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ListView#setDividerHeight(int)
	 */
	@Override
	public void setDividerHeight(int height) {
		// Equal values return early. Otherwise the header parent's bottom padding becomes minus
		// the new height (8 gives -8), and the header is collapsed again so setHeaderHeight
		// applies the divider adjustment.
		if (getDividerHeight() == height) {
			return;
		}
		super.setDividerHeight(height);
		if (mheaderViewParent != null) {
			mheaderViewParent.setPadding(0, 0, 0, -height);
		}
		setHeaderHeight(0);
	}

	/**
	 * 设置头视图的Bg
	 */
	public void setHeaderViewBackgroundResource(int resid) {
		mHeaderView.setBackgroundResource(resid);
	}

	@Override
	final protected void onMotionMove() {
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
		// -100 with the header fully open; otherwise it scrolls by 150 back to 0. headerRefreshing
		// runs only when the pull passed the header height, and a redraw is requested once the
		// scroll starts.
		if (scrollY < -mHeaderViewHeight && headerRefreshing()) {
			mScroller.startScroll(0, scrollY, 0, (-scrollY - mHeaderViewHeight), 400);

		} else {
			mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
		}
		invalidate();
	}

	/**
	 * Refreshing starts only from the release state while refreshable, showing the progress bar
	 * and notifying the listener once. If already refreshing it returns true, so the header stays
	 * open.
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
		// This is skipped while touching or when not above the top. The following onMotionUp
		// closes the header instead, since the state is back to pull.
		if (!inTouch && scrollY < 0) {
			mScroller.abortAnimation();
			int finalY = (int) scrollY;
			mScroller.startScroll(0, finalY, 0, -finalY, 400);
			invalidate();
		}
	}

	/**
	 * The listener is called without changing header state or views, so refreshComplete returns
	 * false afterwards unless a pull had entered refreshing.
	 */
	final public void refresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	final public boolean refreshComplete() {
		// Outside the refreshing state this is a no-op returning false. Otherwise it resets the
		// views and state and posts this, so run scrolls the header shut on the UI thread later.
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
	 * The flag blocks new refreshes in headerRefreshing, and the inner header view's visibility
	 * follows it.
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
