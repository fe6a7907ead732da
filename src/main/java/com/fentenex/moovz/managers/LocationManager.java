package com.fentenex.moovz.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Location fixes from the platform's location service (its network and GPS providers). While
 * connected, each new fix goes to the listener given to getInstance; getLocation gives the latest
 * fix known and getNextLocation waits for a fresh one. Without a location permission, or with no
 * provider switched on, connect() leaves the manager disconnected, and a later call connects.
 */
public class LocationManager {
	private static final String TAG = LocationManager.class.getSimpleName();

	// Periodic fixes at most once a minute, and only after a move of 50 m.
	private static final long UPDATE_INTERVAL_MS = 60 * 1000;
	private static final float UPDATE_DISTANCE_M = 50;
	// getNextLocation settles for the latest known fix (maybe null) after this long.
	private static final long NEXT_FIX_TIMEOUT_MS = 10 * 1000;

	static private LocationManager mInstance = null;
	private final Context mContext;
	private final android.location.LocationManager mPlatform;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationListener mListener;
	private Location mLocation;
	private boolean mConnected;

	private final android.location.LocationListener mUpdates = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			if (mListener != null) mListener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	};

	private LocationManager(Context context) {
		mContext = context.getApplicationContext();
		mPlatform = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	static public LocationManager getInstance(Context context, LocationListener listener) {
		if (mInstance == null) {
			mInstance = new LocationManager(context);
		}
		mInstance.mListener = listener;
		return mInstance;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Starts the periodic fixes from every usable provider.
	 */
	public void connect() {
		if (mConnected) return;
		for (String provider : usableProviders()) {
			try {
				mPlatform.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, mUpdates, Looper.getMainLooper());
				mConnected = true;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no updates from " + provider + ": " + e);
			}
		}
	}

	/**
	 * Connects again, e.g. after a location permission was granted or a provider switched on.
	 */
	public void reInitManager() {
		if (mConnected) {
			mPlatform.removeUpdates(mUpdates);
			mConnected = false;
		}
		connect();
	}

	public void stopPeriodicUpdates(LocationListener listener) {
		if (listener == mListener && mConnected) {
			mPlatform.removeUpdates(mUpdates);
			mConnected = false;
		}
	}

	public void killManager() {
		stopPeriodicUpdates(mListener);
		mListener = null;
		mInstance = null;
	}

	/**
	 * The newest fix known, from this manager's updates or the providers' last ones; null if none.
	 */
	public Location getLocation() {
		if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			for (String provider : mPlatform.getProviders(true)) {
				try {
					Location last = mPlatform.getLastKnownLocation(provider);
					if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) mLocation = last;
				} catch (SecurityException | IllegalArgumentException e) {
					// this provider needs a permission the app does not hold
				}
			}
		}
		return mLocation;
	}

	/**
	 * Hands the next fix to the listener (on the main thread), or the latest known one (maybe null)
	 * when no provider can be asked or none answers in time. Nothing is handed to an activity that
	 * is finishing.
	 */
	public void getNextLocation(Activity activity, OnSuccessListener<Location> listener) {
		NextFix next = new NextFix(activity, listener);
		boolean asked = false;
		for (String provider : usableProviders()) {
			try {
				mPlatform.requestLocationUpdates(provider, 0, 0, next, Looper.getMainLooper());
				asked = true;
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no fix from " + provider + ": " + e);
			}
		}
		mHandler.postDelayed(next, asked ? NEXT_FIX_TIMEOUT_MS : 0);
	}

	private class NextFix implements android.location.LocationListener, Runnable {
		private final Activity mActivity;
		private final OnSuccessListener<Location> mOnSuccess;
		private boolean mDone;

		NextFix(Activity activity, OnSuccessListener<Location> onSuccess) {
			mActivity = activity;
			mOnSuccess = onSuccess;
		}

		@Override
		public void onLocationChanged(Location location) {
			mUpdates.onLocationChanged(location);
			finish(location);
		}

		// no fix in time
		@Override
		public void run() {
			finish(getLocation());
		}

		private void finish(Location location) {
			if (mDone) return;
			mDone = true;
			mHandler.removeCallbacks(this);
			mPlatform.removeUpdates(this);
			if (mActivity == null || !mActivity.isFinishing()) mOnSuccess.onSuccess(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	}

	/**
	 * The switched-on providers the app may ask: network with either location permission, GPS
	 * only with the fine one.
	 */
	private List<String> usableProviders() {
		List<String> providers = new ArrayList<>();
		boolean fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		if (!fine && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return providers;
		List<String> enabled = mPlatform.getProviders(true);
		if (enabled.contains(android.location.LocationManager.NETWORK_PROVIDER)) providers.add(android.location.LocationManager.NETWORK_PROVIDER);
		if (fine && enabled.contains(android.location.LocationManager.GPS_PROVIDER)) providers.add(android.location.LocationManager.GPS_PROVIDER);
		return providers;
	}

	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
