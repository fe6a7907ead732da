package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.toolbox.Volley;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.utility.TimeFormats;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends account and device requests to the backend and copies reply fields into
 * mPreferenceManager. Results reach the UI as SystemEvent codes posted on the default EventBus.
 */
public class DataManager {

	private static final String TAG = DataManager.class.getSimpleName();
	private static Context mContext;

	public RestDataManager mRestDataManager;

	private PreferenceManager mPreferenceManager;

	/**
	 * Sends device, locale and location details with the stored session and refreshes all login
	 * settings from the reply. Posts 1 on success, 110 or 111 for new or required versions, and 2
	 * with the server status when validation fails.
	 */
	public void requestUpdateLogin(boolean login, String uuid, Location l) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Core/GetUpdatedLoginParameters");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("device_id", uuid);
			// The device id is stored before sending, so it is kept even if the request fails.
			mPreferenceManager.setString("uuid", uuid);
			jsonBody.put("is_login", login);
			jsonBody.put("is_android", true);
			jsonBody.put("is_ios", false);
			jsonBody.put("manufacturer", android.os.Build.MANUFACTURER);
			jsonBody.put("os", android.os.Build.VERSION.SDK_INT);
			jsonBody.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0f);
			jsonBody.put("device_model", android.os.Build.MODEL);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The value is width and height joined by "X", for example "1080X1920".
            jsonBody.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
			// Without a fix, the last stored coordinates are sent as strings, or "" when none were
			// stored, instead of numbers.
			if(l != null) {
                jsonBody.put("latitude", l.getLatitude());
                jsonBody.put("longitude", l.getLongitude());
            }
            else {
                jsonBody.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonBody.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
			// If the package lookup fails, mobile_version is left out and the request is still
			// sent.
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			jsonBody.put("lang", Locale.getDefault().toString());

			Log.i(TAG, "Sending requestUpdateLogin message to server");

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestUpdateLogin message from server");
						try {
							if (validateServerMessage(response, "requestUpdateLogin", true)) {
								// A validated reply without data posts no event at all.
								if (response.has("data") && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");

                                    // This and the writes below happen one by one. An exception
                                    // partway leaves the earlier values stored and the later ones
                                    // unchanged.
                                    mPreferenceManager.setBoolean("first_handshake", true);
									mPreferenceManager.setString("uid", data.optString("userid"));
									mPreferenceManager.setString("email", data.optString("email"));
									mPreferenceManager.setString("session_token", data.optString("token"));
									mPreferenceManager.setString("user_nickname", data.optString("nickname"));
									mPreferenceManager.setString("country_code", data.optString("country"));
									mPreferenceManager.setString("city_code", data.optString("city"));
									mPreferenceManager.setString("team", optString(data, "favorite_team_id"));
									mPreferenceManager.setString("team_color", data.optString("favorite_team_color", "#000000"));
                                    mPreferenceManager.setString("s3_user_url", data.optString("user_assets_url"));
                                    mPreferenceManager.setString("s3_asset_url", data.optString("itech_assets_url"));
                                    mPreferenceManager.setString("xmpp_live_stats", data.optString("live_stats_room"));
									mPreferenceManager.setString("picture_id", data.optString("picture_id"));
									// These defaults apply only when the key is missing: age 25,
									// gender 0, team color "#000000". Keys without a default store
									// 0, false or "".
									mPreferenceManager.setInt("my_age", data.optInt("age", 25));
									mPreferenceManager.setInt("login_count", data.optInt("login_count"));
									mPreferenceManager.setBoolean("email_verified", data.optBoolean("was_email_verified"));
									mPreferenceManager.setInt("max_unverified_email_logins", data.optInt("max_unverified_email_logins"));
									mPreferenceManager.setString("environment", data.optString("env"));
									mPreferenceManager.setBoolean("invite_enabled", data.optBoolean("invite_enabled"));
									mPreferenceManager.setString("facebook_token", data.optString("fb_token"));
                           			// A JSON null comes back from optString as the text "null", so
                           			// both an empty token and "null" count as not signed in.
                           			mPreferenceManager.setBoolean("facebook_signedin", !TextUtils.isEmpty(data.optString("fb_token")) && !data.optString("fb_token").equalsIgnoreCase("null"));
									mPreferenceManager.setInt("my_gender", data.optInt("gender", 0));
									mPreferenceManager.setInt("following_count", data.optInt("followings_count"));
									mPreferenceManager.setBoolean("verified", data.optBoolean("is_verified", false));
									mPreferenceManager.setBoolean("influencer", data.optBoolean("is_influencer", false));
									mPreferenceManager.setString("registration_date", data.optString("register_date"));
									mPreferenceManager.setInt("autosuggestions_delay", data.optInt("suggestiongs_delay_ms"));
									// The server sends how many characters are typed before
									// suggestions start; the stored value is one more. For example
									// 2 gives 3, and a missing key gives 0, stored as 1.
									mPreferenceManager.setInt("autosuggestions_user_min_key", data.optInt("usertag_suggestiongs_start_chars_count") + 1);
									mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.optInt("hashtag_suggestiongs_start_chars_count") + 1);
									mPreferenceManager.setInt("badge_friend_count", data.optInt("invite_friends_amount"));
									mPreferenceManager.setInt("max_file_size", data.optInt("max_upload_file_size_MB"));
									mPreferenceManager.setInt("file_cache_time_days", data.optInt("local_cache_time_days"));
									mPreferenceManager.setBoolean("is_subscribed", data.optBoolean("is_subscribed"));

									// Each optional section is applied only when present and
									// non-null. Otherwise the values stored by an earlier login
									// stay as they were.
									if(data.has("profile_settings2") && !data.isNull("profile_settings2"))
										handleNotifSettings(data.getJSONObject("profile_settings2"));

									if(data.has("features") && !data.isNull("features")) {
										JSONObject features = data.getJSONObject("features");
										mPreferenceManager.setBoolean("posts_editable", features.optBoolean("editPost"));
										mPreferenceManager.setBoolean("posts_autoplay_video", features.optBoolean("autoPlay"));
										mPreferenceManager.setBoolean("posts_mopub_enabled", features.optBoolean("mopubEnabled", true));
										mPreferenceManager.setBoolean("welcome_video_enabled", features.optBoolean("welcomeVideoEnabled", true));
										mPreferenceManager.setBoolean("streamable", features.optBoolean("streamable", true));
                                        mPreferenceManager.setBoolean("gamehub_enabled", features.optBoolean("gamehub_enabled", true));
										mPreferenceManager.setInt("group_max_size", features.optInt("groupMaxUsers", 50));
									}

									if(data.has("ads_parameters") && !data.isNull("ads_parameters")) {
										JSONObject ads = data.getJSONObject("ads_parameters");
										mPreferenceManager.setBoolean("interstitial_enabled", ads.optBoolean("interstitial_enabled", true));
										mPreferenceManager.setBoolean("banner_enabled", ads.optBoolean("banner_enabled", true));
										mPreferenceManager.setString("vast_url", ads.optString("vast_server_url"));
										mPreferenceManager.setInt("posts_first_ad_position", ads.optInt("first_ad_position"));
										mPreferenceManager.setInt("posts_ad_interval", ads.optInt("ads_interval"));
										mPreferenceManager.setInt("posts_ad_refresh_rate", ads.optInt("facebook_ad_refresh_rate"));
										if(ads.has("interstitial_enabled_map") && !ads.isNull("interstitial_enabled_map")) {
											JSONObject intMap = ads.getJSONObject("interstitial_enabled_map");
											mPreferenceManager.setBoolean("interstitial_home_enabled", intMap.optBoolean("interstitial_home_enabled", true));
											mPreferenceManager.setBoolean("interstitial_discover_enabled", intMap.optBoolean("interstitial_discover_enabled", true));
											mPreferenceManager.setBoolean("interstitial_premium_enabled", intMap.optBoolean("interstitial_premium_enabled", true));
											mPreferenceManager.setBoolean("interstitial_fixtures_enabled", intMap.optBoolean("interstitial_fixtures_enabled", true));
											mPreferenceManager.setBoolean("interstitial_people_enabled", intMap.optBoolean("interstitial_people_enabled", true));
											mPreferenceManager.setBoolean("interstitial_story_enabled", intMap.optBoolean("interstitial_story_enabled", true));
											mPreferenceManager.setBoolean("interstitial_stream_enabled", intMap.optBoolean("interstitial_stream_enabled", true));
											mPreferenceManager.setBoolean("interstitial_video_enabled", intMap.optBoolean("interstitial_video_enabled", true));
											mPreferenceManager.setBoolean("interstitial_video_chat_enabled", intMap.optBoolean("interstitial_video_chat_enabled", true));
										}
									}

									if(data.has("static_contents") && !data.isNull("static_contents")) {
										JSONObject url = data.getJSONObject("static_contents");
										mPreferenceManager.setString("static_guide_url", url.optString("guide_url"));
										mPreferenceManager.setString("static_welcome_url", url.optString("welcome_video_url"));
										mPreferenceManager.setString("static_shop_url", url.optString("shop_url"));

										mPreferenceManager.setString("radio_url", url.optString("radio_url"));
										mPreferenceManager.setString("radio_channel_name", url.optString("radio_channel_name"));

										mPreferenceManager.setString("fixtures_url", url.optString("fixtures_url"));
										mPreferenceManager.setString("mini_scorecard_url", url.optString("mini_scorecard_url"));
									}

									if(data.has("chat_parameters") && !data.isNull("chat_parameters")) {
										JSONObject chat = data.getJSONObject("chat_parameters");
										mPreferenceManager.setString("chat_server", chat.optString("chat_server"));
										mPreferenceManager.setString("chat_server_servicename", chat.optString("service_name"));
										mPreferenceManager.setString("chat_resource", chat.optString("resource"));
										mPreferenceManager.setInt("chat_server_port", chat.optInt("chat_server_port"));
										mPreferenceManager.setInt("chat_connect_retries", chat.optInt("connect_retries"));
										mPreferenceManager.setInt("chat_connect_timeout_ms", chat.optInt("connect_timeout_ms"));
										mPreferenceManager.setInt("chat_typing_delay_ms", chat.optInt("typing_delay_ms"));
									}

									if(data.has("stream_provider") && !data.isNull("stream_provider")) {
										JSONObject stream = data.getJSONObject("stream_provider");
										mPreferenceManager.setString("provider_name", stream.optString("provider_name"));
										mPreferenceManager.setString("app_id", stream.optString("app_id"));
										mPreferenceManager.setString("app_token", stream.optString("app_token"));
									}

									// must_upgrade posts only 111. Neither the sticky 1 nor the
									// new-version check runs, so has_new_version is read only when
									// no upgrade is forced.
									if(data.optBoolean("must_upgrade", false))
										EventBus.getDefault().post(new SystemEvent((short) 111));
									else {
										// Posted sticky, so subscribers that register after the
										// reply still receive it.
										EventBus.getDefault().postSticky(new SystemEvent((short) 1));
										if(data.optBoolean("has_new_version", false))
											EventBus.getDefault().post(new SystemEvent((short) 110));
									}
								}
							} else {
								// -1 is kept when the reply has no data. If data exists but lacks
								// "status", getInt throws, the catch below only logs, and no 2 is
								// posted.
								int status_code = -1;
								if(response.has("data") && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");
									status_code = data.getInt("status");
								}
								EventBus.getDefault().post(new SystemEvent((short) 2, status_code));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, errorListener), false);
		} catch (Exception e) {
			// Errors while building the request are only logged; no event reaches the UI.
			e.printStackTrace();
		}

	}

	/**
	 * Registers or logs in through Facebook as a multipart request. The JSON goes in the
	 * "parameters" part and a local photo, if any, goes in the "image" part. The reply goes to
	 * loginListener.
	 */
	@SuppressWarnings("deprecation")
	public void requestFacebookRegister(JSONObject fbUser, String accessToken, String country, String state, String city, String about, Date birthday, int gender, Uri sourcePhoto, String uuid, Location l) {
		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Core/FacebookLogin");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("access_token", accessToken);
			jsonBody.put("fb_user_id", fbUser.getString("id"));
			jsonBody.put("nick_name", fbUser.getString("name"));
			jsonBody.put("first_name", fbUser.getString("first_name"));
			jsonBody.put("last_name", fbUser.getString("last_name"));
			if (fbUser.has("email"))
				jsonBody.put("email_text", fbUser.getString("email"));
			// The stored team may be absent, empty or the text "null", since requestUpdateLogin
			// stores whatever the server returns. team_id is sent only for any other value.
			if(!TextUtils.isEmpty(mPreferenceManager.getString("team", null)) && !"null".equalsIgnoreCase(mPreferenceManager.getString("team", null)))
				jsonBody.put("team_id", mPreferenceManager.getString("team", null));
			if (sourcePhoto != null)
				jsonBody.put("img_url", sourcePhoto.toString());
			jsonBody.put("origin", "MobileApplication"); // origin is always "MobileApplication" on mobile
			// A gender of 0 or below is left out of the request.
			if(gender > 0)
				jsonBody.put("gender", gender);
			jsonBody.put("interface_lang", Locale.getDefault().toString());
			jsonBody.put("country", country);
			jsonBody.put("state", state);
			jsonBody.put("city_id", city);
			jsonBody.put("about", about);
			if(birthday != null)
				jsonBody.put("birthdate", TimeFormats.FORMATTERUTC.format(birthday));
			jsonBody.put("device_id", uuid);
			mPreferenceManager.setString("uuid", uuid);
			jsonBody.put("is_android", true);
			jsonBody.put("is_ios", false);
			jsonBody.put("manufacturer", Build.MANUFACTURER);
			jsonBody.put("os", android.os.Build.VERSION.SDK_INT);
			jsonBody.put("screen_dpi", (int) mContext.getResources().getDisplayMetrics().density * 160.0f);
			jsonBody.put("device_model", Build.MODEL);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			jsonBody.put("screen_resolution", display.getWidth() + "X" + display.getHeight());
            if(l != null) {
                jsonBody.put("latitude", l.getLatitude());
                jsonBody.put("longitude", l.getLongitude());
            }
            else {
                jsonBody.put("latitude", mPreferenceManager.getString("latitude", ""));
                jsonBody.put("longitude", mPreferenceManager.getString("longitude", ""));
            }
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "FacebookLogin");

			SimpleMultiPartRequest mr = new SimpleMultiPartRequest(Request.Method.POST, buildURL(urlData), loginListener, errorListener);
			mr.addMultipartParam("parameters", "text/plain", jsonBody.toString());
			// A graph.facebook.com photo is sent only as img_url. Any other URI is also uploaded
			// as the "image" file part, read from its path.
			if(sourcePhoto != null && !sourcePhoto.toString().contains("graph.facebook.com"))
				mr.addFile("image", sourcePhoto.getPath());

			// Each call creates and starts its own queue instead of using mRestDataManager.
			RequestQueue mQueue = Volley.newRequestQueue(mContext.getApplicationContext());
			mQueue.add(mr);
			mQueue.start();
		} catch (Exception e) {
			// Any exception while building the request posts 8 and nothing is sent. This includes
			// fbUser lacking id, name, first_name or last_name, which getString throws on.
			EventBus.getDefault().post(new SystemEvent((short) 8));
			e.printStackTrace();
		}

	}


	/**
	 * Asks the server to text a code to phoneNB. Posts 302 when the reply's data is true and 303
	 * otherwise.
	 */
	public void requestSendAuthSMS(String phoneNB) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Auth/SendSMS");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("phone_number", phoneNB);
			jsonBody.put("is_android", true);
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.i(TAG, "SendSMS");

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendAuthSMS message from server: " + response);
						if (validateServerMessage(response, "requestSendAuthSMS", true)) {
							try {
								// Here data is a boolean, not an object. If it is missing or
								// false, 303 is posted. A non-boolean value throws, which also
								// posts 303. If validation fails, no event is posted.
								if (response.has("data") && response.getBoolean("data"))
									EventBus.getDefault().post(new SystemEvent((short) 302));
								else
									EventBus.getDefault().post(new SystemEvent((short) 303));
							} catch (JSONException e) {
								e.printStackTrace();
								EventBus.getDefault().post(new SystemEvent((short) 303));
							}
						}
					}
				}
			}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks the texted code. Posts 306 with the is_registered flag on success and 307 in every
	 * other case, including request-building errors.
	 */
	public void requestSendVerifySMS(String phoneNB, String code) {

		try {
			List<String> urlData = new ArrayList<>();
			urlData.add("API/Auth/VerifySMSCode");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("ts", System.currentTimeMillis());
			jsonBody.put("token", mPreferenceManager.getString("session_token", ""));
			jsonBody.put("userid", mPreferenceManager.getString("uid", ""));
			jsonBody.put("phone_number", phoneNB);
			jsonBody.put("code", code);
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonBody.put("mobile_version", packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(urlData), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendVerifySMS message from server: " + response);
						if (validateServerMessage(response, "requestSendVerifySMS", true)) {
							try {
								if (response.has("data")  && !response.isNull("data")) {
									JSONObject data = response.getJSONObject("data");
                                    // is_registered is read before the success check and travels
                                    // with 306; it defaults to false.
                                    boolean isRegistered = data.optBoolean("is_registered", false);
									if (data.has("verify_succeeded") && data.optBoolean("verify_succeeded")) {
                                        EventBus.getDefault().post(new SystemEvent((short) 306, null, isRegistered));
                                        return;
                                    }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Every path that does not return early with 306 ends here: a null response, a
					// failed validation, missing or null data, a false or absent verify_succeeded,
					// or a parse error. So each response that reaches this listener produces
					// exactly one of 306 or 307.
					EventBus.getDefault().post(new SystemEvent((short) 307));
				}
			}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new SystemEvent((short) 307));
		}

	}


}
