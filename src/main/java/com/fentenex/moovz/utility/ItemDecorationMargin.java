package com.fentenex.moovz.utility;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts horizontal px before each item but the first, and vertical px above it. A negative value
 * makes the items overlap, e.g. a row of avatars that cover each other's edge.
 */
public class ItemDecorationMargin extends RecyclerView.ItemDecoration {

    private final int horizontal;
    private final int vertical;

    public ItemDecorationMargin(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean first = parent.getChildAdapterPosition(view) == 0;
        outRect.set(first ? 0 : horizontal, first ? 0 : vertical, 0, 0);
    }
}
