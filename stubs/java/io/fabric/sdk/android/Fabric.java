/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK). Crash reporting is not rebuilt: with() only keeps
 * the instance; nothing is collected or sent. Only the members the app calls: Builder(Context), kits,
 * debuggable, build, with.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private final Kit[] mKits;
    private final boolean mDebuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        mKits = kits;
        mDebuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (sInstance == null) {
                sInstance = fabric;
            }
            return sInstance;
        }
    }

    public static class Builder {

        private Kit[] mKits = new Kit[0];
        private boolean mDebuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            mKits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits, mDebuggable);
        }
    }
}
