package com.fentenex.moovz.managers;

import air.com.interactech.moovz.R;
import android.graphics.BitmapFactory;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps server-side notification settings into local preferences, and picks placeholder and hashtag
 * background drawables. Only handleNotifSettings and generateLastHashtags go through
 * mPreferenceManager; the drawable pickers and calculateInSampleSize do not touch it.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private PreferenceManager mPreferenceManager;


    /**
     * The position argument is ignored. Every position gets the same failed-placeholder drawable.
     */
    public int generateMissingPic(int position) {
        return R.drawable.bg_placeholder_failed;
    }

    /**
     * Cycles through six backgrounds so neighbouring items differ. For example, position 7 gives 7
     * % 6 = 1, which is bg_hashtag_2.
     */
    public int generateHashtagPic(int position) {
        switch (position % 6) {
            case 0:
                return R.drawable.bg_hashtag_1;
            case 1:
                return R.drawable.bg_hashtag_2;
            case 2:
                return R.drawable.bg_hashtag_3;
            case 3:
                return R.drawable.bg_hashtag_4;
            case 4:
                return R.drawable.bg_hashtag_5;
            case 5:
                return R.drawable.bg_hashtag_6;
            // Reached only for a negative position, because Java's % keeps the sign. For example,
            // -1 % 6 = -1, so every negative position falls back to bg_hashtag_1.
            default:
                return R.drawable.bg_hashtag_1;
        }
    }

    /**
     * Expects options whose outWidth and outHeight were already filled by BitmapFactory, as a
     * bounds-only decode does. The result is always a power of two and at least 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If neither dimension exceeds the request, the result stays 1. This never upscales. It
        // also covers outWidth and outHeight of 0 or -1 after a failed bounds decode, as long as
        // the requested sizes are not negative.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Doubling stops as soon as either halved dimension would no longer exceed its
                // request. For example, 4000x3000 with a 1000x1000 request gives halves of 2000
                // and 1500. Step 1 passes (1500 > 1000), so the size becomes 2. Step 2 fails (750
                // is not > 1000), so the result is 2.
                inSampleSize *= 2;
            }
        }
        // Logged at warning level on every call, not only when something goes wrong.
        Log.w(TAG, "calculateInSampleSize origHeight = " + height + " origWidth = " + width + " inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Each category code maps to three booleans: enabled, sound and vibrate. 1 sets all three, 2
     * is sound only, 3 is vibrate only, 4 is enabled but silent, and 5 turns everything off. A
     * code outside 1 to 5 matches no case, so that category's stored preferences are left as they
     * were. getInt throws JSONException for a value it cannot read as an int. Preferences written
     * before that point stay written, so a bad field leaves a partly updated set.
     */
    private void handleNotifSettings(JSONObject settingsObject) throws JSONException {
        // A missing enable_sound counts as enabled.
        mPreferenceManager.setBoolean("soundfx_enabled", settingsObject.has("enable_sound") ? settingsObject.getBoolean("enable_sound") : true);

        int value;

        //Messages
        value = settingsObject.has("notify_messages") ? settingsObject.getInt("notify_messages") : 1;
        // Messages default to 1 when the key is absent.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", true);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_messages", true);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_messages", false);
                mPreferenceManager.setBoolean("notifications_messages_sound", false);
                mPreferenceManager.setBoolean("notifications_messages_vibrate", false);
                break;
        }

        //Groups
        value = settingsObject.has("groups") ? settingsObject.getInt("groups") : 1;
        // The JSON key here is "groups", without the notify_ prefix. The sound preference key is
        // notifications_mgroups_sound, and readers must look up exactly that name.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", true);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_groups", true);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_groups", false);
                mPreferenceManager.setBoolean("notifications_mgroups_sound", false);
                mPreferenceManager.setBoolean("notifications_groups_vibrate", false);
                break;
        }

        //Message requests
        value = settingsObject.has("notify_messages_requests") ? settingsObject.getInt("notify_messages_requests") : 1;
        // Message requests default to 1 when the key is absent.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", true);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_message_requests", true);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_message_requests", false);
                mPreferenceManager.setBoolean("notifications_message_requests_sound", false);
                mPreferenceManager.setBoolean("notifications_message_requests_vibrate", false);
                break;
        }

        //Comments
        value = settingsObject.has("notify_comments") ? settingsObject.getInt("notify_comments") : 3;
        // Comments default to 3 when the key is absent, so they vibrate without sound. This
        // differs from messages, groups and requests.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", true);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_comments", true);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_comments", false);
                mPreferenceManager.setBoolean("notifications_comments_sound", false);
                mPreferenceManager.setBoolean("notifications_comments_vibrate", false);
                break;
        }

        //Followers
        value = settingsObject.has("notify_followers") ? settingsObject.getInt("notify_followers") : 3;
        // Followers default to 3, like comments.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", true);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_followers", true);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_followers", false);
                mPreferenceManager.setBoolean("notifications_followers_sound", false);
                mPreferenceManager.setBoolean("notifications_followers_vibrate", false);
                break;
        }

        //Loves
        value = settingsObject.has("notify_loves") ? settingsObject.getInt("notify_loves") : 3;
        // The notify_loves value is stored under the notifications_licks keys. Readers of these
        // preferences look for the licks names, not loves.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", true);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_licks", true);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_licks", false);
                mPreferenceManager.setBoolean("notifications_licks_sound", false);
                mPreferenceManager.setBoolean("notifications_licks_vibrate", false);
                break;
        }

        //System
        value = settingsObject.has("notify_system") ? settingsObject.getInt("notify_system") : 1;
        // System notifications default to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", true);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_system", true);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_system", false);
                mPreferenceManager.setBoolean("notifications_system_sound", false);
                mPreferenceManager.setBoolean("notifications_system_vibrate", false);
                break;
        }

        //Tag
        value = settingsObject.has("notify_tag_user") ? settingsObject.getInt("notify_tag_user") : 3;
        // The enable key is singular (notifications_tag) while the sound and vibrate keys are
        // plural (notifications_tags_*). Any reader must use the same mix.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", true);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_tag", true);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_tag", false);
                mPreferenceManager.setBoolean("notifications_tags_sound", false);
                mPreferenceManager.setBoolean("notifications_tags_vibrate", false);
                break;
        }

        //Share
        value = settingsObject.has("notify_share") ? settingsObject.getInt("notify_share") : 3;
        // Share defaults to 3.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", true);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_share", true);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_share", false);
                mPreferenceManager.setBoolean("notifications_share_sound", false);
                mPreferenceManager.setBoolean("notifications_share_vibrate", false);
                break;
        }

        //Events
        value = settingsObject.has("events") ? settingsObject.getInt("events") : 1;
        // The JSON key is "events", without the notify_ prefix. It defaults to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", true);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_events", true);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_events", false);
                mPreferenceManager.setBoolean("notifications_events_sound", false);
                mPreferenceManager.setBoolean("notifications_events_vibrate", false);
                break;
        }

        //Birthday
        value = settingsObject.has("birthday") ? settingsObject.getInt("birthday") : 1;
        // The JSON key is "birthday", without the notify_ prefix. It defaults to 1.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", true);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_birthday", true);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_birthday", false);
                mPreferenceManager.setBoolean("notifications_birthday_sound", false);
                mPreferenceManager.setBoolean("notifications_birthday_vibrate", false);
                break;
        }

        //Other
        value = settingsObject.has("notify_all_other") ? settingsObject.getInt("notify_all_other") : 3;
        // Every other kind of notification falls under this one setting. It defaults to 3.
        switch (value) {
            case 1: //All
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", true);
                mPreferenceManager.setBoolean("notifications_other_vibrate", true);
                break;
            case 2: //Sound
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", true);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
            case 3: //Vibration
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", true);
                break;
            case 4: //Silent
                mPreferenceManager.setBoolean("notifications_other", true);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
            case 5: //Nothing
                mPreferenceManager.setBoolean("notifications_other", false);
                mPreferenceManager.setBoolean("notifications_other_sound", false);
                mPreferenceManager.setBoolean("notifications_other_vibrate", false);
                break;
        }

        // Stored as an int, unlike the boolean flags above, and copied without any range check.
        // Absent means 0.
        mPreferenceManager.setInt("posts_settings_autoplay_video", settingsObject.has("auto_play") ? settingsObject.getInt("auto_play") : 0);

        // Also stored as a raw int with no range check. Absent means 1.
        mPreferenceManager.setInt("profile_track_enabled", settingsObject.has("trace_status") ? settingsObject.getInt("trace_status") : 1);

    }

    /**
     * Never returns an empty list. An empty or missing preference yields a single empty string,
     * and text with no separator yields a one-element list.
     */
    public List<String> generateLastHashtags() {
        List<String> list;

        String text = mPreferenceManager.getString("moments_last", "");
        // Entries are separated by an invisible separator character
        if (text.contains("\u2063")) {
            list = Arrays.asList(text.split("\u2063"));
        } else {
            // Mutable here, unlike the split branch.
            list = new ArrayList<>();
            list.add(text);
        }

        return list;
    }
}
