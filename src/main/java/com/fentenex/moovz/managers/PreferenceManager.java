/*
 * Wraps one private SharedPreferences file named MoovzPrefs behind a lazily created single
 * instance, and defines the key names the rest of the app stores values under. String, int and
 * boolean values are all written as text that is passed through the SecurityManager's encrypt, and
 * string reads pass back through its decrypt. Long values are stored as native longs without that
 * step. Keys pass through toKey, which returns them unchanged unless encryptKeys is set, in which
 * case they are encrypted too. Every write or removal calls commit, and getters fall back to the
 * caller's default when a key is absent.
 */
package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Holds a single SharedPreferences handle; the constructor is private, so callers get the shared
 * object through getInstance.
 */
public class PreferenceManager {
 
    /**
     * Declared as a boxed Boolean rather than a primitive, so it is not a compile-time constant
     * and is unboxed wherever it is tested.
     */
    public static final Boolean CONST_DEVELOPER_MODE = false;
 
    private final String TAG = PreferenceManager.class.getSimpleName();
    
    // Name of shared preferences file
    private static final String PREFS_NAME = "MoovzPrefs";
    /**
     * Opened once in the constructor and reused by every getter and setter; it is the only storage
     * this class reads or writes.
     */
    private SharedPreferences sharedPrefs;

    /**
     * The key constants below are the raw strings passed to the get and set methods; changing a
     * string leaves values already saved under the old name unreachable on existing installs.
     */
    public static final String PREF_MAX_AGE = "max_age";
    public static final String PREF_MIN_AGE = "min_age";

    public static final String PREF_UID = "uid";
    public static final String PREF_PROFILE_REMOVED_UID = "profile_removed_uid";
    public static final String PREF_PICTURE_ID = "picture_id";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_USER_NICKNAME = "user_nickname";

    public static final String PREF_AGE_MY = "my_age";
    public static final String PREF_BADGE_FRIEND_COUNT = "badge_friend_count";
    public static final String PREF_ORIENTATION_MY = "my_orientation";
    public static final String PREF_GENDER_MY = "my_gender";
    public static final String PREF_TRANS_MY = "my_trans";
 
    public static final String PREF_UUID = "uuid";

    public static final String PREF_GCM_KEY = "apn_key";
    public static final String PREF_NOTIFY_MESSAGES = "notify_messages";

    public static final String PREF_S3_USER_URL = "s3_user_url";
    public static final String PREF_S3_ASSET_URL = "s3_asset_url";
    public static final String PREF_UPLOAD_URL = "upload_url";
    public static final String PREF_STATIC_GUIDE_URL = "static_guide_url";
    public static final String PREF_STATIC_WELCOME_URL = "static_welcome_url";

    public static final String PREF_AUTOSUGGESTIONS_USER_MIN_KEYS = "autosuggestions_user_min_key";
    public static final String PREF_AUTOSUGGESTIONS_HASHTAG_MIN_KEYS = "autosuggestions_hashtag_min_key";
    public static final String PREF_AUTOSUGGESTIONS_DELAY = "autosuggestions_delay";

    /**
     * One entry per notification category; the _SOUND and _VIBRATE groups that follow repeat the
     * same twelve categories for sound and vibration.
     */
    public static final String PREF_NOTIFICATIONS_SHARE = "notifications_share";
    public static final String PREF_NOTIFICATIONS_EVENTS = "notifications_events";
    public static final String PREF_NOTIFICATIONS_FOLLOWERS = "notifications_followers";
    public static final String PREF_NOTIFICATIONS_MESSAGEREQUESTS = "notifications_message_requests";
    public static final String PREF_NOTIFICATIONS_MESSAGES = "notifications_messages";
    public static final String PREF_NOTIFICATIONS_TAGS = "notifications_tag";
    public static final String PREF_NOTIFICATIONS_LICKS = "notifications_licks";
    public static final String PREF_NOTIFICATIONS_COMMENTS = "notifications_comments";
    public static final String PREF_NOTIFICATIONS_OTHER = "notifications_other";
    public static final String PREF_NOTIFICATIONS_SYSTEM = "notifications_system";
    public static final String PREF_NOTIFICATIONS_BIRTHDAY = "notifications_birthday";
    public static final String PREF_NOTIFICATIONS_GROUPS = "notifications_groups";
    
