package com.fentenex.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.fentenex.core.model.SystemEvent;

import io.branch.referral.Branch;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DataManager {
    public static final int DECLINE = 0;
    public static final int ACCEPT = 1;

    /**
     * The numbering has gaps (no 4), so these values cannot be used as array indexes.
     */
    public static final short ORIENTATION_GAY = 1;
    public static final short ORIENTATION_BISEXUAL = 2;
    public static final short ORIENTATION_TRANSGENDER = 3;
    public static final short ORIENTATION_STRAIGHT = 5;
    public static final short ORIENTATION_LESBIAN = 6;
    public static final short ORIENTATION_OTHER = 7;
    public static final short ORIENTATION_PANSEXUAL = 8;
    public static final short ORIENTATION_ASEXUAL = 9;

    public static final short CONTENT_TYPE_POST = 1;
    public static final short CONTENT_TYPE_PROFILE_IMAGE = 2;
    public static final short CONTENT_TYPE_GALLERY_IMAGE = 3;
    public static final short CONTENT_TYPE_POST_GALLERY_IMAGE = 4;
    public static final short CONTENT_TYPE_POST_GALLERY_VIDEO = 5;
    public static final short CONTENT_TYPE_PROFILE = 6;
    public static final short CONTENT_TYPE_CHAT_MESSAGE_REQUEST = 7;
    public static final short CONTENT_TYPE_CHAT_CONVERSATION = 8;
    public static final short CONTENT_TYPE_POST_COMMENT = 9;
    public static final short CONTENT_TYPE_STORY = 10;

    public static final String REL_POST = "post";
    public static final String REL_PROFILE_IMAGE = "profile-image";
    public static final String REL_PROFILE_GALLERY = "profile-gallery";
    public static final String REL_CHAT = "chat";
    public static final String REL_COMMENT = "comment";
    public static final String REL_GROUP_CHAT = "group-chat";
    public static final String REL_GROUP_IMAGE = "group-image";
    public static final String MOBILE_ORIGIN = "MobileApplication";

    public static final int GENDER_NONE = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_NONBINARY = 3;

    /**
     * Only codes with a case in validateServerMessage raise an event. A new code here also needs a
     * case there.
     */
    public static final short SERVER_RESULT_CODE_OK = 0;
    public static final short SERVER_RESULT_CODE_INVALID_TOKEN = 1;
    public static final short SERVER_RESULT_CODE_NOT_ALLOWED = 2;
    public static final short SERVER_RESULT_CODE_UNEXPECTED_ERROR = 3;
    public static final short SERVER_RESULT_CODE_INVALID_REQUEST = 4;
    public static final short SERVER_RESULT_CODE_VELOCITY_BLOCKED = 5;
    public static final short SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION = 6;
    public static final short SERVER_RESULT_CODE_REGISTER_USER_EXISTS = 10;

    /**
     * The values are not contiguous, and 7 to 9 are declared after 19. Check the existing values
     * before adding one, to avoid a duplicate.
     */
    public static final short FILTER_USERS_NAME = 0;
    public static final short FILTER_USERS_BESTMATCH = 2;
    public static final short FILTER_USERS_AROUNDME = 3;
    public static final short FILTER_USERS_BYRELEVANCE = 10;
    public static final short FILTER_USERS_SUGGESTED_FOLLOW = 11;
    public static final short FILTER_USERS_GROUPCREATE = 12;
    public static final short FILTER_MEMBERS = 13;
    public static final short FILTER_PENDING = 14;
    public static final short FILTER_VIEWERS = 15;
    public static final short FILTER_STORY_VIEWERS = 16;
    public static final short FILTER_PLAYERS = 17;
    public static final short FILTER_LIKE_LIST = 18;
    public static final short FILTER_TEAMS = 19;
    public static final short FILTER_USERS_FOLLOWERS = 7;
    public static final short FILTER_USERS_FOLLOWING = 8;
    public static final short FILTER_USERS_I_BLOCKED = 9;

    private static DataManager mInstance = null;
    private static Context mContext = null;
    private static final String TAG = DataManager.class.getSimpleName();
    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    private Gson gson;

    private Map<String, Integer> mProfileChanges;
    private Map<String, Integer> mFeedItemChanges;

    /**
     * initManager runs only on first creation. Later calls only replace the static context, which
     * is never handed again to the preference or REST managers built then.
     */
    public static DataManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataManager(context);
        } else {
            mContext = context;
        }
        return mInstance;
    }

    private DataManager(Context context) {
        mContext = context;
        initManager();
    }

    private void initManager() {
        mPreferenceManager = PreferenceManager.getInstance(mContext);
        mRestDataManager = RestDataManager.getInstance(mContext);
        gson = new Gson();
    }

    /**
     * Clearing mInstance makes the next getInstance build a new instance and run initManager
     * again. This also discards both change maps. Only the REST manager is shut down here.
     */
    public void killManager() {
        Log.w(TAG, "killManager on DataManager called");

        if (mRestDataManager != null) {
            mRestDataManager.killManager();
        }
        if (mContext != null) {
            mContext = null;
        }
        mInstance = null;
    }

    /**
     * Returns true only for code 0. A missing "code", any other code, or a non-integer "code" (its
     * JSONException is caught below) all return false. Callers must treat false as failure.
     */
    private boolean validateServerMessage(JSONObject response, String method, boolean sendSystemEvent) {
        try {
            // The maintenance flag is checked before the code, so its sticky event is posted even
            // when the code is 0 and the method returns true.
            if (response.optBoolean("is_maintenance", false)) {
                EventBus.getDefault().postSticky(new SystemEvent((short) 97));
            }
            if (response.has("code")) {
                int code = response.getInt("code");
                switch (code) {
                    case SERVER_RESULT_CODE_OK:
                        return true;
                    case SERVER_RESULT_CODE_REGISTER_USER_EXISTS:
                        if (sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 96));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - REGISTER_USER_EXISTS");
                        break;
                    case SERVER_RESULT_CODE_INVALID_TOKEN:
                        Log.e(TAG, "validateServerMessage - " + method + " - SERVER_RESULT_CODE_INVALID_TOKEN");
                        // The handshake flag is cleared even when sendSystemEvent is false; only
                        // the event depends on that flag.
                        mPreferenceManager.setBoolean("first_handshake", false);
                        if (sendSystemEvent) {
                            // This event and the maintenance event are posted sticky, so
                            // subscribers that register later still receive them. The other
                            // outcomes use plain post and reach only subscribers registered at
                            // that moment.
                            EventBus.getDefault().postSticky(new SystemEvent((short) 95));
                        }
                        break;
                    case SERVER_RESULT_CODE_NOT_ALLOWED:
                        if (sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 92));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - NOT_ALLOWED");
                        break;
                    case SERVER_RESULT_CODE_UNEXPECTED_ERROR:
                        if (sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 93));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " -UNEXPECTED_ERROR");
                        break;
                    case SERVER_RESULT_CODE_INVALID_REQUEST:
                        // The event is raised only when "data" is absent or null. When "data" is
                        // present, the caller reads it, as the login failure path does with
                        // "status".
                        if ((!response.has("data") || response.isNull("data")) && sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 90));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - INVALID_REQUEST");
                        break;
                    case SERVER_RESULT_CODE_VELOCITY_BLOCKED:
                        if (sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 94));
                        }
                        Log.e(TAG, "validateServerMessage - " + method + " - VELOCITY_BLOCKED");
                        break;
                    case SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION:
                        if (sendSystemEvent) {
                            EventBus.getDefault().post(new SystemEvent((short) 91));
                        }
                        Log.e(TAG, "validateServerMessage - MOBILE_APP_VERSION_EXCEPTION");
                        break;
                    // Unlisted codes, such as 7 to 9, return false with no log and no event.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // The status stays -1 when Volley has no network response, so subscribers can tell a
            // connection failure from an HTTP error status.
            int status = -1;
            if (error.networkResponse != null) {
                status = error.networkResponse.statusCode;
                // 401, 403 and 404 differ only in their log text. Every error ends in the same
                // non-sticky event 100 carrying the status.
                switch (error.networkResponse.statusCode) {
                    case 401:
                        Log.e(TAG, "Error 401 on message to server: " + error.getMessage());
                        break;
                    case 403:
                        Log.e(TAG, "Error 403 on message to server: " + error.getMessage());
                        break;
                    case 404:
                        Log.e(TAG, "Error 404 on message to server: " + error.getMessage());
                        break;
                    default:
                        Log.e(TAG, "General Error on message to server: " + error.getMessage());
                }
            } else {
                // No network response at all
                Log.e(TAG, "Connect Error on message to server: " + error.getMessage());
            }

            // Send an event about the error
            EventBus.getDefault().post(new SystemEvent((short) 100, status));
        }
    };

    private Response.Listener loginListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            // A null reply is dropped silently, with no log and no event.
            if (result != null) {
                Log.i(TAG, "Received Login message from server");
                try {
                    JSONObject response = new JSONObject(result);
                    if (validateServerMessage(response, "requestPhoneLogin", true)) {
                        // Code 0 with missing or null "data" posts no event at all, so neither the
                        // success nor the failure subscribers are notified.
                        if (response.has("data") && !response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");

                            // All preferences are written before any event is posted, so
                            // subscribers that react to the login events read the new values.
                            mPreferenceManager.setBoolean("first_handshake", true);
                            mPreferenceManager.setBoolean("facebook_signedin", false);
                            Branch.getInstance().setIdentity(data.optString("userid"));
                            mPreferenceManager.setString("uid", data.optString("userid"));
                            mPreferenceManager.setString("email", data.optString("email"));
                            mPreferenceManager.setString("session_token", data.optString("token"));
                            mPreferenceManager.setString("user_nickname", data.optString("nickname"));
                            mPreferenceManager.setString("country_code", data.optString("country"));
                            mPreferenceManager.setString("city_code", data.optString("city"));
                            mPreferenceManager.setString("team", optString(data, "favorite_team_id"));
                            // Falls back to "#000000" when the server sends no team color.
                            mPreferenceManager.setString("team_color", data.optString("favorite_team_color", "#000000"));
                            mPreferenceManager.setString("s3_user_url", data.optString("user_assets_url"));
                            mPreferenceManager.setString("s3_asset_url", data.optString("itech_assets_url"));
                            mPreferenceManager.setString("xmpp_live_stats", data.optString("live_stats_room"));
                            mPreferenceManager.setString("picture_id", data.optString("picture_id"));
                            // When "age" is absent, 25 is stored rather than 0.
                            mPreferenceManager.setInt("my_age", data.optInt("age", 25));
                            mPreferenceManager.setInt("login_count", data.optInt("login_count"));
                            mPreferenceManager.setBoolean("email_verified", data.optBoolean("was_email_verified"));
                            mPreferenceManager.setInt("max_unverified_email_logins", data.optInt("max_unverified_email_logins"));
                            mPreferenceManager.setString("environment", data.optString("env"));
                            mPreferenceManager.setBoolean("invite_enabled", data.optBoolean("invite_enabled"));
                            mPreferenceManager.setString("facebook_token", data.optString("fb_token"));
                            mPreferenceManager.setInt("my_gender", data.optInt("gender", GENDER_NONE));
                            mPreferenceManager.setInt("following_count", data.optInt("followings_count"));
                            mPreferenceManager.setBoolean("verified", data.optBoolean("is_verified", false));
                            mPreferenceManager.setBoolean("influencer", data.optBoolean("is_influencer", false));
                            mPreferenceManager.setString("registration_date", data.optString("register_date"));
                            mPreferenceManager.setInt("autosuggestions_delay", data.optInt("suggestiongs_delay_ms"));
                            // The stored minimum is the server count plus one. For example, a
                            // count of 2 is stored as 3, and a missing count (optInt gives 0) is
                            // stored as 1.
                            mPreferenceManager.setInt("autosuggestions_user_min_key", data.optInt("usertag_suggestiongs_start_chars_count") + 1);
                            mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.optInt("hashtag_suggestiongs_start_chars_count") + 1);
                            mPreferenceManager.setInt("badge_friend_count", data.optInt("invite_friends_amount"));
                            mPreferenceManager.setInt("max_file_size", data.optInt("max_upload_file_size_MB"));
                            mPreferenceManager.setInt("file_cache_time_days", data.optInt("local_cache_time_days"));
                            mPreferenceManager.setBoolean("is_subscribed", data.optBoolean("is_subscribed"));

                            // Each optional block below writes its keys only when the object is
                            // present and non-null. Otherwise the values stored by an earlier
                            // login stay in place.
                            if (data.has("profile_settings2") && !data.isNull("profile_settings2")) {
                                handleNotifSettings(data.getJSONObject("profile_settings2"));
                            }
                            if (data.has("features") && !data.isNull("features")) {
                                JSONObject parameters = data.getJSONObject("features");
                                mPreferenceManager.setBoolean("posts_editable", parameters.optBoolean("editPost"));
                                mPreferenceManager.setBoolean("posts_autoplay_video", parameters.optBoolean("autoPlay"));
                                mPreferenceManager.setBoolean("posts_mopub_enabled", parameters.optBoolean("mopubEnabled", true));
                                mPreferenceManager.setBoolean("welcome_video_enabled", parameters.optBoolean("welcomeVideoEnabled", true));
                                mPreferenceManager.setBoolean("streamable", parameters.optBoolean("streamable", true));
                                mPreferenceManager.setBoolean("gamehub_enabled", parameters.optBoolean("gamehub_enabled", true));
                                // Without "groupMaxUsers", the group size limit is stored as 50.
                                mPreferenceManager.setInt("group_max_size", parameters.optInt("groupMaxUsers", 50));
                            }
                                if (data.has("ads_parameters") && !data.isNull("ads_parameters")) {
                                    JSONObject adsParameters = data.getJSONObject("ads_parameters");
                                    mPreferenceManager.setBoolean("interstitial_enabled", adsParameters.optBoolean("interstitial_enabled", true));
                                    mPreferenceManager.setBoolean("banner_enabled", adsParameters.optBoolean("banner_enabled", true));
                                    mPreferenceManager.setInt("posts_first_ad_position", adsParameters.optInt("first_ad_position"));
                                    mPreferenceManager.setInt("posts_ad_interval", adsParameters.optInt("ads_interval"));
                                    mPreferenceManager.setInt("posts_ad_refresh_rate", adsParameters.optInt("facebook_ad_refresh_rate"));
                                    mPreferenceManager.setString("vast_url", adsParameters.optString("vast_server_url"));

                                    if (adsParameters.has("interstitial_enabled_map") && !adsParameters.isNull("interstitial_enabled_map")) {
                                        JSONObject interstitialMap = adsParameters.getJSONObject("interstitial_enabled_map");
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
                                    JSONObject staticContents = data.getJSONObject("static_contents");
                                    mPreferenceManager.setString("static_guide_url", staticContents.optString("guide_url"));
                                    mPreferenceManager.setString("static_welcome_url", staticContents.optString("welcome_video_url"));
                                    mPreferenceManager.setString("static_shop_url", staticContents.optString("shop_url"));
                                    mPreferenceManager.setString("radio_url", staticContents.optString("radio_url"));
                                    mPreferenceManager.setString("radio_channel_name", staticContents.optString("radio_channel_name"));
                                    mPreferenceManager.setString("fixtures_url", staticContents.optString("fixtures_url"));
                                    mPreferenceManager.setString("mini_scorecard_url", staticContents.optString("mini_scorecard_url"));
                                }
                                if (data.has("chat_parameters") && !data.isNull("chat_parameters")) {
                                    JSONObject chatParameters = data.getJSONObject("chat_parameters");
                                    mPreferenceManager.setString("chat_server", chatParameters.optString("chat_server"));
                                    mPreferenceManager.setString("chat_server_servicename", chatParameters.optString("service_name"));
                                    mPreferenceManager.setString("chat_resource", chatParameters.optString("resource"));
                                    mPreferenceManager.setInt("chat_server_port", chatParameters.optInt("chat_server_port"));
                                    mPreferenceManager.setInt("chat_connect_retries", chatParameters.optInt("connect_retries"));
                                    mPreferenceManager.setInt("chat_connect_timeout_ms", chatParameters.optInt("connect_timeout_ms"));
                                    mPreferenceManager.setInt("chat_typing_delay_ms", chatParameters.optInt("typing_delay_ms"));
                                }
                                if (data.has("stream_provider") && !data.isNull("stream_provider")) {
                                    JSONObject streamProvider = data.getJSONObject("stream_provider");
                                    mPreferenceManager.setString("provider_name", streamProvider.optString("provider_name"));
                                    mPreferenceManager.setString("app_id", streamProvider.optString("app_id"));
                                    mPreferenceManager.setString("app_token", streamProvider.optString("app_token"));
                                }

                            // A forced upgrade posts only event 111. The sticky login event is not
                            // posted, but every preference above, including the session token, has
                            // already been stored.
                            if (data.optBoolean("must_upgrade", false) == true) {
                                EventBus.getDefault().post(new SystemEvent((short) 111));
                            } else {
                                // User logged in our Backend
                                EventBus.getDefault().postSticky(new SystemEvent((short) 1));
                                // The new-version flag is read only when no upgrade is forced.
                                if (data.optBoolean("has_new_version", false) == true) {
                                    EventBus.getDefault().post(new SystemEvent((short) 110));
                                }
                            }
                        }
                    } else {
                        // -1 means the reply had no "data". If "data" exists without "status",
                        // optInt yields 0 instead.
                        int status = -1;
                        if (response.has("data") && !response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");
                            status = data.optInt("status");
                        }
                        EventBus.getDefault().post(new SystemEvent((short) 2, status));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * A null or empty list yields BASE_URL alone. Segments are joined as given, without encoding.
     * For example, ["users", "42"] gives BASE_URL + "/users/42".
     */
    private String buildURL(List<String> filters) {
        StringBuilder sb = new StringBuilder();
        sb.append(RestDataManager.BASE_URL);

        if (filters != null && filters.size() > 0) {
            sb.append("/");
            sb.append(TextUtils.join("/", filters));
        }
        return sb.toString();
    }

    /**
     * The map is created on first use. A later value for the same key replaces the earlier one.
     */
    public void addProfileChange(String key, int value) {
        if (mProfileChanges == null) {
            mProfileChanges = new HashMap<String, Integer>();
        }
        mProfileChanges.put(key, value);
    }

    /**
     * Returns -1 when the key is absent or nothing was ever added, so a stored -1 cannot be told
     * apart from "no change".
     */
    public int getProfileChange(String key) {
        if (mProfileChanges == null || !mProfileChanges.containsKey(key)) {
            return -1;
        } else {
            return mProfileChanges.get(key);
        }
    }

    /**
     * The map is created lazily and lives as long as this singleton instance.
     */
    public void addFeedITemChange(String key, int value) {
        if (mFeedItemChanges == null) {
            mFeedItemChanges = new HashMap<String, Integer>();
        }
        mFeedItemChanges.put(key, value);
    }

    /**
     * Same -1 convention as getProfileChange: absent and a stored -1 look alike.
     */
    public int getFeedItemChange(String key) {
        if (mFeedItemChanges == null || !mFeedItemChanges.containsKey(key)) {
            return -1;
        } else {
            return mFeedItemChanges.get(key);
        }
    }
}
