package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Comment;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.GroupSuggestion;
import com.fentenex.core.model.GroupSuggestions;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.UrlMetaDataWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends authenticated POST requests to the REST API. Each body carries "ts", "userid", "token"
 * and, when it can be read, "mobile_version". Results are reported only through EventBus events,
 * never as return values, so callers must subscribe to see outcomes. Network errors go to
 * errorListener instead of the onResponse methods here.
 */
public class DataManager {
    public RestDataManager mRestDataManager;
    /**
     * Static, so every instance shares the last Context assigned. The package name and version
     * info are read through it.
     */
    private static Context mContext;
    private PreferenceManager mPreferenceManager;
    private final static String TAG = DataManager.class.getSimpleName();
    /**
     * Used only inside response handlers to turn "data" payloads into model objects.
     */
    private Gson gson;
    public void requestDeleteStory(String story_id){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/DeleteStory");
            JSONObject jsonObj = new JSONObject();
            // Milliseconds since the epoch, taken when the request is built, not when it is sent.
            jsonObj.put("ts", System.currentTimeMillis());
            // Both the session values default to "" when absent. The request is still sent, and
            // the server's reply decides the outcome.
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            // With org.json, putting a null value removes the key, so a null story_id produces a
            // body with no "story_id" at all.
            jsonObj.put("story_id", story_id);
            // The version lookup has its own try so that a failure only leaves out
            // "mobile_version" and the request is still sent. A null versionName likewise leaves
            // the key out.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestDeleteStory message from server after : " + jObj);
                                // When validation fails, the listener skips parsing and falls
                                // through to the 181 failure event.
                                if (validateServerMessage(jObj, "requestDeleteStory", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            // With org.json, getBoolean accepts a JSON boolean or
                                            // the strings "true"/"false" in any case. Any other
                                            // value throws, is caught below, and ends in the 181
                                            // fallback.
                                            boolean success = jObj.getBoolean("data");
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 180 : (short) 181));
                                            // Without this return, control would fall through to
                                            // the failure post below, and subscribers would get
                                            // 181 right after 180. Each response that reaches this
                                            // listener posts exactly one event.
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // This is reached on a null response, a failed validation, a missing
                            // or JSON-null "data", or a "data" that getBoolean cannot read as a
                            // boolean. All of these are reported as 181, the same code as an
                            // explicit false.
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // When the request cannot be built or queued, the same failure code is posted, so a
            // subscriber waiting for 180/181 still gets an answer.
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    public void requestSaveStory(String story_id){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/SaveStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestSaveStory message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestSaveStory", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // Same pairing as requestDeleteStory: 180 when "data"
                                            // is true, 181 otherwise.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 180 : (short) 181));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 181));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 181));
        }
    }