    public static final String PREF_NOTIFICATIONS_BIRTHDAY_SOUND = "notifications_birthday_sound";
    public static final String PREF_NOTIFICATIONS_EVENTS_SOUND = "notifications_events_sound";
    public static final String PREF_NOTIFICATIONS_FOLLOWERS_SOUND = "notifications_followers_sound";
    public static final String PREF_NOTIFICATIONS_MESSAGEREQUESTS_SOUND = "notifications_message_requests_sound";
    public static final String PREF_NOTIFICATIONS_MESSAGES_SOUND = "notifications_messages_sound";
    public static final String PREF_NOTIFICATIONS_TAGS_SOUND = "notifications_tags_sound";
    public static final String PREF_NOTIFICATIONS_LICKS_SOUND = "notifications_licks_sound";
    public static final String PREF_NOTIFICATIONS_COMMENTS_SOUND = "notifications_comments_sound";
    public static final String PREF_NOTIFICATIONS_OTHER_SOUND = "notifications_other_sound";
    public static final String PREF_NOTIFICATIONS_SYSTEM_SOUND = "notifications_system_sound";
    public static final String PREF_NOTIFICATIONS_SHARE_SOUND = "notifications_share_sound";
    public static final String PREF_NOTIFICATIONS_GROUPS_SOUND = "notifications_mgroups_sound";
    public static final String PREF_NOTIFICATIONS_BIRTHDAY_VIBRATE = "notifications_birthday_vibrate";
    public static final String PREF_NOTIFICATIONS_EVENTS_VIBRATE = "notifications_events_vibrate";
    
    public static final String PREF_NOTIFICATIONS_FOLLOWERS_VIBRATE = "notifications_followers_vibrate";
    public static final String PREF_NOTIFICATIONS_MESSAGEREQUESTS_VIBRATE = "notifications_message_requests_vibrate";
    public static final String PREF_NOTIFICATIONS_MESSAGES_VIBRATE = "notifications_messages_vibrate";
    public static final String PREF_NOTIFICATIONS_TAGS_VIBRATE = "notifications_tags_vibrate";
    public static final String PREF_NOTIFICATIONS_LICKS_VIBRATE = "notifications_licks_vibrate";
    public static final String PREF_NOTIFICATIONS_COMMENTS_VIBRATE = "notifications_comments_vibrate";
    public static final String PREF_NOTIFICATIONS_OTHER_VIBRATE = "notifications_other_vibrate";
    public static final String PREF_NOTIFICATIONS_SYSTEM_VIBRATE = "notifications_system_vibrate";
    public static final String PREF_NOTIFICATIONS_SHARE_VIBRATE = "notifications_share_vibrate";
    public static final String PREF_NOTIFICATIONS_GROUPS_VIBRATE = "notifications_groups_vibrate";
    
    public static final String PREF_NOTIFICATIONS_LAUNCHER_BADGE_NUM = "LAUNCHER_BADGE_NUM";
    
    public static final String PREF_REGISTRATION_DATE = "registration_date";

    public static final String PREF_FIRST_TIME_CLEAR_MOOVZ_FOLDER = "first_time_clear_moovz_folder";
    public static final String PREF_FIRST_TIME_PROFILE_TRACK_DIALOG = "first_time_profile_track_dialog";

    public static final String PREF_LOGIN_COUNT = "login_count";
    public static final String PREF_FIRST_TIME_TRANS_POPUP = "first_time_trans_popup";

	public static final String PREF_SETTINGS_PROFILE_TRACK_ENABLED = "profile_track_enabled";
    
    public static final String PREF_INFLUENCER = "influencer";
    public static final String PREF_VERIFIED = "verified";

    public static final String PREF_CAMPAIGN_YOUTUBE_ID = "campaign_youtube_id";
    
