package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Album;
import com.fentenex.moovz.model.ProfileExtended;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends profile requests to the server and posts their parsed results on the default EventBus.
 * Every body carries ts and the stored session token, and tries to add mobile_version. Each
 * request is built with Volley method code 1, which is POST, against buildURL of a single path
 * segment.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;
    private static Context mContext;

    public void requestProfileTagSuggestions(String rowId, String prefix, int pageId, int pageSize) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfilesSuggestions");

            final JSONObject json = new JSONObject();
            // The timestamp is taken when the body is built, not when the queue actually sends the
            // request.
            json.put("ts", System.currentTimeMillis());
            // With no stored session the token is an empty string, and the request is still sent.
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("feed_id", rowId);
            // A null rowId or prefix is dropped from the body by org.json rather than sent as
            // null.
            json.put("prefix", prefix);
            json.put("page_number", pageId);
            json.put("page_size", pageSize);
            // This inner try keeps a failed package lookup from dropping the whole request. The
            // body is then sent without mobile_version.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);
                                // A null response or one that fails validation posts no event.
                                // Transport failures go to errorListener instead.
                                if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {
                                    try {
                                        // With no data node, nothing is posted at all. That
                                        // differs from a data node without profiles, which posts
                                        // an empty array below.
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray profilesArrayJson = dataNode.getJSONArray("profiles");
                                                // The array is posted as its raw JSON text rather
                                                // than as parsed objects. Each subscriber has to
                                                // parse it.
                                                EventBus.getDefault().post(new SystemEvent((short) 45, profilesArrayJson.toString()));
                                            } else {
                                                // A missing or null profiles value still posts an
                                                // empty JSON array, so a subscriber waiting on this
                                                // event always gets one when data exists.
                                                EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            // Any exception while building the body or queuing the request ends here. Nothing is
            // queued, no event is posted and the error listener is not called, so subscribers hear
            // nothing.
            e.printStackTrace();
        }
    }

    public void requestProfilesSuggested(int pageId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetSuggestedProfiles");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("page_number", pageId);
            // The anonymous listener reads this final copy, so the event reports the page that was
            // requested even though the response arrives later.
            final int finalPageId = pageId;
            Log.w(TAG, "Sending requestProfilesSuggested message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesSuggested", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                // A present but non-array profiles value makes
                                                // getJSONArray throw. The catch below swallows it
                                                // and nothing is posted for that response.
                                                JSONArray cities = dataNode.getJSONArray("profiles");
                                                Gson gson = new Gson();
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // Arrays.asList wraps the Gson array in a fixed-size
                                                // list. Subscribers may replace elements but must
                                                // not add or remove them.
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // The second flag is true for any page number above
                                                // 0 and false for page 0. The page number is also
                                                // echoed back so a subscriber can tell which page
                                                // these profiles belong to.
                                                EventBus.getDefault().post(new Profiles(myModelList, finalPageId > 0, false, finalPageId, 0, (short) 11));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // An absent or null profiles value still posts an
                                                // empty list with the same page flags, so paging
                                                // subscribers are always answered when data exists.
                                                EventBus.getDefault().post(new Profiles(myModelList, finalPageId > 0, false, finalPageId, 0, (short) 11));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfilesFacebookFriends() {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetFacebookFriends");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray cities = dataNode.getJSONArray("profiles");

                                                Gson gson = new Gson();

                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // Here the second flag is false when profiles arrive
                                                // and true on the empty branch below. This is the
                                                // opposite of how the suggested-profiles page flag
                                                // is derived.
                                                EventBus.getDefault().post(new Profiles(myModelList, false, false, 0, 0, (short) 11));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // The empty branch posts a mutable empty list,
                                                // unlike the fixed-size list on the branch above.
                                                EventBus.getDefault().post(new Profiles(myModelList, true, false, 0, 0, (short) 11));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfilesViewers(String token) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/GetProfileViewers");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            // The argument named token is sent under the key timestamp. The session token is sent
            // separately under token above.
            json.put("timestamp", token);

            final JSONObject gpsLocationJSON = new JSONObject();
            // The live location is read once while the body is built. A later fix does not update
            // a request that is already queued.
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                // When no live fix exists, the stored latitude and longitude go out as strings,
                // not numbers, so the server sees two types under the same keys. If nothing was
                // ever stored, both are empty strings.
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);
            Log.w(TAG, "Sending requestProfilesViewers message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfilesViewers message from server: " + response);
                                if (validateServerMessage(response, "requestProfilesViewers", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            if (dataNode.has("profiles") && !dataNode.isNull("profiles")) {
                                                JSONArray cities = dataNode.getJSONArray("profiles");

                                                Gson gson = new Gson();

                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                myModelList = Arrays.asList(gson.fromJson(cities.toString(), ProfileItem[].class));
                                                // Only this handler copies the fixed-size list from
                                                // Arrays.asList into an ArrayList. Subscribers to
                                                // the other profile events get a list that throws on
                                                // add or remove.
                                                EventBus.getDefault().post(new Profiles(new ArrayList<>(myModelList), true, false, 0, 0, (short) 15));
                                            } else {
                                                List<ProfileItem> myModelList = new ArrayList<>();
                                                // An empty result still posts event 15 with an empty
                                                // list, so the viewers screen can clear its rows.
                                                EventBus.getDefault().post(new Profiles(myModelList, true, false, 0, 0, (short) 15));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestToggleProfileTrace(String profileId, int isActive) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/ToggleTraceStatus");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            json.put("status", isActive);
            Log.w(TAG, "Sending requestToggleProfileTrace message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);
                                // The validation result is not used. Whether the call succeeds or
                                // fails, no event is posted to subscribers.
                                validateServerMessage(response, "requestToggleProfileTrace", true);
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestRemoveProfileSuggested(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/Profiles/RemoveSuggestedProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            Log.w(TAG, "Sending requestRemoveProfileSuggested message to server");
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);
                                // As with the trace toggle, no event follows, so callers cannot
                                // learn the outcome through the bus.
                                validateServerMessage(response, "requestRemoveProfileSuggested", true);
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileAlbum(String profileId, String albumId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetAlbumPictures");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("user_id", profileId);
            json.put("album", albumId);
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileAlbum message from server: " + response);
                                if (validateServerMessage(response, "requestProfileAlbum", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            // The whole data object is mapped onto Album. If data
                                            // is not a JSON object, getJSONObject throws, the
                                            // catch below swallows it and nothing is posted.
                                            Album album = gson.fromJson(dataNode.toString(), Album.class);
                                            EventBus.getDefault().post(album);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileMini(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetMiniProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("public_user_id", profileId);

            // The same location fallback as the viewers request applies. Coordinates are numbers
            // when a fix exists and stored strings otherwise.
            final JSONObject gpsLocationJSON = new JSONObject();
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileMini message from server: " + response);
                                if (validateServerMessage(response, "requestProfileMini", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            // Both the mini and the full-details requests post a
                                            // ProfileExtended. Subscribers cannot tell from the
                                            // event type which request produced it.
                                            ProfileExtended profileExtended = gson.fromJson(dataNode.toString(), ProfileExtended.class);
                                            EventBus.getDefault().post(profileExtended);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestProfileExtended(String profileId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/GetFullDetails2");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("public_user_id", profileId);

            // The body matches the mini profile request apart from the endpoint. Both send
            // public_user_id and gps_location.
            final JSONObject gpsLocationJSON = new JSONObject();
            Location location = getLocationManager().getLocation();
            if (location != null) {
                gpsLocationJSON.put("latitude", location.getLatitude());
                gpsLocationJSON.put("longitude", location.getLongitude());
            } else {
                gpsLocationJSON.put("latitude", this.mPreferenceManager.getString("latitude", ""));
                gpsLocationJSON.put("longitude", this.mPreferenceManager.getString("longitude", ""));
            }
            json.put("gps_location", gpsLocationJSON);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestProfileExtended message from server: " + response);
                                if (validateServerMessage(response, "requestProfileExtended", true)) {
                                    try {
                                        if (response.has("data")) {
                                            JSONObject dataNode = response.getJSONObject("data");
                                            Gson gson = new Gson();
                                            ProfileExtended profileExtended = gson.fromJson(dataNode.toString(), ProfileExtended.class);
                                            EventBus.getDefault().post(profileExtended);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileExtended(ProfileExtended profileExtended) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/UpdateProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            json.put("country", profileExtended.getCountryCode());
            // city_id is left out when it is null or the placeholder "-1". Any other string is
            // sent as is.
            if (profileExtended.getCityId() != null && !profileExtended.getCityId().equals("-1")) {
                json.put("city_id", profileExtended.getCityId());
            }
            // In org.json, putting a null value removes the key rather than writing JSON null. So
            // a null birthdate or about is simply absent from the body.
            json.put("birthdate", profileExtended.getBirthdayDate());
            json.put("about", profileExtended.getAbout());
            // The trans flag and height are always sent, with no range check like the fields below
            // have.
            json.put("is_trans", profileExtended.isTrans());
            json.put("int_value1", profileExtended.getHeight());

            // Orientation and gender accept 0 as a value to send. Relationship, education,
            // ethnicity and body type are sent only when above 0. A negative value of any of them
            // leaves its key out of the body.
            if (profileExtended.getOrientation() >= 0) {
                json.put("int_value2", profileExtended.getOrientation());
            }

            if (profileExtended.getRelationship() > 0) {
                json.put("int_value3", profileExtended.getRelationship());
            }

            if (profileExtended.getEducation() > 0) {
                json.put("int_value7", profileExtended.getEducation());
            }

            if (profileExtended.getEthnicity() > 0) {
                json.put("int_value8", profileExtended.getEthnicity());
            }

            if (profileExtended.getBodyType() > 0) {
                json.put("int_value9", profileExtended.getBodyType());
            }

            if (profileExtended.getGender() >= 0) {
                json.put("int_value10", profileExtended.getGender());
            }

            // The languages value is sent as the getter returns it. A null result removes the key
            // from the body.
            json.put("multi_value_big1", profileExtended.getLanguages());

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + response);
                                if (validateServerMessage(response, "requestUpdateProfileExtended", true)) {
                                    // The return keeps the failure event below from also being
                                    // posted after a successful update.
                                    EventBus.getDefault().post(new SystemEvent((short) 38));
                                    return;
                                }
                            }

                            // Reached for a null response and for one that fails validation.
                            // Network errors bypass this listener, so this failure event is not
                            // posted for them.
                            EventBus.getDefault().post(new SystemEvent((short) 39));
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUpdateProfileOrientation(int orientationId) {
        try {
            List<String> params = new ArrayList<>();
            params.add("API/profiles/UpdateProfile");

            final JSONObject json = new JSONObject();
            json.put("ts", System.currentTimeMillis());
            json.put("token", this.mPreferenceManager.getString("session_token", ""));
            // This sends only int_value2 to the same endpoint as the full profile update. There is
            // no range check here, so a negative id goes out unchanged.
            json.put("int_value2", orientationId);

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                json.put("mobile_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.mRestDataManager.addRequestToQueue(new JsonObjectRequest(
                    1,
                    buildURL(params),
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.i(TAG, "Received requestUpdateProfileOrientation message from server: " + response);
                                // A successful orientation update and a failed one post different
                                // events from the full update. Subscribers of one do not see the
                                // other.
                                if (validateServerMessage(response, "requestUpdateProfileOrientation", true)) {
                                    EventBus.getDefault().post(new SystemEvent((short) 40));
                                    return;
                                }
                            }

                            EventBus.getDefault().post(new SystemEvent((short) 41));
                        }
                    },
                    this.errorListener
            ), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
