package com.fentenex.moovz.utility;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A toast drawn inside the activity's own window, so its view can take taps (a system toast
 * cannot). show() puts the view over the activity's content at the gravity set, and it goes away
 * after the length set or on cancel().
 */
public class ActivityToast {

    private final Activity mActivity;
    private final View mView;
    private int mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private long mLength = 2000L;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    public ActivityToast(Activity activity, View view) {
        mActivity = activity;
        mView = view;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void show() {
        if (mActivity == null || mActivity.isFinishing() || mView.getParent() != null) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity);
        content.addView(mView, params);
        mView.postDelayed(mHide, mLength);
    }

    public void cancel() {
        mView.removeCallbacks(mHide);
        if (mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }
}
