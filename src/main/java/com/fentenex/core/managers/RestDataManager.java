/*
 * Holds one process-wide Volley request queue whose HTTP work is carried by an OkHttp client,
 * along with the cookie store and the base URL that requests share. getInstance creates the
 * instance on first use. Creating it installs the default cookie handler, sets the client's
 * timeouts, reads BASE_URL from the build config and starts the queue. Callers then submit
 * requests through addRequestToQueue, which attaches a retry policy and a common tag so that
 * killManager can cancel them before stopping the queue.
 */
package com.fentenex.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fentenex.core.utility.OkHttpStack;
import com.fentenex.core.utility.Utilities;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * 
 *A helper class for deal with all the rest stuff
 * 
 *
 */
@SuppressWarnings("deprecation")
public class RestDataManager {
	private static final String TAG = RestDataManager.class.getSimpleName();

	private Context mContext;
	private CookieManager mCookieManager;
    private OkHttpClient mOKClient;
 
	/**
	 * Only the first context passed to getInstance is kept; later calls return the existing
	 * instance and ignore their argument.
	 */
	public static RestDataManager mInstance = null;

	private RequestQueue mOutgoingQueue;

	/**
	 * Static and readable by any caller; it is set from the build config during init and replaced
	 * afterwards only through changeBaseUrl.
	 */
	public static String BASE_URL;
	
	private static final int TIMEOUT_DEFAULT_MS = 20000;
	private static final int TIMEOUT_LONG_MS = 30000;

	public static RestDataManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RestDataManager(context);

		}
		
		return mInstance;
	}

	private RestDataManager(Context context) {
		mContext = context;
		initManager();
	}

	private void initManager() {
		Log.i(TAG, "RestManager Init");
		mCookieManager = new CookieManager();
		// Installing the same manager as the JVM default lets cookies set through OkHttp and
		// through plain URL connections be seen by both.
		CookieHandler.setDefault(mCookieManager);
		
		 mOKClient = new OkHttpClient();
		    mOKClient.setCookieHandler(mCookieManager);
		    mOKClient.setConnectTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);
		    mOKClient.setReadTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);
		    mOKClient.setWriteTimeout(TIMEOUT_DEFAULT_MS, TimeUnit.MILLISECONDS);
		BASE_URL = (String)Utilities.getBuildConfigValue(mContext, "BASE_URL");
		// The queue's HTTP stack wraps mOKClient, so every queued request gets that client's
		// cookies and timeouts; Volley.newRequestQueue starts the dispatcher threads at once.
		mOutgoingQueue = Volley.newRequestQueue(mContext,new OkHttpStack(mOKClient));

	}

	public void killManager() {
		Log.e(TAG, "Kill RestManager");
		
		// Only requests tagged with TAG are cancelled here; addRequestToQueue sets that tag on
		// each request it adds.
		mOutgoingQueue.cancelAll(TAG);
		mOutgoingQueue.stop();
	}

	public void addRequestToQueue(Request<?> req, boolean ballByBallCalls) {
		Log.i(TAG, "sending Request - "+req.getUrl());
		// DefaultRetryPolicy adds timeout × 1.5 to the timeout on each of its two retries. The
		// default path waits 20000, then 50000, then 125000 ms; the long path waits 30000, 75000,
		// then 187500 ms.
		if (ballByBallCalls) {
			req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_LONG_MS,
					2, 1.5f));
		} else {
			req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_DEFAULT_MS,
					2, 1.5f));
		}
		req.setTag(TAG);
		mOutgoingQueue.add(req);

	}

	public RequestQueue getRequestQueue() {
		return mOutgoingQueue;
	}

	public CookieManager getCookieManager() {
		return mCookieManager;
	}

	public com.squareup.okhttp.OkHttpClient getOKHttpClient() {
		return mOKClient;
	}
	public void changeBaseUrl(String baseUrl) {
		// Null or empty input leaves BASE_URL unchanged.
		if (!TextUtils.isEmpty(baseUrl)) {
			// Only apply the URL if it parses
			try{
			// The parsed URL is thrown away; building it only checks the syntax.
			new URL(baseUrl);
			} catch (MalformedURLException e) {
				Log.w(TAG, "Trying to apply invalid URL " + baseUrl);
				return;
			}
			BASE_URL = baseUrl;
		}
	}
}
