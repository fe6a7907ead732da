package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.ChatConversations;
import com.fentenex.moovz.model.City;
import com.fentenex.moovz.model.ConversationItem;
import com.fentenex.moovz.model.GroupRequest;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the app's REST calls. Each call posts a JSON body and reports its result by posting to the
 * default EventBus rather than returning it, so callers must subscribe to receive it. Every
 * handler except requestSendFeedback's runs validateServerMessage first and stays silent if it
 * returns false.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Used only to read the installed package's versionName for the mobile_version field of each
     * request.
     */
    private static Context mContext;
    private PreferenceManager mPreferenceManager;

    private RestDataManager mRestDataManager;


    // * Invite

    public void requestInviteImage(int socialNetwork) {
        // Any exception while building the body or queueing is printed and swallowed, so the
        // request is never sent and no event is posted.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/profiles/GetInviteImage");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            // With no stored session token the request is still sent, using the preference
            // default.
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("social_network", socialNetwork);
            // This has its own try so that failing to read the version only leaves mobile_version
            // out; the request is still sent.
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // method 1 = POST
            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

                                if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                                    try {
                                        if (response.has("data")) {
                                            // The event is posted only when the reply contains
                                            // "data". A reply without it produces no event at all,
                                            // so subscribers must not wait for one. socialNetwork
                                            // is captured from the call so subscribers can match
                                            // the image to the network that was requested.
                                            EventBus.getDefault().post(new SystemEvent((short) 121, socialNetwork, response.getString("data")));

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Report Bug

    public void requestReportBug(String txt, int reason, int frequency, String logTxt) {
        // Reports a bug and posts one of two outcome events. Network errors go to the shared
        // errorListener, so this method posts nothing for them.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/ReportBug");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            // A null value given to JSONObject.put removes the key, so null or empty text is sent
            // as an empty string to keep "txt" present.
            jObjRequest.put("txt", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("reason", reason);
            jObjRequest.put("frequency", frequency);
            // logTxt is not normalised like txt, so a null log leaves "log_txt" out of the body.
            jObjRequest.put("log_txt", logTxt);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestReportBug message from server: " + response);

                                if (validateServerMessage(response, "requestProfileFreeze", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 62));
                                } else {
                                    // A reply that fails validation gets the same event as a local
                                    // build failure.
                                    EventBus.getDefault().post(new SystemEvent((short) 63));
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            // The failure event is also posted when building the request throws, so subscribers
            // get an answer even though nothing was sent.
            EventBus.getDefault().post(new SystemEvent((short) 63));
            e.printStackTrace();
        }
    }


    // * Contact Us

    public void requestContactUs(String txt, int reason) {
        // Same flow as requestReportBug, with its own pair of outcome events. The build-failure
        // path again posts the failure event.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/ContactUs");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            // Kept non-null for the same reason as "txt" in requestReportBug, so "message" is
            // always in the body.
            jObjRequest.put("message", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("type", reason);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestContactUs message from server: " + response);

                                if (validateServerMessage(response, "requestContactUs", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 64));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 65));
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 65));
            e.printStackTrace();
        }
    }


    // * Send Feedback

    public void requestSendFeedback(String txt, int type) {
        // Fire-and-forget. The reply is only logged and no event is posted, whether the call
        // succeeds or fails.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Core/SendFeedback");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("message", TextUtils.isEmpty(txt) ? "" : txt);
            jObjRequest.put("type", type);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestSendFeedback message from server: " + response);
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Cities

    public void requestCities(String countryCode, String state, int status) {
        // This call sends no session token, so it can run before the user has a session.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/core/GetRegistrationCityList");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("status", status);

            if (!TextUtils.isEmpty(countryCode)) {
                jObjRequest.put("country_code", countryCode);
            }

            if (!TextUtils.isEmpty(state)) {
                // Lowercased with the device's default locale, so the same input can produce
                // different values on devices with different locale settings.
                jObjRequest.put("state", state.toLowerCase(Locale.getDefault()));
            }
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCities message from server: " + response);

                                if (validateServerMessage(response, "requestCities", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONArray jObjData = response.getJSONArray("data");
                                            Gson gson = new Gson();

                                            // Arrays.asList is fixed-size, so the result is copied
                                            // into a LinkedList to give subscribers a list they
                                            // can add to or remove from.
                                            List<City> newItems = new LinkedList<>(
                                                    Arrays.asList(gson.fromJson(jObjData.toString(), City[].class)));

                                            // EventBus routes by runtime class. This list, the
                                            // conversation-request list and the group request
                                            // lists are all posted as plain lists, so subscribers
                                            // must check the element type to tell them apart. An
                                            // empty "data" array still posts an empty list.
                                            EventBus.getDefault().post(newItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Chat Conversations

    public void requestChatConversations(final int pageNumber) {
        // Fetches one page of chat conversations and posts a ChatConversations object tagged with
        // the page number.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/Conversations/GetChatConversations");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            // A live fix is preferred. If there is none, the last coordinates saved in preferences
            // are used.
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                // The fallback sends the saved values as strings, whereas a live fix sends
                // numbers. The server receives either form under the same keys.
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestChatConversations message from server: " + response);

                                if (validateServerMessage(response, "requestChatConversations", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");
                                            Gson gson = new Gson();

                                            ChatConversations data = gson.fromJson(jObjData.toString(), ChatConversations.class);
                                            // The page number is copied from the request because
                                            // the reply is not relied on to carry it, and
                                            // subscribers need it to place the results.
                                            data.setPage(pageNumber);
                                            for (ChatConversationItem chatConversationItem : data.getChatConversationList()) {
                                                // Each item is converted in its own try, so one bad
                                                // item is logged and left unconverted instead of
                                                // dropping the whole page.
                                                try {
                                                    convertToReadable(chatConversationItem.getConversationItem());
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + chatConversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Posted only after every item has been through
                                            // conversion. If deserialising or iterating throws,
                                            // the outer catch stops the post entirely.
                                            EventBus.getDefault().post(data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request Conversation Requests

    public void requestConversationRequests(String timestamp) {
        // Fetches pending chat requests and posts them as a list of ConversationItem.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/Conversations/GetMessageRequests");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("filter", 0);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            // The timestamp is sent only when one is given. A null or empty value omits the key
            // instead of sending a blank.
            if (!TextUtils.isEmpty(timestamp)) {
                jObjRequest.put("timestamp", timestamp);
            }
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequests message from server: " + response);

                                if (validateServerMessage(response, "requestConversationRequests", true)) {

                                    try {
                                        if (response.has("data")) {
                                            JSONArray jObjData = response.getJSONArray("data");
                                            Gson gson = new Gson();

                                            List<ConversationItem> newItems = new LinkedList<>(
                                                    Arrays.asList(gson.fromJson(jObjData.toString(), ConversationItem[].class)));
                                            // As in requestChatConversations, a conversion failure
                                            // skips only that item.
                                            for (ConversationItem conversationItem : newItems) {
                                                try {
                                                    convertToReadable(conversationItem);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + conversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Posted as a LinkedList, which shares its runtime
                                            // class with the city list from requestCities.
                                            EventBus.getDefault().post(newItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request GroupConversations - Join Requests

    public void requestGroupJoinRequests(int pageNumber) {
        // Fetches one page of group join requests. Unlike the chat calls, this handler treats a
        // JSON null the same as a missing key.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/GroupConversations/GetGroupJoinRequests");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinRequests message from server: " + response);

                                if (validateServerMessage(response, "requestGroupJoinRequests", true)) {

                                    try {
                                        // isNull is checked too because getJSONObject throws on a
                                        // JSON null. That would skip the empty-list fallback below
                                        // and leave subscribers with no event.
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");

                                            if (jObjData.has("group_join_requests") && !jObjData.isNull("group_join_requests")) {
                                                JSONArray jObjItems = jObjData.getJSONArray("group_join_requests");
                                                Gson gson = new Gson();

                                                List<GroupRequest> newItems = new LinkedList<>(
                                                        Arrays.asList(gson.fromJson(jObjItems.toString(), GroupRequest[].class)));
                                                for (GroupRequest groupRequest : newItems) {
                                                    // Requests without a group are passed on unconverted
                                                    // instead of failing.
                                                    if (groupRequest.getGroup() != null)
                                                        try {
                                                            convertToReadable(groupRequest.getGroup());
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in requestGroupJoinRequests - " + groupRequest.toString());
                                                            e.printStackTrace();
                                                        }
                                                }
                                                // The list is posted before the counter event, so
                                                // subscribers see the items first.
                                                EventBus.getDefault().post(newItems);

                                                // The counter event is sent only when the reply has
                                                // a non-null counter. Event code 144 is also used
                                                // for the invitations counter in
                                                // requestGroupInviteRequests.
                                                if (jObjData.has("group_join_requests_counter") && !jObjData.isNull("group_join_requests_counter"))
                                                    EventBus.getDefault().post(new SystemEvent((short) 144, jObjData.getInt("group_join_requests_counter")));

                                                // Returns here so the empty-list fallback below is
                                                // not posted after a real result.
                                                return;
                                            }
                                        }

                                        // Reached when "data" or the request array is missing or
                                        // null. Subscribers still get a reply, as an empty
                                        // ArrayList. Note that this is a different runtime class
                                        // from the LinkedList posted above.
                                        EventBus.getDefault().post(new ArrayList<>());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Request GroupConversations - Invite Requests

    public void requestGroupInviteRequests(int pageNumber) {
        // Same structure as requestGroupJoinRequests, reading "group_invitations" and its counter.
        // It ends the same way: the list and then the counter, or an empty ArrayList.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/GroupConversations/GetGroupInvitations");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("page_number", pageNumber);

            JSONObject jObjGPSLocation = new JSONObject();
            Location mLatestLocation = getLocationManager().getLocation();

            if (mLatestLocation != null) {
                jObjGPSLocation.put("latitude", mLatestLocation.getLatitude());
                jObjGPSLocation.put("longitude", mLatestLocation.getLongitude());
            } else {
                jObjGPSLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                jObjGPSLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }

            jObjRequest.put("gps_location", jObjGPSLocation);

            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteRequests message from server: " + response);

                                if (validateServerMessage(response, "requestGroupInviteRequests", true)) {

                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject jObjData = response.getJSONObject("data");

                                            if (jObjData.has("group_invitations") && !jObjData.isNull("group_invitations")) {
                                                JSONArray jObjDataItems = jObjData.getJSONArray("group_invitations");
                                                Gson gson = new Gson();

                                                List<GroupRequest> newItems = new LinkedList<>(
                                                        Arrays.asList(gson.fromJson(jObjDataItems.toString(), GroupRequest[].class)));

                                                for (GroupRequest groupRequest : newItems) {
                                                    if (groupRequest.getGroup() != null)
                                                        try {
                                                            convertToReadable(groupRequest.getGroup());
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error converting tag in requestGroupInviteRequests - " + groupRequest.toString());
                                                            e.printStackTrace();
                                                        }
                                                }
                                                EventBus.getDefault().post(newItems);

                                                // Posts the same event code as the join-requests
                                                // counter, so the subscriber cannot tell the two
                                                // counters apart by code alone.
                                                if (jObjData.has("group_invitations_counter") && !jObjData.isNull("group_invitations_counter"))
                                                    EventBus.getDefault().post(new SystemEvent((short) 144, jObjData.getInt("group_invitations_counter")));

                                                return;
                                            }
                                        }

                                        // Fallback for a missing or null "data" or invitations
                                        // array, so a validated reply always produces a list
                                        // event.
                                        EventBus.getDefault().post(new ArrayList<>());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Conversation Request Action

    public void requestConversationRequestAction(String other_public_user_id, final int action) {
        // Sends an action on another user's chat request. The reply is only validated, and no
        // event is posted for any outcome.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("API/conversations/ChatRequestOperation");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("other_public_user_id", other_public_user_id);
            jObjRequest.put("action", action);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequestAction message from server: " + response);

                                // The validation result is ignored. Anything validateServerMessage
                                // does as a side effect is the only effect of the reply.
                                validateServerMessage(response, "requestConversationRequestAction", true);
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // * Group Invite Action

    public void requestGroupInviteAction(String groupId, final int action, String userToAdd) {
        // Sends an action on a group invitation and posts one of two events depending on the
        // returned "data" value.
        try {
            List<String> apiMethodParameters = new ArrayList<>();
            apiMethodParameters.add("api/GroupConversations/GroupInvitationOperation");

            JSONObject jObjRequest = new JSONObject();
            jObjRequest.put("ts", System.currentTimeMillis());
            jObjRequest.put("token", mPreferenceManager.getString("session_token", ""));
            jObjRequest.put("group_id", groupId);
            // A null userToAdd removes "user_to_add" from the body instead of sending a JSON null.
            jObjRequest.put("user_to_add", userToAdd);
            jObjRequest.put("action", action);
            try {
                jObjRequest.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    1,
                    buildURL(apiMethodParameters),
                    jObjRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteAction message from server: " + response);

                                if (validateServerMessage(response, "requestGroupInviteAction", true)) {
                                    // If the reply has no "data", no event is posted even after a
                                    // successful validation.
                                    if (response.has("data")) {
                                        try {
                                            int data = response.getInt("data");

                                            // Only a value of exactly 1 maps to 142. Any other
                                            // integer, such as 0 or 2, maps to 143. A non-integer
                                            // "data" throws JSONException, and then no event is
                                            // posted.
                                            EventBus.getDefault().post(new SystemEvent(data == 1 ? (short) 142 : (short) 143));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }, errorListener
            );

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
