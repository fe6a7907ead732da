/*
 * Keeps app settings in one private SharedPreferences file behind a lazily created singleton, and
 * declares the key names callers pass in. Strings go through the SecurityManager's encrypt before
 * being written and through decrypt when read. Ints and booleans are turned into text and take the
 * same path, while longs are written as plain longs. Every write ends in commit, so it has reached
 * storage by the time the setter returns. A value must be read back with the getter that matches
 * its setter, because the stored types differ.
 */
package com.fentenex.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceManager {

    /**
     * Name passed to getSharedPreferences; changing it opens a different, empty file, so every
     * stored setting would read as its default.
     */
    private final static String PREFS_NAME = "FentenexPrefs";

    public final static String PREF_APP_WAS_BACKGROUND = "app_was_background";
    public final static String PREF_APP_BACKGROUND_TIME = "app_background_time";

    /**
     * Each constant here is only a key name; the stored type is fixed by whichever setter writes
     * it, and the matching getter must be used to read it.
     */
    public final static String PREF_UID = "uid";
    public final static String PREF_UUID = "uuid";
    public final static String PREF_USER_NICKNAME = "user_nickname";
    public final static String PREF_SUGGESTED_TYPE_PROFILE = "suggested_type_profile";
    public final static String PREF_PROFILE_REMOVED = "profile_removed";
    public final static String PREF_PROFILE_REMOVED_UID = "profile_removed_uid";
    public final static String PREF_GENDER_MY = "my_gender";
    public final static String PREF_AGE_MY = "my_age";
    public final static String PREF_USER_LANGUAGE = "user_language";
    public final static String PREF_USER_LANGUAGE_CODE = "user_language_code";
    public final static String PREF_USER_LANGUAGE_COUNTRY_CODE = "user_language_country_code";
    public final static String PREF_CAMPAIGN_MAIL = "campaign_mail";
    public final static String PREF_WEEKLY_MAIL = "weekly_mail";
    public final static String PREF_PREFFERED_CITY = "preffered_city";
    public final static String PREF_PREFFERED_CITY_CODE = "preffered_city_code";
    public final static String PREF_PREFFERED_STATE = "preffered_state";
    public final static String PREF_PREFFERED_COUNTRY = "preffered_country";
    public static final String PREF_PREFFERED_COUNTRY_CODE = "preffered_country_code";
    public static final String PREF_COUNTRY_CODE = "country_code";

    public static final String PREF_CITY_CODE = "city_code";
    public final static String PREF_INFLUENCER = "influencer";

    public static final String PREF_SETTINGS_PROFILE_TRACK_ENABLED = "profile_track_enabled";
    public final static String PREF_SHOW_CAMPAIGN_TAB = "show_campaign_tab";

    /**
     * If written with setString, the token is kept encrypted at rest like every other string
     * value.
     */
    public final static String PREF_SESSION_TOKEN = "session_token";
    public final static String PREF_SESSION_ACTIVE = "first_handshake";

    public final static String PREF_REGISTRATION_DATE = "registration_date";
    public final static String PREF_PICTURE_ID = "picture_id";
    public final static String PREF_EMAIL = "email";
    public final static String PREF_VERIFIED = "verified";
    public final static String PREF_EMAIL_VERIFIED = "email_verified";

    public final static String PREF_IS_SUBSCRIBED = "is_subscribed";

    public final static String PREF_TEAM = "team";
    public final static String PREF_TEAM_COLOR = "team_color";
    public final static String PREF_NOTIFY_MESSAGES = "notify_messages";
    public final static String PREF_ENABLE_SOUND = "enable_sound";
    public final static String PREF_APP_VERSION = "app_version";

    public final static String PREF_GCM_KEY = "apn_key";

    public final static String PREF_LASTSEEN = "lastseen";
    public static final String PREF_BADGE_FRIEND_COUNT = "badge_friend_count";
    public static final String PREF_FOLLOWING_COUNT = "following_count";
    public final static String PREF_LOGIN_COUNT = "login_count";

    public final static String PREF_TRENDING_KEY = "trending_key";

    public final static String PREF_MAX_NOTIFICATIONS = "max_notifications";
    public final static String PREF_S3_USER_URL = "s3_user_url";
    public final static String PREF_S3_ASSET_URL = "s3_asset_url";
    public final static String PREF_GROUP_MAX_SIZE = "group_max_size";

    public final static String PREF_FEED_REFRESH_INTERVAL = "feed_refresh_interval";

    public final static String EVENT_SHOW_PROFILE_IMAGE_UPLOAD_FLOW = "show_image_upload_flow";
    public static final String PREF_FIRST_TIME_PROFILE_TRACK_DIALOG = "first_time_profile_track_dialog";

    /**
     * Notification settings come in triples per category: the category key, then its sound and
     * vibrate keys. The stored names do not all follow one spelling, so use the constants rather
     * than building names by hand.
     */
    public final static String PREF_NOTIFICATIONS_EVENTS = "notifications_events";
    public final static String PREF_NOTIFICATIONS_EVENTS_SOUND = "notifications_events_sound";
    public final static String PREF_NOTIFICATIONS_EVENTS_VIBRATE = "notifications_events_vibrate";

    public final static String PREF_NOTIFICATIONS_LICKS = "notifications_licks";
    public final static String PREF_NOTIFICATIONS_LICKS_SOUND = "notifications_licks_sound";
    public final static String PREF_NOTIFICATIONS_LICKS_VIBRATE = "notifications_licks_vibrate";

    public final static String PREF_NOTIFICATIONS_COMMENTS = "notifications_comments";
    public final static String PREF_NOTIFICATIONS_COMMENTS_SOUND = "notifications_comments_sound";
    public final static String PREF_NOTIFICATIONS_COMMENTS_VIBRATE = "notifications_comments_vibrate";

    public final static String PREF_NOTIFICATIONS_MESSAGES = "notifications_messages";
    public final static String PREF_NOTIFICATIONS_MESSAGES_SOUND = "notifications_messages_sound";
    public final static String PREF_NOTIFICATIONS_MESSAGES_VIBRATE = "notifications_messages_vibrate";

    public final static String PREF_NOTIFICATIONS_FOLLOWERS = "notifications_followers";
    public final static String PREF_NOTIFICATIONS_FOLLOWERS_SOUND = "notifications_followers_sound";
    public final static String PREF_NOTIFICATIONS_FOLLOWERS_VIBRATE = "notifications_followers_vibrate";

    public final static String PREF_NOTIFICATIONS_GROUPS = "notifications_groups";
    public final static String PREF_NOTIFICATIONS_GROUPS_SOUND = "notifications_mgroups_sound";
    public final static String PREF_NOTIFICATIONS_GROUPS_VIBRATE = "notifications_groups_vibrate";

    public final static String PREF_NOTIFICATIONS_MESSAGEREQUESTS = "notifications_message_requests";
    public final static String PREF_NOTIFICATIONS_MESSAGEREQUESTS_SOUND = "notifications_message_requests_sound";
    public final static String PREF_NOTIFICATIONS_MESSAGEREQUESTS_VIBRATE = "notifications_message_requests_vibrate";

    public final static String PREF_NOTIFICATIONS_BIRTHDAY = "notifications_birthday";
    public final static String PREF_NOTIFICATIONS_BIRTHDAY_SOUND = "notifications_birthday_sound";
    public final static String PREF_NOTIFICATIONS_BIRTHDAY_VIBRATE = "notifications_birthday_vibrate";

    public final static String PREF_NOTIFICATIONS_TAGS = "notifications_tag";
    public final static String PREF_NOTIFICATIONS_TAGS_SOUND = "notifications_tags_sound";
    public final static String PREF_NOTIFICATIONS_TAGS_VIBRATE = "notifications_tags_vibrate";

    public final static String PREF_NOTIFICATIONS_SHARE = "notifications_share";
    public final static String PREF_NOTIFICATIONS_SHARE_SOUND = "notifications_share_sound";
    public final static String PREF_NOTIFICATIONS_SHARE_VIBRATE = "notifications_share_vibrate";

    public final static String PREF_NOTIFICATIONS_SYSTEM = "notifications_system";
    public final static String PREF_NOTIFICATIONS_SYSTEM_SOUND = "notifications_system_sound";
    public final static String PREF_NOTIFICATIONS_SYSTEM_VIBRATE = "notifications_system_vibrate";

    public final static String PREF_NOTIFICATIONS_LIVE = "notifications_live";
    public final static String PREF_NOTIFICATIONS_LIVE_SOUND = "notifications_live_sound";
    public final static String PREF_NOTIFICATIONS_LIVE_VIBRATE = "notifications_live_vibrate";

    public final static String PREF_NOTIFICATIONS_LAUNCHER_BADGE_NUM = "LAUNCHER_BADGE_NUM";

    public final static String PREF_XMPP_LIVE_STATS = "xmpp_live_stats";

    public final static String PREF_POSTS_EDITABLE = "posts_editable";
    public final static String PREF_POSTS_FIRST_AD_POSITION = "posts_first_ad_position";
    public final static String PREF_POSTS_AD_INTERVAL = "posts_ad_interval";
    public final static String PREF_POSTS_AD_REFRESH_RATE = "posts_ad_refresh_rate";
    public final static String PREF_POSTS_MOPUB_ENABLED = "posts_mopub_enabled";
    public final static String PREF_FEED_FIRST = "feed_first";
    public final static String PREF_INVITE_ENABLED = "invite_enabled";
    public final static String PREF_POSTS_AUTOPLAY_VIDEO = "posts_autoplay_video";
    public final static String PREF_POSTS_SETTINGS_AUTOPLAY_VIDEO = "posts_settings_autoplay_video";
    public final static String PREF_PROPERTY_PROFILE_IDX = "agora_property_uid";

    public final static String PREF_AGORA_PROPERTY_UID = "agora_property_uid";
    public final static String PREF_FACEBOOK_FEED_POST = "facebook_feed_post";

    public final static String PREF_ADD_INSETION_INTERVAL = "add_insertion_interval";
    public final static String PREF_APP_IN_FOREGROUND = "app_foreground";

    public static final String PREF_CHAT_TYPING_DELAY_MS = "chat_typing_delay_ms";
    public static final String PREF_CHAT_CONNECT_RETRIES = "chat_connect_retries";
    public static final String PREF_CHAT_CONNECT_TIMEOUT_MS = "chat_connect_timeout_ms";

    public static final String PREF_FILE_CACHE_TIME_DAYS = "file_cache_time_days";
    public static final String PREF_MAX_FILE_SIZE = "max_file_size";

    public static final String PREF_CHAT_SERVER_SERVICENAME = "chat_server_servicename";
    public static final String PREF_CHAT_SERVER = "chat_server";
    public static final String PREF_CHAT_SERVER_PORT = "chat_server_port";

    public static final String PREF_CHAT_RESOURCE = "chat_resource";

    public static final String PREF_AUTOSUGGESTIONS_DELAY = "autosuggestions_delay";
    public static final String PREF_AUTOSUGGESTIONS_USER_MIN_KEYS = "autosuggestions_user_min_key";
    public static final String PREF_AUTOSUGGESTIONS_HASHTAG_MIN_KEYS = "autosuggestions_hashtag_min_key";

    public static final String PREF_MIN_AGE = "min_age";
    public static final String PREF_MAX_AGE = "max_age";

    public static final String PREF_CAMPAIGN_YOUTUBE_ID = "campaign_youtube_id";

    public static final String PREF_ENVIRONMENT = "environment";
    public static final String PREF_LAST_HASHTAGS = "moments_last";
    public static final String PREF_SEARCH_LAST_JSONSTRING = "search_last";
    public static final String PREF_VAST_URL = "vast_url";

    public static final String PREF_SHOW_RANK_US_ST1 = "show_rankus_st1";
    public static final String PREF_SHOW_RANK_US_ST2 = "show_rankus_st2";

    public final static String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    public static final String PREF_STRINGA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAky0tvWh4gNqsMwNUMwLdh4jVsBAlkd7OvBBn0TvIfZCvINQP6/HeP26UpdYkX7qZbndaRvtEm1wvDf+9Vg3PCV7JoyfD1LOyy7xRc4fYippnSeG9";
    public static final String PREF_STRINGZ = "NBswR/8prMeF7GMjD5r+crC9erixO26w5JwO0IilQ7kWzKPFyorvpFS8bOoWkX/nKF483EPG+tTpo2JyXszsojeBLuPsX+872Pu4+MhlAi16FWrYU6ZS5OqFyutoh4nWAS/XlgbmmEhsxD87mjNKW52NeQln+Vx2T4pOmaGvqzc3UfyWCH7fP1NikKlU/CsppN4cF2q6Pfh4mn4//Yu8FPBtChhhLsKWI/NmgQIDAQAB";

    public final static String EVENT_USER_POST_COUNTER = "post_counter";
    public final static String EVENT_CHAT_HEART_COUNTER = "chat_heart_counter";
    public final static String EVENT_CONVERSATIONS_VISIT_NUM = "conversations_visits";
    public final static String EVENT_POSTS_WHILE_IN_DISCOVER = "posts_while_in_dicover";
    /**
     * A fixed Boolean flag rather than a key name; this class never reads it from or writes it to
     * the preferences file.
     */
    public final static Boolean CONST_DEVELOPER_MODE = false;

    /**
     * These EVENT_ names are plain strings like the PREF_ keys and can be passed to the same
     * setters; the extra spaces only align the assignments.
     */
    public final static String EVENT_FIRST_PROFILE_EDIT         = "first_profile_edit";
    public final static String EVENT_FIRST_USERLIST_AROUNDME    = "first_aroundme";
    public final static String EVENT_FIRST_USERLIST_SUGGESTIONS = "first_suggestions";
    public final static String EVENT_FIRST_USERLIST_FILTER      = "first_filter";
    public final static String EVENT_FIRST_PROFILE_VIEW         = "first_profile_edit";
    public final static String EVENT_FIRST_LOGIN                = "first_login";
    public final static String EVENT_FIRST_FEED_HOME            = "first_home";
    public final static String EVENT_FIRST_FEED_EXPLORE         = "first_explore";
    public final static String EVENT_FIRST_CONVERSATION_INBOX   = "first_inbox";
    public final static String EVENT_FIRST_CONVERSATION_OTHER   = "first_others";
    public final static String EVENT_FIRST_INVITE               = "first_invite";
    public final static String EVENT_FIRST_POST                 = "first_post";
    public final static String EVENT_FIRST_VIDEO_POST           = "first_video_post";
    public final static String EVENT_FIRST_FOLLOW               = "first_follow";
    public final static String EVENT_FIRST_FB_SHARE             = "first_fb_share";
    public final static String EVENT_INVITE_DONT_BOTHER         = "invite_dont_bother";

    public static final String PREF_MAX_UNVERIFIED_EMAIL_LOGINS = "max_unverified_email_logins";
    public static final String PREF_RADIO_IS_ON = "radio_is_on";
    public static final String PREF_STREAM_PROVIDER_NAME = "provider_name";
    public static final String PREF_STREAM_APP_TOKEN = "app_token";
    public static final String PREF_STREAM_APP_ID = "app_id";
    public static final String PREF_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    public static final String PREF_FACEBOOK_EXPIRATION_TIME = "facebook_expiration_time";
    public static final String PREF_FACEBOOK_LAST_TIME = "facebook_last_time";
    public static final java.lang.String PREF_FACEBOOK_ID = "facebook_id";
    public static final String PREF_FACEBOOK_SIGNEDIN = "facebook_signedin";
    public static final String PREF_FACEBOOK_TOKEN = "facebook_token";
    public static final String PREF_RADIO_URL = "radio_url";
    public static final String PREF_STATIC_RADIO_URL = "radio_url";
    public static final String PREF_STATIC_SHOP_URL = "static_shop_url";
    public static final String PREF_STATIC_WELCOME_URL = "static_welcome_url";
    public static final String PREF_STATIC_GUIDE_URL = "static_guide_url";
    public static final String PREF_STATIC_RADIO_TITLE = "radio_channel_name";
    public static final String PREF_GAMEHUB_ENABLED = "gamehub_enabled";
    public static final String PREF_SOUNDFX_ENABLED = "soundfx_enabled";
    public static final String PREF_BANNER_ENABLED = "banner_enabled";
    public static final String PREF_STREAM_ENABLED = "streamable";
    public static final String PREF_WELCOME_VIDEO_ENABLED = "welcome_video_enabled";
    public static final String PREF_INTERSTITIAL_ENABLED = "interstitial_enabled";
    public static final String PREF_INTERSTITIAL_VIDEO_ENABLED = "interstitial_video_enabled";
    public static final String PREF_INTERSTITIAL_STREAM_ENABLED = "interstitial_stream_enabled";
    public static final String PREF_INTERSTITIAL_STORY_ENABLED = "interstitial_story_enabled";
    public static final String PREF_INTERSTITIAL_DISCOVER_ENABLED = "interstitial_discover_enabled";
    public static final String PREF_INTERSTITIAL_FIXTURES_ENABLED = "interstitial_fixtures_enabled";
    public static final String PREF_INTERSTITIAL_PREMIUM_ENABLED = "interstitial_premium_enabled";
    public static final String PREF_INTERSTITIAL_HOME_ENABLED = "interstitial_home_enabled";
    public static final String PREF_INTERSTITIAL_PEOPLE_ENABLED = "interstitial_people_enabled";
    public static final String PREF_INTERSTITIAL_VIDEO_CHAT_ENABLED = "interstitial_video_chat_enabled";

    /**
     * Location keys without the PREF_ prefix; once passed to a setter they behave like every other
     * key.
     */
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String PREF_MINI_SCORECARD_URL = "mini_scorecard_url";
    public static final String PREF_FIXTURES_URL = "fixtures_url";


    /**
     * Single shared instance, created on the first getInstance call and then kept for the life of
     * the process.
     */
    private static PreferenceManager instance = null;
    private final String TAG = PreferenceManager.class.getSimpleName();
    /**
     * The one preferences file that every getter and setter reads and writes.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Fetched once in the constructor; all value encryption and decryption goes through it, and
     * key encryption does too when it is enabled.
     */
    private SecurityManager smanager;
    /**
     * Selects whether toKey encrypts key names; as a primitive field it starts false until
     * assigned.
     */
    private boolean encryptKeys;

    /**
     * Uses the context only to open the file and does not keep it, so the singleton holds no
     * reference to the caller's context.
     */
    private PreferenceManager(Context context) {
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        smanager = SecurityManager.getInstance();
    }

    /**
     * The first caller's context opens the file; later contexts are ignored because the existing
     * instance is returned.
     */
    public static PreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceManager(context);
        }
        return instance;
    }

    // String values are stored encrypted
    private void putValue(String key, String value) {
        // Only the value is encrypted here, and the key is stored exactly as received. commit
        // writes before returning, and its success flag is ignored.
        String stringv = smanager.encrypt(value);
        sharedPrefs.edit().putString(key, stringv).commit();
    }

    private void putValue(String key, Long value) {
        // Longs skip encryption, so they sit in the file as plain numbers, unlike strings, ints
        // and booleans.
        Long longv = value;
        sharedPrefs.edit().putLong(key, longv).commit();
    }

    /**
     * A null value deletes the key instead of storing it, and a null or empty key is silently
     * ignored. For example, setLong(PREF_FEED_REFRESH_INTERVAL, 60000L) stores a plain long 60000
     * under that key.
     */
    public void setLong(String key, Long value) {
        if (!TextUtils.isEmpty(key)) {
            if (value == null) {
                sharedPrefs.edit().remove(toKey(key)).commit();
            } else {
                this.putValue(toKey(key), value);
            }
        }
    }

    /**
     * Returns def when the key is absent. If the key holds a non-long value, such as one written
     * by setString or setInt, SharedPreferences.getLong throws ClassCastException, and nothing
     * here catches it.
     */
    public Long getLong(String key, long def) {
        if (sharedPrefs.contains(toKey(key))) {
            return sharedPrefs.getLong(key, def);
        } else
            return def;
    }

    /**
     * Same rules as setLong: a null value removes the entry and an empty key does nothing.
     * Non-null values are encrypted by putValue before storage.
     */
    public void setString(String key, String value) {

        if (!TextUtils.isEmpty(key)) {
            if (value == null) {
                sharedPrefs.edit().remove(toKey(key)).commit();
            } else {
                this.putValue(toKey(key), value);
            }
        }
    }

    /**
     * Reads the stored text with an empty default, then decrypts it. A missing key returns def.
     * Any exception, such as a decrypt failure or a ClassCastException when the key holds a long,
     * is printed and also ends in def, so callers cannot tell a failure from an absent value.
     */
    public String getString(String key, String def) {
        try {
            if (sharedPrefs.contains(toKey(key))) {
                String value = sharedPrefs.getString(toKey(key), "");
                return smanager.decrypt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Stores the number as encrypted text, so setInt(PREF_MAX_AGE, 40) writes encrypt("40").
     * Returns false without writing when the key is null or empty. Unlike setString, it offers no
     * way to remove the entry.
     */
    public boolean setInt(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            this.putValue(key, Integer.toString(value));
            return true;
        }
        return false;
    }

    /**
     * Goes through getString, so the text is decrypted first and def covers both a missing key and
     * a read failure. A stored value that is not an integer, for instance "abc" written with
     * setString, makes Integer.parseInt throw NumberFormatException, which is not caught.
     */
    public int getInt(String key, int def) {
        String in = this.getString(key, null);
        if (in == null) {
            return def;
        } else {
            return Integer.parseInt(in);
        }
    }

    /**
     * Stores "true" or "false" as encrypted text; it returns false and writes nothing for a null
     * or empty key.
     */
    public boolean setBoolean(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            this.putValue(key, Boolean.toString(value));
            return true;
        }
        return false;
    }

    /**
     * The decrypted text becomes true only when it equals "true", ignoring case. Any other stored
     * text, such as "1" or "yes", reads as false rather than def.
     */
    public boolean getBoolean(String key, boolean def) {
        String b = this.getString(key, null);
        if (b == null) {
            return def;
        } else {
            return Boolean.parseBoolean(b);
        }
    }

    /**
     * Checks presence only and does not tell which type is stored, so a later typed getter can
     * still throw or fall back to def.
     */
    public boolean containsKey(String key) {
        return sharedPrefs.contains(toKey(key));
    }

    /**
     * Deletes the entry of whatever type sits under the transformed key and writes synchronously;
     * a missing key is a no-op.
     */
    public void removeValue(String key) {
        sharedPrefs.edit().remove(toKey(key)).commit();
    }

    /**
     * Empties the whole file, including every setting written through any setter, not just one
     * group of keys.
     */
    public void clear() {
        sharedPrefs.edit().clear().commit();
    }

    // Keys are encrypted only when encryptKeys is set
    private String toKey(String key) {
        // Key encryption has to give the same output for the same input each time; otherwise
        // contains, get and remove calls could not find what a set call wrote.
        return encryptKeys ? smanager.encrypt(key) : key;
    }
}