    public void requestStoryViewed(String story_id, boolean is_system_story){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/ViewStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            jsonObj.put("is_system_story", is_system_story);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestStoryViewed message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestStoryViewed", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // This endpoint uses its own pair of codes: 184 when
                                            // "data" is true, 185 on every failure path.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 184 : (short) 185));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 185));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 185));
        }
    }

    public void requestAddStoryKisses(String story_id, int number_of_kisses, boolean is_system_story){
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Stories/LikeStory");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("token", token);

            jsonObj.put("story_id", story_id);
            // Sent as given, with no range check, so zero or negative counts reach the server
            // unchanged.
            jsonObj.put("likes_amount", number_of_kisses);
            jsonObj.put("is_system_story", is_system_story);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestAddStoryKisses message from server after : " + jObj);
                                if (validateServerMessage(jObj, "requestAddStoryKisses", true)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            boolean success = jObj.getBoolean("data");
                                            // Codes 182 and 183 pair the same way as the other
                                            // story calls, and 183 is also the fallback.
                                            EventBus.getDefault().post(new SystemEvent(success ? (short) 182 : (short) 183));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 183));
                        }

                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 183));
        }

    }

    public void requestGroupSuggestions(final int pageNumber) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/GroupConversations/GetGroupSuggestions");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // Sent unchanged; this method does no paging arithmetic.
            jsonObj.put("page_number", pageNumber);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestGroupSuggestions message from server: " + jObj);
                                try {
                                    if (validateServerMessage(jObj, "requestGroupSuggestions", true)) {
                                        // When "data" is absent, nothing is posted. This method
                                        // has no failure event on any path, so subscribers cannot
                                        // tell an empty reply from a lost one.
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            JSONArray dataArray = jObj.getJSONArray("data");
                                            List<GroupSuggestion> groupsList = new ArrayList<>();
                                            // Arrays.asList returns a fixed-size list backed by
                                            // the array. Calling add or remove on groupsList or on
                                            // the wrapped list throws
                                            // UnsupportedOperationException.
                                            groupsList = Arrays.asList(gson.fromJson(dataArray.toString(), GroupSuggestion[].class));
                                            GroupSuggestions groupsSuggestions = new GroupSuggestions(groupsList);
                                            // The list is wrapped in its own type so subscribers
                                            // can select this result by class, since EventBus
                                            // dispatches on the event's class.
                                            EventBus.getDefault().post(groupsSuggestions);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestGroupUserState(String userId, String groupId) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/GroupConversations/GetGroupUserState");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("user_id", userId);
            jsonObj.put("group_id", groupId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestGroupUserState message from server: " + jObj);
                                try {
                                    if (validateServerMessage(jObj, "requestGroupUserState", true)) {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            // getInt accepts a number or a numeric string.
                                            // Anything else throws, is caught below, and no event
                                            // is posted.
                                            EventBus.getDefault().post(new SystemEvent((short) 150, jObj.getInt("data")));
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestDiscoverThumbnailClick(FeedItem feedItem, int position) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/ClickThumbnail");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // A null feedItem throws here. The outer catch then logs it, and no request is sent
            // and no event is posted.
            jsonObj.put("feeditem_id", feedItem.getId());
            jsonObj.put("feed_classification", feedItem.getClassification());
            jsonObj.put("feeditem_index", position);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                // The response is only logged. Nothing is posted, whether the call
                                // succeeds or fails.
                                Log.i(TAG, "Received requestDiscoverThumbnailClick message from server: " + jObj);

                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestQuizVote(final FeedItem feedItem, int selectedAnswer) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Quizzes/Vote");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", feedItem.getId());
            // "quiz_id" is sent only when the item has quiz data. Otherwise the body carries just
            // the feed item id and the answer.
            if (feedItem.getQuizXtraData() != null) {
                jsonObj.put("quiz_id", feedItem.getQuizXtraData().getQuizId());
            }
            jsonObj.put("answer", selectedAnswer);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            // Validation runs before the log line, so replies that fail validation
                            // are not logged by this listener.
                            if (jObj != null && validateServerMessage(jObj, "requestQuizVote", true)) {
                                Log.i(TAG, "Received requestQuizVote message from server: " + jObj);
                                try {
                                    if (jObj.has("data") && !jObj.isNull("data")) {
                                        JSONObject dataObj = jObj.getJSONObject("data");
                                        // This changes the FeedItem instance the caller passed in,
                                        // not a copy, so anyone holding that reference sees the
                                        // new quiz state before the event arrives.
                                        feedItem.getQuizXtraData().updateQuizParams(dataObj, true);
                                        // Set before posting, so subscribers see the item as
                                        // visible when they handle the event.
                                        feedItem.setIsVisible(true);
                                        // Posted as a plain (non-sticky) FeedItem event.
                                        // Subscribers to FeedItem also receive the sticky shared
                                        // and edited posts, so they must tell these apart
                                        // themselves.
                                        EventBus.getDefault().post(feedItem);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestReportAbuse(String user_id, String post_id, String desc, int content_id_type,
                                   int abuseType) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/core/ReportAbuse");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // The parameter names differ from the JSON keys: user_id is sent as "reported_user_id"
            // and post_id as "content_id".
            jsonObj.put("reported_user_id", user_id);
            jsonObj.put("content_id", post_id);
            jsonObj.put("desc", desc);
            jsonObj.put("abuse_type", abuseType);
            jsonObj.put("content_type", content_id_type);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final com.android.volley.request.JsonObjectRequest postRequest = new com.android.volley.request.JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestFeedReportAbuse message from server: " + jObj);

                                // The result is not used, and no event is posted for this request
                                // on any path.
                                validateServerMessage(jObj, "requestReportAbuse", true);

                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestSharePost(FeedItem post) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/CreateFeedItem");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            // The share body uses the original description. By contrast, requestEditPost sends
            // getDescription under the key "text".
            jsonObj.put("description", post.getOriginalDescription());
            jsonObj.put("country", post.getCountryCode());
            jsonObj.put("media_type", post.getMediaType());
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("feed_classification", post.getClassification());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestSendNewPost message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestSendNewPost", true)) {
                                    JSONObject jData = null;
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            jData = jObj.getJSONObject("data");
                                            FeedItem sharedPost = gson.fromJson(jData.toString(), FeedItem.class);
                                            // Sticky, so a subscriber that registers after this
                                            // response still receives the shared post. EventBus
                                            // keeps one sticky event per class, so this and the
                                            // sticky post in requestEditPost share one FeedItem
                                            // slot, and the later one replaces the earlier.
                                            EventBus.getDefault().postSticky(sharedPost);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Posted for every validated response, even when "data" is
                                    // missing or parsing failed. The payload is the raw data JSON,
                                    // or "" when "data" was absent, null or not an object. If
                                    // getJSONObject worked but Gson failed, the JSON text is still
                                    // sent.
                                    EventBus.getDefault().post(new SystemEvent((short) 50, (jData != null) ? jData.toString() : ""));
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestEditPost(FeedItem post, boolean isRemoveMedia) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/EditFeedItem");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("text", post.getDescription());
            jsonObj.put("remove_media", isRemoveMedia);
            jsonObj.put("media_type", post.getMediaType());
            // A "url" is sent only when the media type is not 1. For type 1 the body has no "url"
            // key.
            if (post.getMediaType() != 1) {
                jsonObj.put("url", post.getUrl());
            }
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }


            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestEditPost message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestEditPost", true)) {
                                    JSONObject jData = null;
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            jData = jObj.getJSONObject("data");
                                            FeedItem editePost = gson.fromJson(jData.toString(), FeedItem.class);
                                            if (editePost != null) {
                                                // Only non-null results are posted. Unlike
                                                // requestSharePost, nothing else is posted, so a
                                                // failed edit produces no event.
                                                EventBus.getDefault().postSticky(editePost);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestURLMetaData(String url) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/Feed/GetUrlMetaData");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("url", url);
            jsonObj.put("fetch_image_size", false);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestURLMetaData message from server: " + jObj);
                                // Unlike the other calls in this class, this one passes false as
                                // the third argument to validateServerMessage.
                                if (validateServerMessage(jObj, "requestURLMetaData", false)) {
                                    try {
                                        if (jObj.has("data") && !jObj.isNull("data")) {
                                            JSONObject jDataObj = jObj.getJSONObject("data");
                                            UrlMetaDataWrapper metaDataWrapper = gson.fromJson(jDataObj.toString(), UrlMetaDataWrapper.class);
                                            // The return skips the 161 failure post below. Only a
                                            // parsed wrapper counts as success.
                                            EventBus.getDefault().post(metaDataWrapper);
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Reached on a null response, a failed validation, a missing or null
                            // "data", or a parse failure. All of them post 161, the same as a
                            // build failure below.
                            EventBus.getDefault().post(new SystemEvent((short) 161));
                        }
                    }, errorListener);

            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A build or queue failure posts the same 161 code as a failed response.
            EventBus.getDefault().post(new SystemEvent((short) 161));
        }
    }

    public void requestLike(final FeedItem post) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/feed/LoveFeedItem");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("feeditem_id", post.getId());
            jsonObj.put("feed_classification", post.getClassification());
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestLike message from server: " + jObj);
                                // As with the report call, the validation result is ignored and no
                                // event follows a feed item like.
                                validateServerMessage(jObj, "requestLike", true);
                            }
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This overload likes a comment rather than a feed item. The parent id and classification are
     * passed through unchanged, and a null parent id leaves the key out of the body.
     */
    public void requestLike(final Comment comment, String parentCommentId, final String feedClassification) {
        try {
            List<String> endPoint = new ArrayList<>();
            endPoint.add("API/feed/LoveComment");

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ts", System.currentTimeMillis());
            jsonObj.put("token", mPreferenceManager.getString("session_token", ""));
            jsonObj.put("userid", mPreferenceManager.getString("uid", ""));
            jsonObj.put("comment_id", comment.getPublicId());
            jsonObj.put("feed_classification", feedClassification);
            jsonObj.put("parent_comment_id", parentCommentId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String version = pInfo.versionName;
                jsonObj.put("mobile_version", version);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            final JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, buildURL(endPoint), jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObj) {
                            if (jObj != null) {
                                Log.i(TAG, "Received requestLike message from server: " + jObj);
                                if (validateServerMessage(jObj, "requestLickComment", true)) {
                                    // Success carries the comment's public id so the subscriber
                                    // can match the result to a comment. Every other outcome,
                                    // including a null response, posts 74 with no id.
                                    EventBus.getDefault().post(new SystemEvent((short) 73, comment.getPublicId()));
                                    return;
                                }
                            }
                            EventBus.getDefault().post(new SystemEvent((short) 74));
                        }
                    }, errorListener);
            mRestDataManager.addRequestToQueue(postRequest, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
