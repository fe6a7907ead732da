package com.fentenex.moovz.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button that flips (spins once round its vertical axis) when tapped. The listener hears
 * of the tap, then of the flip's start and end; with animation off the flip is immediate. A view
 * that is disabled or not clickable does neither.
 */
public class FlipImageView extends AppCompatImageView implements View.OnClickListener {

    private static final long FLIP_DURATION = 400L;

    public interface OnFlipListener {

        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private OnFlipListener mListener;
    private boolean mAnimated = true;
    private boolean mFlipping;

    public FlipImageView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    public void setAnimated(boolean animated) {
        mAnimated = animated;
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        if (mFlipping) {
            return;
        }
        // The listener may drop itself at the start; it still hears of the end of this flip.
        final OnFlipListener listener = mListener;
        if (listener != null) {
            listener.onClick(this);
            listener.onFlipStart(this);
        }
        if (!mAnimated) {
            if (listener != null) {
                listener.onFlipEnd(this);
            }
            return;
        }
        mFlipping = true;
        setRotationY(0f);
        animate().rotationY(360f).setDuration(FLIP_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                setRotationY(0f);
                mFlipping = false;
                if (listener != null) {
                    listener.onFlipEnd(FlipImageView.this);
                }
            }
        }).start();
    }
}
