package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.Album;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.ProfileItem;
import com.fentenex.core.model.Profiles;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies with the session token, user id and app version, and queues them through
 * mRestDataManager. Results come back only as events on the default EventBus, so callers must
 * subscribe to the matching event type to get them.
 */
public class DataManager {

	private static final String TAG = DataManager.class.getSimpleName();
	public RestDataManager mRestDataManager;
	private PreferenceManager mPreferenceManager;
	/**
	 * Static, so every instance shares one Context. Here it is used only to read the package
	 * version name.
	 */
	private static Context mContext;
	private Gson gson;

    public void requestProfilesBlocked(final int pageNumber) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/profiles/GetBlockedProfiles");

            JSONObject data = new JSONObject();
            // Request creation time in epoch milliseconds, separate from any timestamp argument a
            // method carries.
            data.put("ts", System.currentTimeMillis());
            // When no session is stored, empty token and user id strings are sent rather than
            // skipping the request.
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("page_number", pageNumber);


            Log.w(TAG, "Sending requestProfilesBlocked message to server");

            try {
                // If the version lookup fails, only mobile_version is left out and the request is
                // still sent.
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            // method 1 is POST
            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // A null response is dropped without an event.
                    if (response != null) {

                        Log.i(TAG, "Received requestProfilesBlocked message from server: " + response);

                        // Profiles are parsed and posted only when validation passes. Otherwise
                        // the listener does nothing further.
                        if (validateServerMessage(response, "requestProfilesBlocked", true)) {

                            try {

                                // When the response has no data object, nothing is posted at all.
                                // Only a missing or null profiles array produces the empty-list
                                // event.
                                if (response.has("data") && !response.isNull("data")) {

                                    JSONObject object = response.getJSONObject("data");

                                    // getInt throws if either total is missing or not numeric. The
                                    // catch below then swallows it and no event is posted, so the
                                    // screen gets no update for this page.
                                    int totalPages = object.getInt("total_pages");
                                    int totalResults = object.getInt("total_results");

                                    if (object.has("profiles") && !object.isNull("profiles")) {

                                        JSONArray array = object.getJSONArray("profiles");

                                        List<ProfileItem> profiles = new ArrayList<>();
                                        // Copying into an ArrayList gives subscribers a list they
                                        // can grow or shrink, for example when appending the next
                                        // page.
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                        EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, totalPages, totalResults, (short) 2));
                                    } else {
                                        // The empty case always passes true for the second flag
                                        // and zero totals, whatever page was asked for.
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 2));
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

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


	public void requestProfileListFirstTime(final int pageNumber) {


		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetFirstTimeSuggestions");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("include_fb_friends", true);
			data.put("page_number", pageNumber);


			Log.w(TAG, "Sending requestProfileListFirstTime message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileListFirstTime message from server: " + response);

						if (validateServerMessage(response, "requestProfileListFirstTime", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileExtended> profiles = new ArrayList<>();
										// Arrays.asList returns a fixed-size list backed by the
										// array, so a subscriber that adds or removes items gets
										// UnsupportedOperationException. requestProfilesBlocked
										// copies into an ArrayList instead.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileExtended[].class));

										// Totals are not read from this response, so both are
										// always zero.
										EventBus.getDefault().post(new ProfileExtendedList(profiles, pageNumber > 0, false, 0, 0, (short) 11));
									} else {
										EventBus.getDefault().post(new ProfileExtendedList(new ArrayList<ProfileExtended>(), true, false, 0, 0, (short) 11));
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

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public void requestProfileTagSuggestions(String feedId, String prefix, final int pageNumber, final int pageSize) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/Profiles/GetProfilesTagSuggestions");

            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("feed_id", feedId);
            data.put("prefix", prefix);
            data.put("page_number", pageNumber);
            data.put("page_size", pageSize);

            try {
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            Log.w(TAG, "Sending requestProfileTagSuggestions message to server");

            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestProfileTagSuggestions message from server: " + response);

                        if (validateServerMessage(response, "requestProfileTagSuggestions", true)) {

                            try {

                                if (response.has("data") && !response.isNull("data")) {

                                    JSONObject object = response.getJSONObject("data");

                                    if (object.has("profiles") && !object.isNull("profiles")) {

                                        JSONArray array = object.getJSONArray("profiles");

                                        List<ProfileItem> profiles = new ArrayList<>();
                                        profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

                                        // Tag suggestions, suggested profiles and Facebook friends
                                        // all post Profiles with code 11, so a subscriber cannot
                                        // tell them apart by that code alone. Here the fourth
                                        // argument is pageSize.
                                        EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, pageSize, 0, (short) 11));
                                        // A second event carries the raw profiles array as JSON
                                        // text, for subscribers to SystemEvent code 45 that read
                                        // it without the parsed list.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, array.toString()));
                                    } else {
                                        EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
                                        // An empty JSONArray serialises as "[]", so code 45
                                        // subscribers always get a parseable array, even when the
                                        // server sends no profiles.
                                        EventBus.getDefault().post(new SystemEvent((short) 45, new JSONArray().toString()));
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

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void requestProfilesSuggested(final int pageNumber) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetSuggestedProfiles");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("page_number", pageNumber);


			Log.w(TAG, "Sending requestProfilesSuggested message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesSuggested message from server: " + response);

						if (validateServerMessage(response, "requestProfilesSuggested", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										// Fixed-size list from Arrays.asList; subscribers must not
										// add or remove items.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

										// The page number fills the fourth argument here, where
										// requestProfilesBlocked passes total pages.
										EventBus.getDefault().post(new Profiles(profiles, pageNumber > 0, false, pageNumber, 0, (short) 11));
									} else {
										// Unlike the other calls, the empty case keeps the
										// caller's page flag and page number rather than forcing
										// true and zero.
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), pageNumber > 0, false, pageNumber, 0, (short) 11));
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

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void requestProfilesFacebookFriends() {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/GetFacebookFriends");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));


			Log.w(TAG, "Sending requestProfilesFacebookFriends message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesFacebookFriends message from server: " + response);

						if (validateServerMessage(response, "requestProfilesFacebookFriends", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										// Fixed-size list from Arrays.asList; subscribers must not
										// add or remove items.
										profiles = Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class));

										// This call has no paging: a non-empty result passes false
										// and an empty one passes true.
										EventBus.getDefault().post(new Profiles(profiles, false, false, 0, 0, (short) 11));
									} else {
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 11));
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

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	public void requestProfilesViewers(String latestCheckInTime, Location location) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/GetProfileViewers");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			// The caller's check-in time goes under "timestamp", apart from "ts", which is the
			// request build time.
			data.put("timestamp", latestCheckInTime);

			//Gps location
			JSONObject gps_location = new JSONObject();

			if (location != null) {
				gps_location.put("latitude", location.getLatitude());
				gps_location.put("longitude", location.getLongitude());
			} else {
				// Without a live fix, the stored preference strings are sent, so latitude and
				// longitude go out as strings here but as numbers above. If nothing is stored,
				// both are empty strings.
				gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
				gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gps_location);

			Log.w(TAG, "Sending requestProfilesViewers message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfilesViewers message from server: " + response);

						if (validateServerMessage(response, "requestProfilesViewers", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									if (object.has("profiles") && !object.isNull("profiles")) {

										JSONArray array = object.getJSONArray("profiles");

										List<ProfileItem> profiles = new ArrayList<>();
										profiles = new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), ProfileItem[].class)));

										// The second flag is always true for viewers, with or
										// without profiles.
										EventBus.getDefault().post(new Profiles(profiles, true, false, 0, 0, (short) 15));
									} else {
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 15));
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

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    public void requestToggleProfileTrace(String userId, int status) {

        try {

            List<String> paths = new ArrayList<>();
            paths.add("API/Profiles/ToggleTraceStatus");

            JSONObject data = new JSONObject();
            data.put("ts", System.currentTimeMillis());
            data.put("token", mPreferenceManager.getString("session_token", ""));
            data.put("userid", mPreferenceManager.getString("uid", ""));
            data.put("user_id", userId);
            data.put("status", status);

            Log.w(TAG, "Sending requestToggleProfileTrace message to server");

            try {
                data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {

                        Log.i(TAG, "Received requestToggleProfileTrace message from server: " + response);

                        // The return value is not used. This listener posts no event, so callers
                        // learn nothing through EventBus about the toggle.
                        validateServerMessage(response, "requestToggleProfileTrace", true);

                    }

                }
            }, errorListener);

            mRestDataManager.addRequestToQueue(request, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public void requestRemoveProfileSuggested(String userId) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/Profiles/RemoveSuggestedProfile");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("user_id", userId);

			Log.w(TAG, "Sending requestRemoveProfileSuggested message to server");

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestRemoveProfileSuggested message from server: " + response);

						// The return value is not used and no event is posted for this call.
						validateServerMessage(response, "requestRemoveProfileSuggested", true);

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void requestProfileAlbum(String userId, String albumName) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetAlbumPictures");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("user_id", userId);
			data.put("album", albumName);

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileAlbum message from server: " + response);

						if (validateServerMessage(response, "requestProfileAlbum", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									// The whole data object is mapped onto Album, so its field
									// names must match the Album model.
									Album album = gson.fromJson(object.toString(), Album.class);

									// Posted as a bare Album, so any subscriber to Album receives
									// it no matter which user or album was asked for.
									EventBus.getDefault().post(album);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void requestProfileMini(String publicUserId, Location location) {

		try {

			List<String> paths = new ArrayList<>();
			paths.add("API/profiles/GetMiniProfile");

			JSONObject data = new JSONObject();
			data.put("ts", System.currentTimeMillis());
			data.put("token", mPreferenceManager.getString("session_token", ""));
			data.put("userid", mPreferenceManager.getString("uid", ""));
			data.put("public_user_id", publicUserId);

			//Gps location
			JSONObject gps_location = new JSONObject();

			if (location != null) {
				gps_location.put("latitude", location.getLatitude());
				gps_location.put("longitude", location.getLongitude());
			} else {
				// Same fallback as requestProfilesViewers: stored strings, or empty strings if
				// none, in place of numeric coordinates.
				gps_location.put("latitude", mPreferenceManager.getString("latitude", ""));
				gps_location.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			data.put("gps_location", gps_location);

			try {
				data.put("mobile_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(paths), data, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					if (response != null) {

						Log.i(TAG, "Received requestProfileMini message from server: " + response);

						if (validateServerMessage(response, "requestProfileMini", true)) {

							try {

								if (response.has("data") && !response.isNull("data")) {

									JSONObject object = response.getJSONObject("data");

									// The data object maps onto a single ProfileExtended and is
									// posted as one. requestProfileListFirstTime posts a
									// ProfileExtendedList instead.
									ProfileExtended profile = gson.fromJson(object.toString(), ProfileExtended.class);

									EventBus.getDefault().post(profile);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				}
			}, errorListener);

			mRestDataManager.addRequestToQueue(request, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