    public static final String PREF_FILE_CACHE_TIME_DAYS = "file_cache_time_days";
    public static final String PREF_APP_VERSION = "app_version";
    public static final String PREF_INVITE_TEXT = "invite_text";
    public static final String PREF_INVITE_CODE = "invite_code";
    public static final String PREF_INVITE_ENABLED = "invite_enabled";
    public static final String PREF_EMAIL_VERIFIED = "email_verified";
    public static final String PREF_LASTSEEN = "lastseen";
    public static final String PREF_LAST_HASHTAGS = "moments_last";

    public static final String PREF_MAX_UNVERIFIED_EMAIL_LOGINS = "max_unverified_email_logins";
    
	public static final String PREF_COUNTRY_CODE = "country_code";
	public static final String PREF_CITY_CODE = "city_code";
	
	public static final String PREF_PREFFERED_COUNTRY = "preffered_country";
	public static final String PREF_PREFFERED_STATE = "preffered_state";
	public static final String PREF_PREFFERED_CITY = "preffered_city";
	
	public static final String PREF_PREFFERED_COUNTRY_CODE = "preffered_country_code";
	public static final String PREF_PREFFERED_CITY_CODE = "preffered_city_code";
    public static final String PREF_PREFFERED_ORIENTAION_NEW = "preffered_orientation_new";
	public static final String PREF_PREFFERED_ORIENTAION_FILTER_NEW = "preffered_orientation_filter_new";

	public static final String PREF_GROUP_MAX_SIZE = "group_max_size";

    public static final String PREF_FEED_REFRESH_INTERVAL = "feed_refresh_interval";
	public static final String PREF_FEED_FIRST = "feed_first";

    public static final String PREF_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    public static final String PREF_FACEBOOK_EXPIRATION_TIME = "facebook_expiration_time";
    public static final String PREF_FACEBOOK_ID = "facebook_id";
    public static final String PREF_FACEBOOK_LAST_TIME = "facebook_last_time";
    public static final String PREF_FACEBOOK_FEED_POST = "facebook_feed_post";

    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    public static final String PREF_FACEBOOK_SIGNEDIN = "facebook_signedin";
    public static final String PREF_FACEBOOK_TOKEN = "facebook_token";

    
    public static final String PREF_ADD_INSETION_INTERVAL = "add_insertion_interval";
	
	
	
    public static final String PREF_POSTS_EDITABLE = "posts_editable";
    public static final String PREF_POSTS_AD_INTERVAL = "posts_ad_interval";
    public static final String PREF_POSTS_AD_REFRESH_RATE = "posts_ad_refresh_rate";
    public static final String PREF_POSTS_FIRST_AD_POSITION = "posts_first_ad_position";
    public static final String PREF_POSTS_SETTINGS_AUTOPLAY_VIDEO = "posts_settings_autoplay_video";
    public static final String PREF_POSTS_AUTOPLAY_VIDEO = "posts_autoplay_video";
    public static final String PREF_POSTS_MOPUB_ENABLED = "posts_mopub_enabled";
    
    public static final String PREF_CAMPAIGN_MAIL = "campaign_mail";
    public static final String PREF_WEEKLY_MAIL = "weekly_mail";

    public static final String PREF_BANNER_ENABLED = "banner_enabled";
    public static final String PREF_SOUNDFX_ENABLED = "soundfx_enabled";
    public static final String PREF_ENABLE_SOUND = "enable_sound";
    public static final String PREF_INTERSTITIAL_ENABLED = "interstitial_enabled";
    public static final String PREF_SHOW_ADS = "show_ads";
    public static final String PREF_PROFILE_REMOVED = "profile_removed";

    public static final String PREF_TRENDING_KEY = "trending_key";
    public static final String PREF_CHAT_SERVER = "chat_server";
    public static final String PREF_CHAT_SERVER_SERVICENAME = "chat_server_servicename";
    public static final String PREF_CHAT_SERVER_PORT = "chat_server_port";
    public static final String PREF_CHAT_RESOURCE = "chat_resource";

    public static final String PREF_USER_LANGUAGE = "user_language";
    public static final String PREF_USER_LANGUAGE_CODE = "user_language_code";
    public static final String PREF_USER_LANGUAGE_COUNTRY_CODE = "user_language_country_code";

