/*
 * Stand-in for com.mopub.common.MoPub (MoPub ad SDK). Ad services are not rebuilt: nothing is fetched or
 * sent. initializeSdk only reports, on the main thread, that initialisation is over.
 * Only the members the app calls: setLocationAwareness, initializeSdk, onCreate.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {

    public enum LocationAwareness {
        NORMAL
    }

    private static LocationAwareness sLocationAwareness = LocationAwareness.NORMAL;

    private MoPub() {
    }

    public static void setLocationAwareness(LocationAwareness locationAwareness) {
        sLocationAwareness = locationAwareness;
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener sdkInitializationListener) {
        if (sdkInitializationListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sdkInitializationListener.onInitializationFinished();
                }
            });
        }
    }

    public static void onCreate(Activity activity) {
    }
}
