/*
 * Stand-in for com.androidadvance.topsnackbar.TSnackbar (TopSnackbar library, not served by Maven Central).
 * Own code: a message bar added at the top of the given parent, removed by dismiss() or after the duration.
 * Only the members the app calls: make, getView, show, dismiss and the SnackbarLayout type.
 */
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TSnackbar {

    private final ViewGroup mParent;
    private final SnackbarLayout mView;
    private final int mDuration;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new SnackbarLayout(parent.getContext());
        mView.getMessageView().setText(text);
    }

    /** duration is in milliseconds; zero or less keeps the bar until dismiss() is called. */
    public static TSnackbar make(ViewGroup parent, CharSequence text, int duration) {
        return new TSnackbar(parent, text, duration);
    }

    public View getView() {
        return mView;
    }

    public void show() {
        if (mView.getParent() == null) {
            ViewGroup.LayoutParams params;
            if (mParent instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            } else {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mParent.addView(mView, params);
        }
        mView.removeCallbacks(mHideRunnable);
        if (mDuration > 0) {
            mView.postDelayed(mHideRunnable, mDuration);
        }
    }

    public void dismiss() {
        mView.removeCallbacks(mHideRunnable);
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    /**
     * The bar itself: a vertical column holding the message text (id snackbar_text), so views the
     * caller adds take the bar's full width.
     */
    public static class SnackbarLayout extends LinearLayout {

        private final TextView mMessageView;

        public SnackbarLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(0xFF323232);
            setClickable(true);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            setPadding(padding, padding, padding, padding);
            mMessageView = new TextView(context);
            mMessageView.setId(com.google.android.material.R.id.snackbar_text);
            mMessageView.setTextColor(0xFFFFFFFF);
            addView(mMessageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView getMessageView() {
            return mMessageView;
        }
    }
}
