package com.fentenex.moovz.managers;

import air.com.interactech.moovz.R;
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
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.ConversationMessage;
import com.fentenex.moovz.model.ConversationMessages;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and queues the chat and group-conversation POST requests. Each request body holds ts, the
 * session token and, when available, the app version. Results go out as EventBus posts from the
 * Volley response listeners.
 */
public class DataManager {

    private final static String TAG = DataManager.class.getSimpleName();
    private static Context mContext;
    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;

    public void requestGroupJoinAction(String groupId, int action, String userId) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/GroupRequestOperation");

            JSONObject jsonObj = new JSONObject();
            // ts is the wall-clock time in milliseconds when the request body was built, not when
            // it is sent.
            jsonObj.put("ts", System.currentTimeMillis());
            // The session token defaults to "" when none is stored, and the request is still sent
            // with it.
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("user_to_add", userId);
            jsonObj.put("action", action);

            // The app version is optional in the body. If it cannot be read, the request still
            // goes out without mobile_version.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            // Only non-null responses are handled below. Transport and HTTP errors go to the
            // shared errorListener instead.
            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);

                                if (validateServerMessage(response, "requestGroupJoinAction", true)) {
                                    // When data is absent, nothing is posted even though
                                    // validation passed.
                                    if (response.has("data")) {
                                        try {
                                            // A data value that is not an int throws JSONException
                                            // and posts nothing. An int of 1 posts event 140, and
                                            // any other int posts event 141.
                                            int data = response.getInt("data");
                                            if (data == 1)
                                                EventBus.getDefault().post(new SystemEvent((short) 140));
                                            else
                                                EventBus.getDefault().post(new SystemEvent((short) 141));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestGroupMemberRemove(String groupId, String userId) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/RemoveUserFromGroup");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("user_to_delete", userId);

            // The app version is optional. If it cannot be read, the request is still sent without
            // it.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupMemberRemove message from server: " + response);

                                // The boolean result is not used here, so only the work done
                                // inside validateServerMessage applies to this response. No event
                                // is posted either way.
                                validateServerMessage(response, "requestGroupMemberRemove", true);
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationDelete(String boxType, final String other_pub_uid) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/conversations/DeleteConversation");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("other_public_user_id", other_pub_uid);
            // box_type is sent only when non-empty, so null and "" are both left out of the body.
            if (!TextUtils.isEmpty(boxType))
                jsonObj.put("box_type", boxType);

            // The app version is optional. If it cannot be read, the request is still sent without
            // it.
            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationDelete message from server: " + response);

                                if (validateServerMessage(response, "requestConversationDelete", true)) {
                                    // The success event carries other_pub_uid so listeners know
                                    // which conversation was deleted. That is why the parameter is
                                    // final.
                                    EventBus.getDefault().post(new SystemEvent((short) 22, other_pub_uid));
                                } else
                                    EventBus.getDefault().post(new SystemEvent((short) 23));
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationMarkLastRead(String groupId, String timestamp) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/UpdateConversationLastReadTime");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("last_read_time", timestamp);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationMarkLastRead message from server: " + response);

                                // Success posts event 24 and failure posts event 25. Both go
                                // through the same EventBus.
                                if (validateServerMessage(response, "requestConversationMarkLastRead", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 24));
                                } else {
                                    Log.w(TAG, "requestConversationMarkLastRead failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 25));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestConversationLike(final String uid, final boolean isHeart) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/HeartConversation");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("other_public_user_id", uid);
            jsonObj.put("is_heart", isHeart);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationLike message from server: " + response);

                                // When data is present, the event code depends on isHeart and
                                // carries the data object as a JSON string.
                                if (validateServerMessage(response, "requestConversationLike", false)) {
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            // A data value that is not a JSON object throws
                                            // JSONException, and then nothing is posted.
                                            EventBus.getDefault().post(new SystemEvent(isHeart ? (short) 26 : (short) 27, data.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // just post back success
                                        EventBus.getDefault().post(new SystemEvent((short) 26));
                                    }
                                } else {
                                    Log.w(TAG, "requestConversationLike failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 28));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one page of messages with another user. Messages come back tag-converted and with
     * unknown emoji replaced, then are posted as one ConversationMessages event.
     */
    public void requestConversationMessages(String uid, String box_type, String timestamp, boolean isFromStart, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/GetConversationMessagesWithPaging");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("box_type", box_type);
            jsonObj.put("other_public_user_id", uid);
            JSONObject gpsLocation = new JSONObject();
            // getLocationManager() must return non-null here, otherwise the outer catch drops the
            // request and it is never queued.
            Location loc = getLocationManager().getLocation();
            // With no current fix, the coordinates come from preferences as strings, or "" if none
            // were stored. The server may therefore get numbers or strings in these fields.
            if (null != loc) {
                gpsLocation.put("latitude", loc.getLatitude());
                gpsLocation.put("longitude", loc.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObj.put("gps_location", gpsLocation);

            // timestamp and is_from_start are sent together or not at all. With an empty or null
            // timestamp, isFromStart is ignored.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonObj.put("timestamp", timestamp);
                jsonObj.put("is_from_start", isFromStart);
            }

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestConversationMessages message from server: " + response);

                                if (validateServerMessage(response, "requestConversationMessages", true)) {
                                    try {
                                        // Without data nothing is posted, so listeners waiting for
                                        // this page get no event.
                                        if (response.has("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            ConversationMessages inboxConversationMsgs = gson.fromJson(data.toString(), ConversationMessages.class);
                                            // isPaged only passes through to the result so
                                            // listeners can tell a paged load from a fresh one. It
                                            // is final because the anonymous listener captures it.
                                            inboxConversationMsgs.setIsPaged(isPaged);
                                            String[] emojiStringArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            // The set gives the per-message lookups below
                                            // constant-time membership checks against the known
                                            // emoji list.
                                            Set<String> emojiSet = new HashSet<String>(Arrays.asList(emojiStringArray));

                                            // sort out emoji type messages that may be unknown
                                            for(ConversationMessage msg : inboxConversationMsgs.getMessages()) {
                                                // sort out the tags in text
                                                try{convertToReadable(msg);}
                                                catch (Exception ex)
                                                {Log.e(TAG, "Error converting tag in Chat ConversationMessage - "+msg.toString());ex.printStackTrace();}
                                                // A message with a null type throws here, outside
                                                // the per-message try. The outer catch then drops
                                                // the whole batch and no ConversationMessages event
                                                // is posted.
                                                if (msg.getType().equals("emoji")) {
                                                    // Arrays.asList on the single text string makes a
                                                    // one-element set, so after retainAll it is empty
                                                    // unless the whole text exactly equals one entry of
                                                    // emoji_array. For example, a two-emoji text matches
                                                    // nothing and is shown as unknown.
                                                    Set<String> userEmojiSet = new HashSet<String>(Arrays.asList(msg.getText()));
                                                    userEmojiSet.retainAll(emojiSet);
                                                    if(userEmojiSet.size() <= 0) {
                                                        msg.setType("unknown");
                                                        msg.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(inboxConversationMsgs);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one page of group messages. Each message is marked as mine when its user id equals the
     * stored uid.
     */
    public void requestGroupMessages(String groupId, String timestamp, boolean direction, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/GetGroupMessages");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("group_id", groupId);
            jsonObj.put("timestamp", timestamp);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupMessages message from server: " + response);

                                if (validateServerMessage(response, "requestGroupMessages", true)) {
                                    try {
                                        // A missing or JSON-null data field ends the handler
                                        // quietly, so no ConversationMessages event is posted for
                                        // this page.
                                        if (!response.has("data") || response.isNull("data"))
                                            return;

                                        JSONObject data = response.getJSONObject("data");
                                        Gson gson = new Gson();
                                        ConversationMessages inboxConversationMsgs = gson.fromJson(data.toString(), ConversationMessages.class);
                                        // isPaged passes through unchanged so listeners can tell a
                                        // paged load from a fresh one.
                                        inboxConversationMsgs.setIsPaged(isPaged);
                                        String[] emojiStringArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                        Set<String> emojiSet = new HashSet<String>(Arrays.asList(emojiStringArray));
                                        // uid defaults to "" when not stored, and then no
                                        // message's user id matches it.
                                        String myUid = mPreferenceManager.getString("uid", "");

                                        // sort out emoji type messages that may be unknown
                                        for(ConversationMessage msg : inboxConversationMsgs.getGroupMessages()) {
                                            // sort out the tags in text
                                            try{convertToReadable(msg); msg.setMine(msg.getUserId().equals(myUid));}
                                            catch (Exception ex)
                                            {Log.e(TAG, "Error converting tag in Chat ConversationMessage - "+msg.toString());ex.printStackTrace();}
                                            // The whole text must equal one emoji_array entry,
                                            // because the set holds just that one string.
                                            // Otherwise the message is turned into an "unknown"
                                            // message with the localized title.
                                            if (msg.getType().equals("emoji")) {
                                                Set<String> userEmojiSet = new HashSet<String>(Arrays.asList(msg.getText()));
                                                userEmojiSet.retainAll(emojiSet);
                                                if(userEmojiSet.size() <= 0) {
                                                    msg.setType("unknown");
                                                    msg.setText(mContext.getString(R.string.chat_unknown_title));
                                                }
                                            }
                                        }
                                        EventBus.getDefault().post(inboxConversationMsgs);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Any failure while building or queueing is only printed, and nothing is posted.
            ex.printStackTrace();
        }
    }

    /**
     * Sends a chat message. Every path, including failing to build the request, ends in event 20
     * or event 21.
     */
    public void requestSendMessage(String uid, String text) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/conversations/SendMessage");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("to_public_user_id", uid);
            jsonObj.put("text", text);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                try {
                                    Log.i(TAG, "Received requestSendMessage message from server: " + response);

                                    if (validateServerMessage(response, "requestSendMessage", true)) {
                                        // The success event carries data.message_id. If data or
                                        // message_id is missing, the throw lands in the catch
                                        // below and event 21 is posted instead.
                                        EventBus.getDefault().post(new SystemEvent((short) 20, response.getJSONObject("data").getString("message_id")));
                                    } else {
                                        // On failure, an integer data value is forwarded with
                                        // event 21. Any other data, or a null, posts event 21 with
                                        // no payload.
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            EventBus.getDefault().post(new SystemEvent((short) 21, response.getInt("data")));
                                        }
                                        else
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // if any exceptions are thrown, data is invalid
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Building or queueing the request failed, so event 21 is posted here as well.
            // Listeners hear about the failure even though no request was sent.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            ex.printStackTrace();
        }
    }

    public void requestSendFastMessage(String uid, String text) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("API/Conversations/FastReply");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("to_public_user_id", uid);
            jsonObj.put("text", text);

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                try {
                                    Log.i(TAG, "Received requestSendFastMessage message from server: " + response);

                                    if (validateServerMessage(response, "requestSendFastMessage", true)) {
                                        EventBus.getDefault().post(new SystemEvent((short) 20));
                                    } else {
                                        // Both branches post the same event 21 without a payload.
                                        if (!response.isNull("data") && response.get("data") instanceof Integer)
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        else
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // if any exceptions are thrown, data is invalid
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            // Building or queueing the request failed, so event 21 is still posted, matching the
            // failure paths of the response listener.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            ex.printStackTrace();
        }
    }

    /**
     * Searches followers for a group invite by name prefix, one page at a time. The results are
     * posted as Profiles events.
     */
    public void requestGroupCreateFollowList(String name, String groupId, int pageNumber, final boolean isPaged) {
        try {
            List<String> URLParts = new ArrayList<>();
            URLParts.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("prefix", name);
            jsonObj.put("group_id", groupId);
            jsonObj.put("page_number", pageNumber);
            Log.w(TAG, "Sending requestGroupCreateFollowList message to server");

            try {
                final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                final String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (final PackageManager.NameNotFoundException | JSONException ex) {
                ex.printStackTrace();
            }

            JsonObjectRequest volleyObjRequest = new JsonObjectRequest(Request.Method.POST, buildURL(URLParts), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                Log.i(TAG, "Received requestGroupCreateFollowList message from server: " + response);

                                if (validateServerMessage(response, "requestGroupCreateFollowList", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject data = response.getJSONObject("data");

                                            // A missing or null profiles array still posts an
                                            // empty Profiles event, so listeners always hear back
                                            // once validation passes and data is present.
                                            if (data.has("profiles") && !data.isNull("profiles")) {
                                                JSONArray jsonArr = data.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                List<ProfileItem> profileItems = new ArrayList<ProfileItem>();
                                                // Arrays.asList returns a fixed-size list, so
                                                // listeners that add to or remove from these
                                                // profiles get UnsupportedOperationException.
                                                profileItems = Arrays.asList(gson.fromJson(jsonArr.toString(), ProfileItem[].class));
                                                // An independent Gson instance per response keeps
                                                // the listener free of shared parser state.
                                                EventBus.getDefault().post(new Profiles(profileItems, isPaged, false, 0, 0, (short) 12));
                                            } else {
                                                EventBus.getDefault().post(new Profiles(new ArrayList<>(), isPaged, false, 0, 0, (short) 12));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    , errorListener);

            mRestDataManager.addRequestToQueue(volleyObjRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
