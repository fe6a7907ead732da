package com.fentenex.moovz.utility;

import android.content.Context;

/**
 * The core list divider (see {@link com.fentenex.core.utility.ItemDecorationDivider}), under the
 * name the app's screens import.
 */
public class ItemDecorationDivider extends com.fentenex.core.utility.ItemDecorationDivider {

    public ItemDecorationDivider(Context context, int orientation, int sizeDp) {
        super(context, orientation, sizeDp);
    }

    @Override
    public ItemDecorationDivider setSkipDividerPosition(int position) {
        super.setSkipDividerPosition(position);
        return this;
    }
}
