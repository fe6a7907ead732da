package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.MomentOwnerItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Translation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies for the feed endpoints and reports results by posting events on the
 * default EventBus rather than returning them. Every body carries ts, userid and token, plus
 * mobile_version when the package info can be read.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();
    private static Context mContext;
    private Gson gson;
    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;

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


}
