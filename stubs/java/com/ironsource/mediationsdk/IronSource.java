/*
 * Stand-in for com.ironsource.mediationsdk.IronSource (IronSource ad mediation SDK). Ad services are not
 * rebuilt: the lifecycle calls do nothing. Only the members the app calls: onResume, onPause.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {

    private IronSource() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
