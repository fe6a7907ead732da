package com.fentenex.core.utility;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives a layout pass after the adapter's data changed under it
 * ("Inconsistency detected" IndexOutOfBoundsException): the pass is logged and skipped, and the
 * next one lays out the current data.
 */
public class LinearLayoutManagerFixed extends LinearLayoutManager {
    private static final String TAG = LinearLayoutManagerFixed.class.getSimpleName();

    public LinearLayoutManagerFixed(Context context) {
        super(context);
    }

    public LinearLayoutManagerFixed(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren - adapter changed during layout", e);
        }
    }
}
