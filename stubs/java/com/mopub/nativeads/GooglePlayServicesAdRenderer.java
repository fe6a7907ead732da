/*
 * Stand-in for com.mopub.nativeads.GooglePlayServicesAdRenderer (MoPub AdMob mediation adapter; ad services are not rebuilt).
 * Keeps the binder of the layout an ad would use; no ad is ever handed to it.
 */
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {

    private final MediaViewBinder mViewBinder;

    public GooglePlayServicesAdRenderer(MediaViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
