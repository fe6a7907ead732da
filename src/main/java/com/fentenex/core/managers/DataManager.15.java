package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.GroupJoinAnswer;
import com.fentenex.core.model.GroupMedia;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.HashtagLists;
import com.fentenex.core.model.Moments;
import com.fentenex.core.model.NotificationItem;
import com.fentenex.core.model.Notifications;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TagRemove;
import com.fentenex.core.model.UpdateItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here is a POST with a JSON body that starts with ts (send time in milliseconds),
 * token and userid. Token and userid are read from preferences at call time, and an empty string
 * is sent when either is unset. Results never come back as return values. They are posted on the
 * default EventBus as typed events, and failed requests go to the shared errorListener.
 */
public class DataManager {

    // TAG
    private static final String TAG = DataManager.class.getSimpleName();

    // The App Context
    private static Context mContext;

    // Preference Manager
    private PreferenceManager mPreferenceManager;

    // REST Data Manager
    public RestDataManager mRestDataManager;

    // The Gson Parser
    private Gson gson;
    // ---------------------------------------------------------------------------------------------

 public void requestGroupMedias(String groupId, String timestamp) {
        // Any exception while building the body or queueing the request is caught below. In that
        // case the request is not sent and no event is posted. ts is the send time, while
        // timestamp is the caller's own value passed through unchanged.
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/GetGroupMedias");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // The timestamp
            jsonParams.put("timestamp", timestamp);
            // Add current version
            try {
                // The version lookup has its own try. A failure only leaves mobile_version out of
                // the body, and the request is still sent.
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMedias message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    // A null response is dropped without posting anything, so subscribers must not
                    // wait on it.
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupMedias message from server: " + jsonResponse);
                        // An event is posted only when validateServerMessage accepts the response.
                        // A rejected message posts nothing from this listener.
                        if (validateServerMessage(jsonResponse, "requestGroupMedias", true)) {
                            try {
                                // has() alone is not enough, because data may be present as JSON
                                // null. getJSONObject would throw on that, so the isNull check
                                // keeps it out.
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    if (jsonData.has("group_medias") && !jsonData.isNull("group_medias")) {
                                        // The group medias array
                                        JSONArray generatedMediasArray = jsonData.getJSONArray("group_medias");
                                        // convert JSONArray to List
                                        List<GroupMedia> generatedMedias = Arrays.asList(gson.fromJson(
                                                generatedMediasArray.toString(), GroupMedia[].class));
                                        // Subscribers receive this by its List type. The list is
                                        // fixed-size because it comes from Arrays.asList, so
                                        // adding or removing entries throws.
                                        EventBus.getDefault().post(generatedMedias);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            // Only failures before queueing land here. Network errors are handled by
            // errorListener.
            e.printStackTrace();
        }
    }

    /**
     * A non-null response always posts exactly one GroupJoinAnswer. It carries the data value when
     * the message validates and has data, and 0 otherwise. A null response posts nothing. A
     * network error goes only to errorListener, so subscribers get no answer from this method in
     * that case.
     */
    public void requestGroupJoin(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/JoinGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupJoinAction message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupJoinAction", true)) {
                            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                // optInt falls back to 0 when data is not a number, so a malformed
                                // value reads the same as a failure. A numeric string is still
                                // converted.
                                EventBus.getDefault().post(new GroupJoinAnswer(groupId, jsonResponse.optInt("data", 0)));
                                // Returning here keeps the fallback answer of 0 below from being
                                // posted a second time.
                                return;
                            }
                        }
                        EventBus.getDefault().post(new GroupJoinAnswer(groupId, 0));
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building or queueing the request still answers with 0, so a
            // subscriber waiting on this group hears back.
            EventBus.getDefault().post(new GroupJoinAnswer(groupId, 0));
        }
    }

