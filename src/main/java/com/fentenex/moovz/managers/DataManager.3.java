package com.fentenex.moovz.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.SystemEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies for login-update and registration requests and queues them through
 * mRestDataManager. Response data is saved in mPreferenceManager, and the outcome is reported as a
 * SystemEvent on the default EventBus.
 */
public class DataManager 
{

	private static final String TAG = DataManager.class.getSimpleName();
	
	private RestDataManager mRestDataManager;
	private PreferenceManager mPreferenceManager;

	private static Context mContext;

	public static SimpleDateFormat FORMATTERUTC;

	/**
	 * Sends the device, location and session token to the server and saves the returned account
	 * and configuration values. A successful response posts event 1, 110 or 111, and a failed one
	 * posts event 2 with the server status.
	 */
	public void requestUpdateLogin(boolean isLogin) 
	{
		try
		{
			//prepare the request path
			List<String> paths = new ArrayList<String>();
			paths.add("API/Core/GetUpdatedLoginParameters2");

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", ""));

			String deviceID = getDeviceId();
			jsonObject.put("device_id", deviceID);
			// The device id is saved as "uuid" on every call, before any response arrives.
			mPreferenceManager.setString("uuid", deviceID);

			jsonObject.put("is_login", isLogin);
			jsonObject.put("is_android", true);
			jsonObject.put("is_ios", false);
			jsonObject.put("manufacturer", Build.MANUFACTURER);
			jsonObject.put("os", Build.VERSION.SDK_INT);
			// Density times the 160 dpi baseline gives the dpi, so a density of 2.0 is sent as
			// 320.
			jsonObject.put("screen_dpi", (int) (mContext.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT));
			jsonObject.put("device_model", Build.MODEL);
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Sent as width "X" height, for example "1080X1920".
			jsonObject.put("screen_resolution", display.getWidth()+"X"+display.getHeight());

			//send the location, falling back to the stored one
			Location location = getLocationManager().getLocation();
			if (location != null)
			{
				jsonObject.put("latitude", location.getLatitude() );
				jsonObject.put("longitude", location.getLongitude());
			}
			else
			{
				// The fallback sends the stored strings, so latitude and longitude are numbers in
				// one case and strings in the other. With nothing stored they are empty strings.
				jsonObject.put("latitude", mPreferenceManager.getString("latitude", ""));
				jsonObject.put("longitude", mPreferenceManager.getString("longitude", ""));
			}

			try
			{
				// If the package lookup fails, only mobile_version is left out and the request is
				// still sent.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonObject.put("mobile_version", pInfo.versionName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			jsonObject.put("lang", Locale.getDefault().toString());

			Log.i(TAG, "Sending requestUpdateLogin message to server with location:  " + location);
			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(paths), jsonObject, new Response.Listener<JSONObject>()
			{
			    @Override
			    public void onResponse(JSONObject response)
			    {
					// A null response is ignored, so no event is posted.
					if (response == null)
						return;
					
					Log.i(TAG, "Received requestUpdateLogin message from server: " + response);
					
				    try 
				    {	
				    	// A valid response without "data" stores nothing and posts no event.
				    	if (validateServerMessage(response, "requestUpdateLogin", true))
				    	{
							//Successfully updated login, saving the response
					    	if (response.has("data"))
					    	{
					    		JSONObject data = response.getJSONObject("data");

                                mPreferenceManager.setString("uid", data.getString("userid"));
                                mPreferenceManager.setString("email", data.getString("email"));
                                mPreferenceManager.setString("session_token", data.getString("token"));
                                mPreferenceManager.setString("user_nickname", data.getString("nickname"));
								mPreferenceManager.setBoolean("first_handshake", true);
								mPreferenceManager.setString("country_code", data.getString("country"));
								mPreferenceManager.setString("city_code", data.getString("city"));
								mPreferenceManager.setString("upload_url", data.getString("upload_server"));
								mPreferenceManager.setString("s3_user_url", data.getString("user_assets_url"));
								mPreferenceManager.setString("s3_asset_url", data.getString("itech_assets_url"));

								mPreferenceManager.setString("picture_id", data.getString("picture_id"));
                                // Defaults to 25 when the server omits age.
                                mPreferenceManager.setInt("my_age", data.has("age")?data.getInt("age"):25);
                                mPreferenceManager.setInt("login_count", data.getInt("login_count"));

                                mPreferenceManager.setBoolean("email_verified", data.getBoolean("was_email_verified"));
								mPreferenceManager.setInt("max_unverified_email_logins", data.getInt("max_unverified_email_logins"));

                                mPreferenceManager.setString("environment", data.getString("env"));
                                mPreferenceManager.setBoolean("show_ads", data.getBoolean("show_ads"));
                                mPreferenceManager.setBoolean("invite_enabled", data.getBoolean("invite_enabled"));
                                mPreferenceManager.setString("invite_code", data.getString("invite_code"));
                                mPreferenceManager.setString("facebook_token", data.getString("fb_token"));
                                // Signed in only when fb_token is neither empty nor the text
                                // "null". The org.json getString returns "null" for a JSON null,
                                // so the second check is needed.
                                mPreferenceManager.setBoolean("facebook_signedin", (!TextUtils.isEmpty(data.getString("fb_token")) && !data.getString("fb_token").equalsIgnoreCase("null"))?true:false);

                                mPreferenceManager.setInt("my_gender", data.getInt("gender"));
                                mPreferenceManager.setInt("my_orientation", data.getInt("orientation"));

                                mPreferenceManager.setInt("following_count", data.getInt("followings_count"));
								// verified, influencer and registration_date fall back to false,
								// false and an empty string when absent.
								mPreferenceManager.setBoolean("verified", data.has("is_verified")?data.getBoolean("is_verified"):false);
								mPreferenceManager.setBoolean("influencer", data.has("is_influencer")?data.getBoolean("is_influencer"):false);
								mPreferenceManager.setString("registration_date", data.has("register_date")?data.getString("register_date"):"");

								mPreferenceManager.setInt("autosuggestions_delay", data.getInt("suggestiongs_delay_ms"));
								// The server sends a start-characters count and one more than it
								// is stored, so a server value of 2 is saved as 3.
								mPreferenceManager.setInt("autosuggestions_user_min_key", data.getInt("usertag_suggestiongs_start_chars_count")+1);
								mPreferenceManager.setInt("autosuggestions_hashtag_min_key", data.getInt("hashtag_suggestiongs_start_chars_count")+1);

								// Optional keys only overwrite their preference when present and
								// non-null. Otherwise the value saved by an earlier login is kept.
								if (data.has("genders_orientations") && !data.isNull("genders_orientations"))
									mPreferenceManager.setString("preffered_orientation_new", data.getJSONArray("genders_orientations").toString());

								if (data.has("is_trans") && !data.isNull("is_trans"))
                                    mPreferenceManager.setBoolean("my_trans", data.getBoolean("is_trans"));

                                if (data.has("invite_friends_amount") && !data.isNull("invite_friends_amount"))
                                    mPreferenceManager.setInt("badge_friend_count", data.getInt("invite_friends_amount"));

                                if (data.has("invite_text") && !data.isNull("invite_text"))
                                    mPreferenceManager.setString("invite_text", data.getString("invite_text"));

                                if (data.has("max_upload_file_size_MB") && !data.isNull("max_upload_file_size_MB"))
                                    mPreferenceManager.setInt("max_file_size", data.getInt("max_upload_file_size_MB"));
	    					
                                if (data.has("local_cache_time_days") && !data.isNull("local_cache_time_days"))
                                    mPreferenceManager.setInt("file_cache_time_days", data.getInt("local_cache_time_days"));

								if (data.has("profile_settings2") && !data.isNull("profile_settings2"))
									handleNotifSettings(data.getJSONObject("profile_settings2"));

								// Each getString, getInt or getBoolean above throws when its key
								// is missing. The catch below then stops the handler, so keys
								// already written stay saved and no SystemEvent is posted.
								if (data.has("features") && !data.isNull("features"))
								{
									JSONObject jsonObjectFeatures = data.getJSONObject("features");

									mPreferenceManager.setBoolean("posts_editable", jsonObjectFeatures.getBoolean("editPost"));
									mPreferenceManager.setBoolean("posts_autoplay_video", jsonObjectFeatures.getBoolean("autoPlay"));
									// mopubEnabled and welcomeVideoEnabled default to true, and
									// groupMaxUsers defaults to 50.
									mPreferenceManager.setBoolean("posts_mopub_enabled", jsonObjectFeatures.has("mopubEnabled")?jsonObjectFeatures.getBoolean("mopubEnabled"):true);
									mPreferenceManager.setBoolean("welcome_video_enabled", jsonObjectFeatures.has("welcomeVideoEnabled")?jsonObjectFeatures.getBoolean("welcomeVideoEnabled"):true);
									mPreferenceManager.setInt("group_max_size", jsonObjectFeatures.has("groupMaxUsers")?jsonObjectFeatures.getInt("groupMaxUsers"):50);
								}

								if (data.has("ads_parameters") && !data.isNull("ads_parameters"))
								{
									JSONObject jsonObjectAds = data.getJSONObject("ads_parameters");

									// Both ad flags default to true when missing. The three ints
									// below are required once ads_parameters is present.
									mPreferenceManager.setBoolean("interstitial_enabled", jsonObjectAds.optBoolean("interstitial_enabled", true));
									mPreferenceManager.setBoolean("banner_enabled", jsonObjectAds.optBoolean("banner_enabled", true));

									mPreferenceManager.setInt("posts_first_ad_position", jsonObjectAds.getInt("first_ad_position"));
									mPreferenceManager.setInt("posts_ad_interval", jsonObjectAds.getInt("ads_interval"));

									mPreferenceManager.setInt("posts_ad_refresh_rate", jsonObjectAds.getInt("facebook_ad_refresh_rate"));
								}

								if (data.has("static_contents") && !data.isNull("static_contents"))
								{
									JSONObject jsonObjectStatic = data.getJSONObject("static_contents");

									mPreferenceManager.setString("static_guide_url", jsonObjectStatic.getString("guide_url"));
									mPreferenceManager.setString("static_welcome_url", jsonObjectStatic.getString("welcome_video_url"));
								}

								if (data.has("chat_parameters") && !data.isNull("chat_parameters"))
								{
									JSONObject jsonObjectChat = data.getJSONObject("chat_parameters");

									mPreferenceManager.setString("chat_server", jsonObjectChat.getString("chat_server"));
									mPreferenceManager.setString("chat_server_servicename", jsonObjectChat.getString("service_name"));
									mPreferenceManager.setString("chat_resource", jsonObjectChat.getString("resource"));

									mPreferenceManager.setInt("chat_server_port", jsonObjectChat.getInt("chat_server_port"));
									mPreferenceManager.setInt("chat_connect_retries", jsonObjectChat.getInt("connect_retries"));
									mPreferenceManager.setInt("chat_connect_timeout_ms", jsonObjectChat.getInt("connect_timeout_ms"));
									mPreferenceManager.setInt("chat_typing_delay_ms", jsonObjectChat.getInt("typing_delay_ms"));
								}

								// A mandatory upgrade posts only event 111 and skips the sticky
								// event 1, so subscribers waiting on event 1 never see it.
								if (data.has("must_upgrade") && data.getBoolean("must_upgrade"))
								{
									//mandatory upgrade
									EventBus.getDefault().post(new SystemEvent((short) 111));
								}
								else
								{
									// Sticky, so a subscriber that registers after this response
									// still receives it.
									EventBus.getDefault().postSticky(new SystemEvent((short) 1));
									if (data.has("has_new_version") && data.getBoolean("has_new_version"))
										EventBus.getDefault().post(new SystemEvent((short) 110));
								}
					    	}
				    	}
				    	else
				    	{
							// Stays -1 when the failure response has no usable data. Here status
							// is read from data.status, while registration reads data itself as an
							// int.
							int status = -1;

							//login unsuccessful
							if (response.has("data") && !response.isNull("data"))
								status = response.getJSONObject("data").getInt("status");

							EventBus.getDefault().post(new SystemEvent((short) 2, status));
				    	}
				    } 
				    catch (Exception e) 
				    {
				        e.printStackTrace();
				    }

			    }
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers an account. On success it stores the email and nickname and then logs in; on
	 * failure it posts event 6 with the server status.
	 */
	public void requestRegister(final String email, final String nickname, final String password, String country, String city, String captchatext, String captchasecret, int gender, int orientation, boolean isTranny, int pictureId, Date birthday)
	{
		try
		{
			//prepare the request path
			List<String> paths = new ArrayList<String>();
			paths.add("API/Core/Register");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("email", email);
			jsonObject.put("nickname", nickname);
			jsonObject.put("password", password);
			// retype_password is always the same password, so the two fields always match.
			jsonObject.put("retype_password", password);
			jsonObject.put("country", country);
			jsonObject.put("city", city);
			jsonObject.put("captcha_text", captchatext);
			jsonObject.put("captcha_secret", captchasecret);
			jsonObject.put("approve_terms", true);
			jsonObject.put("approve_18", true);
			jsonObject.put("origin", "MobileApplication");
			
			jsonObject.put("gender", gender);
			jsonObject.put("orientation", orientation);
			jsonObject.put("is_trans", isTranny);
			jsonObject.put("device_id", getDeviceId());
			
			String locale = Locale.getDefault().getLanguage();
			// Only Portuguese and Spanish are kept, and every other language becomes "en"; for
			// example "fr" is stored as "en".
			locale = locale.equalsIgnoreCase("pt") || locale.equalsIgnoreCase("es") ? locale : "en";
			// Each language is paired with one country: pt with BR, es with ES and en with US.
			String countryCode = locale.equalsIgnoreCase("pt") ? "BR" : locale.equalsIgnoreCase("es") ? "ES" : "US";
			
			// These preferences are written before the request is queued, so they are saved even
			// when registration fails.
			mPreferenceManager.setString("user_language_code", locale);
			mPreferenceManager.setString("user_language_country_code", countryCode);
			mPreferenceManager.setBoolean("first_home", true);
			
			// Sends the full default locale, such as "pt_BR", not the narrowed language stored
			// above.
			jsonObject.put("interface_lang", Locale.getDefault().toString());
			jsonObject.put("c_id", 1);
			jsonObject.put("c_origin", "Google");

			// birth_date is left out when birthday is null. FORMATTERUTC must be set before a
			// non-null birthday is passed.
			if (birthday != null)
				jsonObject.put("birth_date", FORMATTERUTC.format(birthday));


			try
			{
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				jsonObject.put("mobile_version", pInfo.versionName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(paths), jsonObject, new Response.Listener<JSONObject>()
			{
			    @Override
			    public void onResponse(JSONObject response)
			    {
					if (response == null)
						return;
					
					Log.i(TAG, "Received requestRegister message from server: " + response);
					
			    	if (validateServerMessage(response, "requestRegister", true))
			    	{
			    		//Successfully registered, saving the email and nickname, and automatically log in
                        mPreferenceManager.setString("email", email);
                        mPreferenceManager.setString("user_nickname", nickname);
                        mPreferenceManager.setBoolean("first_login", true);
                        facebookAnalyticsSendEvent("registration-complete");

			    		// The credentials given at registration are reused to log in at once. The
			    		// email and nickname are stored first, so they are saved even before login
			    		// succeeds.
			    		requestLogin(email, password);
			    	}
			    	else
			    	{
			    		//registration unsuccessful
						int status = -1;

						if (response.has("data") && !response.isNull("data"))
						{
							try
							{
								// The failure status is read from data as a plain int. If data is
								// not a number, status stays -1.
								status = response.getInt("data");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
			    		
						EventBus.getDefault().post(new SystemEvent((short) 6, status));
			    	}
			    }
			}, errorListener), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
}
