package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.BallByBall;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.HashtagItem;
import com.fentenex.core.model.Matches;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.model.SearchResults;
import com.fentenex.core.model.Standings;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.TeamStats;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds server requests for search, standings, scores, schedules, team statistics
 * and live streaming, and posts the parsed results on the event bus.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    //region Public vars
    public RestDataManager mRestDataManager;
    //endregion

    //region private vars
    private static Context mContext;
    /**
     * Every request reads the session token and user id from here. If this is null, building the
     * body throws, the outer catch takes it, and nothing is queued.
     */
    private PreferenceManager mPreferenceManager;
    /**
     * Used only inside the response listeners. A parse failure there is caught, so no result event
     * is posted; the stream calls post their failure SystemEvent instead.
     */
    private Gson gson;
    //endregion

    //region Search
    public void requestSearchProfiles(String q, final int pageNum, Location location) {
        // Posts one SearchResults holding the profile matches for page pageNum. Nothing is posted
        // if validation fails, if "data" is missing or null, or if parsing fails.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchProfiles");

            final JSONObject body = new JSONObject();
            // Milliseconds since the epoch, fixed when the body is built, not when the request is
            // finally sent.
            body.put("ts", System.currentTimeMillis());
            // With no stored session, the empty default is sent as the token; the request still
            // goes out.
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // A null q removes the key, because JSONObject.put with a null value removes the
            // mapping. The body then has no "search_text" at all.
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            // Without a fix, the last stored coordinates are sent as strings, for example "12.5".
            // A live Location sends them as JSON numbers, for example 12.5, so the server gets
            // either type under the same keys.
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            // A failed version lookup is only logged. The request is still sent, without
            // "mobile_version".
            try {
                // mContext is static and shared by every instance. If it is null, this throws
                // NullPointerException, which the inner catch does not cover, so the outer catch
                // drops the whole request.
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchProfiles message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchProfiles message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchProfiles", true)) {
                            try {
                                // A missing or null "data" ends the listener silently. Subscribers
                                // get no empty result for this page.
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    // An empty "data" array still posts a SearchResults, with zero
                                    // profiles. The list from Arrays.asList is fixed-size, so add
                                    // or remove on it throws.
                                    List<ProfileItem> profileItems = Arrays.asList(gson.fromJson(dataRaw.toString(), ProfileItem[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addProfiles(profileItems);
                                    // pageNum is final so this listener can read it. It lets
                                    // subscribers tell which page a result belongs to when several
                                    // are in flight.
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSearchHashtags(String q, final int pageNum, Location location) {
        // Builds the same body as requestSearchProfiles, including the location fallback. The
        // result is a SearchResults filled through addMoments with hashtag items.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchMoments");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchHashtags message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchHashtags message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchHashtags", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    // Fixed-size list, as in requestSearchProfiles. An empty array
                                    // still posts a SearchResults with no moments.
                                    List<HashtagItem> moments = Arrays.asList(gson.fromJson(dataRaw.toString(), HashtagItem[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addMoments(moments);
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSearchGroups(String q, final int pageNum, Location location) {
        // Builds the same body as requestSearchProfiles, including the location fallback. The
        // result is a SearchResults filled through addGroups.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Search/SearchGroups");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("search_text", q);
            body.put("page_number", pageNum);

            JSONObject gps_location = new JSONObject();
            if(location == null) {
                gps_location.put("latitude",mPreferenceManager.getString("latitude",""));
                gps_location.put("longitude",mPreferenceManager.getString("longitude",""));
            } else {
                gps_location.put("latitude",location.getLatitude());
                gps_location.put("longitude",location.getLongitude());
            }
            body.put("gps_location", gps_location);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSearchGroups message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSearchGroups message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchGroups", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONArray dataRaw = serverMessage.getJSONArray("data");

                                    List<GroupSuggestion> groups = Arrays.asList(gson.fromJson(dataRaw.toString(), GroupSuggestion[].class));

                                    SearchResults searchResults = new SearchResults();
                                    searchResults.addGroups(groups);
                                    searchResults.setPageNum(pageNum);
                                    EventBus.getDefault().post(searchResults);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Matches
    public void requestStandings() {
        // The body carries only the session fields and the app version. Standings has no filter
        // parameters.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetStandings");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStandings message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStandings message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSearchGroups", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // "data" must be a JSON object here. An array throws, the
                                    // catch below takes it, and no Standings is posted.
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Standings standings = gson.fromJson(dataRaw.toString(), Standings.class);
                                    EventBus.getDefault().post(standings);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBallByBall() {
        // No match key is sent. The body carries only the session fields and the app version.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetMatchBallByBall");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestBallByBall message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestBallByBall message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestBallByBall", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    BallByBall ballbyball = gson.fromJson(dataRaw.toString(), BallByBall.class);
                                    EventBus.getDefault().post(ballbyball);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestScoreboard(String match_key) {
        // Posts one Scoreboard for the match named by match_key.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetMatchScoreBoard");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // A null match_key removes "key" from the body, as with put on any null value.
            body.put("key", match_key);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestScoreboard message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestScoreboard message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSchedule", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // A non-object "data" throws and is caught, so no Scoreboard
                                    // is posted.
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Scoreboard scoreboard = gson.fromJson(dataRaw.toString(), Scoreboard.class);
                                    EventBus.getDefault().post(scoreboard);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSchedule() {
        // Posts one Matches built from the "data" object. Nothing is posted if it is missing, null
        // or not an object.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetSeasonSchedule");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestSchedule message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestSchedule message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestSchedule", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    Matches matches = gson.fromJson(dataRaw.toString(), Matches.class);
                                    EventBus.getDefault().post(matches);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestTeamStats() {
        // Posts one TeamStats built from the "data" object. Nothing is posted if it is missing,
        // null or not an object.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Matches/GetTeamStats");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestTeamStats message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestTeamStats message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestTeamStats", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    TeamStats teamStats = gson.fromJson(dataRaw.toString(), TeamStats.class);
                                    EventBus.getDefault().post(teamStats);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Live

    public void requestStreamStart(String desc, int agora_id, boolean premium, boolean cohost) {
        // On a usable reply this posts a StreamItem, otherwise the failure SystemEvent. Transport
        // errors go to errorListener and never reach this listener, so neither event is posted for
        // them.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/StartStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            body.put("description", desc);
            // Sent as JSON booleans.
            body.put("is_premium", premium);
            body.put("is_cohost_enabled", cohost);
            // The id is not put as a raw int. It goes through getUnsignedInt first, so the body
            // carries whatever that returns.
            body.put("user_agora_id", getUnsignedInt(agora_id));

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamStart message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamStart message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamStart", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    StreamItem stream = gson.fromJson(dataRaw.toString(), StreamItem.class);
                                    EventBus.getDefault().post(stream);
                                    // Returning here keeps the failure event below from also being
                                    // posted. A null message, a failed validation, a missing or
                                    // null "data" or a parse exception all fall through to it, so
                                    // each response that reaches this listener yields exactly one
                                    // event.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream start failed
                    EventBus.getDefault().post(new SystemEvent((short) 401));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStreamView(String channelId, String feedId) {
        // On a usable reply this posts a StreamItem, otherwise the failure SystemEvent. Either id
        // may be omitted from the body; the server decides which one it needs.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/ViewStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));

            // An empty or null id, or the literal text "null" in any letter case, is left out of
            // the body. The server then sees no "channel_id" key rather than the string "null".
            if(!TextUtils.isEmpty(channelId) && !channelId.equalsIgnoreCase("null"))
                body.put("channel_id", channelId);

            // Same rule as for channelId: empty, null or the text "null" leaves "feed_id" out.
            if(!TextUtils.isEmpty(feedId) && !feedId.equalsIgnoreCase("null"))
                body.put("feed_id", feedId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamView message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamView message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamView", true)) {
                            try {
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    JSONObject dataRaw = serverMessage.getJSONObject("data");

                                    StreamItem stream = gson.fromJson(dataRaw.toString(), StreamItem.class);
                                    EventBus.getDefault().post(stream);
                                    // As in requestStreamStart, returning skips the failure event
                                    // below.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream view failed
                    EventBus.getDefault().post(new SystemEvent((short) 405));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStreamJoin(String channelId, String feedId, int stream_id) {
        // Posts only SystemEvents: one for a usable reply and one for anything else reaching this
        // listener. No stream data is handed to subscribers.
        try {
            List<String> urlStrings = new ArrayList<>();
            urlStrings.add("api/Live/JoinStream");

            final JSONObject body = new JSONObject();
            body.put("ts", System.currentTimeMillis());
            body.put("token", mPreferenceManager.getString("session_token",""));
            body.put("userid", mPreferenceManager.getString("uid",""));
            // The same conversion is applied as for the id in requestStreamStart, through
            // getUnsignedInt.
            body.put("user_stream_id", getUnsignedInt(stream_id));

            if(!TextUtils.isEmpty(channelId) && !channelId.equalsIgnoreCase("null"))
                body.put("channel_id", channelId);

            if(!TextUtils.isEmpty(feedId) && !feedId.equalsIgnoreCase("null"))
                body.put("feed_id", feedId);

            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                body.put("mobile_version", versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestStreamJoin message to server");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(urlStrings), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject serverMessage) {
                    if (serverMessage != null) {
                        Log.i(TAG, "Received requestStreamJoin message from server: " + serverMessage);
                        if (validateServerMessage(serverMessage,"requestStreamJoin", true)) {
                            try {
                                // The payload is not used. Success depends only on "data" being
                                // present, non-null and a JSON object.
                                if (serverMessage.has("data") && !serverMessage.isNull("data")) {
                                    // throws if "data" is not an object
                                    serverMessage.getJSONObject("data");

                                    // stream join succeeded
                                    EventBus.getDefault().post(new SystemEvent((short) 402));
                                    // Returning here prevents the failure event below from
                                    // following the success event.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // stream join failed
                    EventBus.getDefault().post(new SystemEvent((short) 403));
                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

}
