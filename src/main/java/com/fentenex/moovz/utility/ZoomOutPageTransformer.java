package com.fentenex.moovz.utility;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * While swiping, the pages shrink to at most 85% and fade to at most half opacity, the more the
 * farther they are from the centre; pages off screen are hidden.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        // position is 0 for the centred page and -1/1 for a page one width away.
        float offCentre = Math.abs(position);
        float scale = 1 - (1 - MIN_SCALE) * offCentre;
        page.setScaleX(scale);
        page.setScaleY(scale);
        // The shrunk page is moved back towards the centre so the gap between pages stays small.
        float shrink = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? shrink : -shrink);
        page.setAlpha(1 - (1 - MIN_ALPHA) * offCentre);
    }
}
