/*
 * Stand-in for com.mopub.nativeads.MoPubStaticNativeAdRenderer (MoPub native ads; ad services are not rebuilt).
 * Keeps the binder of the layout an ad would use; no ad is ever handed to it.
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
