/*
 * Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (SwipeRevealLayout library, not served by
 * Maven Central). Own code: remembers, per item id, whether its SwipeRevealLayout row is open, so a recycled
 * row shows the state of the item now bound to it; with openOnlyOne, opening a row closes the others;
 * the states can be kept in a Bundle across re-creation.
 * Only the members the app calls: bind, setOpenOnlyOne, saveStates, restoreStates.
 */
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private static final String BUNDLE_OPENED_IDS = "ViewBinderHelper_openedIds";

    private final Set<String> mOpenedIds = new HashSet<>();
    private final Map<SwipeRevealLayout, String> mLayoutIds = new HashMap<>();
    private boolean mOpenOnlyOne;

    private final SwipeRevealLayout.StateListener mStateListener = new SwipeRevealLayout.StateListener() {
        @Override
        public void onStateChanged(SwipeRevealLayout layout, boolean opened) {
            String id = mLayoutIds.get(layout);
            if (id == null) {
                return;
            }
            if (opened) {
                if (mOpenOnlyOne) {
                    mOpenedIds.clear();
                    for (Map.Entry<SwipeRevealLayout, String> entry : mLayoutIds.entrySet()) {
                        if (entry.getKey() != layout && entry.getKey().isOpened()) {
                            entry.getKey().close(true);
                        }
                    }
                }
                mOpenedIds.add(id);
            } else {
                mOpenedIds.remove(id);
            }
        }
    };

    /** Ties the row to the item id and shows the item's remembered state without animation. */
    public void bind(SwipeRevealLayout layout, String id) {
        // No report while the row takes the state of its new item.
        layout.setStateListener(null);
        if (mOpenedIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        mLayoutIds.put(layout, id);
        layout.setStateListener(mStateListener);
    }

    public void setOpenOnlyOne(boolean openOnlyOne) {
        mOpenOnlyOne = openOnlyOne;
    }

    public void saveStates(Bundle outState) {
        if (outState != null) {
            outState.putStringArrayList(BUNDLE_OPENED_IDS, new ArrayList<>(mOpenedIds));
        }
    }

    public void restoreStates(Bundle inState) {
        if (inState != null && inState.containsKey(BUNDLE_OPENED_IDS)) {
            mOpenedIds.clear();
            mOpenedIds.addAll(inState.getStringArrayList(BUNDLE_OPENED_IDS));
        }
    }
}
