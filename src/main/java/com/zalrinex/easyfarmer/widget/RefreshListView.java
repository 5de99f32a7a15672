/*
 * A ListView that turns its header and footer rows into a refresh bar and a load-more bar by
 * changing their top padding. A padding of minus the measured height hides a bar, and zero shows
 * it in full. onTouchEvent moves the header through three states as the finger moves, and
 * releasing past the threshold starts a refresh. onScrollStateChanged shows the footer and asks
 * for more when the last row is visible. Both requests go to one OnRefreshListener, while a
 * ScrollListener hears every upward finger move.
 */
package com.zalrinex.easyfarmer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with one header row for pull-down refresh and a footer row for pull-up load-more. The
 * header counts as position 0, so item positions start at 1. The host calls onRefreshFinish()
 * when a refresh or a load-more has ended.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int STATE_PULL_REFRESH = 0;	// 下拉刷新
	private static final int STATE_RELEASE_REFRESH = 1;	// 松开刷新
	private static final int STATE_REFRESHING = 2;	// 正在刷新

	private LinearLayout mHeaderView;
	private LinearLayout mFooterView;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mFooterHeight;

	private int mState = STATE_PULL_REFRESH;
	private boolean isLoadingMore;
	/**
	 * -1 means no gesture is being tracked. ACTION_MOVE fills both values in when no ACTION_DOWN
	 * reached this view.
	 */
	private float mDownY = -1;
	private float mLastY = -1;

	private OnRefreshListener mOnRefreshListener;
	private ScrollListener mScrollListener;

	public RefreshListView(Context context) {
		super(context);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// 12dp of vertical padding for both bars, converted by screen density, so at density 2.0
		// it is 24 px.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);

		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText("下拉刷新");
		mHeaderText.setPadding(0, padding, 0, padding);
		mHeaderView = new LinearLayout(context);
		mHeaderView.addView(mHeaderText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// measure(0, 0) passes UNSPECIFIED specs, so the height is the text plus its padding
		// before any layout pass.
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// Hidden above the list until pulled down.
		mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
		// The header is not selectable, so taps on the bar are not item clicks.
		addHeaderView(mHeaderView, null, false);

		TextView footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setText("正在加载...");
		footerText.setPadding(0, padding, 0, padding);
		mFooterView = new LinearLayout(context);
		mFooterView.addView(footerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterView.measure(0, 0);
		mFooterHeight = mFooterView.getMeasuredHeight();
		mFooterView.setPadding(0, -mFooterHeight, 0, 0);
		addFooterView(mFooterView, null, false);

		// The view is its own scroll listener. Another setOnScrollListener call would replace it
		// and stop load-more.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY == -1) {
				mDownY = ev.getY();
				mLastY = ev.getY();
			}
			float moveY = ev.getY();
			// A smaller y means the finger moved up. scrollUp fires on every such move event, not
			// once per gesture.
			if (moveY < mLastY && mScrollListener != null) {
				mScrollListener.scrollUp();
			}
			mLastY = moveY;

			// While refreshing, the header stays fully shown and pulls are ignored, but the list
			// still scrolls.
			if (mState == STATE_REFRESHING) {
				break;
			}
			int dy = (int) (moveY - mDownY);
			// Pulling down while the header row is the first visible row shows the header.
			if (dy > 0 && getFirstVisiblePosition() == 0) {
				// The bar moves half as far as the finger. With a 48 px header, padding reaches 0
				// after a 96 px drag, which is where the state becomes release-to-refresh.
				int paddingTop = dy / 2 - mHeaderHeight;
				mHeaderView.setPadding(0, paddingTop, 0, 0);
				// The state changes only when the threshold is crossed, so the text is set once
				// per crossing rather than on every move.
				if (paddingTop >= 0 && mState != STATE_RELEASE_REFRESH) {
					mState = STATE_RELEASE_REFRESH;
					mHeaderText.setText("松开刷新");
				} else if (paddingTop < 0 && mState != STATE_PULL_REFRESH) {
					mState = STATE_PULL_REFRESH;
					mHeaderText.setText("下拉刷新");
				}
				// Consuming the move keeps the list from scrolling while the header is being
				// pulled.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			mLastY = -1;
			// In the refreshing state neither branch runs, so the bar stays fully shown until
			// onRefreshFinish.
			if (mState == STATE_RELEASE_REFRESH) {
				startRefresh();
			} else if (mState == STATE_PULL_REFRESH) {
				mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		mState = STATE_REFRESHING;
		mHeaderText.setText("正在刷新...");
		// Padding 0 pins the header fully in view.
		mHeaderView.setPadding(0, 0, 0, 0);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked when scrolling stops or a fling starts. getCount() includes the header and
		// footer, so with 10 items the count is 12 and the footer is position 11. isLoadingMore
		// and the refresh check stop a second request from starting while one is running.
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
			// Reaching the footer row asks for the next page.
			if (getLastVisiblePosition() == getCount() - 1 && !isLoadingMore
					&& mState != STATE_REFRESHING) {
				// Stays set until onRefreshFinish clears it.
				isLoadingMore = true;
				mFooterView.setPadding(0, 0, 0, 0);
				// Scrolls to the footer that was just shown, so its loading text is on screen.
				setSelection(getCount() - 1);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onLoadMoring();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Ends a refresh or a load-more: hides the header and the footer again.
	 */
	public void onRefreshFinish() {
		// Each bar is reset only if its own flag or state says it is active.
		if (isLoadingMore) {
			isLoadingMore = false;
			mFooterView.setPadding(0, -mFooterHeight, 0, 0);
		}
		if (mState == STATE_REFRESHING) {
			mState = STATE_PULL_REFRESH;
			mHeaderText.setText("下拉刷新");
		}
		// Runs in every case, so it also collapses a header that was left partly pulled.
		mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
	}
}
