/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android; the served
 * versions need artifacts Maven Central lacks). Analytics is not rebuilt: nothing is sent.
 * Only the members the app calls: getInstance, newTracker.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
