package com.fentenex.moovz.utility.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's list view, used in layouts and code as a plain {@link ListView}.
 */
public class JazzyListView extends ListView {

    public JazzyListView(Context context) {
        super(context);
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
