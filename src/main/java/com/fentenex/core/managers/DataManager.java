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

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.request.JsonObjectRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;
import com.fentenex.core.R;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.BallByBall;
import com.fentenex.core.model.Captcha;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ChatConversations;
import com.fentenex.core.model.City;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.Event;
import com.fentenex.core.model.Events;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.GroupRequest;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Matches;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.MomentOwnerItem;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.Notifications;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.model.Standings;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.TeamStats;
import com.fentenex.core.model.Translation;
import com.fentenex.core.model.UpdateItem;
import com.fentenex.core.model.UploadMetadata;
import com.fentenex.core.model.UrlMetaDataWrapper;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.TimeFormats;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that handles all of the data processing/queueing/parsing.
 *
 * Manages data instances, by using a RESTful API
 *
 * Use this class, link it with RestDataManager for all post put get delete implementations for the json data list
 */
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
    /**
     * Static, so every instance shares it. It supplies resources, the display, package info and
     * the application context for the phone-login queue.
     *
     * Static, so it is shared by all instances. Here it is used only to read the app's package
     * name and version.
     *
     * This is static, so every DataManager instance shares the last Context assigned here. Each
     * request reads the package version and resources from it.
     *
     * Static, so every instance shares the last Context assigned. The package name and version
     * info are read through it.
     *
     * This is static, so every instance shares it. It must be set before any request method runs,
     * because the package lookup dereferences it.
     *
     * Static, so every instance shares one Context. Here it is used only to read the package
     * version name.
     *
     * Static, so every instance shares the context used for the package version lookup.
     *
     * This field is static, so every instance shares one context. It must be set before any
     * request method runs, because each one reads the package name and version through it.
     */
    private static Context mContext = null;
    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * Every request is queued through this, so it must be set before any request method runs.
     */
    public RestDataManager mRestDataManager;
    /**
     * Source of session_token, uid and the stored fallback location used in every request.
     *
     * Every request reads the session token and user id from here. If this is null, building the
     * body throws, the outer catch takes it, and nothing is queued.
     */
    private PreferenceManager mPreferenceManager;
    /**
     * This is used to turn the JSON arrays and objects in responses into model classes.
     *
     * Used only inside response handlers to turn "data" payloads into model objects.
     *
     * Maps the "data" object of profile responses onto ProfileExtended.
     *
     * Turns server "data" payloads into ConversationMessages and ProfileItem arrays. It must be
     * set before any reply arrives.
     *
     * Used only inside the response listeners. A parse failure there is caught, so no result event
     * is posted; the stream calls post their failure SystemEvent instead.
     */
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

    /*
     * Sends the login requests and turns a successful login response into stored preferences and
     * SystemEvent posts on the default EventBus. Listeners learn the outcome only through those
     * events.
     */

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

	/*
	 * Sends account and device requests to the backend and copies reply fields into
	 * mPreferenceManager. Results reach the UI as SystemEvent codes posted on the default EventBus.
	 */

	/**
	 * Sends device, locale and location details with the stored session and refreshes all login
	 * settings from the reply. Posts 1 on success, 110 or 111 for new or required versions, and 2
	 * with the server status when validation fails.
	 */
	public void requestUpdateLogin(boolean login, String uuid, Location l) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Core/GetUpdatedLoginParameters");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("device_id", uuid);
			// The device id is stored before sending, so it is kept even if the request fails.
			mPreferenceManager.setString("uuid", uuid);
			jsonBody.put("is_login", login);
			jsonBody.put("is_android", true);
			jsonBody.put("is_ios", false);
			jsonBody.put("manufacturer", android.os.Build.MANUFACTURER);
			jsonBody.put("os", android.os.Build.VERSION.SDK_INT);
			jsonBody.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0f);
			jsonBody.put("device_model", android.os.Build.MODEL);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The value is width and height joined by "X", for example "1080X1920".
            jsonBody.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
			// Without a fix, the last stored coordinates are sent as strings, or "" when none were
			// stored, instead of numbers.
			if(l != null) {
                jsonBody.put("latitude", l.getLatitude());
                jsonBody.put("longitude", l.getLongitude());
            }
            else {
                jsonBody.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonBody.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
			// If the package lookup fails, mobile_version is left out and the request is still
			// sent.
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			jsonBody.put("lang", Locale.getDefault().toString());

			Log.i(TAG, "Sending requestUpdateLogin message to server");

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestUpdateLogin message from server");
						try {
							if (validateServerMessage(response, "requestUpdateLogin", true)) {
								// A validated reply without data posts no event at all.
								if (response.has("data") && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");

                                    // This and the writes below happen one by one. An exception
                                    // partway leaves the earlier values stored and the later ones
                                    // unchanged.
                                    mPreferenceManager.setBoolean("first_handshake", true);
									mPreferenceManager.setString("uid", data.optString("userid"));
									mPreferenceManager.setString("email", data.optString("email"));
									mPreferenceManager.setString("session_token", data.optString("token"));
									mPreferenceManager.setString("user_nickname", data.optString("nickname"));
									mPreferenceManager.setString("country_code", data.optString("country"));
									mPreferenceManager.setString("city_code", data.optString("city"));
									mPreferenceManager.setString("team", optString(data, "favorite_team_id"));
									mPreferenceManager.setString("team_color", data.optString("favorite_team_color", "#000000"));
                                    mPreferenceManager.setString("s3_user_url", data.optString("user_assets_url"));
                                    mPreferenceManager.setString("s3_asset_url", data.optString("itech_assets_url"));
                                    mPreferenceManager.setString("xmpp_live_stats", data.optString("live_stats_room"));
									mPreferenceManager.setString("picture_id", data.optString("picture_id"));
									// These defaults apply only when the key is missing: age 25,
									// gender 0, team color "#000000". Keys without a default store
									// 0, false or "".
									mPreferenceManager.setInt("my_age", data.optInt("age", 25));
									mPreferenceManager.setInt("login_count", data.optInt("login_count"));
									mPreferenceManager.setBoolean("email_verified", data.optBoolean("was_email_verified"));
									mPreferenceManager.setInt("max_unverified_email_logins", data.optInt("max_unverified_email_logins"));
									mPreferenceManager.setString("environment", data.optString("env"));
									mPreferenceManager.setBoolean("invite_enabled", data.optBoolean("invite_enabled"));
									mPreferenceManager.setString("facebook_token", data.optString("fb_token"));
                           			// A JSON null comes back from optString as the text "null", so
                           			// both an empty token and "null" count as not signed in.
                           			mPreferenceManager.setBoolean("facebook_signedin", !TextUtils.isEmpty(data.optString("fb_token")) && !data.optString("fb_token").equalsIgnoreCase("null"));
									mPreferenceManager.setInt("my_gender", data.optInt("gender", 0));
									mPreferenceManager.setInt("following_count", data.optInt("followings_count"));
									mPreferenceManager.setBoolean("verified", data.optBoolean("is_verified", false));
									mPreferenceManager.setBoolean("influencer", data.optBoolean("is_influencer", false));
									mPreferenceManager.setString("registration_date", data.optString("register_date"));
									mPreferenceManager.setInt("autosuggestions_delay", data.optInt("suggestiongs_delay_ms"));
									// The server sends how many characters are typed before
									// suggestions start; the stored value is one more. For example
									// 2 gives 3, and a missing key gives 0, stored as 1.
									mPreferenceManager.setInt("autosuggestions_user_min_key", data.optInt("usertag_suggestiongs_start_chars_count") + 1);
									mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.optInt("hashtag_suggestiongs_start_chars_count") + 1);
									mPreferenceManager.setInt("badge_friend_count", data.optInt("invite_friends_amount"));
									mPreferenceManager.setInt("max_file_size", data.optInt("max_upload_file_size_MB"));
									mPreferenceManager.setInt("file_cache_time_days", data.optInt("local_cache_time_days"));
									mPreferenceManager.setBoolean("is_subscribed", data.optBoolean("is_subscribed"));

									// Each optional section is applied only when present and
									// non-null. Otherwise the values stored by an earlier login
									// stay as they were.
									if(data.has("profile_settings2") && !data.isNull("profile_settings2"))
										handleNotifSettings(data.getJSONObject("profile_settings2"));

									if(data.has("features") && !data.isNull("features")) {
										JSONObject features = data.getJSONObject("features");
										mPreferenceManager.setBoolean("posts_editable", features.optBoolean("editPost"));
										mPreferenceManager.setBoolean("posts_autoplay_video", features.optBoolean("autoPlay"));
										mPreferenceManager.setBoolean("posts_mopub_enabled", features.optBoolean("mopubEnabled", true));
										mPreferenceManager.setBoolean("welcome_video_enabled", features.optBoolean("welcomeVideoEnabled", true));
										mPreferenceManager.setBoolean("streamable", features.optBoolean("streamable", true));
                                        mPreferenceManager.setBoolean("gamehub_enabled", features.optBoolean("gamehub_enabled", true));
										mPreferenceManager.setInt("group_max_size", features.optInt("groupMaxUsers", 50));
									}

									if(data.has("ads_parameters") && !data.isNull("ads_parameters")) {
										JSONObject ads = data.getJSONObject("ads_parameters");
										mPreferenceManager.setBoolean("interstitial_enabled", ads.optBoolean("interstitial_enabled", true));
										mPreferenceManager.setBoolean("banner_enabled", ads.optBoolean("banner_enabled", true));
										mPreferenceManager.setString("vast_url", ads.optString("vast_server_url"));
										mPreferenceManager.setInt("posts_first_ad_position", ads.optInt("first_ad_position"));
										mPreferenceManager.setInt("posts_ad_interval", ads.optInt("ads_interval"));
										mPreferenceManager.setInt("posts_ad_refresh_rate", ads.optInt("facebook_ad_refresh_rate"));
										if(ads.has("interstitial_enabled_map") && !ads.isNull("interstitial_enabled_map")) {
											JSONObject intMap = ads.getJSONObject("interstitial_enabled_map");
											mPreferenceManager.setBoolean("interstitial_home_enabled", intMap.optBoolean("interstitial_home_enabled", true));
											mPreferenceManager.setBoolean("interstitial_discover_enabled", intMap.optBoolean("interstitial_discover_enabled", true));
											mPreferenceManager.setBoolean("interstitial_premium_enabled", intMap.optBoolean("interstitial_premium_enabled", true));
											mPreferenceManager.setBoolean("interstitial_fixtures_enabled", intMap.optBoolean("interstitial_fixtures_enabled", true));
											mPreferenceManager.setBoolean("interstitial_people_enabled", intMap.optBoolean("interstitial_people_enabled", true));
											mPreferenceManager.setBoolean("interstitial_story_enabled", intMap.optBoolean("interstitial_story_enabled", true));
											mPreferenceManager.setBoolean("interstitial_stream_enabled", intMap.optBoolean("interstitial_stream_enabled", true));
											mPreferenceManager.setBoolean("interstitial_video_enabled", intMap.optBoolean("interstitial_video_enabled", true));
											mPreferenceManager.setBoolean("interstitial_video_chat_enabled", intMap.optBoolean("interstitial_video_chat_enabled", true));
										}
									}

									if(data.has("static_contents") && !data.isNull("static_contents")) {
										JSONObject url = data.getJSONObject("static_contents");
										mPreferenceManager.setString("static_guide_url", url.optString("guide_url"));
										mPreferenceManager.setString("static_welcome_url", url.optString("welcome_video_url"));
										mPreferenceManager.setString("static_shop_url", url.optString("shop_url"));

										mPreferenceManager.setString("radio_url", url.optString("radio_url"));
										mPreferenceManager.setString("radio_channel_name", url.optString("radio_channel_name"));

										mPreferenceManager.setString("fixtures_url", url.optString("fixtures_url"));
										mPreferenceManager.setString("mini_scorecard_url", url.optString("mini_scorecard_url"));
									}

									if(data.has("chat_parameters") && !data.isNull("chat_parameters")) {
										JSONObject chat = data.getJSONObject("chat_parameters");
										mPreferenceManager.setString("chat_server", chat.optString("chat_server"));
										mPreferenceManager.setString("chat_server_servicename", chat.optString("service_name"));
										mPreferenceManager.setString("chat_resource", chat.optString("resource"));
										mPreferenceManager.setInt("chat_server_port", chat.optInt("chat_server_port"));
										mPreferenceManager.setInt("chat_connect_retries", chat.optInt("connect_retries"));
										mPreferenceManager.setInt("chat_connect_timeout_ms", chat.optInt("connect_timeout_ms"));
										mPreferenceManager.setInt("chat_typing_delay_ms", chat.optInt("typing_delay_ms"));
									}

									if(data.has("stream_provider") && !data.isNull("stream_provider")) {
										JSONObject stream = data.getJSONObject("stream_provider");
										mPreferenceManager.setString("provider_name", stream.optString("provider_name"));
										mPreferenceManager.setString("app_id", stream.optString("app_id"));
										mPreferenceManager.setString("app_token", stream.optString("app_token"));
									}

									// must_upgrade posts only 111. Neither the sticky 1 nor the
									// new-version check runs, so has_new_version is read only when
									// no upgrade is forced.
									if(data.optBoolean("must_upgrade", false))
										EventBus.getDefault().post(new SystemEvent((short) 111));
									else {
										// Posted sticky, so subscribers that register after the
										// reply still receive it.
										EventBus.getDefault().postSticky(new SystemEvent((short) 1));
										if(data.optBoolean("has_new_version", false))
											EventBus.getDefault().post(new SystemEvent((short) 110));
									}
								}
							} else {
								// -1 is kept when the reply has no data. If data exists but lacks
								// "status", getInt throws, the catch below only logs, and no 2 is
								// posted.
								int status_code = -1;
								if(response.has("data") && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");
									status_code = data.getInt("status");
								}
								EventBus.getDefault().post(new SystemEvent((short) 2, status_code));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, errorListener), false);
		} catch (Exception e) {
			// Errors while building the request are only logged; no event reaches the UI.
			e.printStackTrace();
		}

	}

	/**
	 * Registers or logs in through Facebook as a multipart request. The JSON goes in the
	 * "parameters" part and a local photo, if any, goes in the "image" part. The reply goes to
	 * loginListener.
	 */
	@SuppressWarnings("deprecation")
	public void requestFacebookRegister(JSONObject fbUser, String accessToken, String country, String state, String city, String about, Date birthday, int gender, Uri sourcePhoto, String uuid, Location l) {
		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Core/FacebookLogin");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("access_token", accessToken);
			jsonBody.put("fb_user_id", fbUser.getString("id"));
			jsonBody.put("nick_name", fbUser.getString("name"));
			jsonBody.put("first_name", fbUser.getString("first_name"));
			jsonBody.put("last_name", fbUser.getString("last_name"));
			if (fbUser.has("email"))
				jsonBody.put("email_text", fbUser.getString("email"));
			// The stored team may be absent, empty or the text "null", since requestUpdateLogin
			// stores whatever the server returns. team_id is sent only for any other value.
			if(!TextUtils.isEmpty(mPreferenceManager.getString("team", null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team", null)))
				jsonBody.put("team_id", mPreferenceManager.getString("team", null));
			if (sourcePhoto != null)
				jsonBody.put("img_url", sourcePhoto.toString());
			jsonBody.put("origin", "MobileApplication"); // origin is always "MobileApplication" on mobile
			// A gender of 0 or below is left out of the request.
			if(gender > 0)
				jsonBody.put("gender", gender);
			jsonBody.put("interface_lang", Locale.getDefault().toString());
			jsonBody.put("country", country);
			jsonBody.put("state", state);
			jsonBody.put("city_id", city);
			jsonBody.put("about", about);
			if(birthday != null)
				jsonBody.put("birthdate", TimeFormats.FORMATTERUTC.format(birthday));
			jsonBody.put("device_id", uuid);
			mPreferenceManager.setString("uuid", uuid);
			jsonBody.put("is_android", true);
			jsonBody.put("is_ios", false);
			jsonBody.put("manufacturer", Build.MANUFACTURER);
			jsonBody.put("os", android.os.Build.VERSION.SDK_INT);
			jsonBody.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0f);
			jsonBody.put("device_model", Build.MODEL);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			jsonBody.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
            if(l != null) {
                jsonBody.put("latitude", l.getLatitude());
                jsonBody.put("longitude", l.getLongitude());
            }
            else {
                jsonBody.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonBody.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "FacebookLogin");

			SimpleMultiPartRequest mr = new SimpleMultiPartRequest(Request.Method.POST, buildURL(urlData), loginListener, errorListener);
			mr.addMultipartParam("parameters", "text/plain", jsonBody.toString());
			// A graph.facebook.com photo is sent only as img_url. Any other URI is also uploaded
			// as the "image" file part, read from its path.
			if(sourcePhoto != null && !sourcePhoto.toString().contains("graph.facebook.com"))
				mr.addFile("image", sourcePhoto.getPath());

			// Each call creates and starts its own queue instead of using mRestDataManager.
			RequestQueue mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
			mQueue.add(mr);
			mQueue.start();
		} catch (Exception e) {
			// Any exception while building the request posts 8 and nothing is sent. This includes
			// fbUser lacking id, name, first_name or last_name, which getString throws on.
			EventBus.getDefault().post(new SystemEvent((short) 8));
			e.printStackTrace();
		}

	}


	/**
	 * Asks the server to text a code to phoneNB. Posts 302 when the reply's data is true and 303
	 * otherwise.
	 */
	public void requestSendAuthSMS(String phoneNB) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Auth/SendSMS");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("phone_number", phoneNB);
			jsonBody.put("is_android", true);
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "SendSMS");

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendAuthSMS message from server: " + response);
						if (validateServerMessage(response, "requestSendAuthSMS", true)) {
							try {
								// Here data is a boolean, not an object. If it is missing or
								// false, 303 is posted. A non-boolean value throws, which also
								// posts 303. If validation fails, no event is posted.
								if (response.has("data") && response.getBoolean("data"))
									EventBus.getDefault().post(new SystemEvent((short) 302));
								else
									EventBus.getDefault().post(new SystemEvent((short) 303));
							} catch (JSONException e) {
								e.printStackTrace();
								EventBus.getDefault().post(new SystemEvent((short) 303));
							}
						}
					}
				}
			}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks the texted code. Posts 306 with the is_registered flag on success and 307 in every
	 * other case, including request-building errors.
	 */
	public void requestSendVerifySMS(String phoneNB, String code) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Auth/VerifySMSCode");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("phone_number", phoneNB);
			jsonBody.put("code", code);
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendVerifySMS message from server: " + response);
						if (validateServerMessage(response, "requestSendVerifySMS", true)) {
							try {
								if (response.has("data")  && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");
                                    // is_registered is read before the success check and travels
                                    // with 306; it defaults to false.
                                    boolean isRegistered = data.optBoolean("is_registered", false);
									if (data.has("verify_succeeded") && data.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 306, null, isRegistered));
                                        return;
                                    }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Every path that does not return early with 306 ends here: a null response, a
					// failed validation, missing or null data, a false or absent verify_succeeded,
					// or a parse error. So each response that reaches this listener produces
					// exactly one of 306 or 307.
					EventBus.getDefault().post(new SystemEvent((short) 307));
				}
			}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new SystemEvent((short) 307));
		}

	}

    /*
     * Builds the JSON POST requests for the server endpoints and queues them through mRestDataManager.
     * Results reach the UI only as EventBus events (SystemEvent, Captcha, Feed), never as return
     * values, and transport failures are handled by the shared errorListener.
     */

    // requests
    public void requestLogout() {
        // A failure while building the body or URL is only printed. No request is queued and no
        // event is posted.
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/Logout");

            // construct json
            JSONObject json = new JSONObject();
            // Client wall-clock time in milliseconds, sent with every request.
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            // The version lookup has its own catch, so a failure only leaves out mobile_version
            // and the request is still sent.
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestLogout message from server: " + response);

                        // check for errors
                        if (validateServerMessage(response, "requestLogout", true)) {
                            // Local session data is cleared only after the server accepts the
                            // logout. On a rejected or failed request, the token and user id
                            // remain and the user stays signed in locally.
                            Branch branch = Branch.getInstance();
                            branch.logout();
                            // clear preferences
                            mPreferenceManager.setString("email", "");
                            mPreferenceManager.setString("uid", "");
                            // Clearing the token makes both feed requests return early until a new
                            // session is stored.
                            mPreferenceManager.setString("session_token", "");
                            mPreferenceManager.setString("user_nickname", "");
                            mPreferenceManager.setBoolean("first_handshake", false);
                            mPreferenceManager.setBoolean("facebook_signedin", false);
                            mPreferenceManager.setString("preffered_country", "");
                            mPreferenceManager.setString("preffered_country_code", "");
                            mPreferenceManager.setString("preffered_city", "");
                            mPreferenceManager.setString("preffered_city_code", "");
                            mPreferenceManager.setString("preffered_state", "");
                            mPreferenceManager.setInt("following_count", 0);
                            // send success event
                            EventBus.getDefault().post(new SystemEvent((short) 3));
                        }
                    }
                }
            }, errorListener);
            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFacebookConnect(final String fbToken, final String fbId) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ConnectFacebook");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_token", fbToken);
            json.put("fb_user_id", fbId);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            Log.w(TAG, "requestFacebookConnect json built");
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFacebookConnect message from server: " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestFacebookConnect", true)) {
                            // Default code sent with event 7 when the response has no data. A
                            // numeric data value replaces it. A non-numeric value makes getInt
                            // throw, and the default is kept.
                            int errorCodeConnectError = 3;
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    errorCodeConnectError = response.getInt("data");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // notify activity of success
                            EventBus.getDefault().post(new SystemEvent((short) 7, errorCodeConnectError));
                        } else {
                            // notify activity of failure
                            EventBus.getDefault().post(new SystemEvent((short) 8));
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateGCMKey(final String gcmKey, final String deviceId) {
        // The key is stored before the request is built, so it stays saved even if building fails,
        // the network fails or the server rejects it.
        mPreferenceManager.setString("apn_key", gcmKey);
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("device_id", deviceId);
            json.put("registration_id", gcmKey);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            Log.w(TAG, "requestUpdateGCMKey json built");
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The response is only logged. No validation is done and no event is posted,
                    // so callers cannot tell whether the registration id was accepted.
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateGCMKey message from server: " + response);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSendPong() {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/PingBack");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            // Empty strings are sent for the Facebook id and email when they were never stored.
            json.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            json.put("email", mPreferenceManager.getString("email", ""));
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendPong message from server: " + response);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSendVerificationEmail() {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/SendVerificationEmail");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                        // check for errors
                        validateServerMessage(response, "requestSendVerificationEmail", true);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestCheckFacebookStatus(final String fbId) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            // No session token or user id is sent. This lookup works before sign-in and is keyed
            // only by the Facebook user id.
            params.add("API/Core/GetFacebookLoginStatus");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("fb_userid", fbId);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestCheckFacebookStatus message from server: " + response);
                        // check for errors
                        try {
                            if (validateServerMessage(response, "requestCheckFacebookStatus", true)) {

                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    if(data.optBoolean("is_registered", false)){
                                        EventBus.getDefault().post(new SystemEvent((short) 70));
                                        return;
                                    }
                                }

                                // facebook is not registered
                                EventBus.getDefault().postSticky(new SystemEvent((short) 71));

                            }
                        } catch(Exception e){
                            // A response that cannot be parsed is treated as not registered.
                            EventBus.getDefault().postSticky(new SystemEvent((short) 71));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            // A build failure also reports not registered, but as a plain post rather than sticky.
            EventBus.getDefault().post(new SystemEvent((short) 71));
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other requests this has no outer try. Failures while filling the body only drop
     * those fields, and the request is still queued.
     */
    public void requestCaptcha() {
        // construct url
        List<String> params = new ArrayList<>();
        params.add("API/Core/GetCapchaImageURL");

        // construct json
        JSONObject json = new JSONObject();
        try {
            json.put("ts", System.currentTimeMillis());
            json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
        // construct request
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                buildURL(params), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.i(TAG, "Received requestCaptcha message from server: " + response);
                    // check for errors
                    try {
                        if (validateServerMessage(response, "requestCaptcha", true)) {
                            // A successful response without data posts nothing. A data object
                            // missing url or secret throws in getString, the exception is caught,
                            // and no event is posted.
                            if(response.has("data") && !response.isNull("data")){
                                JSONObject data = response.getJSONObject("data");
                                // notify activity
                                EventBus.getDefault().post(new Captcha(data.getString("url"),
                                        data.getString("secret")));
                            }
                        } else {
                            // failed
                            EventBus.getDefault().post(new SystemEvent((short) 2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, errorListener);

        // add request to queue
        mRestDataManager.addRequestToQueue(jsonObjRequest, false);
    }

    /**
     * The secret must be the one delivered with the captcha being answered.
     */
    public void requestValidateCaptcha(String captchaText, final String secret) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ValidateCaptcha");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("captcha_text", captchaText);
            json.put("captcha_secret", secret);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        // check for errors
                        try {
                            if (validateServerMessage(response, "requestValidateCaptcha", true)) {
                                // captcha match
                                EventBus.getDefault().post(new SystemEvent((short) 60));
                            } else {
                                // captcha does not match
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    // notify activity
                                    EventBus.getDefault().post(new Captcha(data.getString("url"),
                                            data.getString("secret")));
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 61));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The captcha text and secret come from a previous requestCaptcha or requestValidateCaptcha
     * response.
     */
    public void requestForgotPassword(final String email, String captchaText, final String secret) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ForgotPassword");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("username", email);
            json.put("captcha_text", captchaText);
            json.put("captcha_secret", secret);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);
                            // check for errors
                            if (validateServerMessage(response, "requestForgotPassword", true)) {
                                // notify activity
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else {
                                if (response.has("data") && !response.isNull("data")) {
                                    // A rejection carrying data 5 is reported with event 61, the
                                    // same event used for a captcha mismatch. Any other rejection
                                    // posts 14. A non-numeric data value throws and also ends in
                                    // 14.
                                    if (response.getInt("data") == 5) {
                                        EventBus.getDefault().post(new SystemEvent((short) 61));
                                        return;
                                    }
                                }
                                // notify activity
                                EventBus.getDefault().post(new SystemEvent((short) 14));
                            }
                        } catch (Exception e) {
                            // Every failure path here (rejection, parse error, build error) posts
                            // 14. Transport failures are handled by errorListener instead.
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    /**
     * Sends both passwords in the body together with the current session token and user id.
     */
    public void requestChangePassword(final String oldPass, final String newPass) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ChangePassword");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("old_password", oldPass);
            json.put("new_password", newPass);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestChangePassword", true)) {
                            // password changed
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            // Posted for any server rejection. Transport failures go to
                            // errorListener and post no 16.
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestHomeFeed(final short requestType,
                                String timestamp,
                                final int pageNum,
                                final boolean isFirstPage,
                                final boolean isPullRequest,
                                String pinPostId,
                                Location pLocation) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/feed/GetFeed");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            // With no session token (for example after requestLogout cleared it), no request is
            // sent and no event is posted. Callers get no Feed in that case.
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token)){
                return;
            }
            json.put("token", token);
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("page_number", pageNum);
            // On Android, putting a null value removes the key, so a null pinPostId leaves
            // pin_post_id out of the body.
            json.put("pin_post_id", pinPostId);
            if(!TextUtils.isEmpty(timestamp)) json.put("timestamp", timestamp);
            JSONObject locationJSON = new JSONObject();
            // A live fix is sent as numbers. Without one, the stored latitude and longitude are
            // sent as strings, and as empty strings if none were ever saved, so the server
            // receives two different shapes.
            if(pLocation != null){
                locationJSON.put("latitude", pLocation.getLatitude());
                locationJSON.put("longitude", pLocation.getLongitude());
            } else {
                locationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
                locationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", locationJSON);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestHomeFeed message from server after : " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    if(data == null) {
                                        List<FeedItem> feedItemList = new ArrayList<>();
                                        // Only request type 2 posts an empty Feed on this path.
                                        // Other types post nothing.
                                        if (requestType == 2) {
                                            // notify activity
                                            EventBus.getDefault().post(new Feed(feedItemList, isFirstPage, 0, 0,
                                                    28L, requestType == 1, isPullRequest, 1, null, null));
                                        }
                                    } else {

                                        // The trending key is saved whenever it is present, before
                                        // the feeds are checked. It is kept even if parsing the
                                        // feeds fails later.
                                        if(data.has("trending_key")) {
                                            mPreferenceManager.setString("trending_key", data.getString("trending_key"));
                                        }

                                        // A response without a "feeds" key posts nothing. A
                                        // "feeds" key holding null posts an empty list, so the
                                        // subscriber can still update paging state.
                                        if (data.has("feeds")) {
                                            List<FeedItem> feedItemList = new ArrayList<>();
                                            if (!data.isNull("feeds")) {
                                                JSONArray jsonArray = data.getJSONArray("feeds");
                                                // Arrays.asList returns a fixed-size list, so it is
                                                // copied into a LinkedList to let later consumers of
                                                // the Feed add or remove items.
                                                feedItemList = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));

                                                for(FeedItem feedItem : feedItemList){
                                                    // A conversion failure only affects its own item.
                                                    // The item stays in the list in its raw form, and
                                                    // the rest of the page is still delivered.
                                                    try {
                                                        convertToReadable(feedItem);
                                                    } catch (Exception e){
                                                        Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }

                                            // notify activity
                                            EventBus.getDefault().postSticky(new Feed(feedItemList, isFirstPage, pageNum, data.getInt("total_pages"),
                                                    data.getInt("group_suggestions_index"), 28L, requestType == 1,
                                                    isPullRequest, 1, null, null));

                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request flow as requestHomeFeed, without pin_post_id or a request type. It returns
     * early in the same way when there is no session token.
     */
    public void requestPremiumFeed(String timestamp,
                                final int pageNum,
                                final boolean isFirstPage,
                                final boolean isPullRequest,
                                Location pLocation) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/feed/GetPremiumFeed");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token)){
                return;
            }
            json.put("token", token);
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("page_number", pageNum);
            if(!TextUtils.isEmpty(timestamp)) json.put("timestamp", timestamp);
            JSONObject locationJSON = new JSONObject();
            if(pLocation != null){
                locationJSON.put("latitude", pLocation.getLatitude());
                locationJSON.put("longitude", pLocation.getLongitude());
            } else {
                locationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
                locationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", locationJSON);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestPremiumFeed message from server after : " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestPremiumFeed", true)) {
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    // As in the home feed, a missing "feeds" key posts nothing,
                                    // and a null one posts an empty list.
                                    if (data != null && data.has("feeds")) {
                                        List<FeedItem> feedItemList = new ArrayList<>();
                                        if (!data.isNull("feeds")) {
                                            JSONArray jsonArray = data.getJSONArray("feeds");
                                            feedItemList = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));

                                            for(FeedItem feedItem : feedItemList){
                                                try {
                                                    convertToReadable(feedItem);
                                                } catch (Exception e){
                                                    Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }

                                        }

                                        // notify activity
                                        EventBus.getDefault().postSticky(new Feed(feedItemList, isFirstPage, pageNum, data.getInt("total_pages"),
                                                data.getInt("group_suggestions_index"), 28L, true,
                                                isPullRequest, 6, null, null));

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Request Feed Data

    /**
     * Request featured feed data
     *
     * @param pageNumber
     */
    public void requestFeaturedFeed(final int pageNumber) {
        try {
            final List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/feed/GetFeaturedFeed");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());

            String token = mPreferenceManager.getString(
                    "session_token", "");

            // With no session token the method returns before anything is queued, and no Feed
            // event is posted, so callers get no callback at all. An empty userid is still allowed
            // and is sent as an empty string.
            if (TextUtils.isEmpty(token)) {
                return;
            }

            dataJsonObject.put("token", token);
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            dataJsonObject.put("page_number", pageNumber);

            try {
                // A failed version lookup only leaves mobile_version out of the body. The request
                // is still queued.
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestFeaturedFeed message from server after : " + response);

                        if (validateServerMessage(response, "requestFeaturedFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    if (dataObject != null && dataObject.has("feeds")) {
                                        List<FeedItem> feedItems = new ArrayList<>();
                                        // A null feeds value still produces a Feed, but with an
                                        // empty list. A missing feeds key produces no event at
                                        // all.
                                        if (dataObject.isNull("feeds")) {
                                        } else {
                                            JSONArray jsonArray = dataObject.getJSONArray("feeds");
                                            // Arrays.asList returns a fixed-size list, so the
                                            // items are copied into a LinkedList that subscribers
                                            // can add to or remove from. An item that fails
                                            // conversion is logged and still kept in the list.
                                            feedItems = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                            for (FeedItem feedItem : feedItems) {
                                                try {
                                                    convertToReadable(feedItem);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // total_pages and group_suggestions_index are read with
                                        // getInt, so a response without them throws. The outer
                                        // catch then swallows the exception and no Feed is posted,
                                        // even when the feeds themselves parsed. The Feed is
                                        // posted sticky, so a subscriber that registers later
                                        // still receives the last page.
                                        Feed feed = new Feed(feedItems, true, pageNumber, dataObject.getInt("total_pages"),
                                                dataObject.getInt("group_suggestions_index"), 28L, true, false, 7, null, null);
                                        EventBus.getDefault().postSticky(feed);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            // Any exception thrown while building the body lands in the outer catch, and then
            // nothing is queued. Failed HTTP calls go to the shared errorListener and are not
            // handled in onResponse.
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request players
     *
     */
    public void requestPlayers() {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/Team/GetTeamMembers");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());
            // Unlike the feed requests, this is sent even without a stored session token. In that
            // case the token goes out as an empty string.
            dataJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            Log.w(TAG, "Sending requestPlayers message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestPlayers message from server: " + response);

                        if (validateServerMessage(response, "requestPlayers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    // A missing or null members value posts an empty list with its
                                    // first flag set. A successful parse posts with the flag
                                    // cleared. Both carry tag 17.
                                    if (dataObject.has("members") && !dataObject.isNull("members")) {
                                        JSONArray jsonArray = dataObject.getJSONArray("members");
                                        List<ProfileExtended> profileExtendedList = new ArrayList<ProfileExtended>();
                                        profileExtendedList = new ArrayList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), ProfileExtended[].class)));

                                        ProfileExtendedList list = new ProfileExtendedList(profileExtendedList, false, false, 0, 0, (short) 17);
                                        // This is a non-sticky post, so only subscribers
                                        // registered at delivery time receive the list.
                                        EventBus.getDefault().post(list);
                                    } else {
                                        ProfileExtendedList list = new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 17);
                                        EventBus.getDefault().post(list);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request teams
     *
     */
    public void requestTeams() {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/Team/GetTeams");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());
            // Like requestPlayers, this is sent even when the token is empty.
            dataJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            Log.w(TAG, "Sending GetTeams message to server");

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received GetTeams message from server: " + response);

                        if (validateServerMessage(response, "GetTeams", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // This runs before the teams are checked, so the asset URL is
                                    // stored even when the team list is missing. optString gives
                                    // an empty string for an absent key, which then overwrites any
                                    // previously stored value.
                                    mPreferenceManager.setString("s3_asset_url", dataObject.optString("itech_assets_url"));

                                    if (dataObject.has("teams") && !dataObject.isNull("teams")) {
                                        JSONArray jsonArray = dataObject.getJSONArray("teams");
                                        List<ProfileExtended> profileExtendedList = new ArrayList<ProfileExtended>();
                                        profileExtendedList = new ArrayList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), ProfileExtended[].class)));

                                        ProfileExtendedList list = new ProfileExtendedList(profileExtendedList, false, false, 0, 0, (short) 19);
                                        EventBus.getDefault().post(list);
                                        return;
                                    }
                                }
                                // This is reached when data or teams is missing or null, and posts
                                // an empty list with its first flag set. The early return above
                                // keeps a successful parse from also posting this empty list.
                                // requestPlayers, by contrast, posts nothing when data itself is
                                // missing.
                                ProfileExtendedList list = new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 19);
                                EventBus.getDefault().post(list);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    //region Game Fetch
    public void requestGames(final String timestamp, final int pageNumber, final boolean isPullToRefresh, Location location) {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/Games/GetGames");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());

            String token = mPreferenceManager.getString("session_token", "");
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            // This returns when the token is empty, after userid has already been put into the
            // body, so nothing is queued and no event is posted.
            if (TextUtils.isEmpty(token)) {
                return;
            }

            dataJsonObject.put("token", token);
            dataJsonObject.put("page_number", pageNumber);
            // The timestamp is sent only when it is non-empty. Otherwise the key is absent from
            // the body.
            if(!TextUtils.isEmpty(timestamp)) {
                dataJsonObject.put("timestamp", timestamp);
            }

            JSONObject gpsLocationObject = new JSONObject();
            if (location != null) {
                gpsLocationObject.put("latitude", location.getLatitude());
                gpsLocationObject.put("longitude", location.getLongitude());
            } else {
                // Without a live fix, the stored preference strings are sent instead of numbers.
                // If no location was ever saved, both values are empty strings.
                gpsLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            dataJsonObject.put("gps_location", gpsLocationObject);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestGames message from server after : " + response);

                        if (validateServerMessage(response, "requestGames", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    if (dataObject != null && dataObject.has("games")) {
                                        List<Game> games = new ArrayList<>();
                                        // A null games value yields an empty Games event. A
                                        // missing games key posts nothing. Games are posted
                                        // non-sticky and, unlike feed items, are not run through
                                        // convertToReadable.
                                        if (!dataObject.isNull("games")) {
                                            JSONArray jsonArray = dataObject.getJSONArray("games");
                                            games = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), Game[].class)));
                                        }

                                        Games gamesObject = new Games(games, pageNumber, isPullToRefresh);
                                        EventBus.getDefault().post(gamesObject);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Send/Get New Post
    public void requestSendNewPost(final FeedItem feedItem) {
        if (feedItem != null) {
            requestSendNewPost(feedItem.getMediaType(), feedItem, null);
        }
    }

    public void requestSendNewPost(final int mediaType, final MediaMetadata mediaMetadata) {
        requestSendNewPost(mediaType, null, mediaMetadata);
    }

    /**
     * feedItem must be non-null, because its media type is read before any check. The
     * single-argument overload does check for null and quietly does nothing.
     */
    public void requestSendNewPost(final FeedItem feedItem, final MediaMetadata mediaMetadata) {
        requestSendNewPost(feedItem.getMediaType(), feedItem, mediaMetadata);
    }

    /**
     * This is the overload the others delegate to. The body always carries media_type, while
     * feedItem and mediaMetadata each add fields only when they are non-null.
     */
    public void requestSendNewPost(final int mediaType, final FeedItem feedItem, final MediaMetadata mediaMetadata) {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/Feed/CreateFeedItem");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());
            dataJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            dataJsonObject.put("media_type", mediaType);

            if (feedItem != null) {
                dataJsonObject.put("description", feedItem.getDescription());
                dataJsonObject.put("country", feedItem.getCountryCode());
                dataJsonObject.put("is_premium", feedItem.isPremium());
                // feed_classification is sent only when the item shares another item, and it takes
                // that shared item's classification.
                if (feedItem.getSharedFeedItem() != null) {
                    dataJsonObject.put("feed_classification", feedItem.getSharedFeedItem().getClassification());
                }

                // Media type 1 never sends a url field. All other types send the feed item's url.
                if (mediaType != 1) {
                    dataJsonObject.put("url", feedItem.getUrl());
                }
            }

            if (mediaMetadata != null) {
                // The fields are nested under media_data rather than placed at the top level of
                // the body.
                JSONObject mediaDataJsonObject = new JSONObject();
                mediaDataJsonObject.put("id", mediaMetadata.getId());
                mediaDataJsonObject.put("width", mediaMetadata.getWidth());
                mediaDataJsonObject.put("height", mediaMetadata.getHeight());
                mediaDataJsonObject.put("extension", mediaMetadata.getExtension());
                dataJsonObject.put("media_data", mediaDataJsonObject);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            Log.i(TAG, "requestSendNewPost with media type " + mediaType);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestSendNewPost message from server: " + response);

                        if (validateServerMessage(response, "requestSendNewPost", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    FeedItem newFeedItem = gson.fromJson(dataObject.toString(), FeedItem.class);

                                    // media types 9 and 10 update the profile media instead of creating a feed post
                                    if (mediaType == 9 || mediaType == 10) {
                                        if (mediaType == 9) {
                                            mPreferenceManager.setString("picture_id", mediaMetadata.getId());
                                        }
                                        EventBus.getDefault().post(mediaMetadata);
                                    } else {
                                        if (newFeedItem != null) {
                                            // This is posted sticky, so a screen opened after the
                                            // upload completes still receives the created item.
                                            EventBus.getDefault().postSticky(newFeedItem);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Premium
    /**
     * Request send premium subscription
     *
     */
    public void requestPremiumSubscribe() {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/Profiles/Subscribe");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());
            dataJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestPremiumSubscribe message from server: " + response);

                        if (validateServerMessage(response, "requestPremiumSubscribe", true)) {
                            // 300 is posted only after validateServerMessage accepts the response,
                            // and the return prevents the 301 below from also being posted.
                            EventBus.getDefault().post(new SystemEvent((short) 300));
                            return;
                        }
                    }
                    // 301 is posted when the response is null or fails validation. Network errors
                    // go to errorListener instead, so they never produce 301.
                    EventBus.getDefault().post(new SystemEvent((short) 301));
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Social Home
    public void requestSocialHomeFeed(final short fetch, final String timestamp, final int pageNumber,
            final boolean isPaged, final boolean isPullToRefresh, String pinPostId, Location location) {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("API/feed/GetSocialHomeWithAroundMe");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());

            String token = mPreferenceManager.getString("session_token", "");
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            // With an empty token, nothing is queued and no Feed is posted.
            if (TextUtils.isEmpty(token)) {
                return;
            }

            dataJsonObject.put("token", token);
            dataJsonObject.put("fetch", fetch);
            dataJsonObject.put("page_number", pageNumber);
            // With org.json, putting a null value removes the key, so a null pinPostId leaves
            // pin_post_id out of the request rather than sending null.
            dataJsonObject.put("pin_post_id", pinPostId);

            if(!TextUtils.isEmpty(timestamp)) {
                dataJsonObject.put("timestamp", timestamp);
            }

            JSONObject gpsLocationObject = new JSONObject();
            if (location != null) {
                gpsLocationObject.put("latitude", location.getLatitude());
                gpsLocationObject.put("longitude", location.getLongitude());
            } else {
                gpsLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            dataJsonObject.put("gps_location", gpsLocationObject);

            Log.i(TAG, "requestSocialHomeFeed - fetch " + fetch + ", page " + pageNumber);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestSocialHomeFeed message from server after : " + response);

                        if (validateServerMessage(response, "requestSocialHomeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    if (dataObject == null) {
                                        List<FeedItem> feedItems = new ArrayList<>();

                                        if (fetch == 2) {
                                            Feed feed = new Feed(feedItems, isPaged, 0, 0,
                                                    28L, (fetch == 1), isPullToRefresh, 1, null, null);
                                            EventBus.getDefault().post(feed);
                                        }
                                    } else {
                                        if (dataObject.has("trending_key")) {
                                            // The trending key is stored before the feeds are
                                            // parsed, so it is kept even if parsing fails later.
                                            mPreferenceManager.setString("trending_key", dataObject.getString("trending_key"));
                                        }

                                        if (dataObject.has("feeds")) {
                                            List<FeedItem> feedItems = new ArrayList<>();
                                            if (dataObject.isNull("feeds")) {
                                            } else {
                                                JSONArray jsonArray = dataObject.getJSONArray("feeds");
                                                feedItems = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                                for (FeedItem feedItem : feedItems) {
                                                    try {
                                                        convertToReadable(feedItem);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            Feed feed = new Feed(feedItems, isPaged, pageNumber, dataObject.getInt("total_pages"),
                                                    dataObject.getInt("group_suggestions_index"), 28L,
                                                    (fetch == 1), isPullToRefresh, 1, null, null);
                                            EventBus.getDefault().postSticky(feed);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    //region Group Messages
    public void requestPremiumGroupMessages(String groupId, String timeStamp, boolean isRefresh, boolean isPullUpRefresh) {
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/GroupConversations/GetPremiumGroupMessages");

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("ts", System.currentTimeMillis());
            dataJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            dataJsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            dataJsonObject.put("group_id", groupId);
            // The timestamp is always put here. Unlike requestGames, a null value simply leaves
            // the key out, because org.json drops null values.
            dataJsonObject.put("timestamp", timeStamp);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                dataJsonObject.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameEx) {
                nameEx.printStackTrace();
            } catch (JSONException jsonEx1) {
                jsonEx1.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), dataJsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestPremiumGroupMessages message from server: " + response);

                        if (validateServerMessage(response, "requestPremiumGroupMessages", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    ConversationMessages groupMessages = gson.fromJson(dataObject.toString(), ConversationMessages.class);
                                    // The paged flag comes from isPullUpRefresh. isRefresh is not
                                    // passed to the result.
                                    groupMessages.setIsPaged(isPullUpRefresh);

                                    String[] emojisArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                    Set<String> emojisList = new HashSet<String>(Arrays.asList(emojisArray));
                                    String userId = mPreferenceManager.getString("uid", "");
                                    // The emoji set is built once per response, not once per
                                    // message. Messages are marked as mine by comparing their user
                                    // id with the stored uid.
                                    for (ConversationMessage message : groupMessages.getGroupMessages()) {

                                        try {
                                            convertToReadable(message);
                                            // This runs after convertToReadable inside the same
                                            // try. A conversion failure or a null user id
                                            // therefore leaves the mine flag unset, but the
                                            // message stays in the list.
                                            message.setMine(message.getUserId().equals(userId));
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + message.toString());
                                            e.printStackTrace();
                                        }

                                        // emoji messages whose text is not a known emoji are shown as unknown
                                        if (message.getType().equals("emoji")) {
                                            // Wrapping the text in a one-element set and calling
                                            // retainAll leaves the set empty unless the text
                                            // exactly equals one of the emoji_array entries.
                                            Set<String> set = new HashSet<String>(Arrays.asList(message.getText()));
                                            set.retainAll(emojisList);
                                            if (set.size() <= 0) {
                                                message.setType("unknown");
                                                // The original text is replaced by the localized
                                                // unknown-message title, so the unrecognized content
                                                // is no longer kept on the message.
                                                message.setText(mContext.getString(R.string.chat_unknown_title));
                                            }
                                        }
                                    }

                                    // This is posted non-sticky once per response, after every
                                    // message has been converted and checked.
                                    EventBus.getDefault().post(groupMessages);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(jsonObjectRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    /*
     * Builds JSON POST bodies for the feed endpoints and reports results by posting events on the
     * default EventBus rather than returning them. Every body carries ts, userid and token, plus
     * mobile_version when the package info can be read.
     */

    /**
     * fetchMode is sent as-is but reaches Feed only as the flag fetchMode == 1, so every other
     * value counts as false. momentId is sent as the filter and also echoed in the Feed.
     */
    public void requestMomentFeed(short fetchMode, String hashTag, long momentId, String timeStamp, int pageNumber,
                                  boolean isPaged, boolean isAutoRefresh, String pinPostId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/GetMoment");
            JSONObject params = new JSONObject();
            // ts is the send time in milliseconds, taken fresh on every call.
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // With no session token the method returns before anything is queued. No Feed event is
            // posted and the caller gets no signal. The userid already put into params is
            // discarded with them.
            if (TextUtils.isEmpty(token)) {
                return;
            }
            params.put("token", token);
            params.put("fetch", fetchMode);
            params.put("filter", momentId);
            params.put("page_number", pageNumber);
            // org.json drops a key whose value is put as null. A null pinPostId or hashTag
            // therefore leaves that field out of the body instead of sending null.
            params.put("pin_post_id", pinPostId);
            params.put("hashtag", hashTag);
            // timestamp is sent only when non-empty; null and "" both leave it out.
            if (!TextUtils.isEmpty(timeStamp)) {
                params.put("timestamp", timeStamp);
            }
            // A failed version lookup only drops mobile_version; the request is still sent without
            // it.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Both the null check and validateServerMessage must pass. Otherwise
                            // the response is dropped without any event.
                            if (response != null && validateServerMessage(response, "requestSocialHomeFeed", true)) {
                                Log.i(TAG, "Received requestMomentFeed : " + response);
                                try {
                                    if (response.has("data") && !response.isNull("data")) {
                                        final JSONObject jsonData = response.getJSONObject("data");
                                        ArrayList<FeedItem> feedItems = new ArrayList<>();
                                        if (jsonData != null && jsonData.has("feeds") && !jsonData.isNull("feeds")) {
                                            final JSONArray jsonArray = jsonData.getJSONArray("feeds");
                                            // Arrays.asList returns a fixed-size list. Copying it
                                            // into a LinkedList gives subscribers a list they can
                                            // add to and remove from.
                                            List<FeedItem> fL = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                            for (FeedItem item : fL) {
                                                // Conversion is guarded per item. One bad item is
                                                // logged and stays in the list unconverted, instead
                                                // of the whole page being dropped.
                                                try {
                                                    convertToReadable(item);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            // This is posted non-sticky, unlike the discover, user
                                            // and around-me feeds. Only subscribers registered at
                                            // this moment receive it.
                                            EventBus.getDefault().post(new Feed(fL, isPaged, pageNumber, jsonData.getInt("total_pages"), momentId, fetchMode == 1, isAutoRefresh, 3, null, null));
                                        }
                                        else {
                                            // An empty list is still posted when feeds is absent,
                                            // so subscribers get the page number and total_pages.
                                            // total_pages must be present; otherwise getInt throws
                                            // and nothing is posted, including the owner below.
                                            EventBus.getDefault().post(new Feed(feedItems, isPaged, pageNumber, jsonData.getInt("total_pages"), momentId, fetchMode == 1, isAutoRefresh, 3, null, null));
                                        }

                                        // The owner is posted only after the Feed event, and only
                                        // if building that event did not throw.
                                        if (jsonData.has("owner") && !jsonData.isNull("owner")) {
                                            MomentOwnerItem momentOwnerItem = gson.fromJson(jsonData.getJSONObject("owner").toString(), MomentOwnerItem.class);
                                            EventBus.getDefault().post(momentOwnerItem);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parsing errors after a validated response are swallowed, and
                                    // subscribers get no event for that response.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            // Any failure while building or queuing the request ends here. Nothing is posted, so a
            // caller waiting for an event hears nothing.
            e.printStackTrace();
        }
    }


    public void requestDiscoverFeed(short fetchMode, long categoryType, String timeStamp, int pageNumber,
                                    boolean isPaged, boolean isAutoRefresh, String pinPostId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/GetDiscover");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("userid", mPreferenceManager.getString("uid", ""));
            if (TextUtils.isEmpty(token)) {
                return;
            }
            params.put("token", token);
            params.put("fetch", fetchMode);
            params.put("discover_type", categoryType);
            params.put("page_number", pageNumber);
            if (!TextUtils.isEmpty(timeStamp)) {
                params.put("timestamp", timeStamp);
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null && validateServerMessage(response, "requestDiscover", true)) {
                                Log.i(TAG, "Received requestDiscoverFeed message from server after : " + response);
                                try {
                                    if (response.has("data") && !response.isNull("data")) {
                                        final JSONObject jsonData = response.getJSONObject("data");
                                        if (jsonData.has("feeds") && !jsonData.isNull("feeds")) {
                                            ArrayList<FeedItem> feedItems = new ArrayList<>();
                                            final JSONArray jsonArray = jsonData.getJSONArray("feeds");
                                            List<FeedItem> fL = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                            for (FeedItem item : fL) {
                                                try {
                                                    convertToReadable(item);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                    e.printStackTrace();
                                                }
                                            }

                                            // This is a sticky post: EventBus keeps this Feed and
                                            // hands it to subscribers that register later, until
                                            // another sticky Feed replaces it.
                                            EventBus.getDefault().postSticky(new Feed(fL, isPaged, pageNumber, jsonData.getInt("total_pages"), jsonData.getInt("group_suggestions_index"), categoryType, fetchMode == 1, isAutoRefresh, 2, null, null));

                                        }
                                        else {
                                            ArrayList<FeedItem> feedItems = new ArrayList<>();
                                            // Both branches need total_pages and
                                            // group_suggestions_index. If either is missing,
                                            // getInt throws and no Feed is posted for this page.
                                            EventBus.getDefault().postSticky(new Feed(feedItems, isPaged, pageNumber, jsonData.getInt("total_pages"), jsonData.getInt("group_suggestions_index"), categoryType, fetchMode == 1, isAutoRefresh, 2, null, null));
                                        }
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


    public void requestUserFeed(String userId, int pageNumber,
                                boolean isPaged) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/GetUserFeed");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("userid", mPreferenceManager.getString("uid", ""));
            if (TextUtils.isEmpty(token)) {
                return;
            }
            params.put("token", token);
            params.put("other_user_id", userId);
            params.put("page_number", pageNumber);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUserFeed message from server after : " + response);
                                if (validateServerMessage(response, "requestUserFeed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            final JSONObject jsonData = response.getJSONObject("data");
                                            // Unlike the moment and discover feeds, a missing or
                                            // null feeds array posts nothing here, so subscribers
                                            // get no event for that page.
                                            if (jsonData.has("feeds") && !jsonData.isNull("feeds")) {
                                                ArrayList<FeedItem> feedItems = new ArrayList<>();
                                                final JSONArray jsonArray = jsonData.getJSONArray("feeds");
                                                List<FeedItem> fL = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                                for (FeedItem item : fL) {
                                                    try {
                                                        convertToReadable(item);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // The user feed has no category, fetch mode or
                                                // auto-refresh, so it always passes 0L, false and
                                                // false.
                                                EventBus.getDefault().postSticky(new Feed(fL, isPaged, pageNumber, jsonData.getInt("total_pages"), jsonData.getInt("group_suggestions_index"), 0L, false, false , 5, null, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as passing a null location: the coordinates stored in preferences are used.
     */
    public void requestAroundMeFeed(int pageNumber) {
        requestAroundMeFeed(pageNumber, null);
    }

    /**
     * A given location is sent as numeric latitude and longitude inside gps_location; a null
     * location falls back to stored values.
     */
    public void requestAroundMeFeed(int pageNumber, Location currentLocation) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/GetAroundMeFeed");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // Unlike the moment, discover and user feeds, this request is sent even when the
            // session token is empty.
            params.put("token", token);
            JSONObject gpsLocation = new JSONObject();
            if (currentLocation != null) {
                gpsLocation.put("latitude", currentLocation.getLatitude());
                gpsLocation.put("longitude", currentLocation.getLongitude());
            }
            else {
                // Without a live location, the last coordinates stored in preferences are sent as
                // strings rather than doubles. If none were ever stored, both fields are empty
                // strings.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            params.put("page_number", pageNumber);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestAroundMeFeed message from server after : " + response);
                                if (validateServerMessage(response, "requestAroundMeFeed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            final JSONObject jsonData = response.getJSONObject("data");
                                            if (jsonData.has("feeds") && !jsonData.isNull("feeds")) {
                                                ArrayList<FeedItem> feedItems = new ArrayList<>();
                                                final JSONArray jsonArray = jsonData.getJSONArray("feeds");
                                                List<FeedItem> fL = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));
                                                for (FeedItem item : fL) {
                                                    try {
                                                        convertToReadable(item);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in feedItem - " + item.toString());
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // isPaged is derived from the page number here
                                                // rather than passed in. Page 0 posts isPaged false;
                                                // page 2 posts isPaged true.
                                                EventBus.getDefault().postSticky(new Feed(fL, pageNumber > 0, pageNumber, jsonData.getInt("total_pages"), jsonData.getInt("group_suggestions_index"), 0L, false, false , 4, null, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no empty-token check here or in the requests below. The request goes out with
     * whatever token is stored, possibly an empty string.
     */
    public void requestFeedItem(String feedItemId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/GetFeedItem");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("token", token);
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("id", feedItemId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeedItem message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestFeedItem", true)) {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            FeedItem feedItem = gson.fromJson(jsonObject.toString(), FeedItem.class);
                                            feedItem.flattenComments();
                                            convertToReadable(feedItem);
                                            EventBus.getDefault().post(feedItem);
                                        }
                                    }
                                    else {
                                        // "2" in data: the feed item no longer exists
                                        if (response.has("data") && !response.isNull("data") && response.getString("data").equals("2")) {
                                            EventBus.getDefault().post(new SystemEvent((short) 72));
                                        }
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

    /**
     * Refreshes like state and counters for an item that is already loaded, then reposts that same
     * item.
     */
    public void requestMediaMetaData(final FeedItem feedItem) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/GetMediaMetaData");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("token", token);
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("feeditem_id", feedItem.getId());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeedItemIsLiked message from server: " + response);
                                try {
                                    if (validateServerMessage(response, "requestFeedItemIsLiked", true) && response.has("data") && !response.isNull("data")) {
                                        final JSONObject jsonObject = response.getJSONObject("data");
                                        // The item passed in is changed in place, one field at a
                                        // time. If likes_counter or comments_counter is missing,
                                        // is_liked has already been overwritten when getInt
                                        // throws, and nothing is posted.
                                        feedItem.setLiked(jsonObject.getBoolean("is_liked"));
                                        feedItem.setLicksNumber(jsonObject.getInt("likes_counter"));
                                        feedItem.setCommentNumber(jsonObject.getInt("comments_counter"));
                                        // Subscribers receive the caller's own FeedItem instance,
                                        // so anyone holding that object already sees the new
                                        // counts before the event is delivered.
                                        EventBus.getDefault().post(feedItem);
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

    /**
     * Translates text that is not tied to a feed item; feeditem_id is omitted from the request.
     */
    public void requestTranslation(String msg) {
        requestFeedTranslation(msg, null);
    }

    public void requestFeedTranslation(final String msg, final String feedItemId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/Translate");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("token", token);
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("txt", msg);
            // For plain text translation feedItemId is null, so org.json leaves feeditem_id out of
            // the body entirely.
            params.put("feeditem_id", feedItemId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeedTranslation message from server: " + response);
                                if (validateServerMessage(response, "requestFeedTranslation", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            final JSONObject jsonObject = response.getJSONObject("data");
                                            Translation translation = gson.fromJson(jsonObject.toString(), Translation.class);
                                            EventBus.getDefault().post(translation);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each response that reaches the listener posts exactly one of two SystemEvents: the success
     * one with the id, or the other one without it.
     */
    public void requestFeedItemDelete(final String feedItemId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/Feed/RemoveFeedItem");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("token", token);
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("feed_id", feedItemId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeedItemDelete message from server: " + response);
                                if (validateServerMessage(response, "requestFeedItemDelete", true)) {
                                    // On success the deleted id travels with the event, so
                                    // subscribers know which item it refers to.
                                    EventBus.getDefault().post(new SystemEvent((short) 58, feedItemId));
                                    return;
                                }
                            }
                            // This runs for a null response and for failed validation alike.
                            // Transport errors go to errorListener instead and post neither event.
                            EventBus.getDefault().post(new SystemEvent((short) 59));

                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ids are sent; the caller learns nothing beyond what validateServerMessage does with the
     * response.
     */
    public void requestFeedItemCommentDelete(final String feedItemId, final String commentId) {
        try {
            final List<String> urlParts = new ArrayList<>();
            urlParts.add("API/feed/DeleteComment");
            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            final String token = mPreferenceManager.getString("session_token", "");
            params.put("token", token);
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("feeditem_id", feedItemId);
            params.put("comment_id", commentId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                params.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlParts), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestFeedItemCommentDelete message from server: " + response);
                                // The response is only validated. No event is posted on success or
                                // failure, so callers must not wait for one.
                                validateServerMessage(response, "requestFeedItemCommentDelete", true);
                            }

                        }
                    }, errorListener), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds JSON POST messages for the event and story endpoints, queues them on mRestDataManager and
     * reports results asynchronously on the default EventBus. Every message carries ts, userid, token
     * and, when the lookup works, mobile_version.
     */

    
        ////////////////////////////
    // #################### Events  ##################
    ////////////////////////////

    public void requestAroundMeEvents(final int page_number, Location mLocation, final boolean isPulled){
        // Requests one page of events near the device. It posts Events only when the response has
        // data with an "events" key.
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEventsAroundMe");

            JSONObject message = new JSONObject();
            // ts is taken when the message is built, not when the queue sends it.
            message.put("ts", System.currentTimeMillis()); // message timestamp
            // A missing session token or uid is sent as "", and the request still goes out.
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            TimeZone mTimezone = TimeZone.getDefault();
            // Whole-hour offset from UTC: raw offset plus the zone's DST amount while DST is in
            // effect, divided by one hour in ms. Long division truncates toward zero. Example:
            // 3,600,000 + 3,600,000 = 7,200,000, and 7,200,000 / 3,600,000 = 2. A +5:30 zone
            // without DST gives 19,800,000 / 3,600,000 = 5, so the half hour is lost.
            long timeOffset = mTimezone.getRawOffset() + (mTimezone.inDaylightTime(new Date()) ? mTimezone.getDSTSavings() : 0);
            message.put("time_offset", timeOffset/ TimeUnit.HOURS.toMillis(1));

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // With a null default, JSONObject.put removes the key instead of storing null. A
                // coordinate that was never stored therefore leaves its key out, and the check
                // below keeps gps_location out of the message.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            // gps_location is attached only when both keys exist. A fix from mLocation always
            // passes, because getString returns the stored doubles as text.
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            message.put("page_number", page_number);

            try {
                // The version lookup has its own try, so a failed lookup only drops mobile_version
                // and the request is still sent. mContext is static and must be set before any
                // request. A NullPointerException here is not caught by this inner catch, so it
                // reaches the outer one and nothing is queued.
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestAroundMeEvents message from server after : " + response);
                                if (validateServerMessage(response, "requestAroundMeEvents", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            // If data has no "events" key, nothing is posted. If
                                            // the key is present but null, an empty list is
                                            // posted.
                                            if (event_information.has("events")) {
                                                List<Event> events = new ArrayList<>();
                                                if (!event_information.isNull("events")) {
                                                    JSONArray events_obj = event_information.getJSONArray("events");
                                                    // Arrays.asList returns a fixed-size list. Copying
                                                    // it into a LinkedList gives subscribers a list they
                                                    // can add to and remove from.
                                                    events = new LinkedList<Event>(Arrays.asList(gson.fromJson(events_obj.toString(), Event[].class)));
                                                }
                                                // Page 0 gives false for page_number>0 and true for
                                                // page_number==0. Any later page flips both, and a
                                                // negative page number makes both false.
                                                EventBus.getDefault().post(new Events(events, page_number>0, page_number, 0, page_number==0, isPulled));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one event by id and posts the parsed Event. Nothing is posted on any failure.
     */
    public void requestEvent(String id, Location mLocation){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEvent");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("event_id", id);
            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // Here the fallback is "", not null, so gps_location is always sent, holding empty
                // strings when no coordinates are stored.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            message.put("gps_location", gps_location);


            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestEvent message from server after : " + response);
                                if (validateServerMessage(response, "requestEvent", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            // No failure event is posted here. An invalid response
                                            // or missing data posts nothing.
                                            EventBus.getDefault().post(gson.fromJson(event_information.toString(), Event.class));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the viewers of an event and posts the Profiles parsed from data.
     */
    public void requestEventViewers(String id, String timezone_offset){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEventViewers");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);

            // timezone_offset goes out under the key "timestamp". A null value drops the key.
            message.put("timestamp", timezone_offset);
            message.put("event_id", id);
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventViewersReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestEventViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestEventViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            EventBus.getDefault().post(gson.fromJson(event_information.toString(), Profiles.class));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventViewersReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins group id. Posts SystemEvent 170 with the int from data on success and 171 otherwise.
     */
    public void requestJoinEventGroup(String id){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/JoinEventGroupchat");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("group_id", id);
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);
                                if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getInt throws when data is not numeric. That lands
                                            // in the catch and falls through to 171. The return
                                            // keeps success and failure from both being posted.
                                            EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, a failed validateServerMessage, missing
                            // or null data, or a parse error. Every non-success path of this
                            // listener ends in 171.
                            EventBus.getDefault().post(new SystemEvent((short) 171));
                        }
                    }
                    , errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before sending posts the same 171 as a rejected response.
            EventBus.getDefault().post(new SystemEvent((short) 171));
        }

    }

    /**
     * Sends an event suggestion and posts 174 on success and 175 otherwise. A null argument
     * removes its key from the message.
     */
    public void requestAddEventSuggestion(String link, String name, String location, String date){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/AddEventSuggestion");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("link", link);
            message.put("name", name);
            message.put("location", location);
            message.put("date", date);


            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventSuggestionsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path),
                    message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);
                                if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // Any non-null data counts as success. Its value is
                                            // not read.
                                            EventBus.getDefault().post(new SystemEvent((short) 174));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 175));
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventSuggestionsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 175));
        }

    }

    ////////////////////////////
    // #################### Stories  ##################
    ////////////////////////////

    public void requestCreateStory(Story story, final int message_id , Location mLocation){
        // Registers story media. The response boolean selects 186 or 187, both paired with
        // message_id.
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/CreateStory");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);

            // media data
            message.put("file_id", story.getMediaId());
            message.put("type", story.getMediaType());
            message.put("save_to_profile", story.isSaved());
            message.put("media_height", story.getHeight());
            message.put("media_width", story.getWidth());
            // duration is sent only when positive. A value of 0 or less leaves the key out.
            if (story.getDuration() > 0)
                message.put("duration", story.getDuration());


            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // The fallback is "", so gps_location is always sent, possibly with empty
                // coordinates.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            message.put("gps_location", gps_location);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request story message to server
            JsonObjectRequest createStoryReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            short resp_code;
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 187
                                            // below.
                                            if (response.getBoolean("data")){
                                                resp_code = (short) 186;
                                            }else {
                                                resp_code = (short) 187;
                                            }
                                            EventBus.getDefault().post(new SystemEvent(resp_code, message_id));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // This 187 carries no message_id, unlike the one posted above, so a
                            // subscriber cannot tell which message it belongs to.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    }
                    , errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(createStoryReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            // Posted without message_id, like the listener's fallback.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }

    }

    /**
     * Requests stories near the device. The result is posted sticky.
     */
    public void requestStories(final String timezone_offset, Location mLocation, final boolean isPulled){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStories");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            // A null timezone_offset makes put remove the key, so "timestamp" is not sent. The
            // Stories posted for the response then gets false as its second argument.
            message.put("timestamp", timezone_offset);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request stories message to server
            JsonObjectRequest storiesReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            if (stories_information.has("stories")) {
                                                List<Story> stories = new ArrayList<>();
                                                if (!stories_information.isNull("stories")) {
                                                    JSONArray stories_obj = stories_information.getJSONArray("stories");
                                                    stories = new LinkedList<Story>(Arrays.asList(gson.fromJson(stories_obj.toString(), Story[].class)));
                                                }
                                                // postSticky keeps this Stories in EventBus and
                                                // delivers it to sticky subscribers that register
                                                // later. The next sticky Stories replaces it.
                                                // requestUserStories uses plain post, so its result
                                                // reaches only current subscribers.
                                                EventBus.getDefault().postSticky(new Stories(stories, timezone_offset!=null, isPulled, false, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storiesReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one user's stories. onlyRecents is sent as only_recent, and isMine is passed
     * through to the posted Stories.
     */
    public void requestUserStories(String user_id, final String timezone_offset, Location mLocation, final boolean isPulled, final boolean isMine, final boolean onlyRecents){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetUserStories");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("user_id", user_id);
            message.put("timestamp", timezone_offset);
            message.put("only_recent", onlyRecents);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // the session token is kept out of the log
            JSONObject loggedMessage = new JSONObject(message.toString());
            loggedMessage.remove("token");
            Log.i(TAG, "Send requestUserStories message " + loggedMessage);
            // request stories message to server
            JsonObjectRequest storiesReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            if (stories_information.has("stories")) {
                                                List<Story> stories = new ArrayList<>();
                                                if (!stories_information.isNull("stories")) {
                                                    JSONArray stories_obj = stories_information.getJSONArray("stories");
                                                    stories = new LinkedList<Story>(Arrays.asList(gson.fromJson(stories_obj.toString(), Story[].class)));
                                                }
                                                // Unlike requestStories, timezone_offset itself is
                                                // passed on along with isMine.
                                                EventBus.getDefault().post(new Stories(stories, timezone_offset!=null, isPulled, isMine, timezone_offset));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storiesReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one story by id. Posts the parsed Story, or 189 from the listener when none is
     * found.
     */
    public void requestStory(String id, Location mLocation){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStory");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("story_id", id);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }



            // request story message to server
            JsonObjectRequest storyReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            // Only a parsed Story returns early. A missing or null
                                            // story, a null response, a failed validation or a
                                            // parse error all end in 189.
                                            if (stories_information.has("story") && !stories_information.isNull("story")) {
                                                JSONObject story_obj = stories_information.getJSONObject("story");
                                                EventBus.getDefault().post(gson.fromJson(story_obj.toString(), Story.class));
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 189));
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storyReq, false);

        } catch (Exception e) {
            // Unlike the listener, a failure while building the request posts nothing, not even
            // 189.
            e.printStackTrace();
        }

    }
    /**
     * Requests one page of a story's viewers. It always posts a Profiles once data is present and
     * parses.
     */
    public void requestStoryViewers(String id, int page_number){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStoryViewers");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("story_id", id);
            message.put("page_number", page_number);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }



            // request story viewers message to server
            JsonObjectRequest storyReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            // The value is discarded, but getString throws when
                                            // "timestamp" is absent, which skips both posts below.
                                            // The response must carry this key.
                                            stories_information.getString("timestamp");
                                            if (stories_information.has("profiles") && !stories_information.isNull("profiles")) {
                                                JSONArray profiles_obj = stories_information.getJSONArray("profiles");
                                                ArrayList<ProfileItem> profiles = new ArrayList<>();
                                                profiles = new ArrayList<ProfileItem>(Arrays.asList(gson.fromJson(profiles_obj.toString(), ProfileItem[].class)));
                                                // The second argument is true only for pages after
                                                // 0.
                                                EventBus.getDefault().post(new Profiles(profiles, page_number>0, false,page_number, 0, (short) 16));
                                            }else {
                                                // Missing or null profiles still post an empty
                                                // Profiles, with the second argument false. A page
                                                // with no viewers is reported rather than dropped.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false,page_number, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storyReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Sends authenticated POST requests to the REST API. Each body carries "ts", "userid", "token"
     * and, when it can be read, "mobile_version". Results are reported only through EventBus events,
     * never as return values, so callers must subscribe to see outcomes. Network errors go to
     * errorListener instead of the onResponse methods here.
     */

    public void requestDeleteStory(String story_id){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/DeleteStory");
            JSONObject jsonObj = new JSONObject();
            // Milliseconds since the epoch, taken when the request is built, not when it is sent.
            jsonObj.put("ts", System.currentTimeMillis());
            // Both the session values default to "" when absent. The request is still sent, and
            // the server's reply decides the outcome.
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            // With org.json, putting a null value removes the key, so a null story_id produces a
            // body with no "story_id" at all.
            jsonObj.put("story_id", story_id);
            // The version lookup has its own try so that a failure only leaves out
            // "mobile_version" and the request is still sent. A null versionName likewise leaves
            // the key out.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + jObj);
                                // When validation fails, the listener skips parsing and falls
                                // through to the 181 failure event.
                                if (validateServerMessage(jObj, "requestDeleteStory", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            // With org.json, getBoolean accepts a JSON boolean or
                                            // the strings "true"/"false" in any case. Any other
                                            // value throws, is caught below, and ends in the 181
                                            // fallback.
                                            boolean success = jObj.getBoolean("data");
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 180 : (short) 181));
                                            // Without this return, control would fall through to
                                            // the failure post below, and subscribers would get
                                            // 181 right after 180. Each response that reaches this
                                            // listener posts exactly one event.
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // This is reached on a null response, a failed validation, a missing
                            // or JSON-null "data", or a "data" that getBoolean cannot read as a
                            // boolean. All of these are reported as 181, the same code as an
                            // explicit false.
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // When the request cannot be built or queued, the same failure code is posted, so a
            // subscriber waiting for 180/181 still gets an answer.
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    public void requestSaveStory(String story_id){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/SaveStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestSaveStory message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestSaveStory", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // Same pairing as requestDeleteStory: 180 when "data"
                                            // is true, 181 otherwise.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    public void requestStoryViewed(String story_id, boolean is_system_story){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/ViewStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            jsonObj.put("is_system_story", is_system_story);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestStoryViewed message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestStoryViewed", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // This endpoint uses its own pair of codes: 184 when
                                            // "data" is true, 185 on every failure path.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 184 : (short) 185));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 185));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 185));
        }
    }

    public void requestAddStoryKisses(String story_id, int number_of_kisses, boolean is_system_story){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/LikeStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            // Sent as given, with no range check, so zero or negative counts reach the server
            // unchanged.
            jsonObj.put("likes_amount", number_of_kisses);
            jsonObj.put("is_system_story", is_system_story);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestAddStoryKisses message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestAddStoryKisses", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // Codes 182 and 183 pair the same way as the other
                                            // story calls, and 183 is also the fallback.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 182 : (short) 183));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 183));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 183));
        }

    }

    public void requestGroupSuggestions(final int pageNumber) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/GroupConversations/GetGroupSuggestions");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // Sent unchanged; this method does no paging arithmetic.
            jsonObj.put("page_number", pageNumber);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestGroupSuggestions message from server: " + jObj);
                                try {
                                    if (validateServerMessage(jObj, "requestGroupSuggestions", true)) {
                                        // When "data" is absent, nothing is posted. This method
                                        // has no failure event on any path, so subscribers cannot
                                        // tell an empty reply from a lost one.
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            JSONArray dataArray = jObj.getJSONArray("data");
                                            List<GroupSuggestion> groupsList = new ArrayList<>();
                                            // Arrays.asList returns a fixed-size list backed by
                                            // the array. Calling add or remove on groupsList or on
                                            // the wrapped list throws
                                            // UnsupportedOperationException.
                                            groupsList = Arrays.asList(gson.fromJson(dataArray.toString(), GroupSuggestion[].class));
                                            GroupSuggestions groupsSuggestions = new GroupSuggestions(groupsList);
                                            // The list is wrapped in its own type so subscribers
                                            // can select this result by class, since EventBus
                                            // dispatches on the event's class.
                                            EventBus.getDefault().post(groupsSuggestions);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestGroupUserState(String userId, String groupId) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/GroupConversations/GetGroupUserState");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("user_id", userId);
            jsonObj.put("group_id", groupId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestGroupUserState message from server: " + jObj);
                                try {
                                    if (validateServerMessage(jObj, "requestGroupUserState", true)) {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            // getInt accepts a number or a numeric string.
                                            // Anything else throws, is caught below, and no event
                                            // is posted.
                                            EventBus.getDefault().post(new SystemEvent((short) 150, jObj.getInt("data")));
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestDiscoverThumbnailClick(FeedItem feedItem, int position) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/ClickThumbnail");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // A null feedItem throws here. The outer catch then logs it, and no request is sent
            // and no event is posted.
            jsonObj.put("feeditem_id", feedItem.getId());
            jsonObj.put("feed_classification", feedItem.getClassification());
            jsonObj.put("feeditem_index", position);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                // The response is only logged. Nothing is posted, whether the call
                                // succeeds or fails.
                                Log.i(TAG, "Received requestDiscoverThumbnailClick message from server: " + jObj);

                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestQuizVote(final FeedItem feedItem, int selectedAnswer) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Quizzes/Vote");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", feedItem.getId());
            // "quiz_id" is sent only when the item has quiz data. Otherwise the body carries just
            // the feed item id and the answer.
            if (feedItem.getQuizXtraData() != null) {
                jsonObj.put("quiz_id", feedItem.getQuizXtraData().getQuizId());
            }
            jsonObj.put("answer", selectedAnswer);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            // Validation runs before the log line, so replies that fail validation
                            // are not logged by this listener.
                            if (jObj != null && validateServerMessage(jObj, "requestQuizVote", true)) {
                                Log.i(TAG, "Received requestQuizVote message from server: " + jObj);
                                try {
                                    if (jObj.has("data") && !jObj.isNull("data")) {
                                        JSONObject dataObj = jObj.getJSONObject("data");
                                        // This changes the FeedItem instance the caller passed in,
                                        // not a copy, so anyone holding that reference sees the
                                        // new quiz state before the event arrives.
                                        feedItem.getQuizXtraData().updateQuizParams(dataObj, true);
                                        // Set before posting, so subscribers see the item as
                                        // visible when they handle the event.
                                        feedItem.setIsVisible(true);
                                        // Posted as a plain (non-sticky) FeedItem event.
                                        // Subscribers to FeedItem also receive the sticky shared
                                        // and edited posts, so they must tell these apart
                                        // themselves.
                                        EventBus.getDefault().post(feedItem);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestReportAbuse(String user_id, String post_id, String desc, int content_id_type,
                                   int abuseType) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/core/ReportAbuse");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // The parameter names differ from the JSON keys: user_id is sent as "reported_user_id"
            // and post_id as "content_id".
            jsonObj.put("reported_user_id", user_id);
            jsonObj.put("content_id", post_id);
            jsonObj.put("desc", desc);
            jsonObj.put("abuse_type", abuseType);
            jsonObj.put("content_type", content_id_type);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestFeedReportAbuse message from server: " + jObj);

                                // The result is not used, and no event is posted for this request
                                // on any path.
                                validateServerMessage(jObj, "requestReportAbuse", true);

                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestSharePost(FeedItem post) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/CreateFeedItem");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // The share body uses the original description. By contrast, requestEditPost sends
            // getDescription under the key "text".
            jsonObj.put("description", post.getOriginalDescription());
            jsonObj.put("country", post.getCountryCode());
            jsonObj.put("media_type", post.getMediaType());
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("feed_classification", post.getClassification());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestSendNewPost message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestSendNewPost", true)) {
                                    JSONObject jData = null;
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            jData = jObj.getJSONObject("data");
                                            FeedItem sharedPost = gson.fromJson(jData.toString(), FeedItem.class);
                                            // Sticky, so a subscriber that registers after this
                                            // response still receives the shared post. EventBus
                                            // keeps one sticky event per class, so this and the
                                            // sticky post in requestEditPost share one FeedItem
                                            // slot, and the later one replaces the earlier.
                                            EventBus.getDefault().postSticky(sharedPost);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Posted for every validated response, even when "data" is
                                    // missing or parsing failed. The payload is the raw data JSON,
                                    // or "" when "data" was absent, null or not an object. If
                                    // getJSONObject worked but Gson failed, the JSON text is still
                                    // sent.
                                    EventBus.getDefault().post(new SystemEvent((short) 50, (jData != null) ? jData.toString() : ""));
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestEditPost(FeedItem post, boolean isRemoveMedia) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/EditFeedItem");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("text", post.getDescription());
            jsonObj.put("remove_media", isRemoveMedia);
            jsonObj.put("media_type", post.getMediaType());
            // A "url" is sent only when the media type is not 1. For type 1 the body has no "url"
            // key.
            if (post.getMediaType() != 1) {
                jsonObj.put("url", post.getUrl());
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestEditPost message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestEditPost", true)) {
                                    JSONObject jData = null;
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            jData = jObj.getJSONObject("data");
                                            FeedItem editePost = gson.fromJson(jData.toString(), FeedItem.class);
                                            if (editePost != null) {
                                                // Only non-null results are posted. Unlike
                                                // requestSharePost, nothing else is posted, so a
                                                // failed edit produces no event.
                                                EventBus.getDefault().postSticky(editePost);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestURLMetaData(String url) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/GetUrlMetaData");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("url", url);
            jsonObj.put("fetch_image_size", false);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestURLMetaData message from server: " + jObj);
                                // Unlike the other calls in this class, this one passes false as
                                // the third argument to validateServerMessage.
                                if (validateServerMessage(jObj, "requestURLMetaData", false)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            JSONObject jDataObj = jObj.getJSONObject("data");
                                            UrlMetaDataWrapper metaDataWrapper = gson.fromJson(jDataObj.toString(), UrlMetaDataWrapper.class);
                                            // The return skips the 161 failure post below. Only a
                                            // parsed wrapper counts as success.
                                            EventBus.getDefault().post(metaDataWrapper);
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, a failed validation, a missing or null
                            // "data", or a parse failure. All of them post 161, the same as a
                            // build failure below.
                            EventBus.getDefault().post(new SystemEvent((short) 161));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A build or queue failure posts the same 161 code as a failed response.
            EventBus.getDefault().post(new SystemEvent((short) 161));
        }
    }

    public void requestLike(final FeedItem post) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/feed/LoveFeedItem");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("feed_classification", post.getClassification());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestLike message from server: " + jObj);
                                // As with the report call, the validation result is ignored and no
                                // event follows a feed item like.
                                validateServerMessage(jObj, "requestLike", true);
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This overload likes a comment rather than a feed item. The parent id and classification are
     * passed through unchanged, and a null parent id leaves the key out of the body.
     */
    public void requestLike(final Comment comment, String parentCommentId, final String feedClassification) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/feed/LoveComment");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("comment_id", comment.getPublicId());
            jsonObj.put("feed_classification", feedClassification);
            jsonObj.put("parent_comment_id", parentCommentId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestLike message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestLickComment", true)) {
                                    // Success carries the comment's public id so the subscriber
                                    // can match the result to a comment. Every other outcome,
                                    // including a null response, posts 74 with no id.
                                    EventBus.getDefault().post(new SystemEvent((short) 73, comment.getPublicId()));
                                    return;
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 74));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request feed item comment creation
     */
    public void requestComment(FeedItem currentFeedItem, final Comment comment, MediaMetadata mediaMetadata) {

        // Builds the CreateComment body and queues a POST. On a valid reply it posts the comment
        // on the EventBus with its server id set. Every failure is only printed, and the caller
        // gets neither a result nor an exception.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/feed/CreateComment");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            // This is the client clock in milliseconds since the epoch.
            jsonObject.put("ts", System.currentTimeMillis());
            // Empty strings are sent when no session token or uid is stored, and the request still
            // goes out.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("is_reply", comment.isCoComment());
            jsonObject.put("feeditem_id", currentFeedItem.getId());
            jsonObject.put("description", comment.getDescription());
            jsonObject.put("feed_classification", currentFeedItem.getClassification());
            jsonObject.put("parent_comment_id", comment.getParentId());
            jsonObject.put("type", comment.getType());

            // Check if we are also posting a media object
            if (mediaMetadata != null) {
                JSONObject media = new JSONObject();
                media.put("id", mediaMetadata.getId());
                media.put("width", mediaMetadata.getWidth());
                media.put("height", mediaMetadata.getHeight());
                media.put("extension", mediaMetadata.getExtension());
                jsonObject.put("media_data", media);
            }
            // Version name of the app
            try {
                // Only a missing package or a JSON error is caught here, and the request then goes
                // out without mobile_version. Any other failure, such as a null mContext, reaches
                // the outer catch, and nothing is queued.
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            // The token is removed from a separate copy parsed from the serialised body. The log
            // omits it while the body handed to the request still carries it.
            logged.remove("token");
            Log.i(TAG, "Sending requestComment message to server: " + logged.toString());

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestComment message from server: " + response);

                        // Events are posted only when validateServerMessage returns true.
                        // Otherwise the response is dropped after logging.
                        if (validateServerMessage(response, "requestComment", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    // getString throws when the result has no id. The catch
                                    // swallows it, and the comment is never posted.
                                    comment.setPublicId(result.getString("id"));
                                    // The same Comment instance the caller passed in is posted,
                                    // now carrying the server's public id. Subscribers match on
                                    // that object.
                                    EventBus.getDefault().post(comment);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // This only queues the request. The listener runs later, after this method has
            // returned, and it captures comment, so that parameter must stay final.
            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Get list of reaction users list
     */
    public void requestLicksList(final String id, final int pageNumber, int pageSize) {

        // Requests one page of users who reacted to the feed item id. The page is posted as
        // Profiles with zero totals.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/Feed/GetFeedItemLikes");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", id);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("page_size", pageSize);
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "sending requestLicksList");
            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestLicksList message from server: " + response);

                        if (validateServerMessage(response, "requestLicksList", true)) {
                            try {
                                // A missing or null data field posts no event at all, so a
                                // subscriber waiting for this page hears nothing.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray result = response.getJSONArray("data");
                                    List<ProfileItem> profiles = new ArrayList<>();
                                    // Copying Arrays.asList into a new ArrayList gives subscribers
                                    // a resizable list. An empty JSON array yields an empty list
                                    // and still posts an event.
                                    profiles = new ArrayList<>(Arrays.asList(gson.fromJson(result.toString(), ProfileItem[].class)));
                                    // The paged flag comes from the page: page 0 posts false and
                                    // every later page posts true. Totals are always 0 because
                                    // this reply is a bare array. requestCommentLicksList and
                                    // requestRepostList post the same trailing value, so
                                    // subscribers cannot tell the three lists apart by it.
                                    EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, 0, 0, (short) 18));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get list of comment reaction users list
     */
    public void requestCommentLicksList(final String commentId, final int pageNumber, int pageSize) {

        // This follows the same flow as requestLicksList, but for a comment id and the
        // GetCommentLikes path.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/Feed/GetCommentLikes");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", commentId);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("page_size", pageSize);
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        // This logs and validates under the name requestLicksList. Its entries
                        // therefore look the same as those of the feed-item likes request.
                        Log.i(TAG, "Received requestLicksList message from server: " + response);

                        if (validateServerMessage(response, "requestLicksList", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray result = response.getJSONArray("data");
                                    List<ProfileItem> profiles = new ArrayList<>();
                                    profiles = new ArrayList<>(Arrays.asList(gson.fromJson(result.toString(), ProfileItem[].class)));
                                    EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, 0, 0, (short) 18));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get list of users who reposted a feed item
     */
    public void requestRepostList(final String id, final int pageNumber, int pageSize) {

        // This follows the same flow as requestLicksList, for the users who shared the feed item
        // id.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/Feed/GetFeedItemShares");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("id", id);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("page_size", pageSize);
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestRepostList message from server: " + response);

                        if (validateServerMessage(response, "requestRepostList", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray result = response.getJSONArray("data");
                                    List<ProfileItem> profiles = new ArrayList<>();
                                    profiles = new ArrayList<>(Arrays.asList(gson.fromJson(result.toString(), ProfileItem[].class)));
                                    EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, 0, 0, (short) 18));
                                    Log.e(TAG, "Received requestRepostList with size=" + profiles.size() + " pageFwd=" + pageNumber);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MATCHING -------------------------------------------------------------------------------------------------------------

    /**
     * Get the profile list
     * @param publicUserId user id sent with filters 7 and 8
     */
    public void requestProfileList(final short pageSize,
                                   final short pageNumber, final short filter,
                                   final boolean isPaged, final String search,
                                   final String publicUserId, final Location location) {

        // Builds a GetProfileList3 request whose extra fields depend on filter. The reply is
        // posted as Profiles carrying filter, isPaged and whether search was non-empty.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/profiles/GetProfileList3");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("page_size", pageSize);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("filter", filter);
            // A live location is sent as numbers under location_latitude and location_longitude.
            // Without one, the stored strings go under latitude and longitude instead, and they
            // are empty when nothing was stored. So the key names depend on which branch runs.
            if (location != null) {
                jsonObject.put("location_latitude", location.getLatitude());
                jsonObject.put("location_longitude", location.getLongitude());
            } else {
                jsonObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // The filter decides the extra fields. 7 and 8 send publicUserId, 2 sends the age
            // range, country and city from preferences, and 0 sends the search text. Any other
            // value sends none of these.
            switch (filter) {
                case 7:
                case 8:
                    // org.json drops a key whose value is null, so a null publicUserId leaves
                    // xdata_public_user_id out entirely.
                    jsonObject.put("xdata_public_user_id", publicUserId);
                    break;
                case 2:
                    // The age bounds fall back to 18 and 80 when the preferences are unset.
                    jsonObject.put("xdata_min_age", mPreferenceManager.getInt("min_age", 18));
                    jsonObject.put("xdata_max_age", mPreferenceManager.getInt("max_age", 80));
                    jsonObject.put("country", mPreferenceManager.getString("preffered_country_code", ""));
                    // A stored "-1" leaves city_id out. If no city code was ever stored, the
                    // default "" is not "-1", so city_id is sent as an empty string.
                    if (!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
                        jsonObject.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
                    }
                    break;
                case 0:
                    // A null search leaves xdata_name out, because putting null removes the key.
                    jsonObject.put("xdata_name", search);
                    break;
            }

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            // Removing the token from this reparsed copy leaves the sent body intact.
            // mobile_version is added after this log line, so the logged body never shows it.
            logged.remove("token");
            Log.w(TAG, "Sending requestProfileList message to server: " + logged.toString());
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestProfileList message from server: " + response);

                        if (validateServerMessage(response, "requestProfileList", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    // getInt throws when either total is missing. The catch then
                                    // swallows it, and no Profiles event is posted for this page.
                                    int total_pages = result.getInt("total_pages");
                                    int total_results = result.getInt("total_results");
                                    if (result.has("profiles") && !result.isNull("profiles")) {
                                        JSONArray resultRaw = result.getJSONArray("profiles");
                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(resultRaw.toString(), ProfileItem[].class)));
                                        // The search flag is true only for a non-null, non-empty
                                        // search, since TextUtils.isEmpty treats both null and ""
                                        // as empty.
                                        EventBus.getDefault().post(new Profiles(profiles, isPaged, !TextUtils.isEmpty(search), total_pages, total_results, filter));
                                    } else {
                                        // An absent or null profiles array still posts an event.
                                        // It carries an empty list, zero totals and the paged flag
                                        // set to true whatever isPaged was.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, !TextUtils.isEmpty(search), 0, 0, filter));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the best matches list
     */
    public void requestProfileBestMatchList(final short pageSize, final short pageNumber, final boolean isPaged) {

        // Unlike requestProfileList, this always sends the age, country and city preferences,
        // whatever the caller passes.
        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/profiles/GetBestMatch");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("page_size", pageSize);
            jsonObject.put("page_number", pageNumber);
            // These keys are min_age and max_age, without the xdata_ prefix that
            // requestProfileList uses for the same preferences.
            jsonObject.put("min_age", mPreferenceManager.getInt("min_age", 18));
            jsonObject.put("max_age", mPreferenceManager.getInt("max_age", 80));
            jsonObject.put("country", mPreferenceManager.getString("preffered_country_code", ""));
            if (!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
                jsonObject.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
            }

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            logged.remove("token");
            Log.w(TAG, "Sending requestProfileBestMatchList message to server: " + logged.toString());
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestProfileBestMatchList message from server: " + response);

                        if (validateServerMessage(response, "requestProfileBestMatchList", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    int total_pages = result.getInt("total_pages");
                                    int total_results = result.getInt("total_results");
                                    if (result.has("profiles") && !result.isNull("profiles")) {
                                        JSONArray resultRaw = result.getJSONArray("profiles");
                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(resultRaw.toString(), ProfileItem[].class)));
                                        // Best matches post the value 2. The followers and
                                        // followings lists post the same value, and so does
                                        // requestProfileList with filter 2, so subscribers receive
                                        // all of them under one value.
                                        EventBus.getDefault().post(new Profiles(profiles, isPaged, false, total_pages, total_results, (short) 2));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing a null location makes the request fall back to the stored latitude and longitude.
     */
    public void requestProfilesAroundMe(short pageNumber) {
        requestProfilesAroundMe(pageNumber, null);
    }

    public void requestProfilesAroundMe(final short pageNumber, final Location location) {

        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/profiles/GetProfilesAroundMe");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));

            JSONObject gpsLocation = new JSONObject();
            // Here both branches use the same key names inside gps_location. Only the value types
            // differ: doubles from the fix versus stored strings.
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gpsLocation);

            // Only page_number is sent here. Unlike the other list requests, there is no
            // page_size.
            jsonObject.put("page_number", pageNumber);

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            logged.remove("token");
            Log.w(TAG, "Sending requestProfilesAroundMe message to server: " + logged.toString());
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesAroundMe message from server: " + response);

                        if (validateServerMessage(response, "requestProfilesAroundMe", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    int total_pages = result.getInt("total_pages");
                                    int total_results = result.getInt("total_results");
                                    if (result.has("profiles") && !result.isNull("profiles")) {
                                        JSONArray resultRaw = result.getJSONArray("profiles");
                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(resultRaw.toString(), ProfileItem[].class)));
                                        // Page 0 posts the paged flag as false and later pages
                                        // post true. The empty-profiles branch below always posts
                                        // true.
                                        EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, total_pages, total_results, (short) 3));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 3));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get followers list
     */
    public void requestProfilesFollowers(final int pageNumber, String publicUserId) {

        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/profiles/GetFollowers");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("page_number", pageNumber);
            // user_id carries publicUserId, which is separate from the stored uid sent as userid.
            jsonObject.put("user_id", publicUserId);

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            logged.remove("token");
            Log.w(TAG, "Sending requestProfilesFollowers message to server: " + logged.toString());
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowers message from server: " + response);

                        if (validateServerMessage(response, "requestProfilesFollowers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    int total_pages = result.getInt("total_pages");
                                    int total_results = result.getInt("total_results");
                                    if (result.has("profiles") && !result.isNull("profiles")) {
                                        JSONArray resultRaw = result.getJSONArray("profiles");
                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(resultRaw.toString(), ProfileItem[].class)));
                                        // The paged flag follows pageNumber the same way as in
                                        // requestProfilesAroundMe.
                                        EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, total_pages, total_results, (short) 2));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get followings list
     */
    public void requestProfilesFollowings(final int pageNumber, String publicUserId) {

        try {

            // Add path to array
            List<String> path = new ArrayList<>();
            path.add("API/profiles/GetFollowings");

            // Build json object
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("user_id", publicUserId);

            // Log the request without the session token
            JSONObject logged = new JSONObject(jsonObject.toString());
            logged.remove("token");
            Log.w(TAG, "Sending requestProfilesFollowings message to server: " + logged.toString());
            // Version name of the app
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonObject.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(path), jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestProfilesFollowings message from server: " + response);

                        if (validateServerMessage(response, "requestProfilesFollowings", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject result = response.getJSONObject("data");
                                    int total_pages = result.getInt("total_pages");
                                    int total_results = result.getInt("total_results");
                                    if (result.has("profiles") && !result.isNull("profiles")) {
                                        JSONArray resultRaw = result.getJSONArray("profiles");
                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(resultRaw.toString(), ProfileItem[].class)));
                                        EventBus.getDefault().post(new Profiles(profiles, (pageNumber > 0), false, total_pages, total_results, (short) 2));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds JSON POST bodies with the session token, user id and app version, and queues them through
     * mRestDataManager. Results come back only as events on the default EventBus, so callers must
     * subscribe to the matching event type to get them.
     */

    public void requestProfilesBlocked(final int pageNumber) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/profiles/GetBlockedProfiles");

            JSONObject data = new JSONObject();
            // Request creation time in epoch milliseconds, separate from any timestamp argument a
            // method carries.
            data.put("ts", System.currentTimeMillis());
            // When no session is stored, empty token and user id strings are sent rather than
            // skipping the request.
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("page_number", pageNumber);


            Log.w(TAG, "Sending requestProfilesBlocked message to server");

            try {
                // If the version lookup fails, only mobile_version is left out and the request is
                // still sent.
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // method 1 is POST
            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // A null response is dropped without an event.
                    if (response != null) {

                        Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

                        // Profiles are parsed and posted only when validation passes. Otherwise
                        // the listener does nothing further.
                        if (validateServerMessage(response, "requestProfilesBlocked", true)) {

                            try {

                                // When the response has no data object, nothing is posted at all.
                                // Only a missing or null profiles array produces the empty-list
                                // event.
                                if (response.has("data") && !response.isNull("data")) {

                                    JSONObject object = response.getJSONObject("data");

                                    // getInt throws if either total is missing or not numeric. The
                                    // catch below then swallows it and no event is posted, so the
                                    // screen gets no update for this page.
                                    int totalPages = object.getInt("total_pages");
                                    int totalResults = object.getInt("total_results");

                                    if (object.has("profiles") && !object.isNull("profiles")) {

                                        JSONArray array = object.getJSONArray("profiles");

                                        List<ProfileItem> profiles = new ArrayList<>();
                                        // Copying into an ArrayList gives subscribers a list they
                                        // can grow or shrink, for example when appending the next
                                        // page.
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, totalPages, totalResults, (short) 2));
                                    } else {
                                        // The empty case always passes true for the second flag
                                        // and zero totals, whatever page was asked for.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


	public void requestProfileListFirstTime(final int pageNumber) {


		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetFirstTimeSuggestions");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("include_fb_friends", true);
			data.put("page_number", pageNumber);


			Log.w(TAG, "Sending requestProfileListFirstTime message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

						if (validateServerMessage(response, "requestProfileListFirstTime", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileExtended> profiles = new ArrayList<>();
										// Arrays.asList returns a fixed-size list backed by the
										// array, so a subscriber that adds or removes items gets
										// UnsupportedOperationException. requestProfilesBlocked
										// copies into an ArrayList instead.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileExtended[].class));

										// Totals are not read from this response, so both are
										// always zero.
										EventBus.getDefault().post(new ProfileExtendedList(profiles, pageNumber > 0, false, 0, 0, (short) 11));
									} else {
										EventBus.getDefault().post(new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 11));
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public void requestProfileTagSuggestions(String feedId, String prefix, final int pageNumber, final int pageSize) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/Profiles/GetProfilesTagSuggestions");

            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("feed_id", feedId);
            data.put("prefix", prefix);
            data.put("page_number", pageNumber);
            data.put("page_size", pageSize);

            try {
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");

            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);

                        if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {

                            try {

                                if (response.has("data") && !response.isNull("data")) {

                                    JSONObject object = response.getJSONObject("data");

                                    if (object.has("profiles") && !object.isNull("profiles")) {

                                        JSONArray array = object.getJSONArray("profiles");

                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                        // Tag suggestions, suggested profiles and Facebook friends
                                        // all post Profiles with code 11, so a subscriber cannot
                                        // tell them apart by that code alone. Here the fourth
                                        // argument is pageSize.
                                        EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, pageSize, 0, (short) 11));
                                        // A second event carries the raw profiles array as JSON
                                        // text, for subscribers to SystemEvent code 45 that read
                                        // it without the parsed list.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, array.toString()));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
                                        // An empty JSONArray serialises as "[]", so code 45
                                        // subscribers always get a parseable array, even when the
                                        // server sends no profiles.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestProfilesSuggested(final int pageNumber) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetSuggestedProfiles");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("page_number", pageNumber);


			Log.w(TAG, "Sending requestProfilesSuggested message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);

						if (validateServerMessage(response, "requestProfilesSuggested", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										// Fixed-size list from Arrays.asList; subscribers must not
										// add or remove items.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

										// The page number fills the fourth argument here, where
										// requestProfilesBlocked passes total pages.
										EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, pageNumber, 0, (short) 11));
									} else {
										// Unlike the other calls, the empty case keeps the
										// caller's page flag and page number rather than forcing
										// true and zero.
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), pageNumber > 0, false, pageNumber, 0, (short) 11));
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void requestProfilesFacebookFriends() {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/GetFacebookFriends");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));


			Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);

						if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										// Fixed-size list from Arrays.asList; subscribers must not
										// add or remove items.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

										// This call has no paging: a non-empty result passes false
										// and an empty one passes true.
										EventBus.getDefault().post(new Profiles(profiles, false, false, 0, 0, (short) 11));
									} else {
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	public void requestProfilesViewers(String latestCheckInTime, Location location) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/GetProfileViewers");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			// The caller's check-in time goes under "timestamp", apart from "ts", which is the
			// request build time.
			data.put("timestamp", latestCheckInTime);

			//Gps location
			JSONObject gps_location = new JSONObject();

			if (location != null) {
				gps_location.put("latitude", location.getLatitude());
				gps_location.put("longitude", location.getLongitude());
			} else {
				// Without a live fix, the stored preference strings are sent, so latitude and
				// longitude go out as strings here but as numbers above. If nothing is stored,
				// both are empty strings.
				gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
				gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gps_location);

			Log.w(TAG, "Sending requestProfilesViewers message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesViewers message from server: " + response);

						if (validateServerMessage(response, "requestProfilesViewers", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

										// The second flag is always true for viewers, with or
										// without profiles.
										EventBus.getDefault().post(new Profiles(profiles, true, false, 0, 0, (short) 15));
									} else {
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 15));
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public void requestToggleProfileTrace(String userId, int status) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/Profiles/ToggleTraceStatus");

            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("user_id", userId);
            data.put("status", status);

            Log.w(TAG, "Sending requestToggleProfileTrace message to server");

            try {
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);

                        // The return value is not used. This listener posts no event, so callers
                        // learn nothing through EventBus about the toggle.
                        validateServerMessage(response, "requestToggleProfileTrace", true);

                    }

                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public void requestRemoveProfileSuggested(String userId) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/RemoveSuggestedProfile");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("user_id", userId);

			Log.w(TAG, "Sending requestRemoveProfileSuggested message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);

						// The return value is not used and no event is posted for this call.
						validateServerMessage(response, "requestRemoveProfileSuggested", true);

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void requestProfileAlbum(String userId, String albumName) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetAlbumPictures");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("user_id", userId);
			data.put("album", albumName);

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileAlbum message from server: " + response);

						if (validateServerMessage(response, "requestProfileAlbum", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									// The whole data object is mapped onto Album, so its field
									// names must match the Album model.
									Album album = gson.fromJson(object.toString(), Album.class);

									// Posted as a bare Album, so any subscriber to Album receives
									// it no matter which user or album was asked for.
									EventBus.getDefault().post(album);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void requestProfileMini(String publicUserId, Location location) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetMiniProfile");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("public_user_id", publicUserId);

			//Gps location
			JSONObject gps_location = new JSONObject();

			if (location != null) {
				gps_location.put("latitude", location.getLatitude());
				gps_location.put("longitude", location.getLongitude());
			} else {
				// Same fallback as requestProfilesViewers: stored strings, or empty strings if
				// none, in place of numeric coordinates.
				gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
				gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gps_location);

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileMini message from server: " + response);

						if (validateServerMessage(response, "requestProfileMini", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									// The data object maps onto a single ProfileExtended and is
									// posted as one. requestProfileListFirstTime posts a
									// ProfileExtendedList instead.
									ProfileExtended profile = gson.fromJson(object.toString(), ProfileExtended.class);

									EventBus.getDefault().post(profile);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Profile
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void requestProfileExtended( String publicUserId, String externalKey, Location location ) {
		// Posts the parsed ProfileExtended on the EventBus. Nothing is posted when validation
		// returns false, when the response is null, or when "data" is absent or null.
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/GetFullDetails");

			JSONObject jsonObject = new JSONObject();
			// The timestamp is taken when the body is built, not when the queued request is sent.
			jsonObject.put("ts", System.currentTimeMillis());
			// Missing session values fall back to empty strings, so the request is still queued
			// without a token or uid.
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", publicUserId);
			jsonObject.put( "external_key", externalKey );
			JSONObject jsonLocation = new JSONObject();
			// With a fix the coordinates are sent as numbers. Without one the stored preference
			// strings are sent instead, or empty strings when none were stored.
			if( location != null ) {
				jsonLocation.put("latitude", location.getLatitude());
				jsonLocation.put("longitude", location.getLongitude());
			} else {
				jsonLocation.put("latitude", mPreferenceManager.getString("latitude", "") );
				jsonLocation.put("longitude", mPreferenceManager.getString("longitude", "") );
			}
			jsonObject.put("gps_location", jsonLocation);

			// A failed version lookup only drops "mobile_version"; the request is still sent.
			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.e( TAG, "sending requestProfileExtended" );
			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileExtended message from server: " + jsonResponse);
								// The profile is read and posted only when validateServerMessage
								// returns true.
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileExtended", true);
								if( errorOccurred ) {
									try {
										if( jsonResponse.has( "data" ) && !jsonResponse.isNull("data") ) {
											JSONObject data = jsonResponse.getJSONObject("data");
											// A parse failure here is caught below, and no event
											// is posted.
											ProfileExtended profileExtended = gson.fromJson(data.toString(), ProfileExtended.class);
											EventBus.getDefault().post(profileExtended);
										}
									} catch( Exception e ) {
										e.printStackTrace();
									}
								}
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts SystemEvent 38 when validation returns true and 39 otherwise, including for a null
	 * response. Nothing is posted if building the body throws.
	 */
	public void requestUpdateProfileExtended( final ProfileExtended user ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/UpdateProfile");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// org.json removes a key whose value is put as null, so null object fields among these
			// are left out of the body.
			jsonObject.put("nick_name", user.getNickname() );
			if( user.getCountryCode() != null )
				jsonObject.put("country", user.getCountryCode() );
			if( user.getState() != null )
				jsonObject.put("state", user.getState() );
			// A city id of "-1" is left out, the same as a null one.
			if( user.getCityId() != null && !user.getCityId().equals("-1") )
				jsonObject.put("city_id", user.getCityId() );
			jsonObject.put("team_id", user.getTeamId() );
			jsonObject.put("birthdate", user.getBirthdayDate() );
			jsonObject.put("about", user.getAbout() );
			jsonObject.put( "email_text", user.getEmail() );
			jsonObject.put( "first_name", user.getFirstName() );
			jsonObject.put( "last_name", user.getLastName() );
			jsonObject.put( "height", user.getHeight() );

			// A negative gender leaves the key out.
			if( user.getGender() >= 0 )
				jsonObject.put( "gender", user.getGender() );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestUpdateProfileExtended", true);
								if( errorOccurred ) {
									// Returning here keeps event 39 below from also being posted.
									EventBus.getDefault().post( new SystemEvent( (short) 38 ) );
									return;
								}
							}

							EventBus.getDefault().post( new SystemEvent( (short) 39 ) );
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The response is only validated; no event is posted for success or failure.
	 */
	public void requestDeleteProfileImage( ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/DeleteProfileImage");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestDeleteProfileImage message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestDeleteProfileImage", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like requestDeleteProfileImage, this posts no event after validation.
	 */
	public void requestUpdateProfileName( final String name ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/UpdateProfileNickname");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("nick_name", name );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileName message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestUpdateProfileName", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the push, sound and vibrate preferences for the given notification type and forwards
	 * their combined code. Types without a case keep all three true and send 1.
	 */
	public void requestUpdateProfileSettings( int notificationType ) {
		int notificationSetting = 1;

		boolean pushEnabled = true;
		boolean soundEnabled = true;
		boolean vibrateEnabled = true;

		// Each case reads its own preference keys. All of them default to true, so unset
		// preferences send 1.
		switch( notificationType ) {
			case 2:
				pushEnabled = mPreferenceManager.getBoolean("notifications_messages", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_messages_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
				break;
			case 9:
				pushEnabled = mPreferenceManager.getBoolean("notifications_message_requests", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
				break;
			case 3:
				pushEnabled = mPreferenceManager.getBoolean("notifications_comments", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_comments_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
				break;
			case 4:
				pushEnabled = mPreferenceManager.getBoolean("notifications_followers", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_followers_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
				break;
			case 8:
				pushEnabled = mPreferenceManager.getBoolean("notifications_share", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_share_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
				break;
			case 7:
				pushEnabled = mPreferenceManager.getBoolean("notifications_tag", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_tags_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
				break;

			case 6:
				pushEnabled = mPreferenceManager.getBoolean("notifications_system", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_system_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
				break;
			case 11:
				pushEnabled = mPreferenceManager.getBoolean("notifications_groups", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
				break;
			case 14:
				pushEnabled = mPreferenceManager.getBoolean("notifications_events", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_events_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
				break;
			case 12:
				pushEnabled = mPreferenceManager.getBoolean("notifications_birthday", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
				break;
		}

		// Encode the push/sound/vibrate combination as one setting value; other combinations stay 1
		if( pushEnabled && soundEnabled && vibrateEnabled )
			notificationSetting = 1;
		else if( pushEnabled && soundEnabled && !vibrateEnabled )
			notificationSetting = 2;
		else if( pushEnabled && !soundEnabled && vibrateEnabled )
			notificationSetting = 3;
		else if( pushEnabled && !soundEnabled && !vibrateEnabled )
			notificationSetting = 4;
		else if( !pushEnabled && !soundEnabled && !vibrateEnabled )
			notificationSetting = 5;

		// Example: push on, sound off and vibrate on sends 3. Push off with vibrate still on falls
		// through to 1.
		requestUpdateProfileSettings(notificationType, notificationSetting);
	}

	/**
	 * Sends one notification setting for a type and posts no event after validation.
	 */
	public void requestUpdateProfileSettings( final int notificationType, int notificationSetting ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/SetProfileSettings");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("type", notificationType );
			// Type 1 sends a boolean value, the others send the setting code
			if( notificationType == 1 ) {
				// Example: type 1 with setting 5 sends false, and with setting 1 sends true.
				jsonObject.put( "val", notificationSetting == 1 );
			} else
				jsonObject.put( "val", notificationSetting );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestUpdateProfileSettings", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows without a feed classification. The null route leaves "feed_classification" out of
	 * the body.
	 */
	public void requestProfileFollow( final String uid, final int source ) {
		requestProfileFollow(uid, source, null);
	}

	/**
	 * On a true validation result, records change code 1 for uid. It then posts either the parsed
	 * profile (when source > 0) or SystemEvent 30 carrying uid, and sets "first_follow". A false
	 * result, or an exception while building the body, posts SystemEvent 31.
	 */
	public void requestProfileFollow( final String uid, final int source, String route ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/AddToFavorites");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("user_id_favorite", uid );
			jsonObject.put("source", source );
			jsonObject.put("feed_classification", route );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileFollow message from server: " + jsonResponse);

								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileFollow", true);
								if( errorOccurred ) {
									addProfileChange( uid, 1 );
									// Only a positive source parses "data". Zero or a negative
									// source posts event 30 with the uid instead, even when data
									// is present.
									if( source > 0 ) {
										try {
											if( jsonResponse.has( "data" ) && !jsonResponse.isNull("data") ) {
												JSONObject data = jsonResponse.getJSONObject("data");
												ProfileExtended profileExtended = gson.fromJson(data.toString(), ProfileExtended.class);
												EventBus.getDefault().post(profileExtended);
											}
										} catch( Exception e ) {
											e.printStackTrace();
										}
									} else
										EventBus.getDefault().post( new SystemEvent( (short) 30, uid )  );

									// Set on every true validation result, whichever event was
									// posted above.
									mPreferenceManager.setBoolean( "first_follow", true );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 31 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			// The failure event is posted here so subscribers get a result even when the request
			// is never queued.
			EventBus.getDefault().post( new SystemEvent( (short) 31 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 2, stores uid as the removed profile, then posts 32.
	 * Otherwise it posts 33, also when the body cannot be built.
	 */
	public void requestProfileUnFollow( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/RemoveFromFavorites");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("user_id_favorite", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUnFollow message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileUnFollow", true);
								if( errorOccurred ) {
									addProfileChange( uid, 2 );
									// These preferences are written before event 32 is posted, so
									// a subscriber that runs during the post can already read
									// them.
									mPreferenceManager.setBoolean( "profile_removed", true );
									mPreferenceManager.setString( "profile_removed_uid", uid );
									EventBus.getDefault().post( new SystemEvent( (short) 32 ) );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 33 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 33 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 3, posts 34 and stores uid as the removed profile.
	 * Otherwise it posts 35, also when the body cannot be built.
	 */
	public void requestProfileBlock( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/BlockUser");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileBlock message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileBlock", true);
								if( errorOccurred ) {
									addProfileChange( uid, 3 );
									// Event 34 is posted before the removed-profile preferences
									// below are written. A subscriber that runs during the post
									// still sees the earlier values.
									EventBus.getDefault().post( new SystemEvent( (short) 34 ) );
									mPreferenceManager.setBoolean( "profile_removed", true );
									mPreferenceManager.setString( "profile_removed_uid", uid );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 35 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 35 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 4 and posts 36. Otherwise it posts 37. No
	 * preferences are written.
	 */
	public void requestProfileUnBlock( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/UnBlockUser");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUnBlock message from server: " + jsonResponse);

								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileUnBlock", true);
								if( errorOccurred ) {
									addProfileChange( uid, 4 );
									EventBus.getDefault().post( new SystemEvent( (short) 36 )  );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 37 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 37 )  );
			e.printStackTrace();
		}
	}

	/**
	 * Posts event 9 on true validation, and 10 on false or when the body cannot be built.
	 */
	public void requestProfileFreeze( String text, int reason ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/FreezeProfile");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// Null or empty text is sent as an empty string.
			jsonObject.put("text", TextUtils.isEmpty(text) ? "" : text);
			jsonObject.put("reason", reason);

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileFreeze message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileFreeze", true);
								if( errorOccurred ) {
									EventBus.getDefault().post( new SystemEvent( (short) 9 ) );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 10 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 10 ) );
			e.printStackTrace();
		}
	}

	/**
	 * Posts event 11 on true validation, and 12 on false or when the body cannot be built.
	 */
	public void requestProfileDelete( String text, int reason ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/DeleteAccount");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("text", TextUtils.isEmpty(text) ? "" : text);
			jsonObject.put("reason", reason);

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileDelete message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileDelete", true);
								if( errorOccurred ) {
									EventBus.getDefault().post( new SystemEvent( (short) 11 )  );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 12 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 12 )  );
			e.printStackTrace();
		}
	}

	/**
	 * Sends the given location. No event is posted, and the response is only logged.
	 */
	public void requestProfileUpdateLocation( Location location ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add( "API/MobileAPI/UpdateDeviceLocation2" );

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			String token = mPreferenceManager.getString("session_token", "");
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// With no session token the method returns before queueing anything. "userid" is
			// already set at this point, but the body is discarded.
			if( TextUtils.isEmpty( token ) )
				return;

			jsonObject.put("token", token );
			jsonObject.put("public_user_id", mPreferenceManager.getString("uid", "") );
			// A null location throws here. The outer catch swallows it, and no request is sent.
			jsonObject.put( "location_lat", location.getLatitude() );
			jsonObject.put( "location_long", location.getLongitude() );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL( methodList ), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUpdateLocation message from server: " + jsonResponse);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /*
     * Wraps the app's REST endpoints. Each public request method builds a JSON body, queues a POST
     * through mRestDataManager and reports results as EventBus posts instead of return values. Every
     * method catches its own exceptions, so callers never see a failure thrown. They only see that no
     * event (or a failure event) arrives.
     */

    /**
     * Asks for the invite image for one social network. socialNetwork is final because the
     * response listener captures it and sends it back with the result.
     */
    public void requestInviteImage(final int socialNetwork) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/profiles/GetInviteImage");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("social_network", socialNetwork);

            // Reading the app version has its own try so that a missing package entry only drops
            // "mobile_version". The request is still sent without it. The same pattern repeats in
            // every method below.
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Volley method 1 is POST. Transport errors go to the shared errorListener, so the
            // listener below only runs for a response that actually arrived.
            JsonObjectRequest requestProfileListFirstTime = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);
                                if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // Code 121 carries both the network id and the "data"
                                            // string, so a subscriber can match the image to the
                                            // network it asked for. No event is posted when "data"
                                            // is absent or null.
                                            EventBus.getDefault().post(new SystemEvent((short) 121, socialNetwork, response.getString("data")));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestProfileListFirstTime, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a bug report. Subscribers get 62 on a validated reply and 63 on a rejected reply or a
     * local failure.
     */
    public void requestReportBug(String text, int reason, int frequency, String logText) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/ReportBug");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // A null or empty text is sent as "" so the "txt" key is always present. With
            // org.json, putting a null value removes the key instead.
            params.put("txt", TextUtils.isEmpty(text) ? "" : text);
            params.put("reason", reason);
            params.put("frequency", frequency);
            // logText is not normalised. A null here leaves "log_txt" out of the body.
            params.put("log_txt", logText);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest reportBugJsonObjectRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestReportBug message from server: " + response);
                                if (validateServerMessage(response, "requestProfileFreeze", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 62));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 63));
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(reportBugJsonObjectRequest, false);

        } catch (Exception e) {
            // This posts the same failure code as a rejected reply, so the UI has one failure path
            // whether the request was never queued or the server refused it.
            EventBus.getDefault().post(new SystemEvent((short) 63));
            e.printStackTrace();
        }
    }

    /**
     * Sends a contact message. It reports 64 on a validated reply and 65 on a rejected reply or a
     * local failure, mirroring the bug report codes.
     */
    public void requestContactUs(String message, int type) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/ContactUs");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // As in the bug report, an empty or null message is sent as "" rather than dropped.
            params.put("message", TextUtils.isEmpty(message) ? "" : message);
            params.put("type", type);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest contactUsJsonObjectRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestContactUs message from server: " + response);
                        if (validateServerMessage(response, "requestContactUs", false)) {
                            EventBus.getDefault().post(new SystemEvent((short) 64));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 65));
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(contactUsJsonObjectRequest, false);

        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 65));
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget feedback. The response is only logged and no event is posted in either case,
     * so the UI cannot wait on a result here.
     */
    public void requestSendFeedback(String message, int type) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/SendFeedback");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("message", TextUtils.isEmpty(message) ? "" : message);
            params.put("type", type);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest sendFeedbackJsonObjectRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendFeedback message from server: " + response);
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(sendFeedbackJsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the registration city list. Unlike the other calls it sends no token or user id, so
     * it can run before a session exists.
     */
    public void requestCities(String countryCode, String state, int status) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/core/GetRegistrationCityList");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("status", status);
            // country_code and state are added only when non-empty, so an empty argument means the
            // key is absent, not sent as "".
            if (!TextUtils.isEmpty(countryCode)) {
                params.put("country_code", countryCode);
            }
            if (!TextUtils.isEmpty(state)) {
                // Lower-casing uses the device's default locale, so the text sent can depend on
                // the device language. For example, an upper-case "I" becomes a dotless "ı" under
                // a Turkish locale.
                params.put("state", state.toLowerCase(Locale.getDefault()));
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest citiesJsonObjectRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCities message from server: " + response);
                                if (validateServerMessage(response, "requestCities", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray responseArray = response.getJSONArray("data");
                                            // Arrays.asList is fixed-size. Copying into a
                                            // LinkedList lets subscribers add or remove cities
                                            // without an UnsupportedOperationException.
                                            List<City> cities = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), City[].class)));
                                            // EventBus dispatches by runtime class and generics
                                            // are erased, so this List<City> reaches the same
                                            // List/LinkedList subscribers as the conversation and
                                            // group request lists. Subscribers must check element
                                            // types themselves.
                                            EventBus.getDefault().post(cities);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(citiesJsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of chat conversations. pageNumber is final so the listener can stamp it onto
     * the result.
     */
    public void requestChatConversations(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/Conversations/GetChatConversations");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            // With no live fix, the last stored coordinates are sent as strings, and as "" when
            // none are stored. So latitude and longitude are JSON numbers in one branch and
            // strings in the other. A NaN or infinite coordinate makes JSONObject.put throw, and
            // the outer catch then skips the request entirely.
            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest chatConversationsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestChatConversations message from server: " + response);
                                if (validateServerMessage(response, "requestChatConversations", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            // This parses with a fresh Gson instance rather than
                                            // the gson field used by the other methods.
                                            ChatConversations chatConversations = new Gson().fromJson(data.toString(), ChatConversations.class);
                                            // The page is set on the client side so subscribers
                                            // can tell which page this result is, for example to
                                            // replace page 1 or append page 3.
                                            chatConversations.setPage(pageNumber);
                                            // If the server omits the conversation list, the loop
                                            // below throws. The outer catch then swallows it and
                                            // nothing is posted for this page.
                                            List<ChatConversationItem> chatConversationItemList = chatConversations.getChatConversationList();
                                            // convert tag to readable for each object in conversationItems
                                            for (ChatConversationItem chatConversationItem : chatConversationItemList) {
                                                // Each item is converted in its own try, so one bad
                                                // item is logged and left as received instead of
                                                // dropping the whole page. The list is still posted.
                                                try {
                                                    convertToReadable(chatConversationItem.getConversationItem());
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + chatConversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            EventBus.getDefault().post(chatConversations);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(chatConversationsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches pending message requests. Unlike the paged calls, it narrows by an optional
     * timestamp instead of a page number.
     */
    public void requestConversationRequests(String timestamp, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Conversations/GetMessageRequests");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // The filter is always 0 from this client, and callers cannot choose another value.
            params.put("filter", 0);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            // The timestamp is sent only when non-empty. A null or "" argument leaves the key out.
            if (!TextUtils.isEmpty(timestamp)) {
                params.put("timestamp", timestamp);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestConversationRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequests message from server: " + response);
                                if (validateServerMessage(response, "requestConversationRequests", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray responseArray = response.getJSONArray("data");
                                            List<ConversationItem> conversationItems = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), ConversationItem[].class)));
                                            // convert tag to readable for each object in conversationItems
                                            for (ConversationItem conversationItem : conversationItems) {
                                                try {
                                                    convertToReadable(conversationItem);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + conversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            EventBus.getDefault().post(conversationItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestConversationRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of group join requests. It posts the list and then, when present, the pending
     * counter.
     */
    public void requestGroupJoinRequests(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/GroupConversations/GetGroupJoinRequests");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupJoinRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinRequests message from server: " + response);
                                if (validateServerMessage(response, "requestGroupJoinRequests", true)) {
                                    try {
                                        // Both "data" and "group_join_requests" must be present
                                        // and non-null. Otherwise the else branch posts an empty
                                        // list. If "data" is not an object, getJSONObject throws
                                        // and nothing is posted.
                                        if (response.has("data") && !response.isNull("data")
                                                && response.getJSONObject("data").has("group_join_requests") && !response.getJSONObject("data").isNull("group_join_requests")) {
                                            JSONObject data = response.getJSONObject("data");
                                            JSONArray responseArray = data.getJSONArray("group_join_requests");
                                            List<GroupRequest> groupRequests = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), GroupRequest[].class)));
                                            // convert tag to readable for each group in groupRequests
                                            for (GroupRequest groupRequest : groupRequests) {
                                                // Requests without a group are skipped by the
                                                // conversion but still kept in the posted list.
                                                if (groupRequest.getGroup() != null) {
                                                    try {
                                                        convertToReadable(groupRequest.getGroup());
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in requestGroupJoinRequests - " + groupRequest.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            // The list is posted before the counter, so a
                                            // subscriber reacting to the counter has already seen
                                            // the list.
                                            EventBus.getDefault().post(groupRequests);
                                            if (data.has("group_join_requests_counter") && !data.isNull("group_join_requests_counter")) {
                                                int groupRequestCounter = data.getInt("group_join_requests_counter");
                                                // The invitations call posts the same code 144, so
                                                // this event alone does not say which counter it
                                                // holds.
                                                EventBus.getDefault().post(new SystemEvent((short) 144, groupRequestCounter));
                                            }
                                        } else {
                                            // An empty list is posted so subscribers can clear a
                                            // stale list when the server returns nothing. A reply
                                            // that fails validation posts nothing, not even this.
                                            List<GroupRequest> groupRequests = new ArrayList<GroupRequest>();
                                            EventBus.getDefault().post(groupRequests);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupJoinRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the join requests, but it reads "group_invitations" and
     * "group_invitations_counter" from "data".
     */
    public void requestGroupInviteRequests(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/GroupConversations/GetGroupInvitations");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupInviteRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteRequests message from server: " + response);
                                if (validateServerMessage(response, "requestGroupInviteRequests", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")
                                                && response.getJSONObject("data").has("group_invitations") && !response.getJSONObject("data").isNull("group_invitations")) {
                                            JSONObject data = response.getJSONObject("data");
                                            JSONArray responseArray = data.getJSONArray("group_invitations");
                                            List<GroupRequest> groupRequests = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), GroupRequest[].class)));
                                            // convert tag to readable for each group in groupRequests
                                            for (GroupRequest groupRequest : groupRequests) {
                                                if (groupRequest.getGroup() != null) {
                                                    try {
                                                        convertToReadable(groupRequest.getGroup());
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in requestGroupInviteRequests - " + groupRequest.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(groupRequests);
                                            if (data.has("group_invitations_counter") && !data.isNull("group_invitations_counter")) {
                                                int feedUnseenItems = data.getInt("group_invitations_counter");
                                                EventBus.getDefault().post(new SystemEvent((short) 144, feedUnseenItems));
                                            }
                                        } else {
                                            List<GroupRequest> groupRequests = new ArrayList<GroupRequest>();
                                            EventBus.getDefault().post(groupRequests);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupInviteRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an action on a chat request for another user. The meaning of action values is decided
     * by the server.
     */
    public void requestConversationRequestAction(String publicId, int action) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/conversations/ChatRequestOperation");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("other_public_user_id", publicId);
            params.put("action", action);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest chatRequestOperationJsonRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestConversationRequestAction message from server: " + response);
                        // The validation result is not used, and no event is posted either way.
                        validateServerMessage(response, "requestConversationRequestAction", true);
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(chatRequestOperationJsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs an action on a group invitation. The group id is sent as "group_id" and the user as
     * "user_to_add".
     */
    public void requestGroupInviteAction(String publicId, int action, String publicIdToAdd) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/GroupInvitationOperation");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("group_id", publicId);
            params.put("user_to_add", publicIdToAdd);
            params.put("action", action);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupInviteActionJsonRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupInviteAction message from server: " + response);
                        if (validateServerMessage(response, "requestGroupInviteAction", true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                try {
                                    // org.json getInt also accepts numeric strings such as "1".
                                    // Non-numeric data throws, and no event is posted.
                                    int data = response.getInt("data");
                                    // Only a value of exactly 1 gives 142. Every other integer,
                                    // such as 0 or 2, gives 143.
                                    EventBus.getDefault().post(new SystemEvent(data == 1 ? (short) 142 : (short) 143));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupInviteActionJsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds the JSON POST requests for conversations and groups. Each sends the session token, the
     * uid and a millisecond timestamp, and reports the outcome as EventBus posts. Results come back as
     * SystemEvent codes or as model objects.
     */

    /**
     * Request Join group
     */
    public void requestGroupJoinAction(final String group_id, int action, final String user_to_add) {
        // A failure while building or queuing is only printed. The caller gets no event, so the UI
        // must not wait for one.
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/GroupRequestOperation");
            final JSONObject jsonRequest = new JSONObject();
            // Each request is stamped with the device clock in milliseconds, together with the
            // stored session token and uid. Without a stored value the preference read falls back
            // to an empty string.
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("user_to_add", user_to_add);
            jsonRequest.put("action", action);

            // This has its own try, so a missing package entry drops only mobile_version and the
            // request is still sent. The same pattern repeats in every request below.
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // In Volley, method 1 is POST. The JSON object is sent as the request body.
            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        // Called only for a parsed reply. Network and HTTP errors go to the shared
                        // errorListener instead, so the events below report server-side results
                        // only.
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);
                                if (validateServerMessage(response, "requestGroupJoinAction", true)) {
                                    // When "data" is absent or null after a valid reply, no event
                                    // is posted at all.
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            int data = response.getInt("data");
                                            // A data value of 1 maps to event 140 and any other
                                            // integer to 141. A value that cannot be read as an
                                            // int throws, and no event is posted.
                                            EventBus.getDefault().post(new SystemEvent((data == 1) ? (short) 140 : (short) 141));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                        }
                    },
                    errorListener
            );
            // Queuing is the last step, so a failure earlier in the method means nothing is sent.
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove user from Group
     */
    public void requestGroupMemberRemove(final String group_id, final String user_to_delete) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/RemoveUserFromGroup");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("user_to_delete", user_to_delete);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMemberRemove message from server: " + response);
                                // The validation result is not used. This request posts no event
                                // on either outcome, only what validateServerMessage itself does.
                                validateServerMessage(response, "requestGroupMemberRemove", true);
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the conversation with another user
     */
    public void requestConversationDelete(String box_type, final String other_public_user_id) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/conversations/DeleteConversation");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("other_public_user_id", other_public_user_id);
            // box_type is left out of the request when it is null or empty, not sent as an empty
            // value.
            if (!TextUtils.isEmpty(box_type)) {
                jsonRequest.put("box_type", box_type);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationDelete message from server: " + response);
                                if (validateServerMessage(response, "requestConversationDelete", true)) {
                                    // The success event carries the other user's public id, so
                                    // listeners can remove the matching conversation. The failure
                                    // event 23 carries nothing.
                                    EventBus.getDefault().post(new SystemEvent((short) 22, other_public_user_id));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 23));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark group/conversation last accessed time on server
     */
    public void requestConversationMarkLastRead(final String group_id, String last_read_time) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/UpdateConversationLastReadTime");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("last_read_time", last_read_time);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationMarkLastRead message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationMarkLastRead", false);
                                if (status) {
                                    // 24 is posted on success and 25 on a rejected reply. A
                                    // network error reaches only errorListener.
                                    EventBus.getDefault().post(new SystemEvent((short) 24));
                                } else {
                                    Log.w(TAG, "requestConversationMarkLastRead failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 25));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Heart or un-heart a conversation
     */
    public void requestConversationLike(String other_public_user_id, final boolean isLike) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/HeartConversation");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("other_public_user_id", other_public_user_id);
            jsonRequest.put("is_heart", isLike);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationLike message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationLike", false);
                                if (status) {
                                    // With a data object, event 26 or 27 is chosen by isLike and
                                    // carries that object as a JSON string. Without data the event
                                    // is 26 with no payload.
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            EventBus.getDefault().post(new SystemEvent(isLike ? (short) 26 : (short) 27, jsonObject.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 26));
                                    }
                                } else {
                                    Log.w(TAG, "requestConversationLike failed");
                                    // A rejected reply posts 28. Transport errors go to
                                    // errorListener and post nothing here.
                                    EventBus.getDefault().post(new SystemEvent((short) 28));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request chat messages for a specified user
     */
    public void requestConversationMessages(String other_public_user_id, String box_type, String timestamp, final boolean is_from_start, final boolean isPaged, Location current_location) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/GetConversationMessagesWithPaging");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("box_type", box_type);
            jsonRequest.put("other_public_user_id", other_public_user_id);

            JSONObject jsonLocation = new JSONObject();

            // With a live fix, latitude and longitude are sent as JSON numbers. Otherwise the
            // stored preference values are sent as JSON strings, which may be empty when nothing
            // was saved.
            if (current_location != null) {
                jsonLocation.put("latitude", current_location.getLatitude());
                jsonLocation.put("longitude", current_location.getLongitude());
            } else {
                jsonLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jsonRequest.put("gps_location", jsonLocation);
            // timestamp and is_from_start are sent together or not at all. With a null or empty
            // timestamp the request carries neither field.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonRequest.put("timestamp", timestamp);
                jsonRequest.put("is_from_start", is_from_start);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationMessages message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationMessages", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            // isPaged is set on the parsed object after Gson,
                                            // because it is a client-side flag and not part of the
                                            // server payload.
                                            ConversationMessages messages = gson.fromJson(jsonObject.toString(), ConversationMessages.class);

                                            // Special case for identifying pagination in list
                                            messages.setIsPaged(isPaged);

                                            // Fix unsupported emojis
                                            String[] bundleArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            // The emoji list is loaded into a set once per reply,
                                            // so each message check below is a constant-time
                                            // lookup instead of an array scan.
                                            Set<String> unicodes = new HashSet<>(Arrays.asList(bundleArray));
                                            for (ConversationMessage key : messages.getMessages()) {
                                                // This try covers one message, so a conversion
                                                // failure is logged and the loop goes on with the
                                                // next message instead of dropping the page.
                                                try {
                                                    // Convert tags in the chat message to readable text
                                                    convertToReadable(key);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + key.toString());
                                                    e.printStackTrace();
                                                }

                                                // This check sits outside the per-message try, so an
                                                // exception here ends handling of the whole response
                                                // and no ConversationMessages event is posted.
                                                if (key.getType().equals("emoji")) {
                                                    // A message stays an emoji only if its text matches
                                                    // at least one entry of emoji_array exactly. Any
                                                    // other text, including a near match, fails the
                                                    // test.
                                                    Set<String> temp = new HashSet<>(Arrays.asList(key.getText()));
                                                    temp.retainAll(unicodes);
                                                    // No match means this device has no supported
                                                    // rendering. The message becomes type "unknown" and
                                                    // shows the localized placeholder title instead of
                                                    // its text.
                                                    if (temp.size() <= 0) {
                                                        key.setType("unknown");
                                                        key.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            // The parsed ConversationMessages object itself is
                                            // posted, not a SystemEvent. Listeners subscribe by
                                            // that type, and isPaged tells them whether this is a
                                            // further page.
                                            EventBus.getDefault().post(messages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request Group messages
     */
    public void requestGroupMessages(String group_id, String timestamp, final boolean is_from_start, final boolean isPaged) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/GetGroupMessages");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            // Here timestamp is sent as given, and is_from_start is not part of this request.
            jsonRequest.put("timestamp", timestamp);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMessages message from server: " + response);
                                boolean status = validateServerMessage(response, "requestGroupMessages", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            ConversationMessages groupMessages = gson.fromJson(jsonObject.toString(), ConversationMessages.class);
                                            groupMessages.setIsPaged(isPaged);

                                            // Fix unsupported emojis
                                            String[] bundleArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            Set<String> unicodes = new HashSet<>(Arrays.asList(bundleArray));
                                            // The uid is read once for the whole page. A message
                                            // counts as mine only when its user id equals this
                                            // stored uid exactly.
                                            String uid = mPreferenceManager.getString("uid", "");
                                            // Group replies read their list from getGroupMessages,
                                            // not getMessages as the one-to-one conversation reply
                                            // does.
                                            for (ConversationMessage key : groupMessages.getGroupMessages()) {
                                                try {
                                                    // Convert tags in the chat message to readable text
                                                    convertToReadable(key);
                                                    // This is inside the same try and after
                                                    // convertToReadable, so if the conversion throws,
                                                    // the mine flag is never set for that message.
                                                    key.setMine(key.getUserId().equals(uid));
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + key.toString());
                                                    e.printStackTrace();
                                                }

                                                if (key.getType().equals("emoji")) {
                                                    Set<String> temp = new HashSet<>(Arrays.asList(key.getText()));
                                                    temp.retainAll(unicodes);
                                                    if (temp.size() <= 0) {
                                                        key.setType("unknown");
                                                        key.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(groupMessages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request send message
     */
    public void requestSendMessage(String to_public_user_id, String text) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/conversations/SendMessage");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("to_public_user_id", to_public_user_id);
            jsonRequest.put("text", text);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    Log.i(TAG, "Received requestSendMessage message from server: " + response);
                                    boolean status = validateServerMessage(response, "requestSendMessage", true);
                                    if (status) {
                                        // getJSONObject throws when "data" is missing or not an
                                        // object. The catch below then reports a failed send with
                                        // event 21.
                                        JSONObject jsonObject = response.getJSONObject("data");
                                        // Event 20 carries the server message_id, so the sender
                                        // can match the reply to its pending message.
                                        EventBus.getDefault().post(new SystemEvent((short) 20, jsonObject.getString("message_id")));
                                    } else {
                                        // Status is false, but also check if error data is also returned
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            EventBus.getDefault().post(new SystemEvent((short) 21, response.getInt("data")));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            // A failure while building or queuing the request still posts 21, so the sender is not
            // left waiting for a result.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }

    /**
     * Request send fast message
     */

    public void requestSendFastMessage(String to_public_user_id, String text) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/FastReply");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("to_public_user_id", to_public_user_id);
            jsonRequest.put("text", text);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    Log.i(TAG, "Received requestSendFastMessage message from server: " + response);
                                    boolean status = validateServerMessage(response, "requestSendFastMessage", true);
                                    if (status) {
                                        // Unlike requestSendMessage, success posts event 20 with
                                        // no message id.
                                        EventBus.getDefault().post(new SystemEvent((short) 20));
                                    } else {
                                        // Status is false, but also check if error data is also returned
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            // Both branches post the same plain event 21. Any
                                            // integer error code in "data" is not passed on.
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }

    /**
     * Search the followers list for group invitations
     */
    public void requestGroupCreateFollowList(final String prefix, String group_id, final int page_number, final boolean isPaged) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/SearchInInvitationsFollowersList");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("prefix", prefix);
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("page_number", page_number);

            // The outgoing search parameters are logged before the version is added, so the log
            // shows every field except mobile_version.
            Log.w(TAG, "Sending requestGroupCreateFollowList message to server: prefix=" + prefix
                    + ", group_id=" + group_id + ", page_number=" + page_number);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupCreateFollowList message from server: " + response);
                                boolean status = validateServerMessage(response, "requestGroupCreateFollowList", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            if (jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
                                                JSONArray jsonArray = jsonObject.getJSONArray("profiles");
                                                List<ProfileItem> profiles = new ArrayList<>();
                                                // Arrays.asList returns a fixed-size list backed by
                                                // the parsed array, so adding to or removing from
                                                // profiles later throws.
                                                profiles = Arrays.asList(gson.fromJson(jsonArray.toString(), ProfileItem[].class));
                                                // Both branches post a Profiles with tag 12, so a
                                                // single listener handles both the filled and the
                                                // empty case.
                                                Profiles followProfiles = new Profiles(profiles, isPaged, false, 0, 0, (short) 12);
                                                // available_counter defaults to 0 when the server
                                                // omits it.
                                                followProfiles.setAvailableCounter(jsonObject.optInt("available_counter", 0));
                                                EventBus.getDefault().post(followProfiles);
                                            } else {
                                                // A reply without profiles still posts an empty page
                                                // with the same tag 12, so the list can clear or
                                                // stop paging. Its available counter is not set. A
                                                // reply with no "data" at all posts nothing.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), isPaged, false, 0, 0, (short) 12));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Sends the group conversation requests to the server and reports each outcome by posting on the
     * EventBus. Callers get no return value, so subscribers must handle both the success and the
     * failure events each method posts.
     */

    /**
     * Posts a search of the invitation followers list for a group. Results arrive as a Profiles
     * event on the bus. A null location falls back to the stored coordinates.
     */
    public void requestGroupMemberListForInvite(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                // The stored coordinates are sent as strings, not doubles. They are empty strings
                // if none were ever saved, so the server can receive either type.
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                // Only a missing package or a JSON error is caught here, and then the request goes
                // out without mobile_version. A null mContext throws a NullPointerException
                // instead, which the outer catch handles by dropping the whole request.
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            // The token is removed from the copy, not from jsonObject, so the request body still
            // carries it. Removing it from jsonObject would send the request without the token.
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMemberListForInvite message to server: " + logObject.toString());

            // method 1 is POST
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null response posts no event, so subscribers get no signal at all.
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMemberListForInvite message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMemberListForInvite", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // getInt throws if either count is missing or not numeric. The
                                    // catch below then swallows it and nothing is posted.
                                    int total_pages = dataObject.getInt("total_pages");
                                    int total_results = dataObject.getInt("total_results");
                                    if (dataObject.has("profiles") && !dataObject.isNull("profiles")) {
                                        JSONArray profileArray = dataObject.getJSONArray("profiles");
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        // Arrays.asList returns a fixed-size list backed by the
                                        // parsed array. Subscribers that call add or remove on the
                                        // posted list get UnsupportedOperationException.
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, total_pages, total_results, (short) 12));
                                    } else {
                                        // A data object without profiles posts an empty list with
                                        // zero pages and results. A missing data object posts
                                        // nothing.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks GetGroupMembers for a group and posts the result as a Profiles event. Here data is
     * expected to be a JSON array, not an object.
     */
    public void requestGroupMemberList(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupMembers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMemberList message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMemberList message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMemberList", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // If data is an object rather than an array, this throws and
                                    // nothing is posted.
                                    JSONArray profileArray = response.getJSONArray("data");
                                    List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                    profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                    // The whole list counts as one page, and the total equals the
                                    // list size. For example, 7 profiles gives 1 page and 7
                                    // results.
                                    EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, profileItemArrayList.size(), (short) 12));
                                } else {
                                    // Unlike the invite search, a missing or null data still posts
                                    // an empty result here.
                                    EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a group with the given followers. On success the created group is posted as a
     * GroupItem. On an invalid response, or data without a group, event 131 is posted.
     */
    public void requestGroupCreate(String name, String description, HashSet<String> selected_follower_ids, String post_description, int creation_type) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/CreateGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            // Android's JSONObject.put removes the key when the value is null, so a null name or
            // description is left out of the body rather than sent as null.
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            // A HashSet has no defined order, so the server receives the user ids in arbitrary
            // order. Duplicates cannot occur.
            jsonObject.put("users", new JSONArray(selected_follower_ids));
            // post_description is sent only when non-null.
            if (post_description != null) {
                jsonObject.put("post_description", post_description);
            }
            jsonObject.put("creation_type", creation_type);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupCreate message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupCreate message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupCreate", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject.has("group") && !dataObject.isNull("group")) {
                                        JSONObject group = dataObject.getJSONObject("group");
                                        // Gson maps the group JSON onto GroupItem by field name.
                                        // Keys the class lacks are dropped.
                                        EventBus.getDefault().post(gson.fromJson(group.toString(), GroupItem.class));
                                    } else {
                                        // When the message is valid but data is missing, or
                                        // parsing throws, neither event is posted.
                                        EventBus.getDefault().post(new SystemEvent((short) 131));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 131));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits a group's name, description and media. The outcome is posted as event 134 or 135.
     */
    public void requestGroupEdit(String name, String description, String group_id, String media_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/EditGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            jsonObject.put("group_id", group_id);
            // A null media_id removes the key, so the server sees no media_id at all.
            jsonObject.put("media_id", media_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupEdit message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupEdit message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupEdit", true);
                        if (isNotError) {
                            try {
                                // Only a data value of true, or the string "true", counts as
                                // success. A missing value, false, or any other type falls to 135.
                                if (response.optBoolean("data", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 134));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 135));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 135));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a group's image. Only a validated response posts event 147. An invalid response posts
     * nothing.
     */
    public void requestSetGroupImage(String group_id, String group_image) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/SetGroupImage");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("media_id", group_image);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestSetGroupImage message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSetGroupImage message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestSetGroupImage", true);
                        if (isNotError) {
                            EventBus.getDefault().post(new SystemEvent((short) 147));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a group media item. The response is only validated, and no event is posted whether
     * it succeeds or fails.
     */
    public void requestGroupDeleteMedia(String group_id, String media_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/DeleteGroupMedia");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("media_id", media_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupDeleteMedia message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupDeleteMedia message from server: " + response);
                        validateServerMessage(response, "requestGroupDeleteMedia", true);
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given users to a group. A rejected message posts event 137. For a valid one, the
     * outcome depends on data.result.
     */
    public void requestAddGroupMembers(String group_id, HashSet<String> selected_member_ids) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/AddUsersToGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("users", new JSONArray(selected_member_ids));
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestAddGroupMembers message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAddGroupMembers message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestAddGroupMembers", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // A missing result is read as 0 and posts the failure event
                                    // 137.
                                    int result = dataObject.optInt("result", 0);
                                    if (result == 0) {
                                        EventBus.getDefault().post(new SystemEvent((short) 137));
                                    } else if (result == 1 || result == 2) {
                                        // count is read from the top-level response, not from
                                        // data, and defaults to 2 when absent.
                                        EventBus.getDefault().post(new SystemEvent((short) 136, response.optInt("count", 2)));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 137));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the invitation post for a group. Event 132 is posted when the message validates and
     * 133 when it does not, regardless of data.
     */
    public void requestGroupPostCreate(String group_id, String description) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/CreateGroupInvitationPost");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("description", description);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupPostCreate message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupPostCreate message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupPostCreate", true);
                        if (isNotError) {
                            EventBus.getDefault().post(new SystemEvent((short) 132));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 133));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's details. A valid response with data posts a ChatConversationItem. Every
     * other outcome posts event 131.
     */
    public void requestGroupInfo(String group_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupInfo");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupInfo message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupInfo message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupInfo", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    EventBus.getDefault().post(gson.fromJson(dataObject.toString(), ChatConversationItem.class));
                                    // This return skips the fallback failure event below. Without
                                    // it, both the item and event 131 would be posted for one
                                    // success.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // reached on any failure: invalid message, missing data or parse error
                        EventBus.getDefault().post(new SystemEvent((short) 131));
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the same GetGroupMembers endpoint as requestGroupMemberList, but reports fixed paging
     * values instead of the list size.
     */
    public void requestGroupMembers(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupMembers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMembers message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMembers message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMembers", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray profileArray = response.getJSONArray("data");
                                    List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                    profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                    // The totals are always 1 page and 50 results, whatever the
                                    // array length. For example, 3 members still report 50.
                                    EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 12));
                                } else {
                                    EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's members and pending users. Each list that is present posts its own
     * Profiles event: 13 for members and 14 for pendings.
     */
    public void requestGroupParticipants(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupParticipants");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupParticipants message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupParticipants message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupParticipants", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Members are posted before pendings. If both are absent, or
                                    // data is missing, no event is posted.
                                    if (dataObject.has("members") && !dataObject.isNull("members")) {
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        JSONArray profileArray = dataObject.getJSONArray("members");
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        // If parsing members throws, the catch also skips the
                                        // pendings event.
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 13));
                                    }
                                    if (dataObject.has("pendings") && !dataObject.isNull("pendings")) {
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        JSONArray profileArray = dataObject.getJSONArray("pendings");
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 14));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

 /*
  * Every request here is a POST with a JSON body that starts with ts (send time in milliseconds),
  * token and userid. Token and userid are read from preferences at call time, and an empty string
  * is sent when either is unset. Results never come back as return values. They are posted on the
  * default EventBus as typed events, and failed requests go to the shared errorListener.
  */

    // ---------------------------------------------------------------------------------------------

 public void requestGroupMedias(String groupId, String timestamp) {
        // Any exception while building the body or queueing the request is caught below. In that
        // case the request is not sent and no event is posted. ts is the send time, while
        // timestamp is the caller's own value passed through unchanged.
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/GetGroupMedias");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // The timestamp
            jsonParams.put("timestamp", timestamp);
            // Add current version
            try {
                // The version lookup has its own try. A failure only leaves mobile_version out of
                // the body, and the request is still sent.
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMedias message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    // A null response is dropped without posting anything, so subscribers must not
                    // wait on it.
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupMedias message from server: " + jsonResponse);
                        // An event is posted only when validateServerMessage accepts the response.
                        // A rejected message posts nothing from this listener.
                        if (validateServerMessage(jsonResponse, "requestGroupMedias", true)) {
                            try {
                                // has() alone is not enough, because data may be present as JSON
                                // null. getJSONObject would throw on that, so the isNull check
                                // keeps it out.
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    if (jsonData.has("group_medias") && !jsonData.isNull("group_medias")) {
                                        // The group medias array
                                        JSONArray generatedMediasArray = jsonData.getJSONArray("group_medias");
                                        // convert JSONArray to List
                                        List<GroupMedia> generatedMedias = Arrays.asList(gson.fromJson(
                                                generatedMediasArray.toString(), GroupMedia[].class));
                                        // Subscribers receive this by its List type. The list is
                                        // fixed-size because it comes from Arrays.asList, so
                                        // adding or removing entries throws.
                                        EventBus.getDefault().post(generatedMedias);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            // Only failures before queueing land here. Network errors are handled by
            // errorListener.
            e.printStackTrace();
        }
    }

    /**
     * A non-null response always posts exactly one GroupJoinAnswer. It carries the data value when
     * the message validates and has data, and 0 otherwise. A null response posts nothing. A
     * network error goes only to errorListener, so subscribers get no answer from this method in
     * that case.
     */
    public void requestGroupJoin(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/JoinGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupJoinAction message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupJoinAction", true)) {
                            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                // optInt falls back to 0 when data is not a number, so a malformed
                                // value reads the same as a failure. A numeric string is still
                                // converted.
                                EventBus.getDefault().post(new GroupJoinAnswer(groupId, jsonResponse.optInt("data", 0)));
                                // Returning here keeps the fallback answer of 0 below from being
                                // posted a second time.
                                return;
                            }
                        }
                        EventBus.getDefault().post(new GroupJoinAnswer(groupId, 0));
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building or queueing the request still answers with 0, so a
            // subscriber waiting on this group hears back.
            EventBus.getDefault().post(new GroupJoinAnswer(groupId, 0));
        }
    }

    /**
     * The response is only validated and logged. No event is posted on either success or failure,
     * so the caller must track the mute state itself.
     */
    public void requestGroupMuteToggle(String groupId, boolean sendPushNotification) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/ToggleMuteGroupNotifications");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // send this group push notifications
            jsonParams.put("send_push_notification", sendPushNotification);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMuteToggle message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupMuteToggle message from server: " + jsonResponse);
                        // The result of validation is not used.
                        validateServerMessage(jsonResponse, "requestGroupMuteToggle", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGroupClose(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/CloseGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupClose message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupClose message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupClose", true)) {
                            // Only success is signalled. A rejected close posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short) 78));
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGroupLeave(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/LeaveGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupLeave message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupLeave message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupLeave", true)) {
                           // Only success is signalled. A rejected leave posts nothing.
                           EventBus.getDefault().post(new SystemEvent((short) 76));
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole data object maps to one UpdateItem. If data is missing or null, nothing is posted.
     */
    public void requestUpdates() {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Core/PullUpdates");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestUpdates message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestUpdates", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // A data field that does not fit UpdateItem throws, and the
                                    // catch below drops the event.
                                    UpdateItem updateItem = gson.fromJson(jsonData.toString(), UpdateItem.class);
                                    EventBus.getDefault().post(updateItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * timestamp is the caller's paging value and is sent only when non-empty. getMore controls
     * both the paged flag and whether profile viewers are handled.
     */
    public void requestNotifications(String timestamp, boolean getMore) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Notifications/GetNotifications");

            // Build the post parameter body
            final JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // A null or empty timestamp leaves the key out of the body entirely, rather than
            // sending an empty string.
            if (!TextUtils.isEmpty(timestamp)) {
                // Add timestamp
                jsonParams.put("timestamp", timestamp);
            }
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestNotifications message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestNotifications", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // A response without notifications skips this event but still
                                    // reaches the profile-viewer block below.
                                    if(jsonData.has("notifications") && !jsonData.isNull("notifications")) {
                                        JSONArray notificationsArray = jsonData.getJSONArray("notifications");
                                        LinkedList<NotificationItem> result = new LinkedList<>();
                                        // convert JSONArray to List
                                        result = new LinkedList<>(Arrays.asList(gson.fromJson(notificationsArray.toString(), NotificationItem[].class)));
                                        // Each item is converted on its own. An item that throws
                                        // is logged and kept in the list as Gson parsed it. The
                                        // rest are still converted, and the whole list is posted.
                                        for (NotificationItem notification : result) {
                                            try {
                                                convertToReadable(notification);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Error converting notification item - " + notification.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                        Notifications notifications = new Notifications(result);
                                        // Carries getMore through to subscribers, so a follow-up
                                        // page can be told apart from a first load.
                                        notifications.setIsPaged(getMore);
                                        EventBus.getDefault().post(notifications);
                                    }
                                    // Profile viewers are read and posted only on a first load. A
                                    // getMore page never posts a Profiles event, even if the
                                    // server includes profile_viewers.
                                    if(!getMore) {
                                        if (jsonData.has("profile_viewers") && !jsonData.isNull("profile_viewers")) {
                                            JSONArray profileViewers = jsonData.getJSONArray("profile_viewers");
                                            LinkedList<ProfileItem> result = new LinkedList<>();
                                            // convert JSONArray to ProfileItems array
                                            result = new LinkedList<>(Arrays.asList(gson.fromJson(profileViewers.toString(), ProfileItem[].class)));
                                           // getInt throws if total_profile_views is missing or
                                           // not a number. The catch below then drops the Profiles
                                           // event, but the Notifications event has already been
                                           // posted by then. This holds as long as the
                                           // notifications block stays above this one.
                                           Profiles profiles = new Profiles(result, false, false, 0, jsonData.getInt("total_profile_views"), (short) 15);
                                           EventBus.getDefault().post(profiles);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The date is sent as given, with no formatting or check. Nothing is posted back to
     * subscribers.
     */
    public void requestMarkNotificationsRead(String date) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Notifications/MarkNotificationAsRead");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add date
            jsonParams.put("date", date);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestMarkNotificationsRead message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestMarkNotificationsRead", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The impression is recorded server-side only. The response is validated and logged, and no
     * event is posted.
     */
    public void requestAdserverImpression(String ad_id) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/AdServer/Imp");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add ad id
            jsonParams.put("ad_id", ad_id);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestAdserverImpression message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestAdserverImpression", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The click is recorded server-side only. The response is validated and logged, and no event
     * is posted.
     */
    public void requestAdserverClick(String ad_id) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/AdServer/Clk");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add ad id
            jsonParams.put("ad_id", ad_id);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestAdserverClick message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestAdserverClick", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pageNumber and pageSize are passed through without range checks. Results arrive wrapped in a
     * Moments event.
     */
    public void requestHashtagSearch(String prefix, int pageNumber, int pageSize) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/SearchHashtags");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // prefix
            jsonParams.put("prefix", prefix);
            // page number
            jsonParams.put("page_number", pageNumber);
            // page size
            jsonParams.put("page_size", pageSize);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagSearch", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    // Here data must be a JSON array. If it is an object,
                                    // getJSONArray throws, the catch logs it, and no Moments event
                                    // is posted.
                                    JSONArray jsonData = jsonResponse.getJSONArray("data");
                                    // convert JSONArray to List
                                    Moments hashtags = new Moments(new LinkedList<>(Arrays.asList(
                                            gson.fromJson(jsonData.toString(), HashtagItem[].class))));
                                    EventBus.getDefault().post(hashtags);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole data object maps to one HashtagLists event. If data is missing or null, nothing is
     * posted.
     */
    public void requestHashtagList() {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/GetHashtagsList");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagSearch", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // convert JSONObject to Object
                                    HashtagLists myHashtagsList = gson.fromJson(jsonData.toString(), HashtagLists.class);
                                    EventBus.getDefault().post(myHashtagsList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success this posts one HashtagItem, or SystemEvent 75 when data is missing. A rejected
     * message posts nothing.
     */
    public void requestHashtagDetails(String hashtag) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/GetHashtagDetails");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // hashtag
            jsonParams.put("hashtag", hashtag);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagDetails", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // convert JSONObject to Object
                                    HashtagItem selectedTagItem = gson.fromJson(jsonData.toString(), HashtagItem.class);
                                    EventBus.getDefault().post(selectedTagItem);
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 75));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position argument is never sent to the server. It only travels into the TagRemove event,
     * next to content_type and the server's data string, so a subscriber can find the item to
     * update. content_type is both sent and echoed back.
     */
    public void requestRemoveMyTag(String content_id, int position, int content_type) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Core/RemoveUserTag");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // content_id
            jsonParams.put("content_id", content_id);
            jsonParams.put("content_type", content_type);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagDetails", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    // getString reads data as text. If data is absent, the has
                                    // check above prevents the call.
                                    EventBus.getDefault().post(new TagRemove(content_type, position, jsonResponse.getString("data")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Builds server requests for search, standings, scores, schedules, team statistics
     * and live streaming, and posts the parsed results on the event bus.
     */

    //region Search
    public void requestSearchProfiles(String q, final int pageNum, Location location) {
        // Posts one SearchResults holding the profile matches for page pageNum. Nothing is posted
        // if validation fails, if "data" is missing or null, or if parsing fails.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchProfiles");

            final JSONObject body = new JSONObject();
            // Milliseconds since the epoch, fixed when the body is built, not when the request is
            // finally sent.
            body.put("ts", System.currentTimeMillis());
            // With no stored session, the empty default is sent as the token; the request still
            // goes out.
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // A null q removes the key, because JSONObject.put with a null value removes the
            // mapping. The body then has no "search_text" at all.
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            // Without a fix, the last stored coordinates are sent as strings, for example "12.5".
            // A live Location sends them as JSON numbers, for example 12.5, so the server gets
            // either type under the same keys.
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            // A failed version lookup is only logged. The request is still sent, without
            // "mobile_version".
            try {
                // mContext is static and shared by every instance. If it is null, this throws
                // NullPointerException, which the inner catch does not cover, so the outer catch
                // drops the whole request.
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchProfiles message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchProfiles message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchProfiles", true)) {
                            try {
                                // A missing or null "data" ends the listener silently. Subscribers
                                // get no empty result for this page.
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    // An empty "data" array still posts a SearchResults, with zero
                                    // profiles. The list from Arrays.asList is fixed-size, so add
                                    // or remove on it throws.
                                    List<ProfileItem> profileItems = Arrays.asList(gson.fromJson(dataRaw.toString(), ProfileItem[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addProfiles(profileItems);
                                    // pageNum is final so this listener can read it. It lets
                                    // subscribers tell which page a result belongs to when several
                                    // are in flight.
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSearchHashtags(String q, final int pageNum, Location location) {
        // Builds the same body as requestSearchProfiles, including the location fallback. The
        // result is a SearchResults filled through addMoments with hashtag items.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchMoments");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchHashtags message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchHashtags message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchHashtags", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    // Fixed-size list, as in requestSearchProfiles. An empty array
                                    // still posts a SearchResults with no moments.
                                    List<HashtagItem> moments = Arrays.asList(gson.fromJson(dataRaw.toString(), HashtagItem[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addMoments(moments);
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSearchGroups(String q, final int pageNum, Location location) {
        // Builds the same body as requestSearchProfiles, including the location fallback. The
        // result is a SearchResults filled through addGroups.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchGroups");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchGroups message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchGroups message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchGroups", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    List<GroupSuggestion> groups = Arrays.asList(gson.fromJson(dataRaw.toString(), GroupSuggestion[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addGroups(groups);
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Matches
    public void requestStandings() {
        // The body carries only the session fields and the app version. Standings has no filter
        // parameters.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetStandings");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStandings message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStandings message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchGroups", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // "data" must be a JSON object here. An array throws, the
                                    // catch below takes it, and no Standings is posted.
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Standings standings = gson.fromJson(dataRaw.toString(), Standings.class);
                                    EventBus.getDefault().post(standings);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBallByBall() {
        // No match key is sent. The body carries only the session fields and the app version.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetMatchBallByBall");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestBallByBall message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestBallByBall message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestBallByBall", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    BallByBall ballbyball = gson.fromJson(dataRaw.toString(), BallByBall.class);
                                    EventBus.getDefault().post(ballbyball);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestScoreboard(String match_key) {
        // Posts one Scoreboard for the match named by match_key.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetMatchScoreBoard");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // A null match_key removes "key" from the body, as with put on any null value.
            body.put("key", match_key);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestScoreboard message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestScoreboard message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSchedule", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // A non-object "data" throws and is caught, so no Scoreboard
                                    // is posted.
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Scoreboard scoreboard = gson.fromJson(dataRaw.toString(), Scoreboard.class);
                                    EventBus.getDefault().post(scoreboard);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSchedule() {
        // Posts one Matches built from the "data" object. Nothing is posted if it is missing, null
        // or not an object.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetSeasonSchedule");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSchedule message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSchedule message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSchedule", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Matches matches = gson.fromJson(dataRaw.toString(), Matches.class);
                                    EventBus.getDefault().post(matches);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeamStats() {
        // Posts one TeamStats built from the "data" object. Nothing is posted if it is missing,
        // null or not an object.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetTeamStats");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestTeamStats message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestTeamStats message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestTeamStats", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    TeamStats teamStats = gson.fromJson(dataRaw.toString(), TeamStats.class);
                                    EventBus.getDefault().post(teamStats);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Live

    public void requestStreamStart(String desc, int agora_id, boolean premium, boolean cohost) {
        // On a usable reply this posts a StreamItem, otherwise the failure SystemEvent. Transport
        // errors go to errorListener and never reach this listener, so neither event is posted for
        // them.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/StartStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("description", desc);
            // Sent as JSON booleans.
            body.put("is_premium", premium);
            body.put("is_cohost_enabled", cohost);
            // The id is not put as a raw int. It goes through getUnsignedInt first, so the body
            // carries whatever that returns.
            body.put("user_agora_id", getUnsignedInt(agora_id));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamStart message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamStart message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamStart", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    StreamItem stream = gson.fromJson(dataRaw.toString(), StreamItem.class);
                                    EventBus.getDefault().post(stream);
                                    // Returning here keeps the failure event below from also being
                                    // posted. A null message, a failed validation, a missing or
                                    // null "data" or a parse exception all fall through to it, so
                                    // each response that reaches this listener yields exactly one
                                    // event.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream start failed
                    EventBus.getDefault().post(new SystemEvent((short) 401));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStreamView(String channelId, String feedId) {
        // On a usable reply this posts a StreamItem, otherwise the failure SystemEvent. Either id
        // may be omitted from the body; the server decides which one it needs.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/ViewStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            // An empty or null id, or the literal text "null" in any letter case, is left out of
            // the body. The server then sees no "channel_id" key rather than the string "null".
            if(!TextUtils.isEmpty(channelId) && !channelId.equalsIgnoreCase("null"))
                body.put("channel_id", channelId);

            // Same rule as for channelId: empty, null or the text "null" leaves "feed_id" out.
            if(!TextUtils.isEmpty(feedId) && !feedId.equalsIgnoreCase("null"))
                body.put("feed_id", feedId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamView message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamView message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamView", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    StreamItem stream = gson.fromJson(dataRaw.toString(), StreamItem.class);
                                    EventBus.getDefault().post(stream);
                                    // As in requestStreamStart, returning skips the failure event
                                    // below.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream view failed
                    EventBus.getDefault().post(new SystemEvent((short) 405));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStreamJoin(String channelId, String feedId, int stream_id) {
        // Posts only SystemEvents: one for a usable reply and one for anything else reaching this
        // listener. No stream data is handed to subscribers.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/JoinStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // The same conversion is applied as for the id in requestStreamStart, through
            // getUnsignedInt.
            body.put("user_stream_id", getUnsignedInt(stream_id));

            if(!TextUtils.isEmpty(channelId) && !channelId.equalsIgnoreCase("null"))
                body.put("channel_id", channelId);

            if(!TextUtils.isEmpty(feedId) && !feedId.equalsIgnoreCase("null"))
                body.put("feed_id", feedId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamJoin message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamJoin message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamJoin", true)) {
                            try {
                                // The payload is not used. Success depends only on "data" being
                                // present, non-null and a JSON object.
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // throws if "data" is not an object
                                    serverMessage.getJSONObject("data");

                                    // stream join succeeded
                                    EventBus.getDefault().post(new SystemEvent((short) 402));
                                    // Returning here prevents the failure event below from
                                    // following the success event.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream join failed
                    EventBus.getDefault().post(new SystemEvent((short) 403));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    /*
     * Every server call here reports its result by posting on the default EventBus instead of
     * returning it, so callers must subscribe to the posted event type to see the outcome.
     */

    /**
     * Asks the server to end a stream. The outcome arrives as SystemEvent 406 when the response
     * has a non-null "data" object, and as 407 on every other path through the listener.
     */
    public void requestStreamEnd(String channel_id, String feed_id, boolean force_close) {
        try {
            final List<String> path = new ArrayList<>();
            path.add("api/Live/EndStream");
            JSONObject parameters = new JSONObject();
            // The timestamp is in milliseconds. Session values missing from preferences go out as
            // empty strings; they do not stop the request.
            parameters.put("ts", System.currentTimeMillis());
            parameters.put("token", mPreferenceManager.getString("session_token", ""));
            parameters.put("userid", mPreferenceManager.getString("uid", ""));
            parameters.put("force_close", force_close);
            // An empty id, or the literal text "null" in any letter case, leaves the key out of
            // the body entirely instead of sending it.
            if (!TextUtils.isEmpty(channel_id) && !channel_id.equalsIgnoreCase("null")) {
                parameters.put("channel_id", channel_id);
            }
            if (!TextUtils.isEmpty(feed_id) && !feed_id.equalsIgnoreCase("null")) {
                parameters.put("feed_id", feed_id);
            }
            // The version lookup has its own catch, so a failure there only drops "mobile_version"
            // and the request is still sent.
            try {
                parameters.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestStreamEnd message to server");
            // In Volley, method 1 is POST, so the parameters travel as the JSON body.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(path), parameters, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null response, a response that fails validation, or a missing or JSON-null
                    // "data" all fall through to the 407 post below.
                    if (response != null) {
                        Log.i(TAG, "Received requestStreamEnd message from server: " + response);
                        if (validateServerMessage(response, "requestStreamEnd", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // The value is not kept. The call throws when "data" is not a
                                    // JSON object, so a scalar or array there lands in the catch
                                    // and ends as 407.
                                    response.getJSONObject("data");
                                    EventBus.getDefault().post(new SystemEvent((short) 406));
                                    // Returning here is what keeps 406 and 407 from both being
                                    // posted for one response.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 407));
                }
            }, errorListener), false);
        } catch (Exception e) {
            // If building the request fails before it is queued, nothing is sent and no event is
            // posted, so a subscriber waiting on 406 or 407 hears nothing.
            e.printStackTrace();
        }
    }

    /**
     * The short is widened to int and no group id is passed. For types 7 and 8 this means
     * "group_id" ends up absent from the body, because org.json removes a key that is put with a
     * null value.
     */
    public void requestUploadMetadata(short type) {
        requestUploadMetadata(type, null);
    }

    /**
     * Requests upload metadata for the given type. On success the parsed UploadMetadata object
     * itself is posted; on failure SystemEvent 191 is posted.
     */
    public void requestUploadMetadata(final int type, String group_id) {
        try {
            final List<String> path = new ArrayList<>();
            path.add("api/Upload/GetUploadMetadata");
            JSONObject parameters = new JSONObject();
            parameters.put("ts", System.currentTimeMillis());
            parameters.put("token", mPreferenceManager.getString("session_token", ""));
            parameters.put("userid", mPreferenceManager.getString("uid", ""));
            parameters.put("type", type);
            // "group_id" goes into the body only for types 7 and 8. For any other type the
            // argument is ignored, even when it is not null.
            if (type == 8 || type == 7) {
                parameters.put("group_id", group_id);
            }
            // Same isolated version lookup as in requestStreamEnd: a failure omits
            // "mobile_version" but does not cancel the request.
            try {
                parameters.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestUploadMetadata message to server");
            // Method 1 is POST in Volley.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(path), parameters, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUploadMetadata message from server: " + response);
                        if (validateServerMessage(response, "requestUploadMetadata", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject object = response.getJSONObject("data");
                                    // Gson fills the object from the text of "data"; a body that
                                    // does not match UploadMetadata throws and is caught below.
                                    UploadMetadata metadata = gson.fromJson(object.toString(), UploadMetadata.class);
                                    // Sets the requested type on the parsed object, so the posted
                                    // event carries the type this call asked for, whatever "data"
                                    // contained.
                                    metadata.setType(type);
                                    EventBus.getDefault().post(metadata);
                                    // Returning here is what keeps the trailing 191 from being
                                    // posted after a successful parse.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new SystemEvent((short) 191));
                            }
                        }
                    }
                    // Reached for a null response, a failed validation, or a missing or JSON-null
                    // "data".
                    EventBus.getDefault().post(new SystemEvent((short) 191));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike requestStreamEnd, a failure while building this request still posts 191, so
            // subscribers always hear back.
            EventBus.getDefault().post(new SystemEvent((short) 191));
        }
    }

    // Each setting level: 1 all on, 2 sound only, 3 vibrate only, 4 visible only, 5 all off.
    private void handleNotifSettings(JSONObject data) throws JSONException {
        // A missing "enable_sound" turns sound effects off; it does not keep the stored value.
        mPreferenceManager.setBoolean("soundfx_enabled", data.optBoolean("enable_sound", false));
        // Each category below maps one server level to three stored flags: enabled, sound and
        // vibrate. For example, level 3 stores true, false, true. A level outside 1 to 5 matches
        // no case and leaves that category's stored flags as they were.
        int options = 1;
        if (data.has("notify_messages")) {
            // getInt throws JSONException for a non-numeric or JSON-null value. The exception
            // leaves the method, so categories already written keep their new values and the later
            // ones are not touched.
            options = data.getInt("notify_messages");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_messages", false);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            }
        }
        options = 1;
        // Groups, like messages and message requests, default to level 1 when the key is absent.
        if (data.has("groups")) {
            options = data.getInt("groups");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_groups", true);
                // The sound key for groups is spelled "notifications_mgroups_sound", unlike its
                // two siblings. Readers of this flag must use that exact key.
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_groups", false);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            }
        }
        options = 1;
        if (data.has("notify_messages_requests")) {
            options = data.getInt("notify_messages_requests");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_message_requests", false);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            }
        }
        // Comments, followers, loves, tag user and share default to level 3 (on, vibrate only)
        // when absent. Messages, groups, message requests, system, events and birthday default to
        // level 1.
        options = 3;
        if (data.has("notify_comments")) {
            options = data.getInt("notify_comments");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_comments", false);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            }
        }
        options = 3;
        if (data.has("notify_followers")) {
            options = data.getInt("notify_followers");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_followers", false);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            }
        }
        options = 3;
        // The server key "notify_loves" is stored under the "notifications_licks" keys, so the two
        // names must stay paired.
        if (data.has("notify_loves")) {
            options = data.getInt("notify_loves");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_licks", false);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            }
        }
        options = 1;
        if (data.has("notify_system")) {
            options = data.getInt("notify_system");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_system", false);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            }
        }
        options = 3;
        if (data.has("notify_tag_user")) {
            options = data.getInt("notify_tag_user");
        }
        switch (options) {
            case 1: {
                // The enabled key here is the singular "notifications_tag", while the sound and
                // vibrate keys use "notifications_tags". Readers must match each spelling exactly.
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_tag", false);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            }
        }
        options = 3;
        if (data.has("notify_share")) {
            options = data.getInt("notify_share");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_share", false);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            }
        }
        // The events and birthday categories read keys without the "notify_" prefix used by most
        // of the others.
        options = 1;
        if (data.has("events")) {
            options = data.getInt("events");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_events", false);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            }
        }
        options = 1;
        if (data.has("birthday")) {
            options = data.getInt("birthday");
        }
        switch (options) {
            case 1: {
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            }
            case 2: {
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            }
            case 3: {
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            }
            case 4: {
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            }
            case 5: {
                mPreferenceManager.setBoolean("notifications_birthday", false);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            }
        }
        // Autoplay is stored as the raw integer with no range check, and defaults to 0 when
        // absent.
        options = 0;
        if (data.has("auto_play")) {
            options = data.getInt("auto_play");
        }
        mPreferenceManager.setInt("posts_settings_autoplay_video", options);
        // Like autoplay, "trace_status" is stored unchecked, and defaults to 1 when absent.
        options = 1;
        if (data.has("trace_status")) {
            options = data.getInt("trace_status");
        }
        mPreferenceManager.setInt("profile_track_enabled", options);
    }

    /*
     * Rewrites embedded user-link markup in feed items, comments, conversations and notifications
     * into readable nicknames.
     */

    /**
     * Converts the item's description, each of its comments and the shared item's description. It
     * then recurses into related comments and related shares. A null item is a no-op.
     */
    public void convertToReadable(FeedItem mFeedItem) {
        if (mFeedItem == null) {
            return;
        }

        // The reluctant group stops at the first closing marker, so two links in one text give two
        // matches instead of one spanning both.
        Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

        final String description = mFeedItem.getDescription();
        Matcher matcher = publishTagsPattern.matcher(description);
        // The stored links keep offsets into the original marked-up text, not into the readable
        // text written back below.
        List<UserLink> userLinks = new ArrayList<>();
        while (matcher.find()) {
            // Only the inner text is split into UserLink fields. start() and end() cover the whole
            // markup, including both markers, so the markers disappear on replacement.
            String[] userData = matcher.group(1).split("\u2063");
            UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

            userLinks.add(userLink);
        }

        //set links to item
        mFeedItem.setUserLinks(userLinks);

        //replace into description
        StringBuffer stringBuffer = new StringBuffer(description);
        // Match offsets index the original text, but each replacement changes the buffer length.
        // This running delta (nickname length minus markup length, summed so far) maps those
        // offsets onto the current buffer. Example: markup at 5..17 replaced by "bob" gives a
        // delta of -9, so markup found at 20..30 is replaced at 11..21.
        int additionalCountToEndIndex = 0;

        // find() resumes after the previous match, so links arrive in ascending, non-overlapping
        // order. The single running delta only works in that order; sorting or filtering the list
        // first would misplace every later replacement.
        for (UserLink userLink : userLinks) {
            String nickname = userLink.getNickname();

            // The end index is exclusive, as is Matcher.end(), so exactly the matched markup is
            // replaced.
            stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

            int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
            // This is positive when the nickname is shorter than the markup, which makes the delta
            // more negative.
            int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
            additionalCountToEndIndex -= diffBetweenStartEndNick;
        }

        mFeedItem.setDescription(stringBuffer.toString());

        if (mFeedItem.getComments() != null && mFeedItem.getComments().size() > 0) {
            for (Comment comment : mFeedItem.getComments()) {
                final String descriptionComment = comment.getDescription();
                Matcher matcherComment = publishTagsPattern.matcher(descriptionComment);
                List<UserLink> userLinkComments = new ArrayList<>();
                while (matcherComment.find()) {
                    String[] userData = matcherComment.group(1).split("\u2063");
                    UserLink userLink = new UserLink(userData, matcherComment.start(), matcherComment.end());

                    userLinkComments.add(userLink);
                }

                //set links to item
                comment.setUserLinks(userLinkComments);

                //replace into description
                StringBuffer stringBufferComment = new StringBuffer(descriptionComment);
                int additionalCountToEndIndexComment = 0;

                for (UserLink userLink : userLinkComments) {
                    String nickname = userLink.getNickname();

                    stringBufferComment.replace(userLink.getStartIndex() + additionalCountToEndIndexComment, userLink.getEndIndex() + additionalCountToEndIndexComment, nickname);

                    int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                    int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                    additionalCountToEndIndexComment -= diffBetweenStartEndNick;
                }

                comment.setDescription(stringBufferComment.toString());
            }
        }

        // Only the shared item's description is converted here; its comments and related data are
        // left untouched.
        if (mFeedItem.getSharedFeedItem() != null) {
            final String description3 = mFeedItem.getSharedFeedItem().getDescription();
            Matcher matcher3 = publishTagsPattern.matcher(description3);
            List<UserLink> userLinks3 = new ArrayList<>();
            while (matcher3.find()) {
                String[] userData = matcher3.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher3.start(), matcher3.end());

                userLinks3.add(userLink);
            }

            //set links to item
            mFeedItem.getSharedFeedItem().setUserLinks(userLinks3);

            //replace into description
            StringBuffer stringBuffer3 = new StringBuffer(description3);
            int additionalCountToEndIndex3 = 0;

            for (UserLink userLink : userLinks3) {
                String nickname = userLink.getNickname();

                stringBuffer3.replace(userLink.getStartIndex() + additionalCountToEndIndex3, userLink.getEndIndex() + additionalCountToEndIndex3, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex3 -= diffBetweenStartEndNick;
            }

            mFeedItem.getSharedFeedItem().setDescription(stringBuffer3.toString());
        }

        // Related shares go back through this method, so their own comments, shared items and
        // related data are converted too.
        if (mFeedItem.getRelatedData() != null) {
            if (mFeedItem.getRelatedData().getRelatedComments() != null && mFeedItem.getRelatedData().getRelatedComments().size() > 0) {
                for (Comment comment : mFeedItem.getRelatedData().getRelatedComments()) {
                    convertToReadable(comment);
                }
            }
            if (mFeedItem.getRelatedData().getRelatedShares() != null && mFeedItem.getRelatedData().getRelatedShares().size() > 0) {
                for (FeedItem innerFeedItem : mFeedItem.getRelatedData().getRelatedShares()) {
                    convertToReadable(innerFeedItem);
                }
            }
        }
    }

    /**
     * Same conversion for a single comment's description; null is ignored.
     */
    public void convertToReadable(Comment mComment) {
        if (mComment != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = mComment.getDescription();
            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            mComment.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            mComment.setDescription(stringBuffer.toString());
        }
    }

    /**
     * Converts the message text. Location messages also get coordinates and an address parsed from
     * the raw text before link conversion.
     */
    public void convertToReadable(ConversationMessage conversationMessage) {
        if (conversationMessage != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = conversationMessage.getText();

            // Location text is pipe-separated: latitude, longitude, and an optional third field
            // used as the address, which is empty when absent.
            if (conversationMessage.getType().equals("location")) {
                try {
                    final String lattitude = description.split("\\|")[0];
                    final String longitude = description.split("\\|")[1];
                    final String fullAddress = (description.split("\\|").length >= 3) ? description.split("\\|")[2] : "";


                    conversationMessage.setLatitude(Double.parseDouble(lattitude));
                    conversationMessage.setLongitude(Double.parseDouble(longitude));
                    conversationMessage.setAddress(fullAddress);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            conversationMessage.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            conversationMessage.setText(stringBuffer.toString());
        }
    }

    /**
     * Converts the last message. An empty message yields no links and is written back unchanged.
     */
    public void convertToReadable(ConversationItem conversationItem) {
        if (conversationItem != null) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = conversationItem.getLastMessage();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            conversationItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            conversationItem.setLastMessage(stringBuffer.toString());
        }
    }

    /**
     * A null or empty last message is skipped, so the item's existing links and text stay as they
     * were.
     */
    public void convertToReadable(GroupItem groupItem) {
        if (groupItem != null && !TextUtils.isEmpty(groupItem.getLastMessage())) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = groupItem.getLastMessage();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            groupItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            groupItem.setLastMessage(stringBuffer.toString());
        }
    }

    /**
     * A null or empty content is skipped, so the item's existing links and content stay as they
     * were.
     */
    public void convertToReadable(NotificationItem notificationItem) {
        if (notificationItem != null && !TextUtils.isEmpty(notificationItem.getContent())) {
            Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");

            final String description = notificationItem.getContent();

            Matcher matcher = publishTagsPattern.matcher(description);
            List<UserLink> userLinks = new ArrayList<>();
            while (matcher.find()) {
                String[] userData = matcher.group(1).split("\u2063");
                UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                userLinks.add(userLink);
            }

            //set links to item
            notificationItem.setUserLinks(userLinks);

            //replace into description
            StringBuffer stringBuffer = new StringBuffer(description);
            int additionalCountToEndIndex = 0;

            for (UserLink userLink : userLinks) {
                String nickname = userLink.getNickname();

                stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                additionalCountToEndIndex -= diffBetweenStartEndNick;
            }

            notificationItem.setContent(stringBuffer.toString());
        }
    }

    /**
     * Returns "" for null input and when any exception occurs during conversion, never null.
     * Unlike the other overloads, the found links are not kept anywhere.
     */
    public String convertToReadable(String text) {
        if (text != null) {
            try {
                Pattern publishTagsPattern = Pattern.compile("\u2037(.*?)\u2034");
                Matcher matcher = publishTagsPattern.matcher(text);
                List<UserLink> userLinksList = new ArrayList<>();
                while (matcher.find()) {
                    String[] userData = matcher.group(1).split("\u2063");
                    UserLink userLink = new UserLink(userData, matcher.start(), matcher.end());

                    userLinksList.add(userLink);
                }
                StringBuffer stringBuffer = new StringBuffer(text);
                int additionalCountToEndIndex = 0;
                for (UserLink userLink : userLinksList) {
                    String nickname = userLink.getNickname();

                    stringBuffer.replace(userLink.getStartIndex() + additionalCountToEndIndex, userLink.getEndIndex() + additionalCountToEndIndex, nickname);

                    int diffBetweenStartNick = userLink.getEndIndex() - userLink.getStartIndex();
                    int diffBetweenStartEndNick = diffBetweenStartNick - nickname.length();
                    additionalCountToEndIndex -= diffBetweenStartEndNick;
                }

                return stringBuffer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    // Returns null for missing or JSON-null keys instead of the string "null"
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }


    /**
     * Reads the int's 32 bits as unsigned. For example, -1 becomes 4294967295, and non-negative
     * values come back unchanged.
     */
    public long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }

}
