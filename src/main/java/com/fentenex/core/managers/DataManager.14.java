package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.ChatConversationItem;
import com.fentenex.core.model.GroupItem;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the group conversation requests to the server and reports each outcome by posting on the
 * EventBus. Callers get no return value, so subscribers must handle both the success and the
 * failure events each method posts.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private PreferenceManager mPreferenceManager;
    /**
     * This field is static, so every instance shares one context. It must be set before any
     * request method runs, because each one reads the package name and version through it.
     */
    private static Context mContext;
    private Gson gson;
    public RestDataManager mRestDataManager;

    /**
     * Posts a search of the invitation followers list for a group. Results arrive as a Profiles
     * event on the bus. A null location falls back to the stored coordinates.
     */
    public void requestGroupMemberListForInvite(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/SearchInInvitationsFollowersList");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                // The stored coordinates are sent as strings, not doubles. They are empty strings
                // if none were ever saved, so the server can receive either type.
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                // Only a missing package or a JSON error is caught here, and then the request goes
                // out without mobile_version. A null mContext throws a NullPointerException
                // instead, which the outer catch handles by dropping the whole request.
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // the session token is kept out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            // The token is removed from the copy, not from jsonObject, so the request body still
            // carries it. Removing it from jsonObject would send the request without the token.
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMemberListForInvite message to server: " + logObject.toString());

            // method 1 is POST
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A null response posts no event, so subscribers get no signal at all.
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMemberListForInvite message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMemberListForInvite", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // getInt throws if either count is missing or not numeric. The
                                    // catch below then swallows it and nothing is posted.
                                    int total_pages = dataObject.getInt("total_pages");
                                    int total_results = dataObject.getInt("total_results");
                                    if (dataObject.has("profiles") && !dataObject.isNull("profiles")) {
                                        JSONArray profileArray = dataObject.getJSONArray("profiles");
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        // Arrays.asList returns a fixed-size list backed by the
                                        // parsed array. Subscribers that call add or remove on the
                                        // posted list get UnsupportedOperationException.
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, total_pages, total_results, (short) 12));
                                    } else {
                                        // A data object without profiles posts an empty list with
                                        // zero pages and results. A missing data object posts
                                        // nothing.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks GetGroupMembers for a group and posts the result as a Profiles event. Here data is
     * expected to be a JSON array, not an object.
     */
    public void requestGroupMemberList(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupMembers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMemberList message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMemberList message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMemberList", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    // If data is an object rather than an array, this throws and
                                    // nothing is posted.
                                    JSONArray profileArray = response.getJSONArray("data");
                                    List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                    profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                    // The whole list counts as one page, and the total equals the
                                    // list size. For example, 7 profiles gives 1 page and 7
                                    // results.
                                    EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, profileItemArrayList.size(), (short) 12));
                                } else {
                                    // Unlike the invite search, a missing or null data still posts
                                    // an empty result here.
                                    EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a group with the given followers. On success the created group is posted as a
     * GroupItem. On an invalid response, or data without a group, event 131 is posted.
     */
    public void requestGroupCreate(String name, String description, HashSet<String> selected_follower_ids, String post_description, int creation_type) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/CreateGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            // Android's JSONObject.put removes the key when the value is null, so a null name or
            // description is left out of the body rather than sent as null.
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            // A HashSet has no defined order, so the server receives the user ids in arbitrary
            // order. Duplicates cannot occur.
            jsonObject.put("users", new JSONArray(selected_follower_ids));
            // post_description is sent only when non-null.
            if (post_description != null) {
                jsonObject.put("post_description", post_description);
            }
            jsonObject.put("creation_type", creation_type);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupCreate message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupCreate message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupCreate", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    if (dataObject.has("group") && !dataObject.isNull("group")) {
                                        JSONObject group = dataObject.getJSONObject("group");
                                        // Gson maps the group JSON onto GroupItem by field name.
                                        // Keys the class lacks are dropped.
                                        EventBus.getDefault().post(gson.fromJson(group.toString(), GroupItem.class));
                                    } else {
                                        // When the message is valid but data is missing, or
                                        // parsing throws, neither event is posted.
                                        EventBus.getDefault().post(new SystemEvent((short) 131));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 131));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits a group's name, description and media. The outcome is posted as event 134 or 135.
     */
    public void requestGroupEdit(String name, String description, String group_id, String media_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/EditGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("name", name);
            jsonObject.put("description", description);
            jsonObject.put("group_id", group_id);
            // A null media_id removes the key, so the server sees no media_id at all.
            jsonObject.put("media_id", media_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupEdit message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupEdit message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupEdit", true);
                        if (isNotError) {
                            try {
                                // Only a data value of true, or the string "true", counts as
                                // success. A missing value, false, or any other type falls to 135.
                                if (response.optBoolean("data", false)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 134));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent((short) 135));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 135));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a group's image. Only a validated response posts event 147. An invalid response posts
     * nothing.
     */
    public void requestSetGroupImage(String group_id, String group_image) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/SetGroupImage");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("media_id", group_image);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestSetGroupImage message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSetGroupImage message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestSetGroupImage", true);
                        if (isNotError) {
                            EventBus.getDefault().post(new SystemEvent((short) 147));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a group media item. The response is only validated, and no event is posted whether
     * it succeeds or fails.
     */
    public void requestGroupDeleteMedia(String group_id, String media_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/DeleteGroupMedia");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("media_id", media_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupDeleteMedia message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupDeleteMedia message from server: " + response);
                        validateServerMessage(response, "requestGroupDeleteMedia", true);
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given users to a group. A rejected message posts event 137. For a valid one, the
     * outcome depends on data.result.
     */
    public void requestAddGroupMembers(String group_id, HashSet<String> selected_member_ids) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/AddUsersToGroup");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("users", new JSONArray(selected_member_ids));
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestAddGroupMembers message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestAddGroupMembers message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestAddGroupMembers", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // A missing result is read as 0 and posts the failure event
                                    // 137.
                                    int result = dataObject.optInt("result", 0);
                                    if (result == 0) {
                                        EventBus.getDefault().post(new SystemEvent((short) 137));
                                    } else if (result == 1 || result == 2) {
                                        // count is read from the top-level response, not from
                                        // data, and defaults to 2 when absent.
                                        EventBus.getDefault().post(new SystemEvent((short) 136, response.optInt("count", 2)));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 137));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the invitation post for a group. Event 132 is posted when the message validates and
     * 133 when it does not, regardless of data.
     */
    public void requestGroupPostCreate(String group_id, String description) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/CreateGroupInvitationPost");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            jsonObject.put("description", description);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupPostCreate message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupPostCreate message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupPostCreate", true);
                        if (isNotError) {
                            EventBus.getDefault().post(new SystemEvent((short) 132));
                        } else {
                            EventBus.getDefault().post(new SystemEvent((short) 133));
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's details. A valid response with data posts a ChatConversationItem. Every
     * other outcome posts event 131.
     */
    public void requestGroupInfo(String group_id) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupInfo");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupInfo message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupInfo message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupInfo", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    EventBus.getDefault().post(gson.fromJson(dataObject.toString(), ChatConversationItem.class));
                                    // This return skips the fallback failure event below. Without
                                    // it, both the item and event 131 would be posted for one
                                    // success.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // reached on any failure: invalid message, missing data or parse error
                        EventBus.getDefault().post(new SystemEvent((short) 131));
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the same GetGroupMembers endpoint as requestGroupMemberList, but reports fixed paging
     * values instead of the list size.
     */
    public void requestGroupMembers(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupMembers");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupMembers message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupMembers message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupMembers", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONArray profileArray = response.getJSONArray("data");
                                    List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                    profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                    // The totals are always 1 page and 50 results, whatever the
                                    // array length. For example, 3 members still report 50.
                                    EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 12));
                                } else {
                                    EventBus.getDefault().post(new Profiles(new ArrayList<>(), true, false, 0, 0, (short) 12));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's members and pending users. Each list that is present posts its own
     * Profiles event: 13 for members and 14 for pendings.
     */
    public void requestGroupParticipants(String group_id, Location location) {
        try {
            List<String> serverActionArrayList = new ArrayList<>();
            serverActionArrayList.add("api/GroupConversations/GetGroupParticipants");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObject.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObject.put("group_id", group_id);
            JSONObject jsonLocationObject = new JSONObject();
            if (location != null) {
                jsonLocationObject.put("latitude", location.getLatitude());
                jsonLocationObject.put("longitude", location.getLongitude());
            } else {
                jsonLocationObject.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonLocationObject.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            jsonObject.put("gps_location", jsonLocationObject);
            try {
                jsonObject.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("token");
            Log.w(TAG, "Sending requestGroupParticipants message to server: " + logObject.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(1, buildURL(serverActionArrayList), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestGroupParticipants message from server: " + response);
                        boolean isNotError = validateServerMessage(response, "requestGroupParticipants", true);
                        if (isNotError) {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject dataObject = response.getJSONObject("data");
                                    // Members are posted before pendings. If both are absent, or
                                    // data is missing, no event is posted.
                                    if (dataObject.has("members") && !dataObject.isNull("members")) {
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        JSONArray profileArray = dataObject.getJSONArray("members");
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        // If parsing members throws, the catch also skips the
                                        // pendings event.
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 13));
                                    }
                                    if (dataObject.has("pendings") && !dataObject.isNull("pendings")) {
                                        List<ProfileItem> profileItemArrayList = new ArrayList<>();
                                        JSONArray profileArray = dataObject.getJSONArray("pendings");
                                        profileItemArrayList = Arrays.asList(gson.fromJson(profileArray.toString(), ProfileItem[].class));
                                        EventBus.getDefault().post(new Profiles(profileItemArrayList, false, false, 1, 50, (short) 14));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(jsObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