    public static final String PREF_WELCOME_VIDEO_ENABLED = "welcome_video_enabled";
    
    public static final String PREF_SHOW_RANK_US_ST1 = "show_rankus_st1";
    public static final String PREF_SHOW_RANK_US_ST2 = "show_rankus_st2";
    
    public static final String PREF_SHOW_CAMPAIGN_TAB = "show_campaign_tab";
    
    public static final String PREF_SUGGESTED_TYPE_PROFILE = "suggested_type_profile";
    
    

    public static final String PREF_INTERSTITIAL_HOME_ENABLED = "interstitial_home_enabled";
    public static final String PREF_INTERSTITIAL_DISCOVER_ENABLED = "interstitial_discover_enabled";
    public static final String PREF_INTERSTITIAL_STREAM_ENABLED = "interstitial_stream_enabled";
    public static final String PREF_INTERSTITIAL_FIXTURES_ENABLED = "interstitial_fixtures_enabled";
    public static final String PREF_INTERSTITIAL_PEOPLE_ENABLED = "interstitial_people_enabled";
    public static final String PREF_INTERSTITIAL_VIDEO_ENABLED = "interstitial_video_enabled";
    public static final String PREF_INTERSTITIAL_VIDEO_CHAT_ENABLED = "interstitial_video_chat_enabled";
    public static final String PREF_INTERSTITIAL_PREMIUM_ENABLED = "interstitial_premium_enabled";
    public static final String PREF_INTERSTITIAL_STORY_ENABLED = "interstitial_story_enabled";
    
    public static final String PREF_STRINGA= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAky0tvWh4gNqsMwNUMwLdh4jVsBAlkd7OvBBn0TvIfZCvINQP6/HeP26UpdYkX7qZbndaRvtEm1wvDf+9Vg3PCV7JoyfD1LOyy7xRc4fYippnSeG9";
    public static final String PREF_STRINGZ= "NBswR/8prMeF7GMjD5r+crC9erixO26w5JwO0IilQ7kWzKPFyorvpFS8bOoWkX/nKF483EPG+tTpo2JyXszsojeBLuPsX+872Pu4+MhlAi16FWrYU6ZS5OqFyutoh4nWAS/XlgbmmEhsxD87mjNKW52NeQln+Vx2T4pOmaGvqzc3UfyWCH7fP1NikKlU/CsppN4cF2q6Pfh4mn4//Yu8FPBtChhhLsKWI/NmgQIDAQAB";
    
    public static final String PREF_CHAT_TYPING_DELAY_MS = "chat_typing_delay_ms";
    public static final String PREF_CHAT_CONNECT_RETRIES = "chat_connect_retries";
    public static final String PREF_CHAT_CONNECT_TIMEOUT_MS = "chat_connect_timeout_ms";
    
    /**
     * EVENT_ keys live in the same file and go through the same accessors as the PREF_ keys; only
     * the string value, not the constant's prefix, decides which stored entry is read or written.
     */
    public static final String EVENT_FIRST_LOGIN = "first_login";
    public static final String EVENT_FIRST_FB_SHARE = "first_fb_share";
    public static final String EVENT_FIRST_PROFILE_VIEW = "first_profile_edit";
    public static final String EVENT_FIRST_POST = "first_post";
    public static final String EVENT_FIRST_VIDEO_POST = "first_video_post";
    public static final String EVENT_CONVERSATIONS_VISIT_NUM = "conversations_visits";
    public static final String EVENT_FIRST_CONVERSATION_INBOX = "first_inbox";
    public static final String EVENT_FIRST_CONVERSATION_OTHER = "first_others";
    public static final String EVENT_FIRST_FEED_HOME = "first_home";
    public static final String EVENT_FIRST_FEED_EXPLORE = "first_explore";
    
    public static final String EVENT_FIRST_PROFILE_EDIT = "first_profile_edit";
    public static final String EVENT_FIRST_FOLLOW = "first_follow";
    
    public static final String EVENT_FIRST_USERLIST_AROUNDME = "first_aroundme";
    
