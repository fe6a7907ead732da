package com.fentenex.moovz.utility;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the app's fragment pagers: a {@link FragmentStatePagerAdapter} that keeps only the pages
 * near the current one alive.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
