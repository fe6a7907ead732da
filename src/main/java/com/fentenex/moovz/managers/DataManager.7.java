package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.GroupSuggestions;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.Stories;
import com.fentenex.moovz.model.Story;
import com.fentenex.moovz.model.SystemEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST requests for story and group endpoints and reports every result on the default
 * EventBus instead of returning it. Each body carries ts, the stored session token and, when it
 * can be read, mobile_version. Network-level failures go to the shared errorListener, never to the
 * per-request listeners here.
 */
public class DataManager {

    private final static String TAG = DataManager.class.getSimpleName();

    /**
     * Static, so every instance shares it. If it is null, the version lookup throws an exception
     * its inner catch does not handle, and the outer catch abandons the whole request.
     */
    private static Context                 mContext;
    private        PreferenceManager       mPreferenceManager;
    private        RestDataManager         mRestDataManager;

    /**
     * Sends the media metadata of item to create a story. storyPos is captured for the callback
     * and handed on only after the server returns a data value.
     */
    public void requestCreateStory(Story item, final int storyPos) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/CreateStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("file_id", item.getMediaId());
            json.put("type", item.getMediaType());
            json.put("save_to_profile", item.isSaved());
            json.put("media_height", item.getHeight());
            json.put("media_width", item.getWidth());
            // duration is sent only when it is positive. Zero or a negative value leaves the key
            // out.
            if(item.getDuration() > 0) {
                json.put("duration", item.getDuration());
            }