    public static final String EVENT_FIRST_USERLIST_FILTER = "first_filter";
    public static final String EVENT_FIRST_USERLIST_SUGGESTIONS = "first_suggestions";
    
    public static final String EVENT_FIRST_INVITE = "first_invite";

    
    public static final String EVENT_SHOW_PROFILE_IMAGE_UPLOAD_FLOW = "show_image_upload_flow";
    
    public static final String EVENT_CHAT_HEART_COUNTER = "chat_heart_counter";
    public static final String EVENT_USER_POST_COUNTER = "post_counter";
    public static final String EVENT_POSTS_WHILE_IN_DISCOVER = "posts_while_in_dicover";
    public static final String EVENT_INVITE_DONT_BOTHER = "invite_dont_bother";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    
    public static final String PREF_SESSION_TOKEN = "session_token";
    public static final String PREF_SESSION_ACTIVE = "first_handshake";
    
    public static final String PREF_ENVIRONMENT = "environment";

    public static final String PREF_MAX_NOTIFICATIONS = "max_notifications";

    public static final String PREF_FOLLOWING_COUNT = "following_count";

    public static final String PREF_APP_WAS_BACKGROUND= "app_was_background";
    public static final String PREF_APP_IN_FOREGROUND= "app_foreground";
	public static final String PREF_APP_BACKGROUND_TIME = "app_background_time";
	public static final String PREF_MAX_FILE_SIZE = "max_file_size";
    
	public static final String PREF_SEARCH_LAST_JSONSTRING = "search_last";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PreferenceManager instance = null;
    
    /**
     * Read only by toKey; while it is false, keys are stored exactly as the caller passes them.
     */
    private boolean encryptKeys;
    /**
     * Encrypts string values on write and decrypts them on read; it is fetched once in the
     * constructor.
     */
    private SecurityManager smanager;

	/**
	 * Only the SharedPreferences handle obtained from ctx is kept, not ctx itself; MODE_PRIVATE
	 * limits the file to this app.
	 */
	private PreferenceManager(Context ctx){
    	this.sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	smanager = SecurityManager.getInstance();
    }
    
    /**
     * Lazy singleton: the Context from the first call opens the file, and every later call returns
     * that same object whatever Context it passes.
     */
    public static PreferenceManager getInstance(Context ctx){
    	if(instance==null){
    		instance = new PreferenceManager(ctx);
    	}

    	return instance;
    }
    
    /**
     * The caller supplies the final stored key, so any key transformation must already have been
     * applied. commit() writes synchronously and blocks the calling thread until the file is
     * saved.
     */
    private void putValue(String key, String value) {
    	// String values are always stored encrypted
    	String vk = smanager.encrypt(value);
        sharedPrefs.edit().putString(key, vk).commit();
    }

    /**
     * Stores the number natively with no SecurityManager step, so it is read back with
     * SharedPreferences.getLong rather than through decrypt.
     */
    private void putValue(String key, Long value) {
        sharedPrefs.edit().putLong(key, value).commit();
    }
    
    /**
     * Set a Long value with the given key
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     */
    public void setLong(String key, Long value) {
        // A null or empty key is ignored without any error; TextUtils.isEmpty covers both cases.
        if (!TextUtils.isEmpty(key)) {
            // Null means delete: the entry is removed instead of stored, so a later getLong
            // returns its default.
            if (value == null) {
                // toKey is applied so the removal targets the same stored name that a put would
                // use.
                sharedPrefs.edit().remove(toKey(key)).commit();
            } else {
                putValue(toKey(key), value);
            }
        }
    }
    
    /**
     * Get a Long by the given key
     * 
     * @param key
     *            The key
     * @param defValue
     *            Default value if key is not found
     * @return The Long value
     */
    public Long getLong(String key, long defValue) {
        // Presence is tested first so that defValue comes back for an absent key; the value itself
        // was written as a native long by setLong.
        if (sharedPrefs.contains(toKey(key))) {
            return sharedPrefs.getLong(key, defValue);
        }
        // Reached for any key that is not present, including one removed by passing a null value
        // to setLong.
        return defValue;
    }

