package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.LikeList;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds POST requests to the API and reports results only by posting objects on the default
 * EventBus. Callers get nothing back. Exceptions while building a request or parsing a reply are
 * printed and swallowed, so a failure means no event rather than an error.
 */
public class DataManager {

	private static final String TAG = DataManager.class.getSimpleName();

	/**
	 * Static and shared by every instance. It must be set before any request is built, otherwise
	 * the version lookup fails outside its inner catch and the whole request is dropped.
	 */
	private static Context mContext;
	private PreferenceManager mPreferenceManager;

	private RestDataManager mRestDataManager;

	/**
	 * Fetches one page of shares of a feed item and posts a LikeList with that page's entries.
	 */
	public void requestRepostList(String activity_id, final int pageNumber, int reposts_per_page) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/Feed/GetSharesOfFeedItem");

			final JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			// With no stored session an empty token is sent. The request is not skipped.
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("id", activity_id);
			data.put("page_number", pageNumber);
			data.put("page_size", reposts_per_page);

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}


			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// A null response is ignored, and no event is posted.
					if (response != null) {
						Log.i(TAG, "Received requestRepostList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestRepostList", true)) {
							try {
								// A reply without "data" posts nothing, not even an empty list.
								if (response.has("data")) {
									JSONArray all_reposts = response.getJSONArray("data");

									Gson gson = new Gson();
									List<Like> repost_list = new ArrayList<>();
									// Arrays.asList returns a fixed-size list backed by the array,
									// so adding to or removing from it throws
									// UnsupportedOperationException.
									repost_list = Arrays.asList(gson.fromJson(all_reposts.toString(), Like[].class));

									LikeList repost_data = new LikeList(repost_list);
									EventBus.getDefault().post(repost_data);

									// pageNumber is final only so that this callback can log it.
									Log.e(TAG, "Received requestRepostList with size=" + repost_list.size() + " pageFwd=" + pageNumber);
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

	/**
	 * Filter selects which extra fields are sent and is echoed back in the posted Profiles.
	 * xdata_isPaginated is passed through unchanged when profiles arrive.
	 */
	public void requestProfileList(short pageSize, short pageNumber, short filter, boolean xdata_isPaginated, String xdata_query, String xdata_public_user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetProfileList3");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_size", pageSize);
			data.put("page_number", pageNumber);
			data.put("filter", filter);

			// A live fix sends numeric "location_latitude"/"location_longitude". Without one, the
			// stored values go under different keys, "latitude"/"longitude", as strings that are
			// empty if never saved.
			Location location = getLocationManager().getLocation();
			if(location != null) {
				data.put("location_latitude", location.getLatitude());
				data.put("location_longitude", location.getLongitude());
			} else {
				data.put("latitude", mPreferenceManager.getString("latitude", ""));
				data.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			// Only filters 0, 2, 7 and 8 add extra fields. Any other value sends just paging,
			// filter and location.
			switch (filter) {
				case 0:
					data.put("xdata_name", xdata_query);
					break;
				case 2:
					String json_filter_preference = mPreferenceManager.getString("preffered_orientation_filter_new", "");

					// If "preffered_orientation_filter_new" is unset, parsing the empty string
					// throws JSONException. The outer catch then swallows it, so no request is
					// sent and no Profiles event is posted for filter 2.
					JSONArray jsonArray = new JSONArray(json_filter_preference);

					data.put("genders_orientations", jsonArray);
					// Under filter 2 the age keys carry the "xdata_" prefix. The best-match
					// request uses plain "min_age"/"max_age" with the same defaults of 18 and 80.
					data.put("xdata_min_age", mPreferenceManager.getInt("min_age", 18));
					data.put("xdata_max_age", mPreferenceManager.getInt("max_age", 80));
					data.put("country", mPreferenceManager.getString("preffered_country_code", ""));

					// "-1" means no city, and city_id is left out. An unset preference reads as ""
					// and is still sent as city_id.
					if(!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
						data.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
					}
					break;
				case 7:
					data.put("xdata_public_user_id", xdata_public_user_id);
					break;
				case 8:
					data.put("xdata_public_user_id", xdata_public_user_id);
					break;
			}

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileList message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileList", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									// getInt throws if either total is absent. The catch below
									// swallows it, so subscribers get no event for that response.
									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									// A missing or null "profiles" still posts an event: an empty
									// list flagged as paginated, with zero pages and results,
									// whatever the caller passed. Missing total_pages or
									// total_results instead throws at getInt, and nothing is
									// posted.
									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// The third argument is true only when a name query was
										// given. TextUtils.isEmpty treats null as empty, so a null
										// query counts as no query.
										Profiles newInterest = new Profiles(profile_list, xdata_isPaginated, !TextUtils.isEmpty(xdata_query), total_pages, total_results, filter);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, !TextUtils.isEmpty(xdata_query), 0, 0, filter);
										EventBus.getDefault().post(newInterest);
									}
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

	/**
	 * Uses the stored orientation, age, country and city preferences rather than arguments.
	 */
	public void requestProfileBestMatchList(short pageSize, short pageNumber, boolean xdata_isPaginated) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetBestMatch");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_size", pageSize);
			data.put("page_number", pageNumber);

			String json_filter_preference = mPreferenceManager.getString("preffered_orientation_filter_new", "");

			// Fall back to the older orientation preference when the filter one is not set
			if(TextUtils.isEmpty(json_filter_preference)) {
				json_filter_preference = mPreferenceManager.getString("preffered_orientation_new", "");
			}

			// If both orientation preferences are empty, this parse throws. The outer catch
			// swallows it and nothing is sent or posted.
			JSONArray jsonArray = new JSONArray(json_filter_preference);

			data.put("genders_orientations", jsonArray);
			data.put("min_age", mPreferenceManager.getInt("min_age", 18));
			data.put("max_age", mPreferenceManager.getInt("max_age", 80));
			data.put("country", mPreferenceManager.getString("preffered_country_code", ""));

			if(!mPreferenceManager.getString("preffered_city_code", "").equals("-1")) {
				data.put("city_id", mPreferenceManager.getString("preffered_city_code", ""));
			}

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileBestMatchList message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileBestMatchList message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileBestMatchList", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// Best match posts filter 2. The followers, followings and
										// blocked handlers also post 2, so the filter value alone
										// does not tell these results apart.
										Profiles newInterest = new Profiles(profile_list, xdata_isPaginated, false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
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

	/**
	 * Convenience overload that uses the device location.
	 */
	public void requestProfilesAroundMe(short page_number) {
		requestProfilesAroundMe(page_number, null);
	}

	public void requestProfilesAroundMe(short page_number, Location location) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetProfilesAroundMe");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));

			JSONObject gpsLocation = new JSONObject();
			// The one-argument overload passes null, so the current location is used, falling back
			// to the stored strings.
			if(location == null) {
				location = getLocationManager().getLocation();
			}
			if(location != null) {
				gpsLocation.put("latitude", location.getLatitude());
				gpsLocation.put("longitude", location.getLongitude());
			} else {
				gpsLocation.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocation.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gpsLocation);
			data.put("page_number", page_number);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesAroundMe message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesAroundMe message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesAroundMe", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										// Page 0 is posted as not paginated, and any later page
										// (for example 1) as paginated. A subscriber can use this
										// to tell a first page from a continuation.
										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 3);
										EventBus.getDefault().post(newInterest);
									} else {
										// Around-me results are posted with filter 3.
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 3);
										EventBus.getDefault().post(newInterest);
									}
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

	/**
	 * The user_id is sent as given, and null is not checked here.
	 */
	public void requestProfilesFollowers(short page_number, String user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFollowers");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);
			data.put("user_id", user_id);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesFollowers message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesFollowers message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesFollowers", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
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

	public void requestProfilesFollowings(short page_number, String user_id) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFollowings");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);
			data.put("user_id", user_id);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesFollowings message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesFollowings message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesFollowings", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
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

	/**
	 * Only the session token identifies whose blocked list is fetched.
	 */
	public void requestProfilesBlocked(short page_number) {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetBlockedProfiles");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("page_number", page_number);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfilesBlocked message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfilesBlocked", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										profile_list = new ArrayList<>(Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class)));

										Profiles newInterest = new Profiles(profile_list, (page_number > 0), false, total_pages, total_results, (short) 2);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2);
										EventBus.getDefault().post(newInterest);
									}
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

	public void requestProfileListFirstTime() {
		try {
			List<String> url_segments = new ArrayList<String>();
			url_segments.add("API/profiles/GetFirstTimeSuggestions");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			// Facebook friends are always requested to be included.
			data.put("include_fb_friends", true);

			// Log the request without the session token
			JSONObject logged = new JSONObject(data.toString());
			logged.remove("token");
			Log.w(TAG, "Sending requestProfileListFirstTime message to server: " + logged.toString());

			// Add mobile_version
			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, buildURL(url_segments), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

						// validate server message
						if (validateServerMessage(response, "requestProfileListFirstTime", true)) {
							try {
								if (response.has("data")) {
									JSONObject jsonObject = response.getJSONObject("data");

									int total_pages = jsonObject.getInt("total_pages");
									int total_results = jsonObject.getInt("total_results");

									if(jsonObject.has("profiles") && !jsonObject.isNull("profiles")) {
										JSONArray profiles = jsonObject.getJSONArray("profiles");

										Gson gson = new Gson();
										List<ProfileItem> profile_list = new ArrayList<>();
										// This list is fixed-size. The other profile handlers copy
										// into an ArrayList, but this one does not.
										profile_list = Arrays.asList(gson.fromJson(profiles.toString(), ProfileItem[].class));

										// First-time suggestions are never marked paginated and
										// are posted with filter 11.
										Profiles newInterest = new Profiles(profile_list, false, false, total_pages, total_results, (short) 11);
										EventBus.getDefault().post(newInterest);
									} else {
										Profiles newInterest = new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11);
										EventBus.getDefault().post(newInterest);
									}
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

}
