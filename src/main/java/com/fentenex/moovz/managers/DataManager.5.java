package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Captcha;
import com.fentenex.moovz.model.Feed;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.MomentOwnerItem;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High level manager built on the RestDataManager from core. This has all
 * the request methods built in with each endpoints
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private static Context mContext;

    private RestDataManager mRestDataManager;

    private PreferenceManager mPreferenceManager;

    public void requestValidateCaptcha(String captchaText, String captchaSecret) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ValidateCaptcha");

            JSONObject requestObject = new JSONObject();
            // Every request carries the current time in milliseconds as "ts".
            requestObject.put("ts", System.currentTimeMillis());
            requestObject.put("captcha_text", captchaText);
            requestObject.put("captcha_secret", captchaSecret);
            // A failure to read the version name is swallowed, so the request is still sent, just
            // without mobile_version.
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // Method 1 is Volley's POST, with the JSON object as the body.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        try {
                            // When validation fails and the response has data, a new Captcha is
                            // posted before event 61. A missing "url" or "secret" throws, and then
                            // event 61 is not posted.
                            if (validateServerMessage(response, "requestValidateCaptcha", true)) {
                                EventBus.getDefault().post(new SystemEvent((short) 60));
                            } else {
                                // Event 61 is posted on every failed validation, with or without a
                                // new captcha.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    EventBus.getDefault().post(new Captcha(dataObject.getString("url"),
                                            dataObject.getString("secret")));
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 61));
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

    public void requestForgotPassword(String username, String captchaText, String captchaSecret) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ForgotPassword2");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());

            requestObject.put("username", username);
            requestObject.put("captcha_text", captchaText);
            requestObject.put("captcha_secret", captchaSecret);
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);

                            if (validateServerMessage(response, "requestForgotPassword", true)) {
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else if (response.has("data") && response.getInt("data") == 5) {
                                EventBus.getDefault().post(new SystemEvent((short) 61));
                            } else {
                                EventBus.getDefault().post(new SystemEvent((short) 14));
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            // Unlike the other methods, a failure while building this request also posts event 14.
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    public void requestChangePassword(String oldPassword, String newPassword) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Core/ChangePassword");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());

            // The stored token is sent as is, even when empty; this method does not return early
            // on a missing session.
            requestObject.put("token", mPreferenceManager.getString("session_token", ""));
            requestObject.put("old_password", oldPassword);
            requestObject.put("new_password", newPassword);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        // Success posts event 15 and any other result posts 16; a null response
                        // posts nothing.
                        if (validateServerMessage(response, "requestChangePassword", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestHomeFeed(short fetchType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId, Location queryLocation) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetSocialHomeWithAroundMe");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            // With no stored session token, the method returns before queuing anything, so no Feed
            // or other event is posted.
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);

            requestObject.put("fetch", fetchType);
            requestObject.put("page_number", pageNumber);
            // JSONObject.put with a null value removes the key, so a null pinPostId sends no
            // pin_post_id field at all.
            requestObject.put("pin_post_id", pinPostId);

            if (!TextUtils.isEmpty(timestamp)) {
                requestObject.put("timestamp", timestamp);
            }

            JSONObject gpsObject = new JSONObject();
            // An explicit queryLocation takes priority over the device's current location.
            Location location = queryLocation == null ? getLocationManager().getLocation() : queryLocation;
            if (location != null) {
                gpsObject.put("latitude", location.getLatitude());
                gpsObject.put("longitude", location.getLongitude());
            } else {
                // Without a location, the stored latitude and longitude strings are sent, so the
                // gps_location values are strings here and numbers in the branch above.
                gpsObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestObject.put("gps_location", gpsObject);
            // The session token is kept out of the log
            JSONObject loggedObject = new JSONObject(requestObject.toString());
            loggedObject.remove("token");
            Log.i(TAG, "requestHomeFeed - " + loggedObject.toString());
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHomeFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    if (dataObject == null) {
                                        List<FeedItem> feedList = new ArrayList<>();

                                        if (fetchType == 2) {
                                            EventBus.getDefault().post(new Feed(feedList, userPaged, 0, 0, 28L, fetchType == 1, userPulled, 1, null, null));
                                        }
                                    } else {
                                        // The trending key is stored before the feeds are read, so
                                        // it is saved even when the response has no "feeds" key.
                                        if (dataObject.has("trending_key")) {
                                            mPreferenceManager.setString("trending_key", dataObject.getString("trending_key"));
                                        }

                                        // If "feeds" is absent, nothing is posted; if it is
                                        // present but null, an empty list is posted with the page
                                        // totals.
                                        if (dataObject.has("feeds")) {
                                            List<FeedItem> feedList = new ArrayList<>();
                                            if (!dataObject.isNull("feeds")) {
                                                JSONArray feedArray = dataObject.getJSONArray("feeds");
                                                Gson gson = new Gson();
                                                // Arrays.asList returns a fixed-size list; copying
                                                // it into a LinkedList lets later consumers add or
                                                // remove items.
                                                feedList = new LinkedList<>
                                                        (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                                for (FeedItem feedItem : feedList) {
                                                    // Each item is converted on its own, so one failing
                                                    // item is logged and kept unconverted instead of
                                                    // dropping the whole page.
                                                    try {
                                                        convertToReadable(feedItem);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                            // postSticky lets EventBus hand this Feed to
                                            // subscribers that register later. A missing
                                            // total_pages or group_suggestions_index throws here
                                            // and is caught below, so nothing is posted. Home
                                            // passes 1 as the ninth argument, discover 2, moment
                                            // 3, around-me 4 and user feed 5.
                                            EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 28L, fetchType == 1, userPulled, 1, null, null));
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Fetches a moment feed; a null hashtag or pinPostId is left out of the body because put
     * removes null keys.
     */
    public void requestMomentFeed(short fetchType, String hashtag, long filterType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetMoment");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("fetch", fetchType);
            requestObject.put("filter", filterType);
            requestObject.put("page_number", pageNumber);
            requestObject.put("pin_post_id", pinPostId);
            requestObject.put("hashtag", hashtag);
            if (!TextUtils.isEmpty(timestamp))
                requestObject.put("timestamp", timestamp);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject != null) {
                                        // Missing or null feeds post no Feed; unlike home and
                                        // discover, the result is posted without the sticky flag.
                                        if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                            JSONArray feedArray = dataObject.getJSONArray("feeds");
                                            Gson gson = new Gson();
                                            List<FeedItem> feedList = new LinkedList<>
                                                    (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                            for (FeedItem feedItem : feedList) {
                                                try {
                                                    convertToReadable(feedItem);
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                    ex.printStackTrace();
                                                }
                                            }
                                            // filterType sits in the slot where the other feeds
                                            // pass group_suggestions_index.
                                            EventBus.getDefault().post(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), filterType, fetchType == 1, userPulled, 3, null, null));
                                        }

                                        // A single response can post both a Feed and a
                                        // MomentOwnerItem, always in that order.
                                        if (dataObject.has("owner") && !dataObject.isNull("owner")) {
                                            Gson gson = new Gson();
                                            MomentOwnerItem item = gson
                                                    .fromJson(dataObject.getJSONObject("owner").toString(),
                                                            MomentOwnerItem.class);
                                            EventBus.getDefault().post(item);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Fetches the discover feed for discoverType; unlike home and moment, pinPostId is accepted
     * but never put in the body.
     */
    public void requestDiscoverFeed(short fetchType, long discoverType, String timestamp, int pageNumber, boolean userPaged, boolean userPulled, String pinPostId) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/feed/GetDiscover");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("fetch", fetchType);
            requestObject.put("discover_type", discoverType);
            requestObject.put("page_number", pageNumber);
            if (!TextUtils.isEmpty(timestamp)) {
                requestObject.put("timestamp", timestamp);
            }

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        if (validateServerMessage(response, "requestDiscover", true)) {
                            Log.i(TAG, "Received requestDiscoverFeed message from server after : " + response);
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Discover posts a Feed even when feeds are absent or null,
                                    // using an empty list with the same totals.
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), discoverType, fetchType == 1, userPulled, 2, null, null));
                                    } else {
                                        List<FeedItem> feedList = new ArrayList<>();
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), discoverType, fetchType == 1, userPulled, 2, null, null));
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Fetches another user's feed by id; a null userId drops other_user_id from the body.
     */
    public void requestUserFeed(String userId, int pageNumber, boolean userPaged) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Feed/GetUserFeed");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token))
                return;
            requestObject.put("token", token);
            requestObject.put("other_user_id", userId);
            requestObject.put("page_number", pageNumber);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUserFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestUserFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        // The user feed always posts 0L, false and false where the
                                        // other feeds pass their type, fetch flag and pull flag.
                                        EventBus.getDefault().postSticky(new Feed(feedList, userPaged, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 0L, false, false, 5, null, null));
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Uses the device location, or the stored coordinates when that is unavailable.
     */
    public void requestAroundMeFeed(int pageNumber) {
        requestAroundMeFeed(pageNumber, null);
    }

    public void requestAroundMeFeed(int pageNumber, Location location) {
        try {
            List<String> paths = new ArrayList<>();
            paths.add("API/Feed/GetAroundMeFeed");

            JSONObject requestObject = new JSONObject();
            requestObject.put("ts", System.currentTimeMillis());
            // This request is sent even when no session token is stored, with the token as an
            // empty string.
            requestObject.put("token", mPreferenceManager.getString("session_token", ""));

            JSONObject gpsObject = new JSONObject();

            // Only a null argument falls back to the location manager; a non-null location is used
            // unchanged.
            if(location == null)
                location = getLocationManager().getLocation();

            if (location != null) {
                gpsObject.put("latitude", location.getLatitude());
                gpsObject.put("longitude", location.getLongitude());
            } else {
                gpsObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            requestObject.put("gps_location", gpsObject);
            requestObject.put("page_number", pageNumber);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                requestObject.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(1, buildURL(paths),
                    requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeFeed message from server after : " + response);
                        if (validateServerMessage(response, "requestAroundMeFeed", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Missing or null feeds post nothing for this request.
                                    if (dataObject.has("feeds") && !dataObject.isNull("feeds")) {
                                        JSONArray feedArray = dataObject.getJSONArray("feeds");
                                        Gson gson = new Gson();
                                        List<FeedItem> feedList = new LinkedList<>
                                                (Arrays.asList(gson.fromJson(feedArray.toString(), FeedItem[].class)));
                                        for (FeedItem feedItem : feedList) {
                                            try {
                                                convertToReadable(feedItem);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                        // pageNumber > 0 is passed as the paged flag, so page 0 is
                                        // treated as a fresh load rather than a user page.
                                        EventBus.getDefault().postSticky(new Feed(feedList, pageNumber > 0, pageNumber, dataObject.getInt("total_pages"), dataObject.getInt("group_suggestions_index"), 0L, false, false, 4, null, null));
                                    } 
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
}
