/*
 * Stand-in for com.startapp.android.publish.adsCommon.StartAppAd (StartApp ad SDK). Ad services are not
 * rebuilt: no interstitial is shown. Only the member the app calls: onBackPressed.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    private StartAppAd() {
    }

    public static void onBackPressed(Context context) {
    }
}
