/*
 * Application class that sets up Branch's automatic instance and installs a StrictMode VM policy
 * built with nothing enabled, replacing any earlier one. It also creates one shared Google
 * Analytics tracker on first request, and can send the user to the home screen and end the
 * process.
 */
package com.fentenex.moovz.moovz;

import android.content.Intent;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.branch.referral.Branch;

public class MoovzApplication extends MultiDexApplication {

    private static final String TAG = MoovzApplication.class.getSimpleName();

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
    }

    /**
     * Synchronized so concurrent first calls create just one tracker. Later calls return the same
     * instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }

    public void killAll() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Ends the whole process right after the home intent is sent, so no later code here runs.
        System.exit(0);
    }

}
