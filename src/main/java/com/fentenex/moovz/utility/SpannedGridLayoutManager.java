/*
 * Turns a cell-grid placement into pixels on each layout pass: onLayoutChildren reruns placeItems
 * over all items, sizes cells from the current width, applies any position left by
 * scrollToPosition, clamps the offset and calls fill. scrollVerticallyBy only moves the shared
 * pixel offset scrollY within 0..maxScroll and calls fill again, reusing the placement and cell
 * sizes of the last layout.
 */
package com.fentenex.moovz.utility;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling grid of square-ish cells (width / height = cellAspectRatio) in which each
 * item covers the columns and rows its {@link GridSpanLookup} gives. Items are placed in adapter
 * order, each at the first free place, row by row and left to right, where it fits. For example,
 * with 3 columns and spans 2x2, 1x1, 1x1, 1x1: item 0 takes columns 0-1 of rows 0-1, items 1 and
 * 2 column 2 of rows 0 and 1, and item 3 column 0 of row 2.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    public interface GridSpanLookup {
        SpanInfo getSpanInfo(int position);
    }

    public static class SpanInfo {
        public final int columnSpan;
        public final int rowSpan;

        public SpanInfo(int columnSpan, int rowSpan) {
            this.columnSpan = columnSpan;
            this.rowSpan = rowSpan;
        }
    }

    /**
     * Asked for every position on each layout pass, so its answer for a position must stay the
     * same until the data changes.
     */
    private final GridSpanLookup spanLookup;
    private final int columns;
    private final float cellAspectRatio;

    /** Per item: its place in cells (left column, top row, right column, bottom row; exclusive). */
    private final List<Rect> cells = new ArrayList<>();
    private int rowCount;
    /**
     * In pixels; the inner width is split evenly, so 1000 px over 3 columns gives 333 px and one
     * pixel stays unused.
     */
    private int cellWidth;
    private int cellHeight;
    private int scrollY;
    /**
     * Lowest adapter position among the items last laid out, NO_POSITION while none are.
     */
    private int firstVisiblePosition = RecyclerView.NO_POSITION;
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public SpannedGridLayoutManager(GridSpanLookup spanLookup, int columns, float cellAspectRatio) {
        this.spanLookup = spanLookup;
        this.columns = columns;
        this.cellAspectRatio = cellAspectRatio;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    public int getFirstVisibleItemPosition() {
        return firstVisiblePosition;
    }

    @Override
    public void scrollToPosition(int position) {
        // Only recorded: the offset is known once the next layout pass has placed items and sized
        // cells.
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            cells.clear();
            rowCount = 0;
            scrollY = 0;
            firstVisiblePosition = RecyclerView.NO_POSITION;
            return;
        }
        // Placement comes first because the pending scroll below reads it; it is in cells, so it
        // does not depend on the width.
        placeItems(itemCount);
        // columns is a divisor, so it must be at least 1; e.g. 1080 px and 3 columns give 360 px
        // cells, 480 px tall at a cellAspectRatio of 0.75.
        cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        cellHeight = Math.round(cellWidth / cellAspectRatio);
        if (pendingScrollPosition != RecyclerView.NO_POSITION && pendingScrollPosition < itemCount) {
            // Puts the item's top row at the top of the view, e.g. row 5 with 360 px cells gives
            // 1800 before the clamp below.
            scrollY = cells.get(pendingScrollPosition).top * cellHeight;
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
        scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(scrollY + dy, maxScroll()));
        // Returning less than dy tells RecyclerView an edge was reached: scrollY 250, maxScroll
        // 280 and dy 100 give target 280 and 30 consumed.
        int consumed = target - scrollY;
        scrollY = target;
        fill(recycler);
        return consumed;
    }

    private int maxScroll() {
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        // E.g. 3 rows of 360 px in an 800 px view allow 280 px of scrolling; content shorter than
        // the view allows none.
        return Math.max(0, rowCount * cellHeight - visible);
    }

    /** Gives every item its cells, first fit in reading order. */
    private void placeItems(int itemCount) {
        cells.clear();
        List<boolean[]> taken = new ArrayList<>();
        int firstOpenRow = 0;
        rowCount = 0;
        for (int i = 0; i < itemCount; i++) {
            SpanInfo span = spanLookup.getSpanInfo(i);
            // Clamped so every item fits: a column span of 5 with 3 columns becomes 3, and spans
            // below 1 become 1.
            int colSpan = Math.max(1, Math.min(span.columnSpan, columns));
            int rowSpan = Math.max(1, span.rowSpan);
            Rect place = null;
            // Always ends, since rows past the end of taken are free and colSpan never exceeds
            // columns.
            for (int row = firstOpenRow; place == null; row++) {
                for (int col = 0; col + colSpan <= columns && place == null; col++) {
                    if (isFree(taken, row, col, rowSpan, colSpan)) {
                        place = new Rect(col, row, col + colSpan, row + rowSpan);
                    }
                }
            }
            for (int row = place.top; row < place.bottom; row++) {
                while (taken.size() <= row) {
                    taken.add(new boolean[columns]);
                }
                for (int col = place.left; col < place.right; col++) {
                    taken.get(row)[col] = true;
                }
            }
            // A later item can still take a row above earlier ones that has room left, so adapter
            // order is not strictly top to bottom.
            while (firstOpenRow < taken.size() && isFull(taken.get(firstOpenRow))) {
                firstOpenRow++;
            }
            rowCount = Math.max(rowCount, place.bottom);
            cells.add(place);
        }
    }

    private static boolean isFree(List<boolean[]> taken, int top, int left, int rowSpan, int colSpan) {
        for (int row = top; row < top + rowSpan && row < taken.size(); row++) {
            for (int col = left; col < left + colSpan; col++) {
                if (taken.get(row)[col]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isFull(boolean[] row) {
        for (boolean cell : row) {
            if (!cell) {
                return false;
            }
        }
        return true;
    }

    /** Lays out the items that show at the current scroll offset and recycles the rest. */
    private void fill(RecyclerView.Recycler recycler) {
        // All children go to scrap; getViewForPosition takes back those still shown and the loop
        // at the end recycles the rest.
        detachAndScrapAttachedViews(recycler);
        int top = scrollY;
        int bottom = scrollY + getHeight() - getPaddingTop() - getPaddingBottom();
        Rect insets = new Rect();
        firstVisiblePosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < cells.size(); i++) {
            Rect place = cells.get(i);
            int itemTop = place.top * cellHeight;
            int itemBottom = place.bottom * cellHeight;
            if (itemBottom <= top || itemTop >= bottom) {
                continue;
            }
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = i;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            calculateItemDecorationsForChild(view, insets);
            int width = place.width() * cellWidth;
            int height = place.height() * cellHeight;
            // Measured to its cells minus the decorations' insets, which layoutDecorated adds back
            // around it.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
            int left = getPaddingLeft() + place.left * cellWidth;
            int y = getPaddingTop() + itemTop - scrollY;
            layoutDecorated(view, left, y, left + width, y + height);
        }
        // Copied because recycleView removes the view from the scrap list being walked.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
