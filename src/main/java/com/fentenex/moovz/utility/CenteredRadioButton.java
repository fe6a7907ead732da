/*
 * Radio button that draws a drawable from its styled attributes inside its own text, as an
 * ImageSpan on a leading space, placed near the line bottom. Each setText call prefixes that space
 * and applies the span. init runs after the super constructor has already set the text, so it sets
 * the text once more. The drawable is not one of the view's own, so state changes, jumps and
 * invalidation checks are forwarded to it by hand.
 */
package com.fentenex.moovz.utility;

import air.com.interactech.moovz.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CenteredRadioButton extends AppCompatRadioButton {

    /**
     * Null unless the first CenteredCompoundButton attribute is set; each drawable hook checks it.
     */
    private Drawable drawable;
    /**
     * Created only when drawable is non-null; setText applies it to the leading space.
     */
    private ImageSpan imageSpan;

    public CenteredRadioButton(Context context) {
        super(context);
        init(context, null, -1);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private final void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            // Attributes are read only when inflated with an AttributeSet, and the TypedArray is
            // recycled straight after the drawable is taken.
            final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CenteredCompoundButton, defStyleAttr, 0);
            this.drawable = attributesArray.getDrawable(0);
            attributesArray.recycle();
        }

        if (this.drawable != null) {
            // ALIGN_BOTTOM is passed, but draw is overridden to place the drawable itself.
            this.imageSpan = new ImageSpan(this.drawable, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable drawable = this.getDrawable();
                    canvas.save();
                    // Bounds are set with top 0, so bounds.bottom is the intrinsic height.
                    int drawableHeight = drawable.getBounds().bottom;
                    // Rests the drawable on the line bottom, raised by half the font descent;
                    // bottom 100, height 40 and descent 8 give 100 - 40 - 4 = 56.
                    int translateY = bottom - drawableHeight - paint.getFontMetricsInt().descent / 2;
                    canvas.translate(x, (float) translateY);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            };

            // Bounds must be set before layout, since the span sizes and draws from them.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The super constructor set the text before imageSpan existed; setting it again,
            // without the space already added, attaches the span.
            CharSequence text = this.getText();
            this.setText(text.length() > 0 ? text.subSequence(1, text.length()) : text);
        }

    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The space is the placeholder the image covers, so getText returns one extra leading
        // char.
        Spannable spannable = new SpannableString(" " + text);
        spannable.setSpan(imageSpan, 0, 1, 33);
        super.setText(spannable, type);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Forwarded because the view jumps only its own drawables.
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (drawable != null) {
            // Keeps the drawable's state, such as checked or pressed, matched to the button.
            drawable.setState(this.getDrawableState());
        }

    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claims the span's drawable as well, so invalidations it requests are accepted by the
        // view.
        return drawable != null ? super.verifyDrawable(who) || who == this.drawable : super.verifyDrawable(who);
    }
}
