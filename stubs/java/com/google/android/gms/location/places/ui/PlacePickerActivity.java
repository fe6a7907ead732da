/*
 * Stand-in screen for the Places SDK place picker (not served by Maven Central; the service is not rebuilt).
 * Started by the Intent of PlacePicker.IntentBuilder, it picks no place: it closes at once with
 * RESULT_CANCELED. Needs an <activity> entry in the app's manifest.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.os.Bundle;

public class PlacePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
