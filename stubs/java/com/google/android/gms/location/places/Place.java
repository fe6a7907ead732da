/*
 * Stand-in for com.google.android.gms.location.places.Place (Places SDK for Android, not served by Maven
 * Central). Only the members the app calls: getName, getAddress, getLatLng.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
