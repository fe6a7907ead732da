package com.fentenex.moovz.managers;

import android.content.Context;

import com.mopub.nativeads.RequestParameters;

/**
 * App-wide helper for the screens and services: registers the push token, gives each screen its
 * ad targeting and runs the interstitial step before a screen's content.
 */
public class GeneralManager {
	static private GeneralManager mInstance = null;
	private DataManager mDataManager;

	private GeneralManager(Context context) {
		mDataManager = DataManager.getInstance(context);
	}

	static public GeneralManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GeneralManager(context);
		} else {
			mInstance.mDataManager = DataManager.getInstance(context);
		}
		return mInstance;
	}

	/**
	 * Registers a new push token of this device with the server.
	 */
	public void requestUpdateGCMKey(String token) {
		mDataManager.requestUpdateFCMKey(token);
	}

	/**
	 * The user's ad targeting (see DataManager.getRequestParameters) plus the screen the ad shows
	 * on, the profile shown there and any extra keywords, e.g. "...,m_screen:Profile,m_profile:42".
	 */
	public RequestParameters getRequestParameters(String screen, String profileId, String extraKeywords) {
		RequestParameters user = mDataManager.getRequestParameters();
		String keywords = user.getKeywords() + ",m_screen:" + screen;
		if (profileId != null) keywords += ",m_profile:" + profileId;
		if (extraKeywords != null) keywords += "," + extraKeywords;
		return new RequestParameters.Builder()
				.keywords(keywords)
				.userDataKeywords(user.getUserDataKeywords())
				.build();
	}

	/**
	 * No interstitial ad network is part of this build, so whether or not the interstitial is
	 * enabled, the screen's content step runs at once.
	 */
	public void showInterstitialAd(Runnable onDone, boolean enabled) {
		onDone.run();
	}
}
