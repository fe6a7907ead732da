package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.SystemEvent;

import io.branch.referral.Branch;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();
    private static Context mContext;

    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;

    private Map<String, Integer> mProfileChanges;

    private Map<String, Integer> mFeedItemChanges;

    public String getAdvertisingIdOrUUid() {

        // The task result is stored for later calls only. This call returns whatever "uuid" held
        // before, which is "" if nothing has been stored yet.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... input) {
                AdvertisingIdClient.Info adInfo =  null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());

                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // adInfo stays null when any lookup above fails. The NullPointerException from
                // getId is caught, so the task yields null and the fallback in onPostExecute
                // applies.
                String id = null;
                try {
                    id = adInfo.getId();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }
            @Override
            protected void onPostExecute(String advertisingId) {
                if (TextUtils.isEmpty(advertisingId)) {
                    // A fresh random UUID is generated each time the advertising id is
                    // unavailable, and it overwrites any stored "uuid".
                    advertisingId = UUID.randomUUID().toString();
                }
                mPreferenceManager.setString("uuid", advertisingId);
            }
        }.execute();

        return mPreferenceManager.getString("uuid", "");
    }

    public String getCountryName(String countryCode) {
        // Null or empty codes give "". Otherwise the name is in the device's default locale, e.g.
        // "FR" gives "France" on an English device.
        return !TextUtils.isEmpty(countryCode) ? new Locale("", countryCode).getDisplayCountry() : "";
    }

    /**
     * Returns true only for code 0. A missing "code", an unlisted code or any JSON failure yields
     * false. Error events are posted only when isFromObserver is set.
     */
    private boolean validateServerMessage(JSONObject jsonObject, String method, boolean isFromObserver) {
        boolean result = false;
        try {
            // Check if Moovz is on maintenance msg
            if (jsonObject.has("is_maintenance") && jsonObject.getBoolean("is_maintenance")) {
                EventBus.getDefault().postSticky(new SystemEvent((short) 97));
            }

            if (jsonObject.has("code")) {
                int code = jsonObject.getInt("code");
                switch (code) {
                    case 0: // OK
                        result = true;
                        break;
                    case 1: // invalid token
                        Log.e(TAG, "validateServerMessage - " + method + " - SERVER_RESULT_CODE_INVALID_TOKEN");
                        // The handshake flag is cleared whether or not isFromObserver is set.
                        // requestLogin sets it back to true on a successful login.
                        mPreferenceManager.setBoolean("first_handshake", false);
                        if (isFromObserver) {
                            EventBus.getDefault().postSticky(new SystemEvent((short) 95));
                        }
                        break;
                    case 4: // invalid request
                        // An event is posted only when "data" is absent or null. A non-null "data"
                        // produces just the log line.
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                        } else if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 90));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - INVALID_REQUEST");
                        break;
                    case 10: // user already registered
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 96));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - REGISTER_USER_EXISTS");
                        break;
                    case 2: // not allowed
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 92));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - NOT_ALLOWED");
                        break;
                    case 3: // unexpected error
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 93));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " -UNEXPECTED_ERROR");
                        break;
                    case 5: // velocity blocked
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 94));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - VELOCITY_BLOCKED");
                        break;
                    case 6: // mobile app version exception
                        if (isFromObserver) {
                            EventBus.getDefault().post(new SystemEvent((short) 91));
                        }
                        Log.e(TAG, "validateServerMessage - MOBILE_APP_VERSION_EXCEPTION");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty path gives BASE_URL with no trailing slash. Segments are joined as-is, e.g.
     * ["API/Core/Login2"] gives BASE_URL + "/API/Core/Login2".
     */
    private String buildURL(List<String> requestPath) {
        StringBuilder url = new StringBuilder(RestDataManager.BASE_URL);
        if (requestPath != null && requestPath.size() > 0) {
            url.append("/");
            url.append(TextUtils.join("/", requestPath));
        }
        return url.toString();
    }

    private String buildUploadURL(List<String> requestPath) {
        // Falls back to BASE_URL until a login response has stored "upload_url".
        StringBuilder url = new StringBuilder(mPreferenceManager.getString("upload_url", RestDataManager.BASE_URL));
        if (requestPath != null && requestPath.size() > 0) {
            url.append("/");
            url.append(TextUtils.join("/", requestPath));
        }
        return url.toString();
    }

    public String getStaticPageURLEnding() {
        // Only the language is sent, e.g. "?lang=en", not the country part.
        return "?lang=" + Locale.getDefault().getLanguage();
    }

    public String getUrlFromText(String text) {
        String result = null;
        // text must not be null. Only the first URL found is returned; null if none.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            result = matcher.group();
            if (TextUtils.isEmpty(result)) {
                result = null;
            }
        }
        return result;
    }

    public String getYoutubeVideoID(String youUrl){
        String vId = null;
        // Only strings starting with "http" are examined, so "youtu.be/..." without a scheme
        // returns null.
        if (youUrl != null && youUrl.trim().length() > 0 && youUrl.startsWith("http")) {

            String expression = "^(http(s?):\\/\\/)?(www\\.)?youtu(be)?\\.([a-z])+\\/(watch(.*?)(\\?|\\&)v=)?(.*?)(&(.)*)?$";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youUrl);
            if (matcher.matches()){
                String groupIndex1 = matcher.group(9);
                if(groupIndex1 != null && groupIndex1.length()==11)
                    vId = groupIndex1;
            }
        }
        return vId;
    }

    public String getBaseUrl(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                URI uri = new URI(url);
                return uri.getHost();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return url;
    }

    private AppEventsLogger mFBLogger;

    public void facebookAnalyticsSendEvent(String even) {
        Log.d(TAG, "facebookAnalyticsSendEvent event = " + even);
        mFBLogger.logEvent(even);
    }

    public void facebookAnalyticsSendEvent(String even, double valueToSum, Bundle param) {
        Log.d(TAG, "facebookAnalyticsSendEvent event = " + even);
        mFBLogger.logEvent(even, valueToSum, param);
    }

    /**
     * The map is created lazily. A later put for the same key replaces the earlier value.
     */
    public void addProfileChange(String key, int value) {
        if (mProfileChanges == null) {
            mProfileChanges = new HashMap<>();
        }
        mProfileChanges.put(key, value);
    }
    public int getProfileChange(String key) {
        // -1 means "no change recorded", so a stored -1 is indistinguishable from an absent key.
        if (mProfileChanges == null || !mProfileChanges.containsKey(key)) {
            return -1;
        }
        return mProfileChanges.get(key);
    }

    public void addFeedITemChange(String key, int value) {
        if (mFeedItemChanges == null) {
            mFeedItemChanges = new HashMap<>();
        }
        mFeedItemChanges.put(key, value);
    }
    public int getFeedItemChange(String key) {
        // Same -1 convention as getProfileChange.
        if (mFeedItemChanges == null || !mFeedItemChanges.containsKey(key)) {
            return -1;
        }
        return mFeedItemChanges.get(key);
    }

    public void requestLogin(String username, String password) {
        try {
            // URL endpoint
            List<String> requestPath = new ArrayList<>();
            requestPath.add("API/Core/Login2");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("origin", "MobileApplication");
            // Empty credentials are left out of the body rather than sent as "".
            if (!TextUtils.isEmpty(username))
                params.put("username", username);
            if (!TextUtils.isEmpty(password))
                params.put("password", password);
            String device_id = getDeviceId();
            params.put("device_id", device_id);
            // The device id is stored as "uuid" before the request is sent, whatever the login
            // outcome.
            mPreferenceManager.setString("uuid", device_id);
            Log.e(TAG, "logging in with device_id=" + device_id);
            params.put("is_android", true);
            params.put("is_ios", false);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("os", Build.VERSION.SDK_INT);

            // The int cast applies to density before the multiplication. For example, density 2.75
            // becomes 2, and 2 * 160 sends 320.0.
            float density = (int) mContext.getResources().getDisplayMetrics().density * 160.0F;

            params.put("screen_dpi", density);
            params.put("device_model", Build.MODEL);

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Sent as width + "X" + height, e.g. "1080X1920".
            String resolution = display.getWidth() + "X" + display.getHeight();
            params.put("screen_resolution", resolution);
            Location loc = getLocationManager().getLocation();
            if (loc != null) {
                params.put("latitude", loc.getLatitude());
                params.put("longitude", loc.getLongitude());
            } else {
                // Without a current fix the stored strings are sent instead of numbers. They are
                // "" if never stored.
                params.put("latitude", mPreferenceManager.getString("latitude", ""));
                params.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                // mobile_version is omitted from the body if the package lookup fails. The request
                // is still sent.
                params.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Full locale string, e.g. "en_US", unlike the language-only value in
            // getStaticPageURLEnding.
            params.put("lang", Locale.getDefault().toString());

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(requestPath), params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    // A null response is ignored silently, and no event is posted.
                    if (jsonObject != null) {
                        Log.i(TAG, "Received requestLogin message from server");
                        try {
                            // isFromObserver is true, so server error codes also reach the UI as
                            // events.
                            if (validateServerMessage(jsonObject, "requestLogin", true)) {
                                if (jsonObject.has("data")) {
                                    // Keys read with get* below are required. A missing one throws
                                    // and abandons the remaining writes, but values already
                                    // written stay stored. The exception is caught further down.
                                    JSONObject dataJson = jsonObject.getJSONObject("data");

                                    Branch.getInstance().setIdentity(dataJson.getString("userid"));

                                    mPreferenceManager.setString("uid", dataJson.getString("userid"));
                                    mPreferenceManager.setString("email", dataJson.getString("email"));
                                    mPreferenceManager.setString("session_token", dataJson.getString("token"));
                                    mPreferenceManager.setString("user_nickname", dataJson.getString("nickname"));
                                    mPreferenceManager.setBoolean("first_handshake", true);
                                    mPreferenceManager.setString("country_code", dataJson.getString("country"));
                                    mPreferenceManager.setString("city_code", dataJson.getString("city"));
                                    // Read later by buildUploadURL as the base for upload
                                    // requests.
                                    mPreferenceManager.setString("upload_url", dataJson.getString("upload_server"));
                                    mPreferenceManager.setString("s3_user_url", dataJson.getString("user_assets_url"));
                                    mPreferenceManager.setString("s3_asset_url", dataJson.getString("itech_assets_url"));
                                    mPreferenceManager.setString("picture_id", dataJson.getString("picture_id"));
                                    // Age defaults to 25 when the server omits it.
                                    mPreferenceManager.setInt("my_age", dataJson.has("age") ? dataJson.getInt("age") : 25);
                                    mPreferenceManager.setInt("login_count", dataJson.getInt("login_count"));
                                    mPreferenceManager.setBoolean("email_verified", dataJson.getBoolean("was_email_verified"));
                                    mPreferenceManager.setInt("max_unverified_email_logins", dataJson.getInt("max_unverified_email_logins"));
                                    mPreferenceManager.setString("environment", dataJson.getString("env"));
                                    mPreferenceManager.setBoolean("show_ads", dataJson.getBoolean("show_ads"));
                                    mPreferenceManager.setBoolean("invite_enabled", dataJson.getBoolean("invite_enabled"));
                                    mPreferenceManager.setString("invite_code", dataJson.getString("invite_code"));
                                    mPreferenceManager.setString("facebook_token", dataJson.getString("fb_token"));
                                    // Reset to false on every login through this method.
                                    mPreferenceManager.setBoolean("facebook_signedin", false);
                                    mPreferenceManager.setInt("my_gender", dataJson.getInt("gender"));
                                    mPreferenceManager.setInt("my_orientation", dataJson.getInt("orientation"));
                                    mPreferenceManager.setInt("following_count", dataJson.getInt("followings_count"));
                                    mPreferenceManager.setBoolean("verified", dataJson.has("is_verified") ? dataJson.getBoolean("is_verified") : false);
                                    mPreferenceManager.setBoolean("influencer", dataJson.has("is_influencer") ? dataJson.getBoolean("is_influencer") : false);
                                    mPreferenceManager.setString("registration_date", dataJson.has("register_date") ? dataJson.getString("register_date") : "");

                                    mPreferenceManager.setInt("autosuggestions_delay", dataJson.getInt("suggestiongs_delay_ms"));
                                    // The stored value is the server count plus one, e.g. a server
                                    // value of 2 stores 3.
                                    mPreferenceManager.setInt("autosuggestions_user_min_key", dataJson.getInt("usertag_suggestiongs_start_chars_count") + 1); // start autofill after x letters typed
                                    mPreferenceManager.setInt("autosuggestions_hashtag_min_key", dataJson.getInt("hashtag_suggestiongs_start_chars_count") + 1); // start autofill after x letters typed

                                    // Optional blocks below are read only when the key is present
                                    // and not JSON null. Otherwise the previously stored
                                    // preference is kept.
                                    if (dataJson.has("genders_orientations") && !dataJson.isNull("genders_orientations")) {
                                        mPreferenceManager.setString("preffered_orientation_new", dataJson.getJSONArray("genders_orientations").toString());
                                    }
                                    if (dataJson.has("is_trans") &&  !dataJson.isNull("is_trans")) {
                                        mPreferenceManager.setBoolean("my_trans", dataJson.getBoolean("is_trans"));
                                    }
                                    if (dataJson.has("invite_friends_amount") &&  !dataJson.isNull("invite_friends_amount")) {
                                        mPreferenceManager.setInt("badge_friend_count", dataJson.getInt("invite_friends_amount"));
                                    }
                                    if (dataJson.has("invite_text") && !dataJson.isNull("invite_text")) {
                                        mPreferenceManager.setString("invite_text", dataJson.getString("invite_text"));
                                    }
                                    if (dataJson.has("max_upload_file_size_MB") && !dataJson.isNull("max_upload_file_size_MB")) {
                                        mPreferenceManager.setInt("max_file_size", dataJson.getInt("max_upload_file_size_MB"));
                                    }
                                    if (dataJson.has("local_cache_time_days") && !dataJson.isNull("local_cache_time_days")) {
                                        mPreferenceManager.setInt("file_cache_time_days", dataJson.getInt("local_cache_time_days"));
                                    }
                                    if (dataJson.has("profile_settings2") && !dataJson.isNull("profile_settings2")) {
                                        handleNotifSettings(dataJson.getJSONObject("profile_settings2"));
                                    }
                                    if (dataJson.has("features") && !dataJson.isNull("features")) {
                                        JSONObject featuresJS = dataJson.getJSONObject("features");
                                        // Inside "features", editPost and autoPlay are required.
                                        // The remaining flags default to true and group size to
                                        // 50.
                                        mPreferenceManager.setBoolean("posts_editable", featuresJS.getBoolean("editPost"));
                                        mPreferenceManager.setBoolean("posts_autoplay_video", featuresJS.getBoolean("autoPlay"));
                                        mPreferenceManager.setBoolean("posts_mopub_enabled", featuresJS.has("mopubEnabled") ? featuresJS.getBoolean("mopubEnabled") : true);
                                        mPreferenceManager.setBoolean("welcome_video_enabled", featuresJS.has("welcomeVideoEnabled") ? featuresJS.getBoolean("welcomeVideoEnabled") : true);
                                        mPreferenceManager.setInt("group_max_size", featuresJS.has("groupMaxUsers") ? featuresJS.getInt("groupMaxUsers") : 50);
                                    }
                                    if (dataJson.has("ads_parameters") && !dataJson.isNull("ads_parameters")) {
                                        JSONObject postsAds = dataJson.getJSONObject("ads_parameters");
                                        // The two flags default to true. The three
                                        // position/interval values are required.
                                        mPreferenceManager.setBoolean("interstitial_enabled", postsAds.optBoolean("interstitial_enabled", true));
                                        mPreferenceManager.setBoolean("banner_enabled", postsAds.optBoolean("banner_enabled", true));
                                        mPreferenceManager.setInt("posts_first_ad_position", postsAds.getInt("first_ad_position"));
                                        mPreferenceManager.setInt("posts_ad_interval", postsAds.getInt("ads_interval"));
                                        mPreferenceManager.setInt("posts_ad_refresh_rate", postsAds.getInt("facebook_ad_refresh_rate"));
                                    }
                                    if (dataJson.has("static_contents") && !dataJson.isNull("static_contents")) {
                                        JSONObject staticContent = dataJson.getJSONObject("static_contents");
                                        mPreferenceManager.setString("static_guide_url", staticContent.getString("guide_url"));
                                        mPreferenceManager.setString("static_welcome_url", staticContent.getString("welcome_video_url"));
                                    }
                                    if (dataJson.has("chat_parameters") && !dataJson.isNull("chat_parameters")) {
                                        JSONObject chatParameters = dataJson.getJSONObject("chat_parameters");
                                        mPreferenceManager.setString("chat_server", chatParameters.getString("chat_server"));
                                        mPreferenceManager.setString("chat_server_servicename", chatParameters.getString("service_name"));
                                        mPreferenceManager.setString("chat_resource", chatParameters.getString("resource"));
                                        mPreferenceManager.setInt("chat_server_port", chatParameters.getInt("chat_server_port"));
                                        mPreferenceManager.setInt("chat_connect_retries", chatParameters.getInt("connect_retries"));
                                        mPreferenceManager.setInt("chat_connect_timeout_ms", chatParameters.getInt("connect_timeout_ms"));
                                        mPreferenceManager.setInt("chat_typing_delay_ms", chatParameters.getInt("typing_delay_ms"));
                                    }

                                    // A forced upgrade skips the sticky login-success event
                                    // entirely. has_new_version is only checked when no upgrade is
                                    // forced.
                                    if (dataJson.has("must_upgrade") && dataJson.getBoolean("must_upgrade")) { // send upgrade request to UI
                                        EventBus.getDefault().post(new SystemEvent((short) 111));
                                    } else {
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 1));
                                        if (dataJson.has("has_new_version") && dataJson.getBoolean("has_new_version")) { // send upgrade request to UI
                                            EventBus.getDefault().post(new SystemEvent((short) 110));
                                        }
                                    }
                                }
                            } else {
                                // Status stays -1 when the failed response has no "data". If
                                // "data" exists without "status", getInt throws and no event is
                                // posted.
                                int status = -1;
                                if (jsonObject.has("data")) {
                                    JSONObject dataJson = jsonObject.getJSONObject("data");
                                    status = dataJson.getInt("status");
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 2, status));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
