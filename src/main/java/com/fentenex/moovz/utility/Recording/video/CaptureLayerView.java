/*
 * Draws a dimmed overlay with a transparent circle in the middle, plus a progress arc that goes
 * once around the view per 60 seconds of capture. Progress is either set through changeProgress or
 * advanced by a Handler timer that startTimer begins and stopTimer halts. Each change invalidates
 * the view, and onDraw then rebuilds the whole picture from the current fields at the size saved
 * by onMeasure.
 */
package com.fentenex.moovz.utility.Recording.video;

import air.com.interactech.moovz.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Plain {@link android.view.View} that displays an overlay with a circular cut-out and a progress arc for video capture.
 *
 */
public class CaptureLayerView extends View {

    private static final int MAX_CAPTURE_TIME_SEC = 60;
    private Canvas canvas;
    private Bitmap bitmap ;
    private float mProgress = 0;
    private Paint bitmapPaint = new Paint();
    private Paint transparentPaint = new Paint();
    private Paint rectanglePaint = new Paint();
    private Handler handler;

    private ColorStateList strokeColor;
    private ColorStateList overlayColor;
    private float radius;
    private float strokeWidth;

    private int parentWidth;
    private int parentHeight;
    private boolean timerStateStopped;

    public CaptureLayerView(Context context, AttributeSet attr) {
        super(context, attr);
        // Attributes are read by styleable index: 0 is the overlay color, 1 the initial progress,
        // 2 the radius (135 px default), 3 the stroke color and 4 the stroke width (15 px
        // default). The TypedArray is recycled once they are read.
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.CaptureLayerView);
        radius = typedArray.getDimension(2, 135);
        strokeWidth = typedArray.getDimension(4, 15);
        mProgress = typedArray.getInt(1, 0);
        strokeColor = typedArray.getColorStateList(3);
        overlayColor = typedArray.getColorStateList(0);
        typedArray.recycle();
        init();
    }

    public CaptureLayerView(Context context) {
        super(context);
        // With no attributes both colors stay null, so the overlay and the arc keep Paint's
        // default color.
        init();
    }

    private void init() {
        transparentPaint.setColor(ContextCompat.getColor(getContext(), com.fentenex.core.R.color.transparent));
        // CLEAR erases pixels instead of painting them, which is why the circle is cut into an
        // offscreen bitmap rather than drawn on the view's canvas.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (overlayColor != null) {
            rectanglePaint.setColor(overlayColor.getDefaultColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // A new bitmap is built on every draw, so changes to colors and radius show at the next
        // invalidate.
        bitmap = Bitmap.createBitmap(parentWidth, parentHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        this.canvas.drawRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight(), rectanglePaint);
        this.canvas.drawCircle(parentWidth / 2, parentHeight / 2, radius, transparentPaint);
        Path mPath = new Path();
        mPath.addCircle(parentWidth / 2, parentHeight / 2, radius, Path.Direction.CW);
        Paint p = new Paint();
        if (strokeColor != null) {
            p.setColor(strokeColor.getDefaultColor());
        }
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.FILL);
        RectF rectF = new RectF();
        p.setStyle(Paint.Style.STROKE);
        // Insets the oval by half the stroke so the whole stroke stays inside the view. The arc
        // follows the view's edges, not the cut-out circle.
        rectF.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, parentWidth - strokeWidth / 2, parentHeight - strokeWidth / 2);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // Starts at the top (270 degrees) and sweeps clockwise by progress*6 degrees: 15 seconds
        // gives 90 degrees, and 60 seconds gives a full ring.
        canvas.drawArc(rectF, 270, mProgress * 360/MAX_CAPTURE_TIME_SEC, false, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are kept as they are, whatever the mode, and they become the bitmap size and
        // the circle center.
        parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void changeProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Restarts from zero after dropping any earlier timer's callbacks. Each tick adds delay/1000
     * seconds, so a delay of 100 ms adds 0.1 per tick and takes about 600 ticks to fill the ring.
     * The new Handler runs on the calling thread's looper.
     */
    public void startTimer(int delay) {
        mProgress = 0;
        timerStateStopped = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The test comes before the increment, so the last tick can leave progress
                // slightly above 60.
                if(!timerStateStopped && mProgress <= MAX_CAPTURE_TIME_SEC) {
                    mProgress += (float)delay/1000;
                    changeProgress(mProgress);
                    handler.postDelayed(this, delay);
                }
            }
        }, delay);
    }

    /**
     * Does nothing before the first startTimer call. Progress stays wherever it stopped.
     */
    public void stopTimer() {
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
            timerStateStopped = true;
        }
    }

    public void setStrokeColor(ColorStateList strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }
}
