package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.ChatConversations;
import com.fentenex.core.model.City;
import com.fentenex.core.model.ConversationItem;
import com.fentenex.core.model.GroupRequest;
import com.fentenex.core.model.SystemEvent;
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
 * Wraps the app's REST endpoints. Each public request method builds a JSON body, queues a POST
 * through mRestDataManager and reports results as EventBus posts instead of return values. Every
 * method catches its own exceptions, so callers never see a failure thrown. They only see that no
 * event (or a failure event) arrives.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    public RestDataManager mRestDataManager;
    private PreferenceManager mPreferenceManager;

    private static Context mContext;

    private Gson gson;

    /**
     * Asks for the invite image for one social network. socialNetwork is final because the
     * response listener captures it and sends it back with the result.
     */
    public void requestInviteImage(final int socialNetwork) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/profiles/GetInviteImage");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("social_network", socialNetwork);

            // Reading the app version has its own try so that a missing package entry only drops
            // "mobile_version". The request is still sent without it. The same pattern repeats in
            // every method below.
            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // Volley method 1 is POST. Transport errors go to the shared errorListener, so the
            // listener below only runs for a response that actually arrived.
            JsonObjectRequest requestProfileListFirstTime = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);
                                if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            // Code 121 carries both the network id and the "data"
                                            // string, so a subscriber can match the image to the
                                            // network it asked for. No event is posted when "data"
                                            // is absent or null.
                                            EventBus.getDefault().post(new SystemEvent((short) 121, socialNetwork, response.getString("data")));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestProfileListFirstTime, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a bug report. Subscribers get 62 on a validated reply and 63 on a rejected reply or a
     * local failure.
     */
    public void requestReportBug(String text, int reason, int frequency, String logText) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/ReportBug");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // A null or empty text is sent as "" so the "txt" key is always present. With
            // org.json, putting a null value removes the key instead.
            params.put("txt", TextUtils.isEmpty(text) ? "" : text);
            params.put("reason", reason);
            params.put("frequency", frequency);
            // logText is not normalised. A null here leaves "log_txt" out of the body.
            params.put("log_txt", logText);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest reportBugJsonObjectRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestReportBug message from server: " + response);
                                if (validateServerMessage(response, "requestProfileFreeze", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 62));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 63));
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(reportBugJsonObjectRequest, false);

        } catch (Exception e) {
            // This posts the same failure code as a rejected reply, so the UI has one failure path
            // whether the request was never queued or the server refused it.
            EventBus.getDefault().post(new SystemEvent((short) 63));
            e.printStackTrace();
        }
    }

    /**
     * Sends a contact message. It reports 64 on a validated reply and 65 on a rejected reply or a
     * local failure, mirroring the bug report codes.
     */
    public void requestContactUs(String message, int type) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/ContactUs");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // As in the bug report, an empty or null message is sent as "" rather than dropped.
            params.put("message", TextUtils.isEmpty(message) ? "" : message);
            params.put("type", type);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest contactUsJsonObjectRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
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
            }, errorListener);
            mRestDataManager.addRequestToQueue(contactUsJsonObjectRequest, false);

        } catch (Exception e) {
            EventBus.getDefault().post(new SystemEvent((short) 65));
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget feedback. The response is only logged and no event is posted in either case,
     * so the UI cannot wait on a result here.
     */
    public void requestSendFeedback(String message, int type) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Core/SendFeedback");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("message", TextUtils.isEmpty(message) ? "" : message);
            params.put("type", type);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest sendFeedbackJsonObjectRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendFeedback message from server: " + response);
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(sendFeedbackJsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the registration city list. Unlike the other calls it sends no token or user id, so
     * it can run before a session exists.
     */
    public void requestCities(String countryCode, String state, int status) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/core/GetRegistrationCityList");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("status", status);
            // country_code and state are added only when non-empty, so an empty argument means the
            // key is absent, not sent as "".
            if (!TextUtils.isEmpty(countryCode)) {
                params.put("country_code", countryCode);
            }
            if (!TextUtils.isEmpty(state)) {
                // Lower-casing uses the device's default locale, so the text sent can depend on
                // the device language. For example, an upper-case "I" becomes a dotless "ı" under
                // a Turkish locale.
                params.put("state", state.toLowerCase(Locale.getDefault()));
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest citiesJsonObjectRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestCities message from server: " + response);
                                if (validateServerMessage(response, "requestCities", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray responseArray = response.getJSONArray("data");
                                            // Arrays.asList is fixed-size. Copying into a
                                            // LinkedList lets subscribers add or remove cities
                                            // without an UnsupportedOperationException.
                                            List<City> cities = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), City[].class)));
                                            // EventBus dispatches by runtime class and generics
                                            // are erased, so this List<City> reaches the same
                                            // List/LinkedList subscribers as the conversation and
                                            // group request lists. Subscribers must check element
                                            // types themselves.
                                            EventBus.getDefault().post(cities);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(citiesJsonObjectRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of chat conversations. pageNumber is final so the listener can stamp it onto
     * the result.
     */
    public void requestChatConversations(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/Conversations/GetChatConversations");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            // With no live fix, the last stored coordinates are sent as strings, and as "" when
            // none are stored. So latitude and longitude are JSON numbers in one branch and
            // strings in the other. A NaN or infinite coordinate makes JSONObject.put throw, and
            // the outer catch then skips the request entirely.
            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest chatConversationsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestChatConversations message from server: " + response);
                                if (validateServerMessage(response, "requestChatConversations", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            // This parses with a fresh Gson instance rather than
                                            // the gson field used by the other methods.
                                            ChatConversations chatConversations = new Gson().fromJson(data.toString(), ChatConversations.class);
                                            // The page is set on the client side so subscribers
                                            // can tell which page this result is, for example to
                                            // replace page 1 or append page 3.
                                            chatConversations.setPage(pageNumber);
                                            // If the server omits the conversation list, the loop
                                            // below throws. The outer catch then swallows it and
                                            // nothing is posted for this page.
                                            List<ChatConversationItem> chatConversationItemList = chatConversations.getChatConversationList();
                                            // convert tag to readable for each object in conversationItems
                                            for (ChatConversationItem chatConversationItem : chatConversationItemList) {
                                                // Each item is converted in its own try, so one bad
                                                // item is logged and left as received instead of
                                                // dropping the whole page. The list is still posted.
                                                try {
                                                    convertToReadable(chatConversationItem.getConversationItem());
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + chatConversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            EventBus.getDefault().post(chatConversations);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(chatConversationsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches pending message requests. Unlike the paged calls, it narrows by an optional
     * timestamp instead of a page number.
     */
    public void requestConversationRequests(String timestamp, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/Conversations/GetMessageRequests");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            // The filter is always 0 from this client, and callers cannot choose another value.
            params.put("filter", 0);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            // The timestamp is sent only when non-empty. A null or "" argument leaves the key out.
            if (!TextUtils.isEmpty(timestamp)) {
                params.put("timestamp", timestamp);
            }

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestConversationRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestConversationRequests message from server: " + response);
                                if (validateServerMessage(response, "requestConversationRequests", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONArray responseArray = response.getJSONArray("data");
                                            List<ConversationItem> conversationItems = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), ConversationItem[].class)));
                                            // convert tag to readable for each object in conversationItems
                                            for (ConversationItem conversationItem : conversationItems) {
                                                try {
                                                    convertToReadable(conversationItem);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error converting tag in conversationItems - " + conversationItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }
                                            EventBus.getDefault().post(conversationItems);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestConversationRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of group join requests. It posts the list and then, when present, the pending
     * counter.
     */
    public void requestGroupJoinRequests(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/GroupConversations/GetGroupJoinRequests");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupJoinRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupJoinRequests message from server: " + response);
                                if (validateServerMessage(response, "requestGroupJoinRequests", true)) {
                                    try {
                                        // Both "data" and "group_join_requests" must be present
                                        // and non-null. Otherwise the else branch posts an empty
                                        // list. If "data" is not an object, getJSONObject throws
                                        // and nothing is posted.
                                        if (response.has("data") && !response.isNull("data")
                                                && response.getJSONObject("data").has("group_join_requests") && !response.getJSONObject("data").isNull("group_join_requests")) {
                                            JSONObject data = response.getJSONObject("data");
                                            JSONArray responseArray = data.getJSONArray("group_join_requests");
                                            List<GroupRequest> groupRequests = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), GroupRequest[].class)));
                                            // convert tag to readable for each group in groupRequests
                                            for (GroupRequest groupRequest : groupRequests) {
                                                // Requests without a group are skipped by the
                                                // conversion but still kept in the posted list.
                                                if (groupRequest.getGroup() != null) {
                                                    try {
                                                        convertToReadable(groupRequest.getGroup());
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in requestGroupJoinRequests - " + groupRequest.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            // The list is posted before the counter, so a
                                            // subscriber reacting to the counter has already seen
                                            // the list.
                                            EventBus.getDefault().post(groupRequests);
                                            if (data.has("group_join_requests_counter") && !data.isNull("group_join_requests_counter")) {
                                                int groupRequestCounter = data.getInt("group_join_requests_counter");
                                                // The invitations call posts the same code 144, so
                                                // this event alone does not say which counter it
                                                // holds.
                                                EventBus.getDefault().post(new SystemEvent((short) 144, groupRequestCounter));
                                            }
                                        } else {
                                            // An empty list is posted so subscribers can clear a
                                            // stale list when the server returns nothing. A reply
                                            // that fails validation posts nothing, not even this.
                                            List<GroupRequest> groupRequests = new ArrayList<GroupRequest>();
                                            EventBus.getDefault().post(groupRequests);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupJoinRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the join requests, but it reads "group_invitations" and
     * "group_invitations_counter" from "data".
     */
    public void requestGroupInviteRequests(final int pageNumber, Location location) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/GroupConversations/GetGroupInvitations");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("page_number", pageNumber);

            JSONObject gpsLocation = new JSONObject();
            if (location != null) {
                gpsLocation.put("latitude", location.getLatitude());
                gpsLocation.put("longitude", location.getLongitude());
            } else {
                gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
                gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            params.put("gps_location", gpsLocation);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupInviteRequestsRequest = new JsonObjectRequest(1, buildURL(url), params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestGroupInviteRequests message from server: " + response);
                                if (validateServerMessage(response, "requestGroupInviteRequests", true)) {
                                    try {
                                        if (response.has("data") && !response.isNull("data")
                                                && response.getJSONObject("data").has("group_invitations") && !response.getJSONObject("data").isNull("group_invitations")) {
                                            JSONObject data = response.getJSONObject("data");
                                            JSONArray responseArray = data.getJSONArray("group_invitations");
                                            List<GroupRequest> groupRequests = new LinkedList<>(Arrays.asList(gson.fromJson(responseArray.toString(), GroupRequest[].class)));
                                            // convert tag to readable for each group in groupRequests
                                            for (GroupRequest groupRequest : groupRequests) {
                                                if (groupRequest.getGroup() != null) {
                                                    try {
                                                        convertToReadable(groupRequest.getGroup());
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Error converting tag in requestGroupInviteRequests - " + groupRequest.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            EventBus.getDefault().post(groupRequests);
                                            if (data.has("group_invitations_counter") && !data.isNull("group_invitations_counter")) {
                                                int feedUnseenItems = data.getInt("group_invitations_counter");
                                                EventBus.getDefault().post(new SystemEvent((short) 144, feedUnseenItems));
                                            }
                                        } else {
                                            List<GroupRequest> groupRequests = new ArrayList<GroupRequest>();
                                            EventBus.getDefault().post(groupRequests);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupInviteRequestsRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an action on a chat request for another user. The meaning of action values is decided
     * by the server.
     */
    public void requestConversationRequestAction(String publicId, int action) {
        try {
            List<String> url = new ArrayList<>();
            url.add("API/conversations/ChatRequestOperation");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("other_public_user_id", publicId);
            params.put("action", action);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest chatRequestOperationJsonRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestConversationRequestAction message from server: " + response);
                        // The validation result is not used, and no event is posted either way.
                        validateServerMessage(response, "requestConversationRequestAction", true);
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(chatRequestOperationJsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs an action on a group invitation. The group id is sent as "group_id" and the user as
     * "user_to_add".
     */
    public void requestGroupInviteAction(String publicId, int action, String publicIdToAdd) {
        try {
            List<String> url = new ArrayList<>();
            url.add("api/GroupConversations/GroupInvitationOperation");

            JSONObject params = new JSONObject();
            params.put("ts", System.currentTimeMillis());
            params.put("token", mPreferenceManager.getString("session_token", ""));
            params.put("userid", mPreferenceManager.getString("uid", ""));
            params.put("group_id", publicId);
            params.put("user_to_add", publicIdToAdd);
            params.put("action", action);

            try {
                String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                params.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest requestGroupInviteActionJsonRequest = new JsonObjectRequest(1, buildURL(url),
                    params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupInviteAction message from server: " + response);
                        if (validateServerMessage(response, "requestGroupInviteAction", true)) {
                            if (response.has("data") && !response.isNull("data")) {
                                try {
                                    // org.json getInt also accepts numeric strings such as "1".
                                    // Non-numeric data throws, and no event is posted.
                                    int data = response.getInt("data");
                                    // Only a value of exactly 1 gives 142. Every other integer,
                                    // such as 0 or 2, gives 143.
                                    EventBus.getDefault().post(new SystemEvent(data == 1 ? (short) 142 : (short) 143));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }, errorListener);
            mRestDataManager.addRequestToQueue(requestGroupInviteActionJsonRequest, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
