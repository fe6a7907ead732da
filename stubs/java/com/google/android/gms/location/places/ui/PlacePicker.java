/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker (Places SDK for Android, not served by
 * Maven Central). The place picker service is not rebuilt: the Intent built here starts
 * PlacePickerActivity, which picks nothing and returns RESULT_CANCELED, and getPlace finds no place.
 * Only the members the app calls: IntentBuilder().build(Activity), getPlace.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    private PlacePicker() {
    }

    /** No picker returns a place, so there is none in the result. */
    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
