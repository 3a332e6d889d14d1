/*
 * A stand-in for the PullToRefresh library's PullToRefreshBase (com.handmark.pulltorefresh.library),
 * which no package registry serves. Written from the app's call sites: the Mode values the app sets,
 * OnRefreshListener, setMode, setOnRefreshListener, onRefreshComplete, getRefreshableView and
 * isHeaderShown.
 *
 * The container is a vertical LinearLayout holding the refreshable view and a footer loading layout;
 * the header loading layout is placed by the subclass (PullToRefreshListView puts it in the list's
 * first row). A vertical drag that starts while the view is at its start (or end) and that the Mode
 * allows is taken over by the container: the loading layout grows by half the finger's travel, and
 * releasing it once it is at least HEADER_HEIGHT_DP tall starts refreshing and calls the listener.
 * onRefreshComplete() hides the loading layout again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The finger travels this many times the distance the loading layout grows. */
	static final float FRICTION = 2.0f;

	/** Height of a loading layout while refreshing; a pull must reach it to refresh. */
	static final int HEADER_HEIGHT_DP = 60;

	/** Which pulls are allowed. */
	public static enum Mode {
		/** No pull refreshes. */
		DISABLED,
		/** Pull down while the view shows its start. */
		PULL_FROM_START,
		/** Pull up while the view shows its end. */
		PULL_FROM_END,
		/** Either pull. */
		BOTH;

		/** The older name of PULL_FROM_START. */
		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/** Called when a pull in either allowed direction is released past the threshold. */
	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;

	private Mode mMode = Mode.PULL_FROM_START;
	/** The direction of the pull or refresh under way (PULL_FROM_START or PULL_FROM_END). */
	private Mode mCurrentMode;
	private State mState = State.RESET;

	private OnRefreshListener<T> mOnRefreshListener;

	private final int mTouchSlop;
	private final int mThreshold;
	private float mInitialMotionX, mInitialMotionY;
	private boolean mTracking;
	private boolean mIsBeingDragged;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		mHeaderLayout = new LoadingLayout(context, "下拉刷新", "松开刷新", "正在刷新...");
		placeHeaderLayout(mHeaderLayout);

		mFooterLayout = new LoadingLayout(context, "上拉加载更多", "松开加载更多", "正在加载...");
		addView(mFooterLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/** Makes the view that is pulled (called from the constructor). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its start, so a downward drag pulls. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows its end, so an upward drag pulls. */
	protected abstract boolean isReadyForPullEnd();

	/** Puts the header loading layout in place (by default above the refreshable view). */
	protected void placeHeaderLayout(View header) {
		addView(header, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		if (mode == null) {
			mode = Mode.DISABLED;
		}
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	/** True while the header loading layout is out: during a pull from the start or its refresh. */
	public boolean isHeaderShown() {
		return mHeaderLayout.getVisibility() == View.VISIBLE;
	}

	/** Ends the refreshing state and hides the loading layout. */
	public final void onRefreshComplete() {
		if (mState == State.REFRESHING) {
			reset();
		}
	}

	// ---- touch handling ----

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			// The gesture ends without the container having taken it over.
			mTracking = false;
			mIsBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startTracking(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && checkDragStart(event)) {
				// The event that starts the drag goes to the child as a cancel, so it is applied here.
				pullEvent(event.getY());
			}
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch: keep the gesture if a pull may follow.
			startTracking(event);
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && mTracking) {
				checkDragStart(event);
			}
			if (mIsBeingDragged) {
				pullEvent(event.getY());
				return true;
			}
			return mTracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					pullEvent(event.getY());
				}
				if (event.getActionMasked() == MotionEvent.ACTION_UP && mState == State.RELEASE_TO_REFRESH) {
					startRefreshing();
				} else if (mState != State.REFRESHING) {
					reset();
				}
				return true;
			}
			return false;
		default:
			return mTracking;
		}
	}

	private void startTracking(MotionEvent event) {
		mIsBeingDragged = false;
		mTracking = mState != State.REFRESHING && (canPullFromStart() || canPullFromEnd());
		mInitialMotionX = event.getX();
		mInitialMotionY = event.getY();
	}

	private boolean canPullFromStart() {
		return mMode.permitsPullFromStart() && isReadyForPullStart();
	}

	private boolean canPullFromEnd() {
		return mMode.permitsPullFromEnd() && isReadyForPullEnd();
	}

	/** Starts a drag once the finger has moved past the touch slop, mostly vertically, in an allowed direction. */
	private boolean checkDragStart(MotionEvent event) {
		float dy = event.getY() - mInitialMotionY;
		float dx = event.getX() - mInitialMotionX;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return false;
		}
		if (dy > 0 && canPullFromStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
		} else if (dy < 0 && canPullFromEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
		} else {
			return false;
		}
		mIsBeingDragged = true;
		return true;
	}

	private void pullEvent(float y) {
		float travel = y - mInitialMotionY;
		if (mCurrentMode == Mode.PULL_FROM_END) {
			travel = -travel;
		}
		int distance = Math.max(0, Math.round(travel / FRICTION));
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
		layout.setVisibility(View.VISIBLE);
		layout.setContentHeight(distance);
		if (distance >= mThreshold) {
			mState = State.RELEASE_TO_REFRESH;
			layout.showRelease();
		} else {
			mState = State.PULL_TO_REFRESH;
			layout.showPull();
		}
	}

	private void startRefreshing() {
		mState = State.REFRESHING;
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
		layout.setVisibility(View.VISIBLE);
		layout.setContentHeight(mThreshold);
		layout.showRefreshing();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void reset() {
		mState = State.RESET;
		mIsBeingDragged = false;
		mCurrentMode = null;
		mHeaderLayout.hide();
		mFooterLayout.hide();
	}

	/** A strip with one label whose height follows the pull. */
	static class LoadingLayout extends FrameLayout {
		private final TextView mLabel;
		private final String mPullLabel, mReleaseLabel, mRefreshingLabel;

		LoadingLayout(Context context, String pullLabel, String releaseLabel, String refreshingLabel) {
			super(context);
			mPullLabel = pullLabel;
			mReleaseLabel = releaseLabel;
			mRefreshingLabel = refreshingLabel;
			mLabel = new TextView(context);
			mLabel.setTextColor(Color.parseColor("#666666"));
			mLabel.setGravity(Gravity.CENTER);
			mLabel.setText(pullLabel);
			addView(mLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			setVisibility(View.GONE);
		}

		void setContentHeight(int height) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp != null && lp.height != height) {
				lp.height = height;
				setLayoutParams(lp);
			}
		}

		void showPull() {
			mLabel.setText(mPullLabel);
		}

		void showRelease() {
			mLabel.setText(mReleaseLabel);
		}

		void showRefreshing() {
			mLabel.setText(mRefreshingLabel);
		}

		void hide() {
			setContentHeight(0);
			mLabel.setText(mPullLabel);
			setVisibility(View.GONE);
		}
	}
}
