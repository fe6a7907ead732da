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
import com.fentenex.core.R;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.core.model.MediaMetadata;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.SystemEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class that handles all of the data processing/queueing/parsing.
 *
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * This is static, so every DataManager instance shares the last Context assigned here. Each
     * request reads the package version and resources from it.
     */
    private static Context mContext;

    public RestDataManager mRestDataManager;

    private PreferenceManager mPreferenceManager;

    /**
     * This is used to turn the JSON arrays and objects in responses into model classes.
     */
    private Gson gson;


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

}
