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
import com.fentenex.core.model.Captcha;
import com.fentenex.core.model.Feed;
import com.fentenex.core.model.FeedItem;
import com.fentenex.core.model.SystemEvent;

import io.branch.referral.Branch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON POST requests for the server endpoints and queues them through mRestDataManager.
 * Results reach the UI only as EventBus events (SystemEvent, Captcha, Feed), never as return
 * values, and transport failures are handled by the shared errorListener.
 */
public class DataManager {

    // member variables
    public RestDataManager mRestDataManager;

    private PreferenceManager mPreferenceManager;

    /**
     * Static, so it is shared by all instances. Here it is used only to read the app's package
     * name and version.
     */
    private static Context mContext;

    private Gson gson;

    private static final String TAG = DataManager.class.getSimpleName();

    // requests
    public void requestLogout() {
        // A failure while building the body or URL is only printed. No request is queued and no
        // event is posted.
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/Logout");

            // construct json
            JSONObject json = new JSONObject();
            // Client wall-clock time in milliseconds, sent with every request.
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            // The version lookup has its own catch, so a failure only leaves out mobile_version
            // and the request is still sent.
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestLogout message from server: " + response);

                        // check for errors
                        if (validateServerMessage(response, "requestLogout", true)) {
                            // Local session data is cleared only after the server accepts the
                            // logout. On a rejected or failed request, the token and user id
                            // remain and the user stays signed in locally.
                            Branch branch = Branch.getInstance();
                            branch.logout();
                            // clear preferences
                            mPreferenceManager.setString("email", "");
                            mPreferenceManager.setString("uid", "");
                            // Clearing the token makes both feed requests return early until a new
                            // session is stored.
                            mPreferenceManager.setString("session_token", "");
                            mPreferenceManager.setString("user_nickname", "");
                            mPreferenceManager.setBoolean("first_handshake", false);
                            mPreferenceManager.setBoolean("facebook_signedin", false);
                            mPreferenceManager.setString("preffered_country", "");
                            mPreferenceManager.setString("preffered_country_code", "");
                            mPreferenceManager.setString("preffered_city", "");
                            mPreferenceManager.setString("preffered_city_code", "");
                            mPreferenceManager.setString("preffered_state", "");
                            mPreferenceManager.setInt("following_count", 0);
                            // send success event
                            EventBus.getDefault().post(new SystemEvent((short) 3));
                        }
                    }
                }
            }, errorListener);
            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFacebookConnect(final String fbToken, final String fbId) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ConnectFacebook");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("fb_token", fbToken);
            json.put("fb_user_id", fbId);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            Log.w(TAG, "requestFacebookConnect json built");
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestFacebookConnect message from server: " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestFacebookConnect", true)) {
                            // Default code sent with event 7 when the response has no data. A
                            // numeric data value replaces it. A non-numeric value makes getInt
                            // throw, and the default is kept.
                            int errorCodeConnectError = 3;
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    errorCodeConnectError = response.getInt("data");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // notify activity of success
                            EventBus.getDefault().post(new SystemEvent((short) 7, errorCodeConnectError));
                        } else {
                            // notify activity of failure
                            EventBus.getDefault().post(new SystemEvent((short) 8));
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateGCMKey(final String gcmKey, final String deviceId) {
        // The key is stored before the request is built, so it stays saved even if building fails,
        // the network fails or the server rejects it.
        mPreferenceManager.setString("apn_key", gcmKey);
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/MobileAPI/UpdateDevicePushRegistrationId");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("device_id", deviceId);
            json.put("registration_id", gcmKey);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            Log.w(TAG, "requestUpdateGCMKey json built");
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // The response is only logged. No validation is done and no event is posted,
                    // so callers cannot tell whether the registration id was accepted.
                    if (response != null) {
                        Log.i(TAG, "Received requestUpdateGCMKey message from server: " + response);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSendPong() {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/PingBack");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            // Empty strings are sent for the Facebook id and email when they were never stored.
            json.put("fb_user_id", mPreferenceManager.getString("facebook_id", ""));
            json.put("email", mPreferenceManager.getString("email", ""));
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendPong message from server: " + response);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestSendVerificationEmail() {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/SendVerificationEmail");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestSendVerificationEmail message from server: " + response);
                        // check for errors
                        validateServerMessage(response, "requestSendVerificationEmail", true);
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestCheckFacebookStatus(final String fbId) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            // No session token or user id is sent. This lookup works before sign-in and is keyed
            // only by the Facebook user id.
            params.add("API/Core/GetFacebookLoginStatus");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("fb_userid", fbId);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestCheckFacebookStatus message from server: " + response);
                        // check for errors
                        try {
                            if (validateServerMessage(response, "requestCheckFacebookStatus", true)) {

                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    if(data.optBoolean("is_registered", false)){
                                        EventBus.getDefault().post(new SystemEvent((short) 70));
                                        return;
                                    }
                                }

                                // facebook is not registered
                                EventBus.getDefault().postSticky(new SystemEvent((short) 71));

                            }
                        } catch(Exception e){
                            // A response that cannot be parsed is treated as not registered.
                            EventBus.getDefault().postSticky(new SystemEvent((short) 71));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            // A build failure also reports not registered, but as a plain post rather than sticky.
            EventBus.getDefault().post(new SystemEvent((short) 71));
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other requests this has no outer try. Failures while filling the body only drop
     * those fields, and the request is still queued.
     */
    public void requestCaptcha() {
        // construct url
        List<String> params = new ArrayList<>();
        params.add("API/Core/GetCapchaImageURL");

        // construct json
        JSONObject json = new JSONObject();
        try {
            json.put("ts", System.currentTimeMillis());
            json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
        // construct request
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                buildURL(params), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.i(TAG, "Received requestCaptcha message from server: " + response);
                    // check for errors
                    try {
                        if (validateServerMessage(response, "requestCaptcha", true)) {
                            // A successful response without data posts nothing. A data object
                            // missing url or secret throws in getString, the exception is caught,
                            // and no event is posted.
                            if(response.has("data") && !response.isNull("data")){
                                JSONObject data = response.getJSONObject("data");
                                // notify activity
                                EventBus.getDefault().post(new Captcha(data.getString("url"),
                                        data.getString("secret")));
                            }
                        } else {
                            // failed
                            EventBus.getDefault().post(new SystemEvent((short) 2));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, errorListener);

        // add request to queue
        mRestDataManager.addRequestToQueue(jsonObjRequest, false);
    }

    /**
     * The secret must be the one delivered with the captcha being answered.
     */
    public void requestValidateCaptcha(String captchaText, final String secret) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ValidateCaptcha");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("captcha_text", captchaText);
            json.put("captcha_secret", secret);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestValidateCaptcha message from server: " + response);
                        // check for errors
                        try {
                            if (validateServerMessage(response, "requestValidateCaptcha", true)) {
                                // captcha match
                                EventBus.getDefault().post(new SystemEvent((short) 60));
                            } else {
                                // captcha does not match
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    // notify activity
                                    EventBus.getDefault().post(new Captcha(data.getString("url"),
                                            data.getString("secret")));
                                }
                                EventBus.getDefault().post(new SystemEvent((short) 61));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The captcha text and secret come from a previous requestCaptcha or requestValidateCaptcha
     * response.
     */
    public void requestForgotPassword(final String email, String captchaText, final String secret) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ForgotPassword");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("username", email);
            json.put("captcha_text", captchaText);
            json.put("captcha_secret", secret);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            Log.i(TAG, "Received requestForgotPassword message from server: " + response);
                            // check for errors
                            if (validateServerMessage(response, "requestForgotPassword", true)) {
                                // notify activity
                                EventBus.getDefault().post(new SystemEvent((short) 13));
                            } else {
                                if (response.has("data") && !response.isNull("data")) {
                                    // A rejection carrying data 5 is reported with event 61, the
                                    // same event used for a captcha mismatch. Any other rejection
                                    // posts 14. A non-numeric data value throws and also ends in
                                    // 14.
                                    if (response.getInt("data") == 5) {
                                        EventBus.getDefault().post(new SystemEvent((short) 61));
                                        return;
                                    }
                                }
                                // notify activity
                                EventBus.getDefault().post(new SystemEvent((short) 14));
                            }
                        } catch (Exception e) {
                            // Every failure path here (rejection, parse error, build error) posts
                            // 14. Transport failures are handled by errorListener instead.
                            EventBus.getDefault().post(new SystemEvent((short) 14));
                            e.printStackTrace();
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new SystemEvent((short) 14));
        }
    }

    /**
     * Sends both passwords in the body together with the current session token and user id.
     */
    public void requestChangePassword(final String oldPass, final String newPass) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/Core/ChangePassword");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", mPreferenceManager.getString("session_token", ""));
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("old_password", oldPass);
            json.put("new_password", newPass);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.i(TAG, "Received requestChangePassword message from server: " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestChangePassword", true)) {
                            // password changed
                            EventBus.getDefault().post(new SystemEvent((short) 15));
                        } else {
                            // Posted for any server rejection. Transport failures go to
                            // errorListener and post no 16.
                            EventBus.getDefault().post(new SystemEvent((short) 16));
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestHomeFeed(final short requestType,
                                String timestamp,
                                final int pageNum,
                                final boolean isFirstPage,
                                final boolean isPullRequest,
                                String pinPostId,
                                Location pLocation) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/feed/GetFeed");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            // With no session token (for example after requestLogout cleared it), no request is
            // sent and no event is posted. Callers get no Feed in that case.
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token)){
                return;
            }
            json.put("token", token);
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("page_number", pageNum);
            // On Android, putting a null value removes the key, so a null pinPostId leaves
            // pin_post_id out of the body.
            json.put("pin_post_id", pinPostId);
            if(!TextUtils.isEmpty(timestamp)) json.put("timestamp", timestamp);
            JSONObject locationJSON = new JSONObject();
            // A live fix is sent as numbers. Without one, the stored latitude and longitude are
            // sent as strings, and as empty strings if none were ever saved, so the server
            // receives two different shapes.
            if(pLocation != null){
                locationJSON.put("latitude", pLocation.getLatitude());
                locationJSON.put("longitude", pLocation.getLongitude());
            } else {
                locationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
                locationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", locationJSON);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestHomeFeed message from server after : " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestHomeFeed", true)) {
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    if(data == null) {
                                        List<FeedItem> feedItemList = new ArrayList<>();
                                        // Only request type 2 posts an empty Feed on this path.
                                        // Other types post nothing.
                                        if (requestType == 2) {
                                            // notify activity
                                            EventBus.getDefault().post(new Feed(feedItemList, isFirstPage, 0, 0,
                                                    28L, requestType == 1, isPullRequest, 1, null, null));
                                        }
                                    } else {

                                        // The trending key is saved whenever it is present, before
                                        // the feeds are checked. It is kept even if parsing the
                                        // feeds fails later.
                                        if(data.has("trending_key")) {
                                            mPreferenceManager.setString("trending_key", data.getString("trending_key"));
                                        }

                                        // A response without a "feeds" key posts nothing. A
                                        // "feeds" key holding null posts an empty list, so the
                                        // subscriber can still update paging state.
                                        if (data.has("feeds")) {
                                            List<FeedItem> feedItemList = new ArrayList<>();
                                            if (!data.isNull("feeds")) {
                                                JSONArray jsonArray = data.getJSONArray("feeds");
                                                // Arrays.asList returns a fixed-size list, so it is
                                                // copied into a LinkedList to let later consumers of
                                                // the Feed add or remove items.
                                                feedItemList = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));

                                                for(FeedItem feedItem : feedItemList){
                                                    // A conversion failure only affects its own item.
                                                    // The item stays in the list in its raw form, and
                                                    // the rest of the page is still delivered.
                                                    try {
                                                        convertToReadable(feedItem);
                                                    } catch (Exception e){
                                                        Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                        e.printStackTrace();
                                                    }
                                                }

                                            }

                                            // notify activity
                                            EventBus.getDefault().postSticky(new Feed(feedItemList, isFirstPage, pageNum, data.getInt("total_pages"),
                                                    data.getInt("group_suggestions_index"), 28L, requestType == 1,
                                                    isPullRequest, 1, null, null));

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

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request flow as requestHomeFeed, without pin_post_id or a request type. It returns
     * early in the same way when there is no session token.
     */
    public void requestPremiumFeed(String timestamp,
                                final int pageNum,
                                final boolean isFirstPage,
                                final boolean isPullRequest,
                                Location pLocation) {
        try {
            // construct url
            List<String> params = new ArrayList<>();
            params.add("API/feed/GetPremiumFeed");

            // construct json
            JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            String token = mPreferenceManager.getString("session_token", "");
            if(TextUtils.isEmpty(token)){
                return;
            }
            json.put("token", token);
            json.put("userid", mPreferenceManager.getString("uid", ""));
            json.put("page_number", pageNum);
            if(!TextUtils.isEmpty(timestamp)) json.put("timestamp", timestamp);
            JSONObject locationJSON = new JSONObject();
            if(pLocation != null){
                locationJSON.put("latitude", pLocation.getLatitude());
                locationJSON.put("longitude", pLocation.getLongitude());
            } else {
                locationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
                locationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", locationJSON);
            try {
                json.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }
            // construct request
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST,
                    buildURL(params), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        Log.i(TAG, "Received requestPremiumFeed message from server after : " + response);
                        // check for errors
                        if (validateServerMessage(response, "requestPremiumFeed", true)) {
                            try {
                                if(response.has("data") && !response.isNull("data")){
                                    JSONObject data = response.getJSONObject("data");
                                    // As in the home feed, a missing "feeds" key posts nothing,
                                    // and a null one posts an empty list.
                                    if (data != null && data.has("feeds")) {
                                        List<FeedItem> feedItemList = new ArrayList<>();
                                        if (!data.isNull("feeds")) {
                                            JSONArray jsonArray = data.getJSONArray("feeds");
                                            feedItemList = new LinkedList<>(Arrays.asList(gson.fromJson(jsonArray.toString(), FeedItem[].class)));

                                            for(FeedItem feedItem : feedItemList){
                                                try {
                                                    convertToReadable(feedItem);
                                                } catch (Exception e){
                                                    Log.e(TAG, "Error converting tag in feedItem - " + feedItem.toString());
                                                    e.printStackTrace();
                                                }
                                            }

                                        }

                                        // notify activity
                                        EventBus.getDefault().postSticky(new Feed(feedItemList, isFirstPage, pageNum, data.getInt("total_pages"),
                                                data.getInt("group_suggestions_index"), 28L, true,
                                                isPullRequest, 6, null, null));

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, errorListener);

            // add request to queue
            mRestDataManager.addRequestToQueue(jsonObjRequest, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