            JSONObject gpsLocation = new JSONObject();
            Location lastLocation = getLocationManager().getLocation();
            if (lastLocation != null) {
                gpsLocation.put("latitude", lastLocation.getLatitude());
                gpsLocation.put("longitude", lastLocation.getLongitude());
            } else {
                // The defaults here are "" rather than null, so both keys are always present. A
                // new story therefore always sends gps_location, unlike the read requests.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            json.put("gps_location", gpsLocation);

            // A missing package or a JSON error here only drops mobile_version. The request is
            // still built and sent.
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCreateStory message from server after : " + response);
                                if (validateServerMessage(response, "requestCreateStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // A true data value gives 186 and false gives 187. The
                                            // return keeps the fallback 187 below from also
                                            // firing, so each answer yields exactly one event.
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 186 : (short) 187));
                                            // Runs whenever data is non-null, whether the server
                                            // said true or false.
                                            createUploadNotification(storyPos, -1);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached when the response is null, fails validation, has no data, or
                            // getBoolean throws. All of these report the same failure code as an
                            // explicit false.
                            EventBus.getDefault().post(new SystemEvent((short) 187));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception while building or queueing posts the same 187 as a rejected response,
            // so a subscriber waiting on the upload still gets an answer.
            EventBus.getDefault().post(new SystemEvent((short) 187));
        }
    }

    /**
     * Fetches the story feed and answers only with a Stories event. A build failure or a rejected
     * response posts nothing, so subscribers must not wait for a reply.
     */
    public void requestStories(final String timestamp, Location location, final boolean isRefresh) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStories");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("timestamp", timestamp);

            JSONObject gpsLocation = new JSONObject();

            // A null location argument means the current location from the location manager is
            // used instead.
            if(location == null) {
                location = getLocationManager().getLocation();
            }

            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                // With no live fix, the saved coordinates are used. In org.json, put with a null
                // value removes the key, so a missing preference leaves that coordinate out
                // entirely.
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            // gps_location is attached only when both coordinates made it into the object. If
            // either is absent, the request goes out with no location at all.
            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStories message from server after : " + response);
                                if (validateServerMessage(response, "requestStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject rq = response.getJSONObject("data");
                                            // A missing stories key posts nothing. An explicit
                                            // null posts an empty list.
                                            if (rq.has("stories")) {
                                                AbstractList<Story> stories = new ArrayList<>();
                                                if (!rq.isNull("stories")) {
                                                    JSONArray storiesJ = rq.getJSONArray("stories");
                                                    Gson gson = new Gson();
                                                    // The LinkedList copy supports add and remove, which
                                                    // the fixed-size Arrays.asList view does not.
                                                    stories = new LinkedList<>(Arrays.asList(gson.fromJson(storiesJ.toString(), Story[].class)));
                                                }

                                                // The second flag is true exactly when a timestamp
                                                // was passed in. The mine flag is always false here,
                                                // and no timestamp is carried back.
                                                EventBus.getDefault().post(new Stories(stories, timestamp != null, isRefresh, false, null));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like requestStories but for a single user, with isInitCall sent as only_recent. The
     * whole body is logged before sending, session token included.
     */
    public void requestUserStories(String userId, final String timestamp, Location location, final boolean isRefresh, final boolean isMine, final boolean isInitCall) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetUserStories");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("user_id", userId);
            json.put("timestamp", timestamp);
            json.put("only_recent", isInitCall);

            JSONObject gpsLocation = new JSONObject();

            if(location == null) {
                location = getLocationManager().getLocation();
            }

            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            Log.i(TAG, "Send requestUserStories message " + json);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUserStories message from server after : " + response);
                                if (validateServerMessage(response, "requestUserStories", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject rq = response.getJSONObject("data");
                                            if (rq.has("stories")) {
                                                AbstractList<Story> stories = new ArrayList<>();
                                                if (!rq.isNull("stories")) {
                                                    JSONArray storiesJ = rq.getJSONArray("stories");
                                                    Gson gson = new Gson();
                                                    stories = new LinkedList<>(Arrays.asList(gson.fromJson(storiesJ.toString(), Story[].class)));
                                                }

                                                // isMine and the request timestamp travel in the
                                                // event, so a subscriber can match the result to the
                                                // call that asked for it.
                                                EventBus.getDefault().post(new Stories(stories, timestamp != null, isRefresh, isMine, timestamp));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a single story. On success the Story itself is posted. Every response path without a
     * story posts 189, while a build failure posts nothing.
     */
    public void requestStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            JSONObject gpsLocation = new JSONObject();
            Location lastLocation = getLocationManager().getLocation();
            if (lastLocation != null) {
                gpsLocation.put("latitude", lastLocation.getLatitude());
                gpsLocation.put("longitude", lastLocation.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", null));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", null));
            }

            if (gpsLocation.has("latitude") && gpsLocation.getString("latitude") != null && gpsLocation.has("longitude") && gpsLocation.getString("longitude") != null) {
                json.put("gps_location", gpsLocation);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStory message from server after : " + response);
                                if (validateServerMessage(response, "requestStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject obj = response.getJSONObject("data");

                                            if (obj.has("story") && !obj.isNull("story")) {
                                                JSONObject storyO = obj.getJSONObject("story");
                                                Gson gson = new Gson();
                                                Story story = gson.fromJson(storyO.toString(), Story.class);

                                                // Posted as a bare Story, so subscribers must
                                                // register for that type rather than a wrapper
                                                // event.
                                                EventBus.getDefault().post(story);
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
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches one page of viewers for a story. page is passed through unchanged into the Profiles
     * event.
     */
    public void requestStoryViewers(String storyId, int page) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/GetStoryViewers");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", storyId);
            json.put("page_number", page);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewers message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewers", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject obj = response.getJSONObject("data");
                                            // Fails the whole response when no timestamp is present
                                            obj.getString("timestamp");
                                            if (obj.has("profiles") && !obj.isNull("profiles")) {
                                                JSONArray array = obj.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                ArrayList<ProfileItem> viewers = new ArrayList<>();
                                                viewers.addAll(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                                // The second argument is true when a profiles array
                                                // came back, and false in the branch below.
                                                EventBus.getDefault().post(new Profiles(viewers, true, false, page, 0, (short) 16));
                                            } else {
                                                // A missing or null profiles entry still posts an
                                                // empty Profiles for the requested page. A missing
                                                // timestamp above posts nothing at all.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), false, false, page, 0, (short) 16));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Asks the server to delete a story. A true data value gives 180, and everything else gives
     * 181, including exceptions while building the request.
     */
    public void requestDeleteStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/DeleteStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + response);
                                if (validateServerMessage(response, "requestDeleteStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    /**
     * Posts the same 180/181 pair as requestDeleteStory. A subscriber listening for both cannot
     * tell which call produced the event.
     */
    public void requestSaveStory(String id) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/SaveStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSaveStory message from server after : " + response);
                                if (validateServerMessage(response, "requestSaveStory", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    /**
     * Reports a story as viewed. A true data value gives 184, and every other outcome gives 185,
     * including build failures.
     */
    public void requestStoryViewed(String id, boolean isSystemStory) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/ViewStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);
            json.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestStoryViewed message from server after : " + response);
                                if (validateServerMessage(response, "requestStoryViewed", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 184 : (short) 185));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 185));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 185));
        }
    }

    /**
     * kisses is sent as given in likes_amount, with no range check. A true data value gives 182,
     * and every other outcome gives 183.
     */
    public void requestAddStoryKisses(String id, int kisses, boolean isSystemStory) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Stories/LikeStory");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("story_id", id);
            json.put("likes_amount", kisses);
            json.put("is_system_story", isSystemStory);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestAddStoryKisses message from server after : " + response);
                                if (validateServerMessage(response, "requestAddStoryKisses", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            EventBus.getDefault().post(new SystemEvent(response.getBoolean("data") ? (short) 182 : (short) 183));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 183));
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 183));
        }
    }

    /**
     * Unlike the story calls, data is expected to be a JSON array itself. The posted list comes
     * from Arrays.asList, so it is fixed-size.
     */
    public void requestGroupSuggestions(final int page) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/GroupConversations/GetGroupSuggestions");

            //Build json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("page_number", page);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                json.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            //Do the request (method 1 = POST)
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(params), json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupSuggestions message from server: " + response);
                                try {
                                    // Here validation runs inside the try, so an exception from
                                    // validateServerMessage is swallowed too. Any failure, null
                                    // data included, posts no event.
                                    if (validateServerMessage(response, "requestGroupSuggestions", true)) {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray array = response.getJSONArray("data");
                                            Gson gson = new Gson();
                                            // An empty array yields an empty list, and a
                                            // GroupSuggestions event is still posted.
                                            List<GroupSuggestion> items = Arrays.asList(gson.fromJson(array.toString(), GroupSuggestion[].class));

                                            EventBus.getDefault().post(new GroupSuggestions(items));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    errorListener);
            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
