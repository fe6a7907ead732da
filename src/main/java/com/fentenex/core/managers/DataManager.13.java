package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.R;
import com.fentenex.core.model.ConversationMessage;
import com.fentenex.core.model.ConversationMessages;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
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
 * Builds the JSON POST requests for conversations and groups. Each sends the session token, the
 * uid and a millisecond timestamp, and reports the outcome as EventBus posts. Results come back as
 * SystemEvent codes or as model objects.
 */
public class DataManager {
    // Class Static Variables
    private static final String TAG = DataManager.class.getSimpleName();

    // Shared state
    private static Context mContext;
    /**
     * Source of session_token, uid and the stored fallback location used in every request.
     */
    private PreferenceManager mPreferenceManager;
    /**
     * Every request is queued through this, so it must be set before any request method runs.
     */
    public RestDataManager mRestDataManager;
    /**
     * Turns server "data" payloads into ConversationMessages and ProfileItem arrays. It must be
     * set before any reply arrives.
     */
    private Gson gson;

    /**
     * Request Join group
     */
    public void requestGroupJoinAction(final String group_id, int action, final String user_to_add) {
        // A failure while building or queuing is only printed. The caller gets no event, so the UI
        // must not wait for one.
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/GroupRequestOperation");
            final JSONObject jsonRequest = new JSONObject();
            // Each request is stamped with the device clock in milliseconds, together with the
            // stored session token and uid. Without a stored value the preference read falls back
            // to an empty string.
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("user_to_add", user_to_add);
            jsonRequest.put("action", action);

            // This has its own try, so a missing package entry drops only mobile_version and the
            // request is still sent. The same pattern repeats in every request below.
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // In Volley, method 1 is POST. The JSON object is sent as the request body.
            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        // Called only for a parsed reply. Network and HTTP errors go to the shared
                        // errorListener instead, so the events below report server-side results
                        // only.
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinAction message from server: " + response);
                                if (validateServerMessage(response, "requestGroupJoinAction", true)) {
                                    // When "data" is absent or null after a valid reply, no event
                                    // is posted at all.
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            int data = response.getInt("data");
                                            // A data value of 1 maps to event 140 and any other
                                            // integer to 141. A value that cannot be read as an
                                            // int throws, and no event is posted.
                                            EventBus.getDefault().post(new SystemEvent((data == 1) ? (short) 140 : (short) 141));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                        }
                    },
                    errorListener
            );
            // Queuing is the last step, so a failure earlier in the method means nothing is sent.
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove user from Group
     */
    public void requestGroupMemberRemove(final String group_id, final String user_to_delete) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/RemoveUserFromGroup");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("user_to_delete", user_to_delete);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMemberRemove message from server: " + response);
                                // The validation result is not used. This request posts no event
                                // on either outcome, only what validateServerMessage itself does.
                                validateServerMessage(response, "requestGroupMemberRemove", true);
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the conversation with another user
     */
    public void requestConversationDelete(String box_type, final String other_public_user_id) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/conversations/DeleteConversation");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("other_public_user_id", other_public_user_id);
            // box_type is left out of the request when it is null or empty, not sent as an empty
            // value.
            if (!TextUtils.isEmpty(box_type)) {
                jsonRequest.put("box_type", box_type);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationDelete message from server: " + response);
                                if (validateServerMessage(response, "requestConversationDelete", true)) {
                                    // The success event carries the other user's public id, so
                                    // listeners can remove the matching conversation. The failure
                                    // event 23 carries nothing.
                                    EventBus.getDefault().post(new SystemEvent((short) 22, other_public_user_id));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 23));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark group/conversation last accessed time on server
     */
    public void requestConversationMarkLastRead(final String group_id, String last_read_time) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/UpdateConversationLastReadTime");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("last_read_time", last_read_time);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationMarkLastRead message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationMarkLastRead", false);
                                if (status) {
                                    // 24 is posted on success and 25 on a rejected reply. A
                                    // network error reaches only errorListener.
                                    EventBus.getDefault().post(new SystemEvent((short) 24));
                                } else {
                                    Log.w(TAG, "requestConversationMarkLastRead failed");
                                    EventBus.getDefault().post(new SystemEvent((short) 25));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Heart or un-heart a conversation
     */
    public void requestConversationLike(String other_public_user_id, final boolean isLike) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/HeartConversation");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("other_public_user_id", other_public_user_id);
            jsonRequest.put("is_heart", isLike);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationLike message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationLike", false);
                                if (status) {
                                    // With a data object, event 26 or 27 is chosen by isLike and
                                    // carries that object as a JSON string. Without data the event
                                    // is 26 with no payload.
                                    if (response.has("data") && !response.isNull("data")) {
                                        try {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            EventBus.getDefault().post(new SystemEvent(isLike ? (short) 26 : (short) 27, jsonObject.toString()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        EventBus.getDefault().post(new SystemEvent((short) 26));
                                    }
                                } else {
                                    Log.w(TAG, "requestConversationLike failed");
                                    // A rejected reply posts 28. Transport errors go to
                                    // errorListener and post nothing here.
                                    EventBus.getDefault().post(new SystemEvent((short) 28));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request chat messages for a specified user
     */
    public void requestConversationMessages(String other_public_user_id, String box_type, String timestamp, final boolean is_from_start, final boolean isPaged, Location current_location) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/GetConversationMessagesWithPaging");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("box_type", box_type);
            jsonRequest.put("other_public_user_id", other_public_user_id);

            JSONObject jsonLocation = new JSONObject();

            // With a live fix, latitude and longitude are sent as JSON numbers. Otherwise the
            // stored preference values are sent as JSON strings, which may be empty when nothing
            // was saved.
            if (current_location != null) {
                jsonLocation.put("latitude", current_location.getLatitude());
                jsonLocation.put("longitude", current_location.getLongitude());
            } else {
                jsonLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jsonRequest.put("gps_location", jsonLocation);
            // timestamp and is_from_start are sent together or not at all. With a null or empty
            // timestamp the request carries neither field.
            if (!TextUtils.isEmpty(timestamp)) {
                jsonRequest.put("timestamp", timestamp);
                jsonRequest.put("is_from_start", is_from_start);
            }

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationMessages message from server: " + response);
                                boolean status = validateServerMessage(response, "requestConversationMessages", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            // isPaged is set on the parsed object after Gson,
                                            // because it is a client-side flag and not part of the
                                            // server payload.
                                            ConversationMessages messages = gson.fromJson(jsonObject.toString(), ConversationMessages.class);

                                            // Special case for identifying pagination in list
                                            messages.setIsPaged(isPaged);

                                            // Fix unsupported emojis
                                            String[] bundleArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            // The emoji list is loaded into a set once per reply,
                                            // so each message check below is a constant-time
                                            // lookup instead of an array scan.
                                            Set<String> unicodes = new HashSet<>(Arrays.asList(bundleArray));
                                            for (ConversationMessage key : messages.getMessages()) {
                                                // This try covers one message, so a conversion
                                                // failure is logged and the loop goes on with the
                                                // next message instead of dropping the page.
                                                try {
                                                    // Convert tags in the chat message to readable text
                                                    convertToReadable(key);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + key.toString());
                                                    e.printStackTrace();
                                                }

                                                // This check sits outside the per-message try, so an
                                                // exception here ends handling of the whole response
                                                // and no ConversationMessages event is posted.
                                                if (key.getType().equals("emoji")) {
                                                    // A message stays an emoji only if its text matches
                                                    // at least one entry of emoji_array exactly. Any
                                                    // other text, including a near match, fails the
                                                    // test.
                                                    Set<String> temp = new HashSet<>(Arrays.asList(key.getText()));
                                                    temp.retainAll(unicodes);
                                                    // No match means this device has no supported
                                                    // rendering. The message becomes type "unknown" and
                                                    // shows the localized placeholder title instead of
                                                    // its text.
                                                    if (temp.size() <= 0) {
                                                        key.setType("unknown");
                                                        key.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            // The parsed ConversationMessages object itself is
                                            // posted, not a SystemEvent. Listeners subscribe by
                                            // that type, and isPaged tells them whether this is a
                                            // further page.
                                            EventBus.getDefault().post(messages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request Group messages
     */
    public void requestGroupMessages(String group_id, String timestamp, final boolean is_from_start, final boolean isPaged) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/GetGroupMessages");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("group_id", group_id);
            // Here timestamp is sent as given, and is_from_start is not part of this request.
            jsonRequest.put("timestamp", timestamp);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupMessages message from server: " + response);
                                boolean status = validateServerMessage(response, "requestGroupMessages", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            ConversationMessages groupMessages = gson.fromJson(jsonObject.toString(), ConversationMessages.class);
                                            groupMessages.setIsPaged(isPaged);

                                            // Fix unsupported emojis
                                            String[] bundleArray = mContext.getResources().getStringArray(R.array.emoji_array);
                                            Set<String> unicodes = new HashSet<>(Arrays.asList(bundleArray));
                                            // The uid is read once for the whole page. A message
                                            // counts as mine only when its user id equals this
                                            // stored uid exactly.
                                            String uid = mPreferenceManager.getString("uid", "");
                                            // Group replies read their list from getGroupMessages,
                                            // not getMessages as the one-to-one conversation reply
                                            // does.
                                            for (ConversationMessage key : groupMessages.getGroupMessages()) {
                                                try {
                                                    // Convert tags in the chat message to readable text
                                                    convertToReadable(key);
                                                    // This is inside the same try and after
                                                    // convertToReadable, so if the conversion throws,
                                                    // the mine flag is never set for that message.
                                                    key.setMine(key.getUserId().equals(uid));
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in Chat ConversationMessage - " + key.toString());
                                                    e.printStackTrace();
                                                }

                                                if (key.getType().equals("emoji")) {
                                                    Set<String> temp = new HashSet<>(Arrays.asList(key.getText()));
                                                    temp.retainAll(unicodes);
                                                    if (temp.size() <= 0) {
                                                        key.setType("unknown");
                                                        key.setText(mContext.getString(R.string.chat_unknown_title));
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(groupMessages);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request send message
     */
    public void requestSendMessage(String to_public_user_id, String text) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/conversations/SendMessage");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("to_public_user_id", to_public_user_id);
            jsonRequest.put("text", text);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    Log.i(TAG, "Received requestSendMessage message from server: " + response);
                                    boolean status = validateServerMessage(response, "requestSendMessage", true);
                                    if (status) {
                                        // getJSONObject throws when "data" is missing or not an
                                        // object. The catch below then reports a failed send with
                                        // event 21.
                                        JSONObject jsonObject = response.getJSONObject("data");
                                        // Event 20 carries the server message_id, so the sender
                                        // can match the reply to its pending message.
                                        EventBus.getDefault().post(new SystemEvent((short) 20, jsonObject.getString("message_id")));
                                    } else {
                                        // Status is false, but also check if error data is also returned
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            EventBus.getDefault().post(new SystemEvent((short) 21, response.getInt("data")));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            // A failure while building or queuing the request still posts 21, so the sender is not
            // left waiting for a result.
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }

    /**
     * Request send fast message
     */

    public void requestSendFastMessage(String to_public_user_id, String text) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("API/Conversations/FastReply");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("to_public_user_id", to_public_user_id);
            jsonRequest.put("text", text);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    Log.i(TAG, "Received requestSendFastMessage message from server: " + response);
                                    boolean status = validateServerMessage(response, "requestSendFastMessage", true);
                                    if (status) {
                                        // Unlike requestSendMessage, success posts event 20 with
                                        // no message id.
                                        EventBus.getDefault().post(new SystemEvent((short) 20));
                                    } else {
                                        // Status is false, but also check if error data is also returned
                                        if (!response.isNull("data") && response.get("data") instanceof Integer) {
                                            // Both branches post the same plain event 21. Any
                                            // integer error code in "data" is not passed on.
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        } else {
                                            EventBus.getDefault().post(new SystemEvent((short) 21));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EventBus.getDefault().post(new SystemEvent((short) 21));
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 21));
            e.printStackTrace();
        }
    }

    /**
     * Search the followers list for group invitations
     */
    public void requestGroupCreateFollowList(final String prefix, String group_id, final int page_number, final boolean isPaged) {
        try {
            List<String> segments = new ArrayList<>();
            segments.add("api/GroupConversations/SearchInInvitationsFollowersList");
            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ts", System.currentTimeMillis());
            jsonRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jsonRequest.put("userid", mPreferenceManager.getString("uid", ""));
            jsonRequest.put("prefix", prefix);
            jsonRequest.put("group_id", group_id);
            jsonRequest.put("page_number", page_number);

            // The outgoing search parameters are logged before the version is added, so the log
            // shows every field except mobile_version.
            Log.w(TAG, "Sending requestGroupCreateFollowList message to server: prefix=" + prefix
                    + ", group_id=" + group_id + ", page_number=" + page_number);

            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                jsonRequest.put("mobile_version", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    1,
                    buildURL(segments),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupCreateFollowList message from server: " + response);
                                boolean status = validateServerMessage(response, "requestGroupCreateFollowList", true);
                                if (status) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            if (jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
                                                JSONArray jsonArray = jsonObject.getJSONArray("profiles");
                                                List<ProfileItem> profiles = new ArrayList<>();
                                                // Arrays.asList returns a fixed-size list backed by
                                                // the parsed array, so adding to or removing from
                                                // profiles later throws.
                                                profiles = Arrays.asList(gson.fromJson(jsonArray.toString(), ProfileItem[].class));
                                                // Both branches post a Profiles with tag 12, so a
                                                // single listener handles both the filled and the
                                                // empty case.
                                                Profiles followProfiles = new Profiles(profiles, isPaged, false, 0, 0, (short) 12);
                                                // available_counter defaults to 0 when the server
                                                // omits it.
                                                followProfiles.setAvailableCounter(jsonObject.optInt("available_counter", 0));
                                                EventBus.getDefault().post(followProfiles);
                                            } else {
                                                // A reply without profiles still posts an empty page
                                                // with the same tag 12, so the list can clear or
                                                // stop paging. Its available counter is not set. A
                                                // reply with no "data" at all posts nothing.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), isPaged, false, 0, 0, (short) 12));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    errorListener
            );
            mRestDataManager.addRequestToQueue(objectRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
