/*
 * Sizes a camera preview surface to the camera's preview dimensions, turned to match the screen's
 * orientation. setPreviewSize stores the oriented width and height and asks for a new layout, and
 * onMeasure then reports exactly those pixels; until a size has been set, normal SurfaceView
 * measuring is used.
 */
package com.fentenex.moovz.utility.Recording.video;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * {@link SurfaceView} extension that measures itself to the camera preview size for the current orientation.
 *
 */
public class AdaptiveSurfaceView extends SurfaceView {

    private int previewWidth;
    private int previewHeight;
    private float ratio;

    public AdaptiveSurfaceView(Context context) {
        super(context);
    }

    public AdaptiveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the shorter preview side across in portrait and the longer side across in landscape.
     * For example, a 1920x1080 preview on a portrait screen gives previewWidth 1080, previewHeight
     * 1920 and ratio about 1.78. A square screen counts as landscape.
     */
    public void setPreviewSize(Camera.Size previewSize) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (screenWidth < screenHeight) { // portrait orientation
            previewWidth = previewSize.width < previewSize.height ? previewSize.width : previewSize.height;
            previewHeight = previewSize.width >= previewSize.height ? previewSize.width : previewSize.height;
        } else {  // landscape orientation
            previewWidth = previewSize.width > previewSize.height ? previewSize.width : previewSize.height;
            previewHeight = previewSize.width <= previewSize.height ? previewSize.width : previewSize.height;
        }

        ratio = ((float) previewHeight) / previewWidth;
        // Forces a new measure pass so the stored size takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // Both sizes stay zero until setPreviewSize runs; once they are set, the parent's measure
        // spec is ignored entirely.
        if (previewWidth > 0 && previewHeight > 0) {
            setMeasuredDimension(
                    previewWidth,
                    previewHeight
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Chooses a width from the spec: the preview width when the spec is unconstrained, the smaller
     * of spec and preview under AT_MOST, and the spec size under EXACTLY.
     */
    private int defineWidth(int widthSize, int widthMode) {
        int result = widthSize;

        if (widthMode == View.MeasureSpec.UNSPECIFIED) { // mode is not defined
            result = previewWidth;
        } else if (widthMode != View.MeasureSpec.EXACTLY) { // mode is not strict
            result = Math.min(widthSize, previewWidth);
        } // else mode is strict, use param that is passed

        return result;
    }
}
