/*
 * Stand-in for it.sephiroth.android.library.widget.HListView (HListView library, not served by Maven
 * Central). Own code: a horizontally scrolling row holding one view per adapter item (no view recycling,
 * meant for the short lists the app shows); it rebuilds the row when the adapter's data changes and
 * reports taps on an item to the OnItemClickListener, unless the item view handles its own clicks.
 * Only the members the app uses: the (Context, AttributeSet) constructor, setAdapter, getAdapter and the
 * inherited setOnItemClickListener.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout mRow;
    private final List<Integer> mViewTypes = new ArrayList<>();
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    private final OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = mRow.indexOfChild(view);
            if (position >= 0 && mAdapter != null && position < mAdapter.getCount()) {
                performItemClick(view, position, mAdapter.getItemId(position));
            }
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mRow.removeAllViews();
        mViewTypes.clear();
        fillRow();
    }

    /** One child per item; the view that showed the same position before is offered for reuse. */
    private void fillRow() {
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < mRow.getChildCount(); i++) {
            oldViews.add(mRow.getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<>(mViewTypes);
        mRow.removeAllViews();
        mViewTypes.clear();
        if (mAdapter == null) {
            return;
        }
        for (int position = 0; position < mAdapter.getCount(); position++) {
            int type = mAdapter.getItemViewType(position);
            View convertView = position < oldViews.size() && oldTypes.get(position) == type ? oldViews.get(position) : null;
            View view = mAdapter.getView(position, convertView, mRow);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (!view.hasOnClickListeners()) {
                view.setOnClickListener(mItemClickListener);
            }
            mRow.addView(view);
            mViewTypes.add(type);
        }
    }
}
