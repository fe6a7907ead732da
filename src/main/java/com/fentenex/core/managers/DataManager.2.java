package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;

import io.branch.referral.Branch;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends the login requests and turns a successful login response into stored preferences and
 * SystemEvent posts on the default EventBus. Listeners learn the outcome only through those
 * events.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Static, so every instance shares it. It supplies resources, the display, package info and
     * the application context for the phone-login queue.
     */
    private static Context mContext;

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;

    /**
     * Needs mContext, mPreferenceManager and mRestDataManager set first. If any is null, the outer
     * catch swallows the exception, the request is never queued and no event is posted. An empty
     * or null username or password is left out of the body.
     */
    public void requestLogin(String username, String password, String token, Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Core/Login");

            JSONObject j = new JSONObject();
            j.put("ts", System.currentTimeMillis());
            j.put("origin", "MobileApplication");

            if (!TextUtils.isEmpty(username)) {
                j.put("username", username);
            }
            if (!TextUtils.isEmpty(password)) {
                j.put("password", password);
            }
            j.put("device_id", token);
            // Saved before the request is sent, so the new uuid stays stored even when the login
            // later fails.
            mPreferenceManager.setString("uuid", token);
            Log.e(TAG, "logging in with device_id=" + token);
            j.put("is_android", true);
            j.put("is_ios", false);
            j.put("manufacturer", Build.MANUFACTURER); //e.g. OnePlus
            j.put("os", Build.VERSION.SDK_INT);  //e.g. 21
            // integer part of the density times 160, sent as a float
            j.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0F);
            j.put("device_model", Build.MODEL); //e.g. A0001
            Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            j.put("screen_resolution", d.getWidth()+"X"+d.getHeight()); //e.g. 1920X1280
            if (loc != null) {
                j.put("latitude", loc.getLatitude());
                j.put("longitude", loc.getLongitude());
            } else {
                // Without a fix, the last stored coordinates are sent as strings, or "" if none
                // were saved. The server may therefore get a string here instead of a double.
                j.put("latitude", mPreferenceManager.getString("latitude", ""));
                j.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // A missing package info only drops mobile_version; the rest of the body is still
            // sent.
            try {
                j.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            j.put("lang", Locale.getDefault().toString());


            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST,
                    buildURL(params),
                    j,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response is ignored, and no SystemEvent is posted for it.
                            if (response != null) {
                                // the response carries session tokens, so its body is not logged
                                Log.i(TAG, "Received requestLogin message from server");
                                try {
                                    if (validateServerMessage(response, "requestLogin", true)) {
                                        // A successful reply without a "data" object stores
                                        // nothing and posts no event at all.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            String uid = data.optString("userid");
                                            // optString gives "" when "userid" is absent, so
                                            // Branch would get an empty identity.
                                            Branch.getInstance().setIdentity(uid);
                                            mPreferenceManager.setBoolean("first_handshake", true);
                                            mPreferenceManager.setBoolean("facebook_signedin", false);
                                            mPreferenceManager.setString("uid", data.optString("userid"));
                                            mPreferenceManager.setString("email", data.optString("email"));
                                            mPreferenceManager.setString("session_token", data.optString("token"));
                                            mPreferenceManager.setString("user_nickname", data.optString("nickname"));
                                            mPreferenceManager.setString("country_code", data.optString("country"));
                                            mPreferenceManager.setString("city_code", data.optString("city"));
                                            mPreferenceManager.setString("team", optString(data, "favorite_team_id"));
                                            // Falls back to black when the server sends no team
                                            // colour.
                                            mPreferenceManager.setString("team_color", data.optString("favorite_team_color", "#000000"));
                                            mPreferenceManager.setString("s3_user_url", data.optString("user_assets_url"));
                                            mPreferenceManager.setString("s3_asset_url", data.optString("itech_assets_url"));
                                            mPreferenceManager.setString("xmpp_live_stats", data.optString("live_stats_room"));
                                            mPreferenceManager.setString("picture_id", data.optString("picture_id"));
                                            // Age defaults to 25 and gender (below) to 0 when the
                                            // keys are missing. Other absent ints become 0 and
                                            // absent booleans false.
                                            mPreferenceManager.setInt("my_age", data.optInt("age", 25));
                                            mPreferenceManager.setInt("login_count", data.optInt("login_count"));
                                            mPreferenceManager.setBoolean("email_verified", data.optBoolean("was_email_verified"));
                                            mPreferenceManager.setInt("max_unverified_email_logins", data.optInt("max_unverified_email_logins"));
                                            mPreferenceManager.setString("environment", data.optString("env"));
                                            mPreferenceManager.setBoolean("invite_enabled", data.optBoolean("invite_enabled"));
                                            mPreferenceManager.setString("facebook_token", data.optString("fb_token"));
                                            mPreferenceManager.setInt("my_gender", data.optInt("gender", 0));
                                            mPreferenceManager.setInt("following_count", data.optInt("followings_count"));
                                            mPreferenceManager.setBoolean("verified", data.optBoolean("is_verified", false));
                                            mPreferenceManager.setBoolean("influencer", data.optBoolean("is_influencer", false));
                                            mPreferenceManager.setString("registration_date", data.optString("register_date"));
                                            mPreferenceManager.setInt("autosuggestions_delay", data.optInt("suggestiongs_delay_ms"));
                                            // The server sends a start-chars count, and one more
                                            // than that is stored. For example, 2 is stored as 3,
                                            // and a missing key gives 0 + 1 = 1.
                                            mPreferenceManager.setInt("autosuggestions_user_min_key", data.optInt("usertag_suggestiongs_start_chars_count") + 1);
                                            mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.optInt("hashtag_suggestiongs_start_chars_count") + 1);
                                            mPreferenceManager.setInt("badge_friend_count", data.optInt("invite_friends_amount"));
                                            mPreferenceManager.setInt("max_file_size", data.optInt("max_upload_file_size_MB"));
                                            mPreferenceManager.setInt("file_cache_time_days", data.optInt("local_cache_time_days"));
                                            mPreferenceManager.setBoolean("is_subscribed", data.optBoolean("is_subscribed"));
                                            // Each nested block is read only when present and
                                            // non-null. Otherwise the values stored by an earlier
                                            // login are kept, not reset.
                                            if (data.has("profile_settings2") && !data.isNull("profile_settings2")) {
                                                handleNotifSettings(data.getJSONObject("profile_settings2"));
                                            }

                                            if (data.has("features") && !data.isNull("features")) {
                                                JSONObject features = data.getJSONObject("features");
                                                mPreferenceManager.setBoolean("posts_editable", features.optBoolean("editPost"));
                                                mPreferenceManager.setBoolean("posts_autoplay_video", features.optBoolean("autoPlay"));
                                                // Unlike editPost and autoPlay, these feature flags
                                                // default to enabled when absent.
                                                mPreferenceManager.setBoolean("posts_mopub_enabled", features.optBoolean("mopubEnabled", true));
                                                mPreferenceManager.setBoolean("welcome_video_enabled", features.optBoolean("welcomeVideoEnabled", true));
                                                mPreferenceManager.setBoolean("streamable", features.optBoolean("streamable", true));
                                                mPreferenceManager.setBoolean("gamehub_enabled", features.optBoolean("gamehub_enabled", true));
                                                // Group size defaults to 50 users.
                                                mPreferenceManager.setInt("group_max_size", features.optInt("groupMaxUsers", 50));
                                            }

                                            if (data.has("ads_parameters") && !data.isNull("ads_parameters")) {
                                                JSONObject adsParams = data.getJSONObject("ads_parameters");

                                                // Ad switches default to on, and so do all the
                                                // per-screen interstitial switches below.
                                                mPreferenceManager.setBoolean("interstitial_enabled", adsParams.optBoolean("interstitial_enabled", true));
                                                mPreferenceManager.setBoolean("banner_enabled", adsParams.optBoolean("banner_enabled", true));
                                                mPreferenceManager.setString("vast_url", adsParams.optString("vast_server_url"));
                                                mPreferenceManager.setInt("posts_first_ad_position", adsParams.optInt("first_ad_position"));   //threshold
                                                mPreferenceManager.setInt("posts_ad_interval", adsParams.optInt("ads_interval")); //frequency
                                                mPreferenceManager.setInt("posts_ad_refresh_rate", adsParams.optInt("facebook_ad_refresh_rate"));

                                                if (adsParams.has("interstitial_enabled_map") && !adsParams.isNull("interstitial_enabled_map")) {
                                                    JSONObject interstitialMap = adsParams.getJSONObject("interstitial_enabled_map");

                                                    mPreferenceManager.setBoolean("interstitial_home_enabled", interstitialMap.optBoolean("interstitial_home_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_discover_enabled", interstitialMap.optBoolean("interstitial_discover_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_premium_enabled", interstitialMap.optBoolean("interstitial_premium_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_fixtures_enabled", interstitialMap.optBoolean("interstitial_fixtures_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_people_enabled", interstitialMap.optBoolean("interstitial_people_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_story_enabled", interstitialMap.optBoolean("interstitial_story_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_stream_enabled", interstitialMap.optBoolean("interstitial_stream_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_video_enabled", interstitialMap.optBoolean("interstitial_video_enabled", true));
                                                    mPreferenceManager.setBoolean("interstitial_video_chat_enabled", interstitialMap.optBoolean("interstitial_video_chat_enabled", true));

                                                }
                                            }

                                            if (data.has("static_contents") && !data.isNull("static_contents")) {
                                                JSONObject staticContent = data.getJSONObject("static_contents");

                                                mPreferenceManager.setString("static_guide_url", staticContent.optString("guide_url"));
                                                mPreferenceManager.setString("static_welcome_url", staticContent.optString("welcome_video_url"));
                                                mPreferenceManager.setString("static_shop_url", staticContent.optString("shop_url"));
                                                mPreferenceManager.setString("radio_url", staticContent.optString("radio_url"));
                                                mPreferenceManager.setString("radio_channel_name", staticContent.optString("radio_channel_name"));
                                                mPreferenceManager.setString("fixtures_url", staticContent.optString("fixtures_url"));
                                                mPreferenceManager.setString("mini_scorecard_url", staticContent.optString("mini_scorecard_url"));
                                            }

                                            if (data.has("chat_parameters") && !data.isNull("chat_parameters")) {
                                                JSONObject chatParams = data.getJSONObject("chat_parameters");
                                                mPreferenceManager.setString("chat_server", chatParams.optString("chat_server"));
                                                mPreferenceManager.setString("chat_server_servicename", chatParams.optString("service_name"));
                                                mPreferenceManager.setString("chat_resource", chatParams.optString("resource"));
                                                mPreferenceManager.setInt("chat_server_port", chatParams.optInt("chat_server_port"));
                                                mPreferenceManager.setInt("chat_connect_retries", chatParams.optInt("connect_retries"));
                                                mPreferenceManager.setInt("chat_connect_timeout_ms", chatParams.optInt("connect_timeout_ms"));
                                                mPreferenceManager.setInt("chat_typing_delay_ms", chatParams.optInt("typing_delay_ms"));

                                            }

                                            if (data.has("stream_provider") && !data.isNull("stream_provider")) {
                                                JSONObject streamParams = data.getJSONObject("stream_provider");
                                                mPreferenceManager.setString("provider_name", streamParams.optString("provider_name"));
                                                mPreferenceManager.setString("app_id", streamParams.optString("app_id"));
                                                mPreferenceManager.setString("app_token", streamParams.optString("app_token"));

                                            }


                                            // must_upgrade wins. Only event 111 is posted, so the
                                            // sticky event 1 never appears and has_new_version is
                                            // not checked.
                                            if (data.optBoolean("must_upgrade", false)) {
                                                EventBus.getDefault().post(new SystemEvent((short) 111));
                                            } else {
                                                // Sticky, so subscribers that register after the
                                                // login completes still receive event 1.
                                                EventBus.getDefault().postSticky(new SystemEvent((short) 1));
                                                if (data.optBoolean("has_new_version", false))
                                                    EventBus.getDefault().post(new SystemEvent((short) 110));
                                            }
                                        }
                                    } else {
                                        // Status stays -1 when the failure carries no data. getInt
                                        // throws if "data" lacks "status", and the catch below
                                        // then drops event 2.
                                        int status = -1;
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            status = data.getInt("status");
                                        }
                                        EventBus.getDefault().post(new SystemEvent((short) 2, status));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestPhoneLogin(String phone, String token, Location loc){
        // Profile fields are null and gender is 0, so they are all left out of the body (see
        // below).
        requestPhoneLogin(phone, null, null, null, null, null, null, null, null, null, 0, null, token, loc);
    }

    /**
     * Registers or logs in by phone number as a multipart request. Putting a null value into a
     * JSONObject removes that key, so null arguments are simply absent from "parameters". The
     * reply goes to loginListener, not to an inline listener.
     */
    public void requestPhoneLogin(String phone,
                                  String nickName,
                                  String firstName,
                                  String lastName,
                                  Date birthdate,
                                  String country,
                                  String state,
                                  String city,
                                  String about,
                                  String email,
                                  int gender,
                                  Uri imageUri,
                                  String token,
                                  Location loc){
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Core/PhoneLogin");

            JSONObject j = new JSONObject();
            j.put("ts", System.currentTimeMillis());

            j.put("phone_number", phone);
            j.put("nick_name", nickName);
            j.put("first_name", firstName);
            j.put("last_name", lastName);
            // The stored team is sent only when it is non-empty and not the literal text "null".
            if (!TextUtils.isEmpty(mPreferenceManager.getString("team", null)) &&
                    !"null".equalsIgnoreCase(mPreferenceManager.getString("team", null))) {
                j.put("team_id", mPreferenceManager.getString("team", null));
            }
            // Birthdate is sent only when given, formatted with TimeFormats.FORMATTERUTC.
            if (birthdate != null)
                j.put("birthdate", TimeFormats.FORMATTERUTC.format(birthdate));
            j.put("country", country);
            j.put("state", state);
            j.put("city_id", city);
            j.put("about", about);
            j.put("email_text", email);
            // Zero or negative gender means "not given" and is omitted.
            if (gender > 0)
                j.put("gender", gender);
            j.put("interface_lang", Locale.getDefault().toString());
            j.put("is_android", true);
            j.put("is_ios", false);
            // Reported as true whether or not a location was passed.
            j.put("gps_enabled", true);
            j.put("manufacturer", Build.MANUFACTURER); //e.g. OnePlus
            j.put("os", Build.VERSION.SDK_INT);  //e.g. 21
            j.put("device_model", Build.MODEL); //e.g. A0001
            // integer part of the density times 160, sent as a float
            j.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0F);
            Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            j.put("screen_resolution", d.getWidth()+"X"+d.getHeight()); //e.g. 1920X1280
            // As in requestLogin, the uuid is stored before the request is sent.
            j.put("device_id", token);
            mPreferenceManager.setString("uuid", token);
            if (loc != null) {
                j.put("latitude", loc.getLatitude());
                j.put("longitude", loc.getLongitude());
            } else {
                j.put("latitude", mPreferenceManager.getString("latitude", ""));
                j.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            try {
                j.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(TAG,"requestPhoneLogin " + j);
            SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, buildURL(params), loginListener, errorListener);
            // The whole JSON body travels as one text/plain part named "parameters".
            smr.addMultipartParam("parameters", "text/plain", j.toString());
            // The Uri's path is used as the file path of the "image" part.
            if (imageUri != null)
                smr.addFile("image", imageUri.getPath());
            // Uses a new queue from the application context rather than mRestDataManager, so this
            // request does not go through addRequestToQueue.
            RequestQueue requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
            requestQueue.add(smr);
            requestQueue.start();
        } catch (Exception e){
            // Failures while building the request are only printed; no event is posted.
            e.printStackTrace();
        }
    }
}
