/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of the Fabric SDK). Crash reporting is
 * not rebuilt: nothing is collected or sent. Only what the app uses: the constructor, as a Fabric kit.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
