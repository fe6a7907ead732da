/*
 * Stand-in for com.mopub.nativeads.MoPubVideoNativeAdRenderer (MoPub native video ads; ad services are not rebuilt).
 * Keeps the binder of the layout an ad would use; no ad is ever handed to it.
 */
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    private final MediaViewBinder mViewBinder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
