package com.fentenex.moovz.utility;

import android.content.Context;

/**
 * The core layout manager (see {@link com.fentenex.core.utility.LinearLayoutManagerFixed}), under
 * the name the app's screens import.
 */
public class LinearLayoutManagerFixed extends com.fentenex.core.utility.LinearLayoutManagerFixed {

    public LinearLayoutManagerFixed(Context context) {
        super(context);
    }

    public LinearLayoutManagerFixed(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
