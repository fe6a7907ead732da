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
import com.fentenex.core.model.Game;
import com.fentenex.core.model.Games;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.Events;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.Translation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Manager.
 * Handle data with the server
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private static Context mContext;

    private PreferenceManager mPreferenceManager;

    private RestDataManager mRestDataManager;

    /**
     * Request feed item.
     *
     * @param id the id
     */
    public void requestFeedItem(String id) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/GetFeedItem");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // With no stored session the token is an empty string, and the request is still sent.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("id", id);

            try {
                // Kept in its own try so that failing to read the version name does not stop the
                // request. It is then sent without mobile_version.
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItem message from server: " + response);

                        try {
                            if (validateServerMessage(response, "requestFeedItem", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    Gson gson = new Gson();
                                    FeedItem feedItem = gson.fromJson(dataObject.toString(), FeedItem.class);
                                    // Both conversions run before the post, so subscribers only
                                    // ever see the flattened, converted item.
                                    feedItem.flattenComments();
                                    convertToReadable(feedItem);

                                    // Delivered to subscribers by type, so any subscriber to
                                    // FeedItem receives both this and the result of
                                    // requestMediaMetaData.
                                    EventBus.getDefault().post(feedItem);
                                }
                            } else {
                                // Android's getString turns any non-null value into its string
                                // form, so data sent as the number 2 or as the string "2" both
                                // post SystemEvent 72.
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
            // Any failure while building or queuing the request is only logged; no request is sent
            // and no event is posted.
            e.printStackTrace();
        }
    }

    /**
     * Request media metaData.
     *
     * @param feedItem the feedItem
     */
    public void requestMediaMetaData(final FeedItem feedItem) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/GetMediaMetaData");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("feeditem_id", feedItem.getId());

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // The log and validation label say requestFeedItemIsLiked, so messages
                        // from this method appear under that name.
                        Log.i(TAG, "Received requestFeedItemIsLiked message from server: " + response);

                        try {
                            if (validateServerMessage(response, "requestFeedItemIsLiked", true)) {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    // Updates the caller's FeedItem in place and posts that same
                                    // instance. A missing field makes the getter throw before the
                                    // post, so the item may be left partly updated and nothing is
                                    // posted.
                                    feedItem.setLiked(dataObject.getBoolean("is_liked"));
                                    feedItem.setLicksNumber(dataObject.getInt("likes_counter"));
                                    feedItem.setCommentNumber(dataObject.getInt("comments_counter"));

                                    // The same FeedItem type is posted as in requestFeedItem, so
                                    // subscribers cannot tell the two replies apart by type.
                                    EventBus.getDefault().post(feedItem);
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
     * Request translation.
     *
     * @param text the text to translate
     */
    public void requestTranslation(String text) {
        // A null feedId makes JSONObject.put remove the key, so the request goes out without
        // feeditem_id.
        requestFeedTranslation(text, null);
    }

    /**
     * Request feed translation.
     *
     * @param text   the text to translate
     * @param feedId the feed ID
     */
    public void requestFeedTranslation(String text, String feedId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/Translate2");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("txt", text);
            // This reaches the same endpoint as requestTranslation; the only difference is whether
            // feeditem_id is present.
            jsonObject.put("feeditem_id", feedId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedTranslation message from server: " + response);

                        if (validateServerMessage(response, "requestFeedTranslation", true)) {
                            try {
                                // Only the presence of the key is checked. A JSON null data makes
                                // getJSONObject throw, the exception is caught below, and no
                                // Translation is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    Gson gson = new Gson();
                                    Translation translation = gson.fromJson(dataObject.toString(), Translation.class);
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
     * Request feedItem delete.
     *
     * @param id the id
     */
    public void requestFeedItemDelete(final String id) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Feed/RemoveFeedItem");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // This endpoint takes the id under "feed_id", while the other feed calls use
            // "feeditem_id" or "id".
            jsonObject.put("feed_id", id);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemDelete message from server: " + response);

                        if (validateServerMessage(response, "requestFeedItemDelete", true)) {
                            // Success carries the deleted id, so subscribers can tell which item
                            // went.
                            EventBus.getDefault().post(new SystemEvent((short) 58, id));
                            return;
                        }
                    }

                    // Reached for a null response or a failed validation. Transport errors go to
                    // errorListener instead, and in that case neither 58 nor 59 is posted.
                    EventBus.getDefault().post(new SystemEvent((short) 59));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request feedItem comment delete.
     *
     * @param feedItemId the feed item id
     * @param commentId  the comment id
     */
    public void requestFeedItemCommentDelete(String feedItemId, String commentId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/feed/DeleteComment");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("feeditem_id", feedItemId);
            jsonObject.put("comment_id", commentId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFeedItemCommentDelete message from server: " + response);

                        // No event is posted from this method, whatever the result. Any reaction
                        // to the reply is up to validateServerMessage.
                        validateServerMessage(response, "requestFeedItemCommentDelete", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request AroundMeEvents.
     *
     * @param pageNumber the page number
     * @param location   the reference location, null for current location
     * @param isPulled   is from pull to refresh
     */
    public void requestAroundMeEvents(final int pageNumber, Location location, final boolean isPulled) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEventsAroundMe");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getRawOffset();
            offset += tz.getDSTSavings();

            // Sends the offset in whole hours. Long division truncates toward zero, and the zone's
            // DST amount is added whether or not DST is in effect today. For example, UTC+1 with
            // one hour of DST gives (3600000 + 3600000) / 3600000 = 2, and UTC+5:30 without DST
            // gives 19800000 / 3600000 = 5.
            jsonObject.put("time_offset", offset / TimeUnit.HOURS.toMillis(1));

            JSONObject gpsLocation = new JSONObject();

            if (location == null) {
                // Falls back to the location manager first, and only then to the coordinates
                // stored in preferences.
                location = getLocationManager().getLocation();
            }
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // A null default means a missing stored coordinate leaves its key out, which in
                // turn leaves gps_location out of the request. requestEvent and requestGames
                // default to "" and so always send gps_location.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            // JSONObject.put with a null value removes the key, so has() is what drops
            // gps_location when no coordinates are stored; getString never returns null here. Live
            // coordinates go in as doubles, and stored ones go in as strings.
            if (gpsLocation.has("latitude") && (gpsLocation.getString("latitude") != null)
                    && gpsLocation.has("longitude") && (gpsLocation.getString("longitude") != null)) {
                jsonObject.put("gps_location", gpsLocation);
            }

            jsonObject.put("page_number", pageNumber);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAroundMeEvents message from server after : " + response);

                        if (validateServerMessage(response, "requestAroundMeEvents", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    // Nothing is posted unless the data object carries an "events"
                                    // key.
                                    if (dataObject.has("events")) {
                                        List<Event> eventList = new ArrayList<>();

                                        if (!dataObject.isNull("events")) {
                                            JSONArray eventMessageListArray = dataObject.getJSONArray("events");

                                            Gson gson = new Gson();

                                            // Arrays.asList returns a fixed-size list, so it is
                                            // copied into a LinkedList that subscribers can add to
                                            // and remove from.
                                            eventList = new LinkedList<>(Arrays.asList(gson.fromJson(eventMessageListArray.toString(), Event[].class)));
                                        }

                                        // The flags come from the page number. Page 0 gives
                                        // (false, 0, 0, true), and page 3 gives (true, 3, 0,
                                        // false). A JSON null "events" posts an empty list, while
                                        // a missing "events" key posts nothing.
                                        EventBus.getDefault().post(new Events(eventList, pageNumber > 0, pageNumber, 0, pageNumber == 0, isPulled));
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
     * Request requestEvent.
     *
     * @param eventId  the eventId
     * @param location the reference location, null for current location
     */
    public void requestEvent(String eventId, Location location) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEvent");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("event_id", eventId);

            JSONObject gpsLocation = new JSONObject();

            if (location == null) {
                location = getLocationManager().getLocation();
            }
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            // Always attached, even when both stored coordinates are empty strings.
            jsonObject.put("gps_location", gpsLocation);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestEvent message from server after : " + response);

                        if (validateServerMessage(response, "requestEvent", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    Gson gson = new Gson();
                                    // The whole data object is mapped onto Event. Fields it does
                                    // not contain keep Gson's defaults.
                                    Event event = gson.fromJson(dataObject.toString(), Event.class);
                                    EventBus.getDefault().post(event);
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
     * Request requestEventViewers.
     *
     * @param eventId   the eventId
     * @param timestamp the timestamp
     */
    public void requestEventViewers(String eventId, String timestamp) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/GetEventViewers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // The timestamp is passed through as given, and a null value leaves the key out.
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("event_id", eventId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestEventViewers message from server after : " + response);

                        if (validateServerMessage(response, "requestEventViewers", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");

                                    Gson gson = new Gson();
                                    // The whole data object is mapped onto Profiles and posted by
                                    // type.
                                    Profiles profiles = gson.fromJson(dataObject.toString(), Profiles.class);
                                    EventBus.getDefault().post(profiles);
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
     * Request join event group.
     *
     * @param groupId the group id
     */
    public void requestJoinEventGroup(final String groupId) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/JoinEventGroupchat");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);

                        if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // If data is not an int, getInt throws, the return is skipped,
                                    // and control falls through to the failure event 171. So every
                                    // path that reaches the server ends in either 170 with the
                                    // value or 171.
                                    EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    EventBus.getDefault().post(new SystemEvent((short) 171));
                }
            }, errorListener), false);
        } catch (Exception e) {
            // A failure while building or queuing the request also posts 171, so listeners still
            // get a failure event even though nothing was sent.
            e.printStackTrace();

            EventBus.getDefault().post(new SystemEvent((short) 171));
        }
    }

    /**
     * Request AddEventSuggestion.
     *
     * @param link     the link
     * @param name     the name
     * @param location the location
     * @param date     the date
     */
    public void requestAddEventSuggestion(String link, String name, String location, String date) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Events/AddEventSuggestion");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("link", link);
            jsonObject.put("name", name);
            // Here location is free text from the caller, not coordinates.
            jsonObject.put("location", location);
            jsonObject.put("date", date);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);

                        if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // Success only requires data to be present and non-null; its
                                    // value is not read.
                                    EventBus.getDefault().post(new SystemEvent((short) 172));
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Also reached when validation fails or the response is null.
                    EventBus.getDefault().post(new SystemEvent((short) 173));
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();

            EventBus.getDefault().post(new SystemEvent((short) 173));
        }
    }

    /**
     * Request game.
     *
     * @param timestamp  the time stamp
     * @param pageNumber the page number
     * @param location   the reference location, null for the last stored location
     */
    public void requestGames(String timestamp, final int pageNumber, final boolean isPulled, Location location) {
        try {
            List<String> optionList = new ArrayList<>();
            optionList.add("API/Games/GetGames");

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ts", System.currentTimeMillis());

            String token = mPreferenceManager.getString("session_token", "");
            // The user id is sent next to the token, and it defaults to an empty string when none
            // is stored.
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));


            // With no session token, this returns before anything is queued or posted, so callers
            // get no event at all. Every other request here is sent with an empty token instead.
            if (TextUtils.isEmpty(token)) return;
            jsonObject.put("token", token);

            jsonObject.put("page_number", pageNumber);
            // The timestamp key is left out entirely when it is null or empty, rather than being
            // sent blank.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonObject.put("timestamp", timestamp);
            }

            JSONObject gpsLocation = new JSONObject();
            // Unlike requestAroundMeEvents and requestEvent, a null location is not looked up from
            // the location manager here. It goes straight to the stored coordinates, which may be
            // empty strings.
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", gpsLocation);

            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(optionList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGames message from server after : " + response);

                        if (validateServerMessage(response, "requestGames", true)) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject messagesObject = response.getJSONObject("data");

                                    // Nothing is posted unless the data object carries a "games"
                                    // key.
                                    if (messagesObject != null && messagesObject.has("games")) {
                                        List<Game> gamesList = new ArrayList<>();

                                        if (!messagesObject.isNull("games")) {
                                            Gson gson = new Gson();
                                            gamesList = new LinkedList<>(Arrays.asList(gson.fromJson(messagesObject.getJSONArray("games").toString(), Game[].class)));
                                        }
                                        // A JSON null "games" posts an empty list. A missing
                                        // "games" key posts nothing.
                                        EventBus.getDefault().post(new Games(gamesList, pageNumber, isPulled));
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
}