    /**
     * The response is only validated and logged. No event is posted on either success or failure,
     * so the caller must track the mute state itself.
     */
    public void requestGroupMuteToggle(String groupId, boolean sendPushNotification) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/ToggleMuteGroupNotifications");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // send this group push notifications
            jsonParams.put("send_push_notification", sendPushNotification);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupMuteToggle message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupMuteToggle message from server: " + jsonResponse);
                        // The result of validation is not used.
                        validateServerMessage(jsonResponse, "requestGroupMuteToggle", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGroupClose(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/CloseGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupClose message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupClose message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupClose", true)) {
                            // Only success is signalled. A rejected close posts nothing.
                            EventBus.getDefault().post(new SystemEvent((short) 78));
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGroupLeave(String groupId) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("api/GroupConversations/LeaveGroup");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // The group id
            jsonParams.put("group_id", groupId);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            Log.w(TAG, "Sending requestGroupLeave message to server");

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestGroupLeave message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestGroupLeave", true)) {
                           // Only success is signalled. A rejected leave posts nothing.
                           EventBus.getDefault().post(new SystemEvent((short) 76));
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole data object maps to one UpdateItem. If data is missing or null, nothing is posted.
     */
    public void requestUpdates() {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Core/PullUpdates");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestUpdates message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestUpdates", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // A data field that does not fit UpdateItem throws, and the
                                    // catch below drops the event.
                                    UpdateItem updateItem = gson.fromJson(jsonData.toString(), UpdateItem.class);
                                    EventBus.getDefault().post(updateItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * timestamp is the caller's paging value and is sent only when non-empty. getMore controls
     * both the paged flag and whether profile viewers are handled.
     */
    public void requestNotifications(String timestamp, boolean getMore) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Notifications/GetNotifications");

            // Build the post parameter body
            final JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // A null or empty timestamp leaves the key out of the body entirely, rather than
            // sending an empty string.
            if (!TextUtils.isEmpty(timestamp)) {
                // Add timestamp
                jsonParams.put("timestamp", timestamp);
            }
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestNotifications message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestNotifications", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // A response without notifications skips this event but still
                                    // reaches the profile-viewer block below.
                                    if(jsonData.has("notifications") && !jsonData.isNull("notifications")) {
                                        JSONArray notificationsArray = jsonData.getJSONArray("notifications");
                                        LinkedList<NotificationItem> result = new LinkedList<>();
                                        // convert JSONArray to List
                                        result = new LinkedList<>(Arrays.asList(gson.fromJson(notificationsArray.toString(), NotificationItem[].class)));
                                        // Each item is converted on its own. An item that throws
                                        // is logged and kept in the list as Gson parsed it. The
                                        // rest are still converted, and the whole list is posted.
                                        for (NotificationItem notification : result) {
                                            try {
                                                convertToReadable(notification);
                                            } catch (Exception e) {
                                                Log.e(TAG, "Error converting notification item - " + notification.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                        Notifications notifications = new Notifications(result);
                                        // Carries getMore through to subscribers, so a follow-up
                                        // page can be told apart from a first load.
                                        notifications.setIsPaged(getMore);
                                        EventBus.getDefault().post(notifications);
                                    }
                                    // Profile viewers are read and posted only on a first load. A
                                    // getMore page never posts a Profiles event, even if the
                                    // server includes profile_viewers.
                                    if(!getMore) {
                                        if (jsonData.has("profile_viewers") && !jsonData.isNull("profile_viewers")) {
                                            JSONArray profileViewers = jsonData.getJSONArray("profile_viewers");
                                            LinkedList<ProfileItem> result = new LinkedList<>();
                                            // convert JSONArray to ProfileItems array
                                            result = new LinkedList<>(Arrays.asList(gson.fromJson(profileViewers.toString(), ProfileItem[].class)));
                                           // getInt throws if total_profile_views is missing or
                                           // not a number. The catch below then drops the Profiles
                                           // event, but the Notifications event has already been
                                           // posted by then. This holds as long as the
                                           // notifications block stays above this one.
                                           Profiles profiles = new Profiles(result, false, false, 0, jsonData.getInt("total_profile_views"), (short) 15);
                                           EventBus.getDefault().post(profiles);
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

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The date is sent as given, with no formatting or check. Nothing is posted back to
     * subscribers.
     */
    public void requestMarkNotificationsRead(String date) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Notifications/MarkNotificationAsRead");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add date
            jsonParams.put("date", date);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestMarkNotificationsRead message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestMarkNotificationsRead", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The impression is recorded server-side only. The response is validated and logged, and no
     * event is posted.
     */
    public void requestAdserverImpression(String ad_id) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/AdServer/Imp");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add ad id
            jsonParams.put("ad_id", ad_id);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestAdserverImpression message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestAdserverImpression", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The click is recorded server-side only. The response is validated and logged, and no event
     * is posted.
     */
    public void requestAdserverClick(String ad_id) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/AdServer/Clk");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add ad id
            jsonParams.put("ad_id", ad_id);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestAdserverClick message from server: " + jsonResponse);
                        validateServerMessage(jsonResponse, "requestAdserverClick", true);
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pageNumber and pageSize are passed through without range checks. Results arrive wrapped in a
     * Moments event.
     */
    public void requestHashtagSearch(String prefix, int pageNumber, int pageSize) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/SearchHashtags");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // prefix
            jsonParams.put("prefix", prefix);
            // page number
            jsonParams.put("page_number", pageNumber);
            // page size
            jsonParams.put("page_size", pageSize);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagSearch", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    // Here data must be a JSON array. If it is an object,
                                    // getJSONArray throws, the catch logs it, and no Moments event
                                    // is posted.
                                    JSONArray jsonData = jsonResponse.getJSONArray("data");
                                    // convert JSONArray to List
                                    Moments hashtags = new Moments(new LinkedList<>(Arrays.asList(
                                            gson.fromJson(jsonData.toString(), HashtagItem[].class))));
                                    EventBus.getDefault().post(hashtags);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole data object maps to one HashtagLists event. If data is missing or null, nothing is
     * posted.
     */
    public void requestHashtagList() {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/GetHashtagsList");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagSearch", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // convert JSONObject to Object
                                    HashtagLists myHashtagsList = gson.fromJson(jsonData.toString(), HashtagLists.class);
                                    EventBus.getDefault().post(myHashtagsList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success this posts one HashtagItem, or SystemEvent 75 when data is missing. A rejected
     * message posts nothing.
     */
    public void requestHashtagDetails(String hashtag) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Hashtag/GetHashtagDetails");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // hashtag
            jsonParams.put("hashtag", hashtag);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagDetails", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                                    // convert JSONObject to Object
                                    HashtagItem selectedTagItem = gson.fromJson(jsonData.toString(), HashtagItem.class);
                                    EventBus.getDefault().post(selectedTagItem);
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 75));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position argument is never sent to the server. It only travels into the TagRemove event,
     * next to content_type and the server's data string, so a subscriber can find the item to
     * update. content_type is both sent and echoed back.
     */
    public void requestRemoveMyTag(String content_id, int position, int content_type) {
        try {
            // Parse the relative url paths
            List<String> pathList = new ArrayList<>();
            pathList.add("API/Core/RemoveUserTag");

            // Build the post parameter body
            JSONObject jsonParams = new JSONObject();
            // Add timestamp
            jsonParams.put("ts", System.currentTimeMillis());
            // Add session token
            jsonParams.put("token", mPreferenceManager.getString("session_token", ""));
            // Add user id
            jsonParams.put("userid", mPreferenceManager.getString("uid", ""));
            // content_id
            jsonParams.put("content_id", content_id);
            jsonParams.put("content_type", content_type);
            // Add current version
            try {
                String version =
                        mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                jsonParams.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Build the request
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(pathList), jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    if (jsonResponse != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + jsonResponse);
                        if (validateServerMessage(jsonResponse, "requestHashtagDetails", true)) {
                            try {
                                if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                                    // getString reads data as text. If data is absent, the has
                                    // check above prevents the call.
                                    EventBus.getDefault().post(new TagRemove(content_type, position, jsonResponse.getString("data")));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // Add the request to queue
            mRestDataManager.addRequestToQueue(jsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
