/*
 * Draws thin divider bars between list rows: getItemOffsets reserves space beside each row and
 * onDraw paints a rectangle into that space. Both ask hasDivider, so they agree row by row. The
 * thickness is converted from dp to pixels once in the constructor, and the colour is the module's
 * grey2.
 */
package com.fentenex.core.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.core.R;

/**
 * A divider line of the given thickness (in dp) after each row of a list, below it in a vertical
 * list and to its right in a horizontal one (orientation as LinearLayoutManager.VERTICAL/HORIZONTAL).
 * The last row, and the row set with setSkipDividerPosition (e.g. a header), get none.
 */
public class ItemDecorationDivider extends RecyclerView.ItemDecoration {

    private final int mOrientation;
    private final int mSize;
    private final Paint mPaint = new Paint();
    private int mSkipDividerPosition = RecyclerView.NO_POSITION;

    public ItemDecorationDivider(Context context, int orientation, int sizeDp) {
        mOrientation = orientation;
        // For example, 1 dp at density 2.75 gives Math.round(2.75), which is 3 pixels.
        mSize = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.grey2));
    }

    public ItemDecorationDivider setSkipDividerPosition(int position) {
        // Only one row can be skipped, and a new call replaces the old one. Returning this allows
        // chaining right after the constructor.
        mSkipDividerPosition = position;
        return this;
    }

    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers rows that are being removed during an animation. The count check
        // leaves out the last row: with 5 items, only positions 0 to 3 get a divider.
        return position != RecyclerView.NO_POSITION && position != mSkipDividerPosition
                && position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, mSize, 0);
        } else {
            outRect.set(0, 0, 0, mSize);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                // The row's translation is added so the divider moves along with a row that is
                // animating; the bar spans only the row's own height.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, child.getTop(), left + mSize, child.getBottom(), mPaint);
            } else {
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // A vertical-list divider spans the list's inner width, from the left padding to
                // the width minus the right padding, not just the row's width.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mSize, mPaint);
            }
        }
    }
}
