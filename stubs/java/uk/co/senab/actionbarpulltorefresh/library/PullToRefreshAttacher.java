/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher (ActionBar-
 * PullToRefresh), which no registry serves. One attacher per activity; fragments hand it their
 * scrolling views. Pulling such a view down from the top of its scroll range, past a threshold,
 * calls that view's OnRefreshListener and shows a thin indeterminate progress bar across the top
 * of the activity's content until setRefreshing(false) or setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Turns a downward pull at the top of a view into a refresh request and shows the refreshing state.
 */
public class PullToRefreshAttacher {
    /** How far, in dip, the finger must travel down before a refresh starts. */
    private static final float PULL_DISTANCE_DIP = 80f;

    private final Activity mActivity;
    private final float mPullDistance;
    private ProgressBar mProgressView;
    private boolean mRefreshing;

    /**
     * Called when the user pulls a refreshable view to refresh it.
     */
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    public PullToRefreshAttacher(Activity activity) {
        mActivity = activity;
        mPullDistance = PULL_DISTANCE_DIP * activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Makes view pull-to-refresh: a pull down from its top calls listener.onRefreshStarted(view).
     * Each view keeps its own listener, so several fragments can share this attacher.
     */
    public void setRefreshableView(final View view, final OnRefreshListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            /** Where the pull began, or NaN when no pull is under way. */
            private float mStartY = Float.NaN;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A child may have taken the down event, so the first event seen starts the pull.
                    if (Float.isNaN(mStartY)) {
                        if (!mRefreshing && !v.canScrollVertically(-1)) {
                            mStartY = event.getY();
                        }
                    } else if (event.getY() - mStartY >= mPullDistance) {
                        mStartY = Float.NaN;
                        if (!mRefreshing) {
                            // The listener runs first: callers skip a request while already refreshing.
                            listener.onRefreshStarted(v);
                            setRefreshing(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mStartY = Float.NaN;
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Shows or hides the refreshing state. Does not call any listener.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            showProgress();
        } else if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Ends the refresh and hides the refreshing state.
     */
    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * Puts the progress bar over the top of the content, adding it again if setContentView has
     * since replaced the content.
     */
    private void showProgress() {
        // The library shows a header with text and progress over the action bar; this stub adds
        // only a bare progress bar at the top of the content.
        if (mProgressView == null) {
            mProgressView = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
            mProgressView.setIndeterminate(true);
        }
        if (mProgressView.getParent() == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            content.addView(mProgressView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));
        }
        mProgressView.setVisibility(View.VISIBLE);
    }
}
