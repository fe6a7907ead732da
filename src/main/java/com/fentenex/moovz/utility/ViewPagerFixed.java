/*
 * ViewPager whose swipes can be limited through setAllowedSwipeDirection. Both touch entry points
 * ask IsSwipeAllowed first and report the event as unhandled when it refuses. An
 * IllegalArgumentException thrown by the pager's own handling is logged and treated the same way.
 */
package com.fentenex.moovz.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {

    /**
     * X of the last ACTION_DOWN, recorded only while the direction is left or right.
     */
    private float initialXValue;

    public enum SwipeDirection {
        all, left, right, none;
    }

    // default allowed swipe to all
    private SwipeDirection direction = SwipeDirection.all;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.IsSwipeAllowed(event)) {
                return super.onTouchEvent(event);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.e("TEST", "onTouchEvent IllegalArgumentException");
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.IsSwipeAllowed(event)) {
                return super.onInterceptTouchEvent(event);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.e("TEST", "onInterceptTouchEvent IllegalArgumentException");
        }
        return false;
    }

    private boolean IsSwipeAllowed(MotionEvent event) {
        // The all and none settings decide every event before any position is read.
        if (this.direction == SwipeDirection.all) return true;

        if (direction == SwipeDirection.none)//disable any swipe
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                // A positive diffX means the finger is right of where it went down. For example,
                // down at x=100 and a move at 160 gives 60, which is refused when the direction is
                // right; a move at 40 gives -60, which is refused when the direction is left.
                float diffX = event.getX() - initialXValue;
                if (diffX > 0 && direction == SwipeDirection.right) {
                    // swipe from left to right detected
                    return false;
                } else if (diffX < 0 && direction == SwipeDirection.left) {
                    // swipe from right to left detected
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Up, cancel and other actions, and moves in the permitted direction, all pass through to
        // the pager.
        return true;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }
}
