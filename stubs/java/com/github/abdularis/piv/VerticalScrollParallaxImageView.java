/*
 * Stand-in for com.github.abdularis.piv.VerticalScrollParallaxImageView (ParallaxImageView library, not served
 * by Maven Central). Own code: an ImageView that scales its picture to cover the view and, when the picture
 * is taller than the view, shows the part matching the view's place on screen, so the picture slides
 * slower than the list it scrolls in.
 * Only what the app uses: the (Context, AttributeSet) constructor and the ImageView it is.
 */
package com.github.abdularis.piv;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

public class VerticalScrollParallaxImageView extends AppCompatImageView {

    private final int[] mLocation = new int[2];
    private final Matrix mMatrix = new Matrix();

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            updateMatrix();
        }
    };

    public VerticalScrollParallaxImageView(Context context) {
        this(context, null);
    }

    public VerticalScrollParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (mMatrix == null) {
            return; // called by ImageView's constructor, before this class's fields are set
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.max((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        float scaledWidth = drawable.getIntrinsicWidth() * scale;
        float extraHeight = drawable.getIntrinsicHeight() * scale - viewHeight;

        // 0 when the view is just above the window's top, 1 when it is just below its bottom.
        getLocationInWindow(mLocation);
        int windowHeight = getRootView().getHeight();
        float fraction = windowHeight + getHeight() > 0
                ? (float) (mLocation[1] + getHeight()) / (windowHeight + getHeight()) : 0.5f;
        fraction = Math.max(0f, Math.min(1f, fraction));

        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((viewWidth - scaledWidth) / 2f, -extraHeight * fraction);
        setImageMatrix(mMatrix);
    }
}
