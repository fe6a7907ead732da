package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.facebook.login.LoginManager;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.SystemEvent;

import io.branch.referral.Branch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies for core and profile endpoints, queues them through RestDataManager,
 * writes session state into PreferenceManager and reports outcomes as SystemEvent codes over
 * EventBus. Every body carries ts, plus mobile_version when the package lookup succeeds.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * This formatter is shared by every caller. SimpleDateFormat is not thread-safe, so concurrent
     * format calls need outside coordination.
     */
    public static SimpleDateFormat FORMATTERUTC;

    private RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;

    /**
     * A single static Context serves all instances for package info, display metrics and the
     * window service.
     */
    private static Context mContext;

    /**
     * Signs in or registers through Facebook. On success, stores the returned session and profile
     * fields, then posts event 7, or 111 when an upgrade is required. Failures post event 8.
     */
    public void requestFacebookRegister(JSONObject user,
                                        String facebookToken,
                                        String country,
                                        String city,
                                        long birthdayTimeStamp,
                                        int gender, int orientation,
                                        boolean isTrans,
                                        int invitedByPartnerId,
                                        boolean isAutoSignIn,
                                        File facebookProfileImage) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/FacebookLogin2");

            JSONObject json = new JSONObject();
            // The timestamp is epoch milliseconds at the moment the body is built.
            json.put("ts", System.currentTimeMillis());

            json.put("access_token", facebookToken);
            if (user.has("email")) json.put("email", user.getString("email"));
            json.put("fb_user_id", user.getString("id"));
            json.put("name", user.getString("name"));
            // Passing null to JSONObject.put removes the key, so fb_username is left out of the
            // body when the Facebook user has no username.
            json.put("fb_username", user.has("username") ? user.getString("username") : null);
            // The picture URL is sent unless the user object marks the image as deleted. It uses
            // the name only when the id is an empty string.
            if (!user.has("deletedImage") || !user.getBoolean("deletedImage"))
                json.put("img_url", "https://graph.facebook.com/" + (TextUtils.isEmpty(user.getString("id")) ? user.getString("name") : user.getString("id")) + "/picture?width=750&height=750");
            json.put("origin", "MobileApplication");
            json.put("gender", gender);
            json.put("orientation", orientation);
            json.put("is_trans", isTrans);
            // The locale is sent in Locale.toString form, e.g. "en_US".
            json.put("interface_lang", Locale.getDefault().toString());
            json.put("country", country);
            json.put("city", city);
            json.put("only_login", isAutoSignIn);
            Date date = new Date(birthdayTimeStamp);
            // FORMATTERUTC is a static field that must already be assigned when this runs. A null
            // formatter throws here, and the outer catch then posts event 8 before any request is
            // queued.
            json.put("birthday", FORMATTERUTC.format(date));


            String uuid = getDeviceId();
            json.put("device_id", uuid);
            // The device id is saved before the request is queued, so it persists even when
            // registration later fails.
            mPreferenceManager.setString("uuid", uuid);
            json.put("is_android", true);
            json.put("is_ios", false);
            json.put("manufacturer", Build.MANUFACTURER);
            // The OS is sent as the integer API level, e.g. 29, not as a release name.
            json.put("os", Build.VERSION.SDK_INT);
            // Density is scaled to dpi by multiplying by the 160 dpi baseline.
            json.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160f);
            json.put("device_model", Build.MODEL);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The resolution is sent as width and height joined by "X", e.g. a 1080 by 1920
            // display gives "1080X1920".
            json.put("screen_resolution", display.getWidth() + "X" + display.getHeight());

            // Add location info to request
            Location currentLocation = getLocationManager().getLocation();
            if (currentLocation != null) {
                json.put("latitude", currentLocation.getLatitude());
                json.put("longitude", currentLocation.getLongitude());
            } else {
                // With no current fix, the last stored strings are sent instead. The fields then
                // carry strings rather than doubles, and an empty string when nothing was stored.
                json.put("latitude", mPreferenceManager.getString("latitude", ""));
                json.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            // If the package info lookup fails, only mobile_version is omitted and the request is
            // still sent.
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Volley method 1 is POST, and the JSON body is sent as the request entity.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A null response is ignored, and no event is posted for it.
                            if (response != null) {
                                Log.i(TAG, "Received requestFacebookRegister message from server");
                                try {

                                    if (validateServerMessage(response, "requestFacebookRegister", true)) {
                                        if (response.has("data")) {
                                            // Steps run in order and stop at the first required
                                            // key that is missing, since getString and getInt
                                            // throw. Preferences written before that point stay
                                            // written, and the catch below posts event 8 without a
                                            // status code.
                                            JSONObject data = response.getJSONObject("data");
                                            // Identify the user to Branch
                                            Branch.getInstance().setIdentity(data.getString("userid"));

                                            mPreferenceManager.setString("uid", data.getString("userid"));
                                            mPreferenceManager.setString("email", data.getString("email"));
                                            mPreferenceManager.setString("session_token", data.getString("token"));
                                            mPreferenceManager.setString("user_nickname", data.getString("nickname"));
                                            mPreferenceManager.setBoolean("first_handshake", true);
                                            mPreferenceManager.setString("country_code", data.getString("country"));
                                            mPreferenceManager.setString("city_code", data.getString("city"));
                                            mPreferenceManager.setString("upload_url", data.getString("upload_server"));
                                            mPreferenceManager.setString("s3_user_url", data.getString("user_assets_url"));
                                            mPreferenceManager.setString("s3_asset_url", data.getString("itech_assets_url"));
                                            mPreferenceManager.setString("picture_id", data.getString("picture_id"));
                                            // The age falls back to 25 when the server omits it.
                                            mPreferenceManager.setInt("my_age", data.has("age") ? data.getInt("age") : 25);
                                            mPreferenceManager.setInt("login_count", data.getInt("login_count"));
                                            mPreferenceManager.setBoolean("email_verified", data.getBoolean("was_email_verified"));
                                            mPreferenceManager.setInt("max_unverified_email_logins", data.getInt("max_unverified_email_logins"));
                                            mPreferenceManager.setString("environment", data.getString("env"));
                                            mPreferenceManager.setBoolean("show_ads", data.getBoolean("show_ads"));
                                            mPreferenceManager.setBoolean("invite_enabled", data.getBoolean("invite_enabled"));
                                            mPreferenceManager.setString("invite_code", data.getString("invite_code"));
                                            mPreferenceManager.setString("facebook_token", data.getString("fb_token"));
                                            mPreferenceManager.setBoolean("facebook_signedin", true);

                                            mPreferenceManager.setInt("my_gender", data.getInt("gender"));
                                            mPreferenceManager.setInt("my_orientation", data.getInt("orientation"));
                                            mPreferenceManager.setInt("following_count", data.getInt("followings_count"));
                                            // The registration date falls back to an empty string
                                            // when absent.
                                            mPreferenceManager.setString("registration_date", data.has("register_date") ? data.getString("register_date") : "");

                                            // Each optional key below is stored only when present
                                            // and non-null. Otherwise the value stored earlier is
                                            // kept, not cleared.
                                            if (data.has("genders_orientations") && !data.isNull("genders_orientations"))
                                                mPreferenceManager.setString("preffered_orientation_new", data.getJSONArray("genders_orientations").toString());

                                            if (data.has("is_trans") && !data.isNull("is_trans"))
                                                mPreferenceManager.setBoolean("my_trans", data.getBoolean("is_trans"));

                                            if (data.has("static_contents") && !data.isNull("static_contents")) {
                                                JSONObject staticContentsJson = data.getJSONObject("static_contents");
                                                mPreferenceManager.setString("static_guide_url", staticContentsJson.getString("guide_url"));
                                                mPreferenceManager.setString("static_welcome_url", staticContentsJson.getString("welcome_video_url"));
                                            }

                                            if (data.has("invite_friends_amount") && !data.isNull("invite_friends_amount"))
                                                mPreferenceManager.setInt("badge_friend_count", data.getInt("invite_friends_amount"));

                                            if (data.has("invite_text") && !data.isNull("invite_text"))
                                                mPreferenceManager.setString("invite_text", data.getString("invite_text"));

                                            if (data.has("max_upload_file_size_MB") && !data.isNull("max_upload_file_size_MB"))
                                                mPreferenceManager.setInt("max_file_size", data.getInt("max_upload_file_size_MB"));

                                            if (data.has("local_cache_time_days") && !data.isNull("local_cache_time_days"))
                                                mPreferenceManager.setInt("file_cache_time_days", data.getInt("local_cache_time_days"));

                                            // The session token and every field above are already
                                            // stored when must_upgrade is true. In that case only
                                            // event 111 is posted: no sticky 7, no analytics, and
                                            // first_home is not set.
                                            if (data.has("must_upgrade") && data.getBoolean("must_upgrade")) {
                                                // Can't use the app at all
                                                EventBus.getDefault().post(new SystemEvent((short) 111));
                                            } else {
                                                // This is sticky, so a subscriber that registers
                                                // after the response arrives still receives the
                                                // login-success event.
                                                EventBus.getDefault().postSticky(new SystemEvent((short) 7));

                                                if (data.has("has_new_version") && data.getBoolean("has_new_version")) {
                                                    // If the login was successful but the user has a new version, just send a message
                                                    // so the login will complete, and he will be asked on the home screen to upgrade.
                                                    EventBus.getDefault().post(new SystemEvent((short) 110));
                                                }

                                                // only_login was sent as isAutoSignIn. Registration
                                                // analytics and the first-home flag apply only to an
                                                // explicit sign-in.
                                                if (!isAutoSignIn) {
                                                    // Registration completed
                                                    facebookAnalyticsSendEvent("registration-complete");
                                                    // Mark the first visit of the home screen
                                                    mPreferenceManager.setBoolean("first_home", true);
                                                }
                                            }
                                        }
                                    } else {
                                        // didn't pass validation
                                        int errorCode = response.has("data") ? response.getJSONObject("data").getInt("status") : -1;
                                        EventBus.getDefault().post(new SystemEvent((short) 8, errorCode));
                                    }
                                } catch (Exception ex) {
                                    EventBus.getDefault().post(new SystemEvent((short) 8));
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), true);
        } catch (Exception e) {
            // Errors while building the body, including a missing id or name on the user object,
            // post event 8 and queue nothing.
            EventBus.getDefault().post(new SystemEvent((short) 8));
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to end the session. On success, clears stored identity and location choices
     * and posts event 3.
     */
    public void requestLogout() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/Logout");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            // An empty token is sent when no session is stored.
            json.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestLogout message from server: " + response);

                                // Local session data is cleared only after the server accepts the
                                // logout. On any failure the stored token and user stay in place
                                // and no event is posted.
                                if (validateServerMessage(response, "requestLogout", true)) {

                                    // This ends the Branch identity that registration sets from
                                    // the server user id.
                                    Branch.getInstance().logout();

                                    mPreferenceManager.setString("email", "");
                                    mPreferenceManager.setString("uid", "");
                                    mPreferenceManager.setString("session_token", "");
                                    mPreferenceManager.setString("user_nickname", "");
                                    mPreferenceManager.setBoolean("first_handshake", false);
                                    mPreferenceManager.setBoolean("facebook_signedin", false);
                                    mPreferenceManager.setString("preffered_orientation_new", "");

                                    // Clear out the user location...
                                    mPreferenceManager.setString("preffered_country", "");
                                    mPreferenceManager.setString("preffered_country_code", "");
                                    mPreferenceManager.setString("preffered_city", "");
                                    mPreferenceManager.setString("preffered_city_code", "");
                                    mPreferenceManager.setString("preffered_state", "");
                                    mPreferenceManager.setInt("following_count", 0);

                                    // The Facebook SDK session is dropped after the preferences
                                    // are cleared and before event 3 is broadcast.
                                    requestFacebookLogout();

                                    // Broadcast result to the app activities
                                    EventBus.getDefault().post(new SystemEvent((short) 3));
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            // Errors building the body are only printed and no event is posted.
            e.printStackTrace();
        }
    }

    public void requestFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Links a Facebook account to the current session. Success posts event 7 with an access key,
     * and rejection posts event 8.
     */
    public void requestFacebookConnect(String facebookToken, String facebookId) {
        try {
            final String finalFacebookToken = facebookToken;
            final String finalFacebookId = facebookId;

            List<String> parameters = new ArrayList<>();
            parameters.add("API/Profiles/ConnectFacebook");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("fb_token", finalFacebookToken);
            json.put("fb_user_id", finalFacebookId);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "requestFacebookConnect fb_user_id = " + finalFacebookId);

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFacebookConnect message from server: " + response);

                                if (validateServerMessage(response, "requestFacebookConnect", true)) {
                                    // Default access key when the server sends none
                                    int connectAccessKey = 3;
                                    try {
                                        if (response.has("data"))
                                            connectAccessKey = response.getInt("data");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Unlike the registration success event, this one is posted
                                    // non-sticky and carries the access key.
                                    EventBus.getDefault().post(new SystemEvent((short) 7, connectAccessKey));
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 8));
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push registration id against this device and session.
     */
    public void requestUpdateFCMKey(String fcm_key) {
        try {
            final String finalFCMKey = fcm_key;

            List<String> parameters = new ArrayList<>();
            parameters.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            // The device id is fetched again here and sent, but unlike registration it is not
            // saved to preferences.
            json.put("device_id", getDeviceId());
            json.put("registration_id", finalFCMKey);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "requestUpdateFCMKey device_id = " + json.optString("device_id"));

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // The response is only logged. Nothing is stored and no event is
                                // posted.
                                Log.i(TAG, "Received requestUpdateFCMKey message from server: " + response);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers a server ping with the stored token, Facebook id and email.
     */
    public void requestSendPong() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/PingBack");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));
            // Preference values that were never stored are sent as empty strings.
            json.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            json.put("email", mPreferenceManager.getString("email", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // The response is only logged and no event is posted.
                                Log.i(TAG, "Received requestSendPong message from server: " + response);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a verification email for the current session.
     */
    public void requestSendVerificationEmail() {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/SendVerificationEmail");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Non auth request - we pass the session token
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                                // The validation result is not used further, and no event is
                                // posted either way.
                                validateServerMessage(response, "requestSendVerificationEmail", true);
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks an email address. A null result posts 70, a captcha object posts a Captcha, and
     * rejection posts sticky 71 with a status code.
     */
    public void requestValidateEmail(String email, String facebookId) {
        try {
            List<String> parameters = new ArrayList<>();
            parameters.add("API/Core/ValidateEmailAddress");

            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());

            json.put("email", email);
            json.put("fb_userid", facebookId);

            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestValidateEmail message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestValidateEmail", true)) {
                                        if (response.has("data")) {
                                            // JSONObject.has returns true for an explicit JSON
                                            // null, so isNull is what separates a null "data"
                                            // (event 70) from a captcha object. If "data" is
                                            // absent entirely, no event is posted at all.
                                            if (response.isNull("data")) {
                                                EventBus.getDefault().post(new SystemEvent((short) 70));
                                            } else {
                                                JSONObject data = response.getJSONObject("data");
                                                EventBus.getDefault().post(new Captcha(data.getString("url"), data.getString("secret")));
                                            }
                                        }
                                    } else
                                        EventBus.getDefault().postSticky(new SystemEvent((short) 71, response.getInt("data")));
                                } catch (Exception e) {
                                    // Malformed server response
                                    EventBus.getDefault().postSticky(new SystemEvent((short) 71));
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            // This failure path posts 71 non-sticky, while the response paths above post it
            // sticky.
            EventBus.getDefault().post(new SystemEvent((short) 71));
            e.printStackTrace();
        }
    }

    /**
     * Fetches a captcha image URL and secret and posts them as a Captcha event.
     */
    public void requestCaptcha() {
        List<String> parameters = new ArrayList<>();
        parameters.add("API/Core/GetCapchaImageURL");

        JSONObject json = new JSONObject();
        // A missing package name only drops mobile_version. The request is still sent with ts
        // alone.
        try {
            json.put("ts", System.currentTimeMillis());

            json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }

        // Unlike the other request methods, this call sits outside any try. An exception from
        // buildURL or the queue reaches the caller instead of being printed.
        mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(parameters), json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.i(TAG, "Received requestCaptcha message from server: " + response);
                            try {
                                if (validateServerMessage(response, "requestCaptcha", true)) {
                                    if (response.has("data")) {
                                        JSONObject data = response.getJSONObject("data");
                                        EventBus.getDefault().post(new Captcha(data.getString("url"), data.getString("secret")));
                                    }
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener), false);
    }
}
