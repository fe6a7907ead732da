/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android). Analytics is not
 * rebuilt: a tracker only knows its tracking id and sends nothing. The app calls none of its members.
 */
package com.google.android.gms.analytics;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }
}
