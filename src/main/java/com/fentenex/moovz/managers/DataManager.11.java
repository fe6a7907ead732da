package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and queues the profile-related POST requests. Every body carries "ts" (epoch milliseconds
 * at build time) and "token", which is the stored session token or "" when none is stored. Most
 * bodies also carry "mobile_version". Replies that pass validateServerMessage drive profile-change
 * records, preference writes and EventBus events.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    private RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    private static Context mContext;

    //=============================================================================================
    //===============================| PROFILE EXTENSION |=======================================
    public void requestUpdateProfileName(String name) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileNickname");
            JSONObject request = new JSONObject();
            // The time is taken when the body is built, not when Volley sends it.
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("nick_name", name);

            // Failing to read the app version must not cancel the update. The request goes out
            // without "mobile_version" instead.
            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // A null reply is ignored: nothing is validated and no event is posted.
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileName message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileName", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileLanguage(String langCode) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileLanguage");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            // A null language code leaves "new_lang" out of the body rather than sending it as
            // null.
            if (langCode != null) {
                request.put("new_lang", langCode);
            }

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileLanguage message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileLanguage", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileDeleteImage() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/DeleteProfileImage");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileDeleteImage message from server: " + response);
                        validateServerMessage(response, "requestProfileDeleteImage", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a notification-type key to the stored on/off, sound and vibrate preferences for that
     * type. The result is sent as a single settings code through the two-argument overload.
     */
    public void requestUpdateProfileSettings(int key) {
        boolean isNotificationsEnabled = true,
                isNotificationsSoundEnabled = true,
                isNotificationsVibrateEnabled = true;

        // Each key reads its own enabled, sound and vibrate preferences, and each missing
        // preference defaults to true. A key not listed here keeps all three flags true, so it is
        // sent with value 1.
        switch (key) {
            case 2:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_messages", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_messages_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
                break;
            case 3:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_comments", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_comments_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
                break;
            case 4:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_followers", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_followers_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
                break;
            case 6:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_system", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_system_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
                break;
            case 7:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_tag", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_tags_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
                break;
            case 8:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_share", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_share_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
                break;
            case 9:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_message_requests", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
                break;
            case 11:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_groups", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
                break;
            case 12:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_birthday", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
                break;
            case 14:
                isNotificationsEnabled = mPreferenceManager.getBoolean("notifications_events", true);
                isNotificationsSoundEnabled = mPreferenceManager.getBoolean("notifications_events_sound", true);
                isNotificationsVibrateEnabled = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
                break;
        }

        // The three flags fold into one code: all on gives 1, only vibrate off gives 2, only sound
        // off gives 3, sound and vibrate off gives 4, and all off gives 5. Any other mix, such as
        // notifications off with sound still on, matches no branch and leaves the value at 1.
        int val = 1;
        if (!isNotificationsEnabled || !isNotificationsSoundEnabled || !isNotificationsVibrateEnabled) {
            if (isNotificationsEnabled && isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 2;
            } else if (isNotificationsEnabled && !isNotificationsSoundEnabled && isNotificationsVibrateEnabled) {
                val = 3;
            } else if (isNotificationsEnabled && !isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 4;
            } else if (!isNotificationsEnabled && !isNotificationsSoundEnabled && !isNotificationsVibrateEnabled) {
                val = 5;
            }
        }

        requestUpdateProfileSettings(key, val);
    }

    /**
     * Sends one settings entry under "type" and "val". Any exception before queueing is only
     * printed, so the caller gets no sign of failure.
     */
    public void requestUpdateProfileSettings(int key, int val) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/SetProfileSettings2");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("type", key);

            // Type 1 takes a boolean on the wire: 1 is sent as true and any other value as false.
            // Every other type sends the integer code unchanged.
            if(key==1) {
                request.put("val", (val == 1));
            }else{
                request.put("val", val);
            }
            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + response);
                        validateServerMessage(response, "requestUpdateProfileSettings", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows without a feed classification. See below for how the null value affects the request
     * body.
     */
    public void requestProfileFollow(final String uid, final int source) {
        requestProfileFollow(uid, source, null);
    }

    public void requestProfileFollow(final String uid, final int source, final String subscribedFeedClassification) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/AddToFavorites");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("user_id_favorite", uid);
            request.put("source", source);
            // When the classification is null, org.json drops the "feed_classification" key
            // instead of writing a null value. A call through the two-argument overload therefore
            // sends no such field.
            request.put("feed_classification", subscribedFeedClassification);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileFollow message from server: " + response);
                        if (validateServerMessage(response, "requestProfileFollow", true)) {
                            // Change code 1 marks a follow. The unfollow, block and unblock
                            // replies record 2, 3 and 4.
                            addProfileChange(uid, 1);
                            // A positive source means the listener posts the followed profile
                            // parsed from "data" as a ProfileExtended. Zero or a negative source
                            // posts event 30 instead. A missing "data" or a parse error posts
                            // nothing for the profile, but the follow still counts as done below.
                            if (source > 0) {
                                try {
                                    if (response.has("data")) {
                                        JSONObject data = response.getJSONObject("data");
                                        ProfileExtended follow = new Gson().fromJson(data.toString(), ProfileExtended.class);
                                        EventBus.getDefault().post(follow);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                EventBus.getDefault().post(new SystemEvent((short) 30));
                            }
                            // This is set on every accepted follow, whichever branch ran above.
                            mPreferenceManager.setBoolean("first_follow", true);
                        } else {
                            // A reply rejected by validateServerMessage posts 31, the same failure
                            // event as a local exception below.
                            EventBus.getDefault().post(new SystemEvent((short) 31));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // A failure while building or queueing the request still reports the follow as failed,
            // just as a rejected server reply does. Network errors go to errorListener and do not
            // post 31 from here.
            EventBus.getDefault().post(new SystemEvent((short) 31));
            e.printStackTrace();
        }
    }

    public void requestProfileUnFollow(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/RemoveFromFavorites");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("user_id_favorite", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUnFollow message from server: " + response);
                        if (validateServerMessage(response, "requestProfileUnFollow", true)) {
                            // On success the uid is written to preferences together with the
                            // "profile_removed" flag, and event 32 is posted after those writes. A
                            // rejected reply posts 33.
                            addProfileChange(uid, 2);
                            mPreferenceManager.setBoolean("profile_removed", true);
                            mPreferenceManager.setString("profile_removed_uid", uid);
                            EventBus.getDefault().post(new SystemEvent((short) 32));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 33));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 33));
            e.printStackTrace();
        }
    }

    public void requestProfileBlock(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/profiles/BlockUser");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("public_user_id", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileBlock message from server: " + response);
                        // On success this records change code 3 and posts 34, then writes the same
                        // "profile_removed" flag and uid pair that unfollow writes.
                        if (validateServerMessage(response, "requestProfileBlock", true)) {
                            addProfileChange(uid, 3);
                            EventBus.getDefault().post(new SystemEvent((short) 34));

                            mPreferenceManager.setBoolean("profile_removed", true);
                            mPreferenceManager.setString("profile_removed_uid", uid);
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 35));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // The local failure path posts the same event, 35, as a rejected reply.
            EventBus.getDefault().post(new SystemEvent((short) 35));
            e.printStackTrace();
        }
    }

    public void requestProfileUnBlock(final String uid) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UnBlockUser");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            request.put("public_user_id", uid);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUnBlock message from server: " + response);
                        // On success this records change code 4 and posts 36. A rejected reply, or
                        // an exception while building the request, posts 37.
                        if (validateServerMessage(response, "requestProfileUnBlock", true)) {
                            addProfileChange(uid, 4);
                            EventBus.getDefault().post(new SystemEvent((short) 36));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 37));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 37));
            e.printStackTrace();
        }
    }

    public void requestProfileFreeze(final String text, int reason) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/FreezeProfile");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            // A null or empty text is sent as "" so the key is always present.
            request.put("text", TextUtils.isEmpty(text) ? "" : text);
            request.put("reason", reason);

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileFreeze message from server: " + response);
                        // Event 9 means the freeze was accepted. Event 10 covers both a rejected
                        // reply and a local exception.
                        if (validateServerMessage(response, "requestProfileFreeze", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 9));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 10));
                        }
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 10));
            e.printStackTrace();
        }
    }

    public void requestProfileUpdateOrientationPreferences(String orientations) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Profiles/UpdateProfileOrientationPreferences");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));
            // The string must be JSON array text. Malformed input throws JSONException, which the
            // outer catch prints, and then no request is sent.
            request.put("genders_orientations", new JSONArray(orientations));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileUpdateOrientationPreferences message from server: " + response);
                        validateServerMessage(response, "requestProfileUpdateOrientationPreferences", true);
                    }
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileOrientation() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/profiles/GetProfileOrientationPreferences");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            request.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestProfileOrientation message from server: " + response);
                        if (validateServerMessage(response, "requestProfileOrientation", true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                try {
                                    // Preserve the original JSON as preference
                                    mPreferenceManager.setString("preffered_orientation_new", response.get("data").toString());

                                    EventBus.getDefault().post(new SystemEvent((short) 42));
                                    // Returning here skips the failure event below. Only a valid
                                    // reply with a non-null "data" that was stored without error
                                    // reaches 42. A null reply, a rejected reply, a missing or
                                    // null "data", or an exception while storing all fall through
                                    // to 43.
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    EventBus.getDefault().post(new SystemEvent((short) 43));
                }

            }, errorListener);

            mRestDataManager.addRequestToQueue(typedRequest, false);


        } catch (Exception e) {
            // This catch covers only building and queueing. It posts neither 42 nor 43, so a
            // subscriber waiting for one of them gets no event.
            e.printStackTrace();
        }
    }

    public void requestProfileUpdateLocation(Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/MobileAPI/UpdateDeviceLocation2");
            JSONObject request = new JSONObject();
            request.put("ts", System.currentTimeMillis());
            String sessionToken = mPreferenceManager.getString("session_token", "");
            // Without a session token nothing is queued and the call does nothing. With a token,
            // the location must be non-null. A null location throws inside the try, is only
            // printed, and no update is sent.
            if (!TextUtils.isEmpty(sessionToken)) {
                request.put("token", sessionToken);
                // "public_user_id" comes from the stored "uid" preference and is "" when none is
                // stored.
                request.put("public_user_id", mPreferenceManager.getString("uid", ""));
                request.put("location_lat", location.getLatitude());
                request.put("location_long", location.getLongitude());

                try {
                    request.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException | JSONException e1) {
                    e1.printStackTrace();
                }

                JsonObjectRequest typedRequest = new JsonObjectRequest(Request.Method.POST, buildURL(url), request, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.i(TAG, "Received requestProfileUpdateLocation message from server: " + response);
                        }
                    }

                }, errorListener);

                mRestDataManager.addRequestToQueue(typedRequest, false);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
/*  End of file DataManager.java  */
