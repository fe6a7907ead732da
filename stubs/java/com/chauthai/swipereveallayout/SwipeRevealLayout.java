/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout library, not served by
 * Maven Central). Own code: a layout of two children, the hidden actions first and the row's front second;
 * open() slides the front aside (to the right) to uncover the actions, close() slides it back.
 * Dragging by finger is not rebuilt: the app locks it and opens rows only through open()/close().
 * Only the members the app calls: the (Context, AttributeSet) constructor, open, close, isOpened, setLockDrag.
 */
package com.chauthai.swipereveallayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    /** Told when a row opens or closes, so ViewBinderHelper can keep each row's state. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private boolean mOpened;
    private boolean mAnimating;
    private StateListener mStateListener;

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The actions stay hidden (and untouchable) behind the front until the row is opened.
        if (getSecondaryView() != null) {
            getSecondaryView().setVisibility(mOpened ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps an open row open when its size changes (the actions' width is known only now).
        View main = getMainView();
        if (main != null && !mAnimating) {
            main.setTranslationX(mOpened ? getOpenOffset() : 0);
        }
    }

    public void open(boolean animation) {
        setState(true, animation);
    }

    public void close(boolean animation) {
        setState(false, animation);
    }

    public boolean isOpened() {
        return mOpened;
    }

    /** Dragging by finger is not rebuilt, so every row behaves as locked whatever is passed. */
    public void setLockDrag(boolean lock) {
    }

    void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    private void setState(final boolean opened, boolean animation) {
        final View main = getMainView();
        final View secondary = getSecondaryView();
        boolean changed = mOpened != opened;
        mOpened = opened;
        if (main != null) {
            main.animate().cancel();
            if (opened && secondary != null) {
                secondary.setVisibility(VISIBLE);
            }
            float target = opened ? getOpenOffset() : 0;
            if (animation && isLaidOut()) {
                mAnimating = true;
                main.animate().translationX(target).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mAnimating = false;
                        if (!mOpened && secondary != null) {
                            secondary.setVisibility(INVISIBLE);
                        }
                    }
                });
            } else {
                mAnimating = false;
                main.setTranslationX(target);
                if (!opened && secondary != null) {
                    secondary.setVisibility(INVISIBLE);
                }
            }
        }
        if (changed && mStateListener != null) {
            mStateListener.onStateChanged(this, opened);
        }
    }

    private int getOpenOffset() {
        View secondary = getSecondaryView();
        return secondary == null ? 0 : secondary.getWidth();
    }

    private View getSecondaryView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View getMainView() {
        return getChildCount() >= 2 ? getChildAt(1) : (getChildCount() == 1 ? getChildAt(0) : null);
    }
}
