/*
 * Stand-in for com.baoyz.widget.PullRefreshLayout (PullRefreshLayout library, not served by Maven Central).
 * Own code on top of androidx SwipeRefreshLayout (served): it holds one scrolling child, a pull calls the
 * refresh listener and setRefreshing shows or stops the spinner.
 * Only the members the app calls: setOnRefreshListener with OnRefreshListener, setRefreshing, setTopPaddingDP.
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullRefreshLayout extends SwipeRefreshLayout {

    /** Distance, in dp, the spinner rests below the top band while refreshing. */
    private static final int SPINNER_DISTANCE_DP = 64;

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps a band of the given height at the top (for a bar drawn over the list): the spinner
     * comes out from under that band instead of from the layout's top edge.
     */
    public void setTopPaddingDP(int topPaddingDp) {
        int top = dpToPx(topPaddingDp);
        setProgressViewOffset(false, top - getProgressCircleDiameter(), top + dpToPx(SPINNER_DISTANCE_DP));
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
