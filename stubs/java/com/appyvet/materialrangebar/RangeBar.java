/*
 * Stand-in for com.appyvet.materialrangebar.RangeBar (Material Range Bar library, not served by Maven Central).
 * Own code: a horizontal bar of ticks from tickStart to tickEnd (step tickInterval) with two draggable pins;
 * each change reports both pin indices and their values to the listener.
 * The range comes from the layout attributes app:mrb_tickStart, app:mrb_tickEnd and app:mrb_tickInterval
 * (declared in the app's res/values, format float), read by name; without them the bar runs 0 to 5 by 1.
 * Only the members the app calls: the (Context, AttributeSet) constructor, setRangePinsByIndices and
 * setOnRangeBarChangeListener with its OnRangeBarChangeListener.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mLeftIndex;
    private int mRightIndex;
    private boolean mDraggingLeft;
    private OnRangeBarChangeListener mListener;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mConnectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPinRadius;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only the three tick attributes are read, each as a raw string parsed as a float, so
            // a resource reference or any non-numeric value throws NumberFormatException. The
            // library reads its attributes through obtainStyledAttributes, and this stub ignores
            // the library's other mrb_ attributes, such as colours and single-pin mode.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("mrb_tickStart".equals(name)) {
                    mTickStart = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("mrb_tickEnd".equals(name)) {
                    mTickEnd = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("mrb_tickInterval".equals(name)) {
                    mTickInterval = Float.parseFloat(attrs.getAttributeValue(i));
                }
            }
        }
        mRightIndex = getTickCount() - 1;
        mPinRadius = dp(10);
        // The bar and pin colours are fixed here, whatever the layout sets.
        mBarPaint.setColor(0xFFBDBDBD);
        mBarPaint.setStrokeWidth(dp(2));
        mConnectingPaint.setColor(0xFF3F51B5);
        mConnectingPaint.setStrokeWidth(dp(4));
        mPinPaint.setColor(0xFF3F51B5);
        setMinimumHeight((int) dp(48));
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= getTickCount() || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin indices " + leftPinIndex + ", " + rightPinIndex
                    + " are outside the bar's " + getTickCount() + " ticks");
        }
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        invalidate();
        notifyListener();
    }

    private int getTickCount() {
        return Math.round((mTickEnd - mTickStart) / mTickInterval) + 1;
    }

    private String getValue(int index) {
        float value = mTickStart + index * mTickInterval;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, getValue(mLeftIndex), getValue(mRightIndex));
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float barLeft() {
        return getPaddingLeft() + mPinRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mPinRadius;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        return last <= 0 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / last;
    }

    private int indexAt(float x) {
        int last = getTickCount() - 1;
        float width = barRight() - barLeft();
        if (last <= 0 || width <= 0) {
            return 0;
        }
        int index = Math.round((x - barLeft()) / width * last);
        return Math.max(0, Math.min(last, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Only the bar, the connecting line and two plain circles are drawn. The library also
        // draws tick marks and pins that carry value labels.
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        float left = xOf(mLeftIndex);
        float right = xOf(mRightIndex);
        canvas.drawLine(left, y, right, y, mConnectingPaint);
        canvas.drawCircle(left, y, mPinRadius, mPinPaint);
        canvas.drawCircle(right, y, mPinRadius, mPinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer pin follows the finger; on a tie the one that can move that way does.
                float toLeft = Math.abs(event.getX() - xOf(mLeftIndex));
                float toRight = Math.abs(event.getX() - xOf(mRightIndex));
                mDraggingLeft = toLeft < toRight || (toLeft == toRight && index < mLeftIndex);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveDraggedPin(int index) {
        int left = mLeftIndex;
        int right = mRightIndex;
        if (mDraggingLeft) {
            left = Math.min(index, mRightIndex);
        } else {
            right = Math.max(index, mLeftIndex);
        }
        if (left != mLeftIndex || right != mRightIndex) {
            mLeftIndex = left;
            mRightIndex = right;
            invalidate();
            notifyListener();
        }
    }
}
