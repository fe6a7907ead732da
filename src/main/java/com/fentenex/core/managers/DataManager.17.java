package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UploadMetadata;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server call here reports its result by posting on the default EventBus instead of
 * returning it, so callers must subscribe to the posted event type to see the outcome.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    public RestDataManager mRestDataManager;
    private Gson gson;

    private PreferenceManager mPreferenceManager;

    private static Context mContext;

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
}
