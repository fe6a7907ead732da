package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages data instances, by using a RESTful API
 */
public class DataManager {

    /**
     * This is static, so every instance shares it. It must be set before any request method runs,
     * because the package lookup dereferences it.
     */
    private static Context mContext;
    private Gson gson;

    // Server communication fields ------------------------------------------------------------------
    public RestDataManager mRestDataManager;

    // Preferences helper
    private PreferenceManager mPreferenceManager;

    private static final String TAG = DataManager.class.getSimpleName();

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



}
