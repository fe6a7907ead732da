package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Event;
import com.fentenex.core.model.Events;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.Stories;
import com.fentenex.core.model.Story;
import com.fentenex.core.model.SystemEvent;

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
 * Builds JSON POST messages for the event and story endpoints, queues them on mRestDataManager and
 * reports results asynchronously on the default EventBus. Every message carries ts, userid, token
 * and, when the lookup works, mobile_version.
 */
public class DataManager {

    ////////////////////////////
    // #################### DECLARE VARIABLES  ##################
    ////////////////////////////

    // log TAG
    private static final String TAG = DataManager.class.getSimpleName();

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;
    private Gson gson;

    private static Context mContext;
    
        ////////////////////////////
    // #################### Events  ##################
    ////////////////////////////

    public void requestAroundMeEvents(final int page_number, Location mLocation, final boolean isPulled){
        // Requests one page of events near the device. It posts Events only when the response has
        // data with an "events" key.
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEventsAroundMe");

            JSONObject message = new JSONObject();
            // ts is taken when the message is built, not when the queue sends it.
            message.put("ts", System.currentTimeMillis()); // message timestamp
            // A missing session token or uid is sent as "", and the request still goes out.
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            TimeZone mTimezone = TimeZone.getDefault();
            // Whole-hour offset from UTC: raw offset plus the zone's DST amount, divided by one
            // hour in ms. Long division truncates toward zero. Example: 3,600,000 + 3,600,000 =
            // 7,200,000, and 7,200,000 / 3,600,000 = 2. A +5:30 zone without DST gives 19,800,000
            // / 3,600,000 = 5, so the half hour is lost.
            long timeOffset = mTimezone.getRawOffset() + mTimezone.getDSTSavings();
            message.put("time_offset", timeOffset/ TimeUnit.HOURS.toMillis(1));

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // With a null default, JSONObject.put removes the key instead of storing null. A
                // coordinate that was never stored therefore leaves its key out, and the check
                // below keeps gps_location out of the message.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            // gps_location is attached only when both keys exist. A fix from mLocation always
            // passes, because getString returns the stored doubles as text.
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            message.put("page_number", page_number);

            try {
                // The version lookup has its own try, so a failed lookup only drops mobile_version
                // and the request is still sent. mContext is static and must be set before any
                // request. A NullPointerException here is not caught by this inner catch, so it
                // reaches the outer one and nothing is queued.
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestAroundMeEvents message from server after : " + response);
                                if (validateServerMessage(response, "requestAroundMeEvents", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            // If data has no "events" key, nothing is posted. If
                                            // the key is present but null, an empty list is
                                            // posted.
                                            if (event_information.has("events")) {
                                                List<Event> events = new ArrayList<>();
                                                if (!event_information.isNull("events")) {
                                                    JSONArray events_obj = event_information.getJSONArray("events");
                                                    // Arrays.asList returns a fixed-size list. Copying
                                                    // it into a LinkedList gives subscribers a list they
                                                    // can add to and remove from.
                                                    events = new LinkedList<Event>(Arrays.asList(gson.fromJson(events_obj.toString(), Event[].class)));
                                                }
                                                // Page 0 gives false for page_number>0 and true for
                                                // page_number==0. Any later page flips both, and a
                                                // negative page number makes both false.
                                                EventBus.getDefault().post(new Events(events, page_number>0, page_number, 0, page_number==0, isPulled));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one event by id and posts the parsed Event. Nothing is posted on any failure.
     */
    public void requestEvent(String id, Location mLocation){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEvent");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("event_id", id);
            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // Here the fallback is "", not null, so gps_location is always sent, holding empty
                // strings when no coordinates are stored.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            message.put("gps_location", gps_location);


            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestEvent message from server after : " + response);
                                if (validateServerMessage(response, "requestEvent", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            // No failure event is posted here. An invalid response
                                            // or missing data posts nothing.
                                            EventBus.getDefault().post(gson.fromJson(event_information.toString(), Event.class));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the viewers of an event and posts the Profiles parsed from data.
     */
    public void requestEventViewers(String id, String timezone_offset){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/GetEventViewers");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);

            // timezone_offset goes out under the key "timestamp". A null value drops the key.
            message.put("timestamp", timezone_offset);
            message.put("event_id", id);
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventViewersReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestEventViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestEventViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject event_information = response.getJSONObject("data");
                                            EventBus.getDefault().post(gson.fromJson(event_information.toString(), Profiles.class));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventViewersReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins group id. Posts SystemEvent 170 with the int from data on success and 171 otherwise.
     */
    public void requestJoinEventGroup(String id){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/JoinEventGroupchat");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("group_id", id);
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestJoinEventGroup message from server after : " + response);
                                if (validateServerMessage(response, "requestJoinEventGroup", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // getInt throws when data is not numeric. That lands
                                            // in the catch and falls through to 171. The return
                                            // keeps success and failure from both being posted.
                                            EventBus.getDefault().post(new SystemEvent((short) 170, response.getInt("data")));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, a failed validateServerMessage, missing
                            // or null data, or a parse error. Every non-success path of this
                            // listener ends in 171.
                            EventBus.getDefault().post(new SystemEvent((short) 171));
                        }
                    }
                    , errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before sending posts the same 171 as a rejected response.
            EventBus.getDefault().post(new SystemEvent((short) 171));
        }

    }

    /**
     * Sends an event suggestion and posts 174 on success and 175 otherwise. A null argument
     * removes its key from the message.
     */
    public void requestAddEventSuggestion(String link, String name, String location, String date){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Events/AddEventSuggestion");

            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");


            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("link", link);
            message.put("name", name);
            message.put("location", location);
            message.put("date", date);


            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request event message to server
            JsonObjectRequest eventSuggestionsReq = new JsonObjectRequest(Request.Method.POST, buildURL(path),
                    message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestAddEventSuggestion message from server after : " + response);
                                if (validateServerMessage(response, "requestAddEventSuggestion", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // Any non-null data counts as success. Its value is
                                            // not read.
                                            EventBus.getDefault().post(new SystemEvent((short) 174));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 175));
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(eventSuggestionsReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 175));
        }

    }

    ////////////////////////////
    // #################### Stories  ##################
    ////////////////////////////

    public void requestCreateStory(Story story, final int message_id , Location mLocation){
        // Registers story media. The response boolean selects 186 or 187, both paired with
        // message_id.
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/CreateStory");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);

            // media data
            message.put("file_id", story.getMediaId());
            message.put("type", story.getMediaType());
            message.put("save_to_profile", story.isSaved());
            message.put("media_height", story.getHeight());
            message.put("media_width", story.getWidth());
            // duration is sent only when positive. A value of 0 or less leaves the key out.
            if (story.getDuration() > 0)
                message.put("duration", story.getDuration());


            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                // The fallback is "", so gps_location is always sent, possibly with empty
                // coordinates.
                gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            message.put("gps_location", gps_location);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request story message to server
            JsonObjectRequest createStoryReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            short resp_code;
                                            // getBoolean also accepts the strings "true" and
                                            // "false". Any other value throws and ends in the 187
                                            // below.
                                            if (response.getBoolean("data")){
                                                resp_code = (short) 186;
                                            }else {
                                                resp_code = (short) 187;
                                            }
                                            EventBus.getDefault().post(new SystemEvent(resp_code, message_id));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // This 187 carries no message_id, unlike the one posted above, so a
                            // subscriber cannot tell which message it belongs to.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    }
                    , errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(createStoryReq, false);

        } catch (Exception e) {
            e.printStackTrace();
            // Posted without message_id, like the listener's fallback.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }

    }

    /**
     * Requests stories near the device. The result is posted sticky.
     */
    public void requestStories(final String timezone_offset, Location mLocation, final boolean isPulled){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStories");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            // A null timezone_offset makes put remove the key, so "timestamp" is not sent. The
            // Stories posted for the response then gets false as its second argument.
            message.put("timestamp", timezone_offset);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // request stories message to server
            JsonObjectRequest storiesReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            if (stories_information.has("stories")) {
                                                List<Story> stories = new ArrayList<>();
                                                if (!stories_information.isNull("stories")) {
                                                    JSONArray stories_obj = stories_information.getJSONArray("stories");
                                                    stories = new LinkedList<Story>(Arrays.asList(gson.fromJson(stories_obj.toString(), Story[].class)));
                                                }
                                                // postSticky keeps this Stories in EventBus and
                                                // delivers it to sticky subscribers that register
                                                // later. The next sticky Stories replaces it.
                                                // requestUserStories uses plain post, so its result
                                                // reaches only current subscribers.
                                                EventBus.getDefault().postSticky(new Stories(stories, timezone_offset!=null, isPulled, false, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storiesReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one user's stories. onlyRecents is sent as only_recent, and isMine is passed
     * through to the posted Stories.
     */
    public void requestUserStories(String user_id, final String timezone_offset, Location mLocation, final boolean isPulled, final boolean isMine, final boolean onlyRecents){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetUserStories");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("user_id", user_id);
            message.put("timestamp", timezone_offset);
            message.put("only_recent", onlyRecents);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // the session token is kept out of the log
            JSONObject loggedMessage = new JSONObject(message.toString());
            loggedMessage.remove("token");
            Log.i(TAG, "Send requestUserStories message " + loggedMessage);
            // request stories message to server
            JsonObjectRequest storiesReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            if (stories_information.has("stories")) {
                                                List<Story> stories = new ArrayList<>();
                                                if (!stories_information.isNull("stories")) {
                                                    JSONArray stories_obj = stories_information.getJSONArray("stories");
                                                    stories = new LinkedList<Story>(Arrays.asList(gson.fromJson(stories_obj.toString(), Story[].class)));
                                                }
                                                // Unlike requestStories, timezone_offset itself is
                                                // passed on along with isMine.
                                                EventBus.getDefault().post(new Stories(stories, timezone_offset!=null, isPulled, isMine, timezone_offset));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storiesReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests one story by id. Posts the parsed Story, or 189 from the listener when none is
     * found.
     */
    public void requestStory(String id, Location mLocation){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStory");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("story_id", id);

            JSONObject gps_location = new JSONObject();
            // set phone latitude and longitude for this message
            if (mLocation != null) {
                gps_location.put("latitude", mLocation.getLatitude());
                gps_location.put("longitude", mLocation.getLongitude());
            }else {
                gps_location.put("latitude", mPreferenceManager.getString("latitude", null));
                gps_location.put("longitude", mPreferenceManager.getString("longitude", null));
            }
            if (gps_location.has("latitude") && gps_location.getString("latitude") != null&& gps_location.has("longitude") && gps_location.getString("longitude") != null) {
                message.put("gps_location", gps_location);
            }
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }



            // request story message to server
            JsonObjectRequest storyReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            // Only a parsed Story returns early. A missing or null
                                            // story, a null response, a failed validation or a
                                            // parse error all end in 189.
                                            if (stories_information.has("story") && !stories_information.isNull("story")) {
                                                JSONObject story_obj = stories_information.getJSONObject("story");
                                                EventBus.getDefault().post(gson.fromJson(story_obj.toString(), Story.class));
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 189));
                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storyReq, false);

        } catch (Exception e) {
            // Unlike the listener, a failure while building the request posts nothing, not even
            // 189.
            e.printStackTrace();
        }

    }
    /**
     * Requests one page of a story's viewers. It always posts a Profiles once data is present and
     * parses.
     */
    public void requestStoryViewers(String id, int page_number){
        try {
            // request path for message sent to server
            List<String> path = new ArrayList<>();
            path.add("API/Stories/GetStoryViewers");
            JSONObject message = new JSONObject();
            message.put("ts", System.currentTimeMillis()); // message timestamp
            String mSessionID = mPreferenceManager.getString("session_token", "");
            message.put("userid", mPreferenceManager.getString("uid", ""));
            message.put("token", mSessionID);
            message.put("story_id", id);
            message.put("page_number", page_number);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
                message.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }



            // request story viewers message to server
            JsonObjectRequest storyReq = new JsonObjectRequest(Request.Method.POST, buildURL(path), message,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // check for success message from server
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject stories_information = response.getJSONObject("data");
                                            // The value is discarded, but getString throws when
                                            // "timestamp" is absent, which skips both posts below.
                                            // The response must carry this key.
                                            stories_information.getString("timestamp");
                                            if (stories_information.has("profiles") && !stories_information.isNull("profiles")) {
                                                JSONArray profiles_obj = stories_information.getJSONArray("profiles");
                                                ArrayList<ProfileItem> profiles = new ArrayList<>();
                                                profiles = new ArrayList<ProfileItem>(Arrays.asList(gson.fromJson(profiles_obj.toString(), ProfileItem[].class)));
                                                // The second argument is true only for pages after
                                                // 0.
                                                EventBus.getDefault().post(new Profiles(profiles, page_number>0, false,page_number, 0, (short) 16));
                                            }else {
                                                // Missing or null profiles still post an empty
                                                // Profiles, with the second argument false. A page
                                                // with no viewers is reported rather than dropped.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false,page_number, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }, errorListener);

            // Adding request to request queue
            mRestDataManager.addRequestToQueue(storyReq, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
