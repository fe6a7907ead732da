/*
 * Keeps one lazily created holder of the telephony service, bound to the context passed on the
 * first call, and reports the device's SDK level.
 */
package com.fentenex.moovz.managers;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class TeleManager {
	private TelephonyManager m_telephonyManager;
	private Context context;
	static private TeleManager mInstance = null;

	private TeleManager(Context context) {
		this.context = context;
		this.m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * After the first call the context argument is ignored.
	 */
	static public TeleManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TeleManager(context);
		}
		return mInstance;
	}
	
	public int getDeviceBuildVER() {
		return Build.VERSION.SDK_INT;
	}
}