    /**
     * Set a String value with the given key
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     */
    public void setString(String key, String value) {
        // As in setLong, an empty key is ignored and a null value removes the entry instead of
        // storing the text "null".
        if (!TextUtils.isEmpty(key)) {
            if (value == null) {
                sharedPrefs.edit().remove(toKey(key)).commit();
            } else {
                // Goes through putValue, so what is stored is the SecurityManager's output, not
                // the value itself.
                putValue(toKey(key), value);
            }
        }
    }
    
    /**
     * Get a String by the given key
     * 
     * @param key
     *            The key
     * @param defValue
     *            Default value if key is not found
     * @return The String value
     */
    public String getString(String key, String defValue) {
    	try{
            // An absent key skips decryption and falls through to defValue.
            if (sharedPrefs.contains(toKey(key))) {
        		// contains has just confirmed the entry exists, so the empty-string fallback is
        		// not normally used. If the entry was written by setLong, getString throws
        		// ClassCastException, and the catch below turns that into defValue.
        		String inString = sharedPrefs.getString(toKey(key), "");
        		return smanager.decrypt(inString);
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        // Reached when the key is absent or when reading or decrypting failed.
        return defValue;
    }

    /**
     * Convert a int to String and save to SharedPreferences
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     * @return True if the key can be saved; otherwise false
     */
    public boolean setInt(String key, int value) {
        // Stores the decimal text, so 42 becomes "42" before encryption and getInt can parse it
        // back. Returns false only for a null or empty key.
        if (!TextUtils.isEmpty(key)) {
            putValue(key, Integer.toString(value));
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get an Integer by the given key
     * 
     * @param key
     *            The key
     * @param defValue
     *            The default value
     * @return The int value
     */
    public int getInt(String key, int defValue) {
        // Passing null as the default separates a missing or unreadable entry from a stored value,
        // so the caller's defValue is used only in the first case.
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        } else {
            // Integer.parseInt throws NumberFormatException when the decrypted text is not a whole
            // number within int range, such as "3.5" or "true"; that exception is not caught here.
            return Integer.parseInt(value);
        }
    }
    
    /**
     * Convert a boolean to String and save to SharedPreferences
     * 
     * @param key
     *            The key
     * @param value
     *            The value
     * @return True if the key can be saved; otherwise false
     */
    public boolean setBoolean(String key, boolean value) {
        // Only the key is validated; a boolean has no null case, so the value is always written as
        // "true" or "false".
        if (!TextUtils.isEmpty(key)) {
            // Stored as text and encrypted like any other string value.
            putValue(key, Boolean.toString(value));
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get a Boolean by the given key
     * 
     * @param key
     *            The key
     * @param defValue
     *            The default value
     * @return The boolean value
     */
    public boolean getBoolean(String key, boolean defValue) {
        // Missing or unreadable entries come back as null here, which is what lets defValue be
        // returned.
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        } else {
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // stored text, such as "1" or "yes", reads as false rather than as defValue.
            return Boolean.parseBoolean(value);
        }
    }
 
    /**
     * Check if we have a particular key
     * 
     * @param key
     *            The key
     * @return True if it contains this key; otherwise false
     */
    public boolean containsKey(String key) {
        // Checks the transformed key, so it reports entries of any stored type, Longs included.
        return sharedPrefs.contains(toKey(key));
    }
 
    /**
     * Remove a value by key
     * 
     * @param key
     *            The key to be removed
     */
    public void removeValue(String key) {
        // Removing a key that is not present leaves the file unchanged.
        sharedPrefs.edit().remove(toKey(key)).commit();
    }
 
    /**
     * Remove all stored values
     */
    public void clear() {
        // Wipes every entry in the MoovzPrefs file, whichever class or method wrote it, not only
        // the keys named by these constants.
        sharedPrefs.edit().clear().commit();
    }
 
    /**
     * The single point where keys are mapped to their stored form. When encryptKeys is set, the
     * same input must encrypt to the same output on every call, or a value written once could not
     * be found by a later lookup.
     */
    private String toKey(String key) {
    	String k = key;
    	
    	if(encryptKeys){
    		k = smanager.encrypt(key);
    	}
    	return k;
    }

}
