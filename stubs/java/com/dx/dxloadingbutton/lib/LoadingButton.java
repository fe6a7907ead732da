/*
 * Stand-in for com.dx.dxloadingbutton.lib.LoadingButton (DxLoadingButton library, not served by Maven Central).
 * Own code: a Button (its word comes from android:text) that, while loading, hides its word and shows a
 * turning spinner; success shows a check mark and failure a cross, both until the next
 * startLoading or cancelLoading, which gives the word back.
 * Only the members the app calls: startLoading, loadingSuccessful, loadingFailed, cancelLoading
 * (setTypeface, setOnClickListener and the rest come from Button).
 */
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class LoadingButton extends AppCompatButton {

    private static final String SUCCESS_MARK = "\u2713";
    private static final String FAILURE_MARK = "\u2717";

    private final CircularProgressDrawable mSpinner;
    private CharSequence mSavedText;
    private boolean mLoading;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinner = new CircularProgressDrawable(context);
        mSpinner.setStyle(CircularProgressDrawable.DEFAULT);
        mSpinner.setCallback(this);
    }

    public void startLoading() {
        saveText();
        mLoading = true;
        setText("");
        mSpinner.setColorSchemeColors(getCurrentTextColor());
        mSpinner.start();
        invalidate();
    }

    public void loadingSuccessful() {
        showMark(SUCCESS_MARK);
    }

    public void loadingFailed() {
        showMark(FAILURE_MARK);
    }

    /** Back to the plain button with its word. */
    public void cancelLoading() {
        stopSpinner();
        if (mSavedText != null) {
            setText(mSavedText);
            mSavedText = null;
        }
    }

    private void showMark(String mark) {
        saveText();
        stopSpinner();
        setText(mark);
    }

    private void saveText() {
        if (mSavedText == null) {
            mSavedText = getText();
        }
    }

    private void stopSpinner() {
        if (mLoading) {
            mLoading = false;
            mSpinner.stop();
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mSpinner || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLoading) {
            int size = Math.min(getWidth(), getHeight()) / 2;
            int left = getScrollX() + (getWidth() - size) / 2;
            int top = getScrollY() + (getHeight() - size) / 2;
            mSpinner.setStrokeWidth(size / 10f);
            mSpinner.setCenterRadius(size / 2f - size / 10f);
            mSpinner.setBounds(left, top, left + size, top + size);
            mSpinner.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoading) {
            mSpinner.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mSpinner.stop();
        super.onDetachedFromWindow();
    }
}
