package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.GroupMedia;
import com.fentenex.moovz.model.HashtagLists;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.Moments;
import com.fentenex.moovz.model.NotificationItem;
import com.fentenex.moovz.model.Notifications;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UpdateItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request method builds a POST body with ts, token, mobile_version and its own fields, queues
 * it through mRestDataManager and reports results only by posting on the default EventBus. No
 * method returns data or throws to the caller.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * mContext is static, so every DataManager reads the package name and version from the same
     * Context.
     */
    private static Context mContext;
    private RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;

   /**
    * Fetches the media of a group for the given timestamp and posts them as a List of GroupMedia.
    */
   public void requestGroupMedias(String groupId, String timestamp) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/GetGroupMedias");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            // When no session token is stored the request is still sent, with the default value as
            // its token.
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // org.json removes a key when put is given null, so a null groupId or timestamp leaves
            // that key out of the body.
            jsonObject.put("group_id", groupId);
            jsonObject.put("timestamp", timestamp);

            try {
                // Reading the version name has its own try so that a failure only drops
                // mobile_version; the request is still built and queued without it.
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            // Removal is done on a copy parsed from the serialized body, so the queued jsonObject
            // still carries the token; removing it from jsonObject would send the request without
            // one.
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMedias message to server: " + logObject.toString());
            // Only a successful response reaches this listener; network and HTTP failures go to
            // errorListener instead.
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMedias message from server: " + response);
                        // When validation fails nothing is posted, so subscribers get no event for
                        // a rejected request.
                        if (validateServerMessage(response, "requestGroupMedias", true)) {
                            try {
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // The isNull check guards against a JSON null, which would
                                    // make getJSONArray throw; an empty array still posts an empty
                                    // list.
                                    if (dataObject.has("group_medias") && !dataObject.isNull("group_medias")) {
                                        JSONArray array = dataObject.getJSONArray("group_medias");
                                        // Arrays.asList gives a fixed-size list, so subscribers
                                        // cannot add or remove items. EventBus dispatches by type,
                                        // so every subscriber taking a List receives this event.
                                        List<GroupMedia> groupMediaList = Arrays.asList(new Gson().fromJson(array.toString(), GroupMedia[].class));
                                        EventBus.getDefault().post(groupMediaList);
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
            // Any exception while building the body, for instance a null mPreferenceManager or
            // mContext, is only printed, and no request is queued.
            e.printStackTrace();
        }
    }


    /**
     * Sends a join request for a group from a feed item; the result is only validated and no event
     * is posted.
     */
    public void requestGroupJoin(String groupId, String feedItemId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/SendGroupJoinRequest");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);
            jsonObject.put("feeditem_id", feedItemId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupJoin message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupJoin message from server: " + response);
                        // The validation result is ignored; callers learn of success or failure
                        // only through whatever validateServerMessage does itself.
                        validateServerMessage(response, "requestGroupJoin", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to toggle muting of group notifications; send_push_notification is passed as
     * given.
     */
    public void requestGroupMuteToggle(String groupId, boolean sendPush) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/ToggleMuteGroupNotifications");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);
            jsonObject.put("send_push_notification", sendPush);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMuteToggle message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMuteToggle message from server: " + response);
                        validateServerMessage(response, "requestGroupMuteToggle", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a group and posts SystemEvent 78 once the server response validates.
     */
    public void requestGroupClose(String groupId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/CloseGroup");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupClose message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupClose message from server: " + response);
                        if (validateServerMessage(response, "requestGroupClose", true)) {
                            // The event carries no group id, so subscribers cannot tell which
                            // group was closed from the event alone.
                            EventBus.getDefault().post(new SystemEvent((short) 78));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves a group and posts SystemEvent 76 once the server response validates.
     */
    public void requestGroupLeave(String groupId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/LeaveGroup");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("group_id", groupId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // The session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupLeave message to server: " + logObject.toString());
            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupLeave message from server: " + response);
                        if (validateServerMessage(response, "requestGroupLeave", true)) {
                            EventBus.getDefault().post(new SystemEvent((short) 76));
                        }
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls updates and posts them as one UpdateItem parsed from data.
     */
    public void requestUpdates() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/PullUpdates");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdates message from server: " + response);
                        if (validateServerMessage(response, "requestUpdates", true)) {
                            try {
                                // Unlike most other handlers there is no isNull check; a JSON-null
                                // data makes getJSONObject throw, and nothing is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Gson fills the fields it knows and leaves the rest at their
                                    // defaults, so missing keys do not fail the parse.
                                    UpdateItem updateItem = new Gson().fromJson(dataObject.toString(), UpdateItem.class);
                                    EventBus.getDefault().post(updateItem);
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
     * Loads notifications, with the profile viewers on the first page as well; isPaged is carried
     * into the posted Notifications.
     */
    public void requestNotifications(String timestamp, boolean isPaged) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Notifications/GetNotifications");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            // A null or empty timestamp leaves the key out entirely, which requests the first
            // page.
            if (!TextUtils.isEmpty(timestamp))
                jsonObject.put("timestamp", timestamp);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestNotifications message from server: " + response);
                        if (validateServerMessage(response, "requestNotifications", true)) {
                            try {
                                if (response.has("data")) {
                                    Gson gson = new Gson();
                                    JSONObject rootObject = response.getJSONObject("data");
                                    if (rootObject.has("notifications") && !rootObject.isNull("notifications")) {
                                        JSONArray notificationsArray = rootObject.getJSONArray("notifications");
                                        LinkedList<NotificationItem> notificationsList = new LinkedList<>();
                                        // The copy into a LinkedList makes the list resizable,
                                        // unlike the fixed-size list from Arrays.asList.
                                        notificationsList = new LinkedList<>(Arrays.asList(gson.fromJson(notificationsArray.toString(), NotificationItem[].class)));
                                        // Convert each item to the user readable format; a failing item is skipped
                                        for (NotificationItem item : notificationsList
                                                ) {
                                            // A failing item stays in the list in its unconverted
                                            // form; only its conversion is skipped, so subscribers
                                            // can receive a mix of converted and unconverted
                                            // items.
                                            try {
                                                convertToReadable(item);
                                            } catch (Exception e){
                                                Log.e(TAG, "Error converting notification item - " + item.toString());
                                                e.printStackTrace();
                                            }
                                        }

                                        // An empty notifications array still posts a Notifications
                                        // event, letting subscribers clear their list; the isPaged
                                        // flag tells them whether to append or replace.
                                        Notifications notifications = new Notifications(notificationsList);
                                        notifications.setIsPaged(isPaged);
                                        EventBus.getDefault().post(notifications);
                                    }
                                    // Profile viewers are read only on the first, non-paged load;
                                    // paged loads post nothing for them, so subscribers keep the
                                    // profiles they already have.
                                    if (!isPaged) {
                                        if (rootObject.has("profile_viewers") && !rootObject.isNull("profile_viewers")) {
                                            JSONArray array = rootObject.getJSONArray("profile_viewers");
                                            LinkedList<ProfileItem> profileItemLinkedList = new LinkedList<>();
                                            profileItemLinkedList = new LinkedList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));
                                            // getInt throws if total_profile_views is missing, and
                                            // the outer catch then drops only the profiles event,
                                            // because the notifications event has already been
                                            // posted.
                                            Profiles profiles = new Profiles(profileItemLinkedList, false, false, 0, rootObject.getInt("total_profile_views"), (short) 15);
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
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks notifications read for the given timestamp, which is sent under the key date.
     */
    public void requestMarkNotificationsRead(String timestamp) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Notifications/MarkNotificationAsRead");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("date", timestamp);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestMarkNotificationsRead message from server: " + response);
                        validateServerMessage(response, "requestMarkNotificationsRead", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad impression; the response is only validated and nothing is posted.
     */
    public void requestAdserverImpression(String adId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/AdServer/Imp");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("ad_id", adId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAdserverImpression message from server: " + response);
                        validateServerMessage(response, "requestAdserverImpression", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad click; the response is only validated and nothing is posted.
     */
    public void requestAdserverClick(String adId) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/AdServer/Clk");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("ad_id", adId);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAdserverClick message from server: " + response);
                        validateServerMessage(response, "requestAdserverClick", true);
                    }
                }
            }, errorListener), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches hashtags by prefix; pageNumber and pageSize are sent as given, without range checks
     * here.
     */
    public void requestHashtagSearch(String prefix, int pageNumber, int pageSize) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/SearchHashtags");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("prefix", prefix);
            jsonObject.put("page_number", pageNumber);
            jsonObject.put("page_size", pageSize);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagSearch", true)) {
                            try {
                                // Here data is expected as an array, unlike the object the other
                                // endpoints return; an object or other type throws in getJSONArray
                                // and is only printed.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray dataArray = response.getJSONArray("data");
                                    Gson gson = new Gson();
                                    // Results are posted as a Moments wrapping a resizable
                                    // LinkedList of MomentItem.
                                    Moments items = new Moments(new LinkedList<>(Arrays.asList(gson.fromJson(dataArray.toString(), MomentItem[].class))));
                                    EventBus.getDefault().post(items);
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
     * Loads the hashtag lists and posts them as one HashtagLists parsed from data.
     */
    public void requestHashtagList() {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/GetHashtagsList2");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagSearch message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagSearch", true)) {
                            try {
                                // A JSON-null data throws in getJSONObject and is only printed, so
                                // no event is posted.
                                if (response.has("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    HashtagLists hashtagLists = new Gson().fromJson(dataObject.toString(), HashtagLists.class);
                                    EventBus.getDefault().post(hashtagLists);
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
     * Fetches details of one hashtag and posts them as a MomentItem, or SystemEvent 75 when the
     * server sends no data.
     */
    public void requestHashtagDetails(String hashtag) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Hashtag/GetHashtagDetails");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("hashtag", hashtag);

            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String mobileVersion = pinfo.versionName;
                jsonObject.put("mobile_version", mobileVersion);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestHashtagDetails message from server: " + response);
                        if (validateServerMessage(response, "requestHashtagDetails", true)) {
                            try {
                                // Only a missing or JSON-null data posts SystemEvent 75; a data
                                // value that is not an object throws in getJSONObject and posts
                                // nothing at all.
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject detailsObject = response.getJSONObject("data");
                                    MomentItem item = new Gson().fromJson(detailsObject.toString(), MomentItem.class);
                                    EventBus.getDefault().post(item);
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 75));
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
