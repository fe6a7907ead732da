package com.fentenex.core.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.SystemEvent;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class, link it with RestDataManager for all post put get delete implementations for the json data list
 */
public class DataManager {
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	private static final String TAG = DataManager.class.getSimpleName();

	/**
	 * Static, so every instance shares the context used for the package version lookup.
	 */
	private static Context mContext;
	public RestDataManager mRestDataManager;
	private PreferenceManager mPreferenceManager;
	
	/**
	 * Maps the "data" object of profile responses onto ProfileExtended.
	 */
	private Gson gson;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Profile
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void requestProfileExtended( String publicUserId, String externalKey, Location location ) {
		// Posts the parsed ProfileExtended on the EventBus. Nothing is posted when validation
		// returns false, when the response is null, or when "data" is absent or null.
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/GetFullDetails");

			JSONObject jsonObject = new JSONObject();
			// The timestamp is taken when the body is built, not when the queued request is sent.
			jsonObject.put("ts", System.currentTimeMillis());
			// Missing session values fall back to empty strings, so the request is still queued
			// without a token or uid.
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", publicUserId);
			jsonObject.put( "external_key", externalKey );
			JSONObject jsonLocation = new JSONObject();
			// With a fix the coordinates are sent as numbers. Without one the stored preference
			// strings are sent instead, or empty strings when none were stored.
			if( location != null ) {
				jsonLocation.put("latitude", location.getLatitude());
				jsonLocation.put("longitude", location.getLongitude());
			} else {
				jsonLocation.put("latitude", mPreferenceManager.getString("latitude", "") );
				jsonLocation.put("longitude", mPreferenceManager.getString("longitude", "") );
			}
			jsonObject.put("gps_location", jsonLocation);

			// A failed version lookup only drops "mobile_version"; the request is still sent.
			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			Log.e( TAG, "sending requestProfileExtended" );
			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileExtended message from server: " + jsonResponse);
								// The profile is read and posted only when validateServerMessage
								// returns true.
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileExtended", true);
								if( errorOccurred ) {
									try {
										if( jsonResponse.has( "data" ) && !jsonResponse.isNull("data") ) {
											JSONObject data = jsonResponse.getJSONObject("data");
											// A parse failure here is caught below, and no event
											// is posted.
											ProfileExtended profileExtended = gson.fromJson(data.toString(), ProfileExtended.class);
											EventBus.getDefault().post(profileExtended);
										}
									} catch( Exception e ) {
										e.printStackTrace();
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
	 * Posts SystemEvent 38 when validation returns true and 39 otherwise, including for a null
	 * response. Nothing is posted if building the body throws.
	 */
	public void requestUpdateProfileExtended( final ProfileExtended user ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/UpdateProfile");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// org.json removes a key whose value is put as null, so null object fields among these
			// are left out of the body.
			jsonObject.put("nick_name", user.getNickname() );
			if( user.getCountryCode() != null )
				jsonObject.put("country", user.getCountryCode() );
			if( user.getState() != null )
				jsonObject.put("state", user.getState() );
			// A city id of "-1" is left out, the same as a null one.
			if( user.getCityId() != null && !user.getCityId().equals("-1") )
				jsonObject.put("city_id", user.getCityId() );
			jsonObject.put("team_id", user.getTeamId() );
			jsonObject.put("birthdate", user.getBirthdayDate() );
			jsonObject.put("about", user.getAbout() );
			jsonObject.put( "email_text", user.getEmail() );
			jsonObject.put( "first_name", user.getFirstName() );
			jsonObject.put( "last_name", user.getLastName() );
			jsonObject.put( "height", user.getHeight() );

			// A negative gender leaves the key out.
			if( user.getGender() >= 0 )
				jsonObject.put( "gender", user.getGender() );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileExtended message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestUpdateProfileExtended", true);
								if( errorOccurred ) {
									// Returning here keeps event 39 below from also being posted.
									EventBus.getDefault().post( new SystemEvent( (short) 38 ) );
									return;
								}
							}

							EventBus.getDefault().post( new SystemEvent( (short) 39 ) );
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The response is only validated; no event is posted for success or failure.
	 */
	public void requestDeleteProfileImage( ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/DeleteProfileImage");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestDeleteProfileImage message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestDeleteProfileImage", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like requestDeleteProfileImage, this posts no event after validation.
	 */
	public void requestUpdateProfileName( final String name ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/UpdateProfileNickname");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("nick_name", name );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileName message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestUpdateProfileName", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the push, sound and vibrate preferences for the given notification type and forwards
	 * their combined code. Types without a case keep all three true and send 1.
	 */
	public void requestUpdateProfileSettings( int notificationType ) {
		int notificationSetting = 1;

		boolean pushEnabled = true;
		boolean soundEnabled = true;
		boolean vibrateEnabled = true;

		// Each case reads its own preference keys. All of them default to true, so unset
		// preferences send 1.
		switch( notificationType ) {
			case 2:
				pushEnabled = mPreferenceManager.getBoolean("notifications_messages", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_messages_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_messages_vibrate", true);
				break;
			case 9:
				pushEnabled = mPreferenceManager.getBoolean("notifications_message_requests", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_message_requests_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_message_requests_vibrate", true);
				break;
			case 3:
				pushEnabled = mPreferenceManager.getBoolean("notifications_comments", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_comments_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_comments_vibrate", true);
				break;
			case 4:
				pushEnabled = mPreferenceManager.getBoolean("notifications_followers", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_followers_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_followers_vibrate", true);
				break;
			case 8:
				pushEnabled = mPreferenceManager.getBoolean("notifications_share", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_share_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_share_vibrate", true);
				break;
			case 7:
				pushEnabled = mPreferenceManager.getBoolean("notifications_tag", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_tags_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_tags_vibrate", true);
				break;

			case 6:
				pushEnabled = mPreferenceManager.getBoolean("notifications_system", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_system_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_system_vibrate", true);
				break;
			case 11:
				pushEnabled = mPreferenceManager.getBoolean("notifications_groups", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_mgroups_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_groups_vibrate", true);
				break;
			case 14:
				pushEnabled = mPreferenceManager.getBoolean("notifications_events", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_events_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_events_vibrate", true);
				break;
			case 12:
				pushEnabled = mPreferenceManager.getBoolean("notifications_birthday", true);
				soundEnabled = mPreferenceManager.getBoolean("notifications_birthday_sound", true);
				vibrateEnabled = mPreferenceManager.getBoolean("notifications_birthday_vibrate", true);
				break;
		}

		// Encode the push/sound/vibrate combination as one setting value; other combinations stay 1
		if( pushEnabled && soundEnabled && vibrateEnabled )
			notificationSetting = 1;
		else if( pushEnabled && soundEnabled && !vibrateEnabled )
			notificationSetting = 2;
		else if( pushEnabled && !soundEnabled && vibrateEnabled )
			notificationSetting = 3;
		else if( pushEnabled && !soundEnabled && !vibrateEnabled )
			notificationSetting = 4;
		else if( !pushEnabled && !soundEnabled && !vibrateEnabled )
			notificationSetting = 5;

		// Example: push on, sound off and vibrate on sends 3. Push off with vibrate still on falls
		// through to 1.
		requestUpdateProfileSettings(notificationType, notificationSetting);
	}

	/**
	 * Sends one notification setting for a type and posts no event after validation.
	 */
	public void requestUpdateProfileSettings( final int notificationType, int notificationSetting ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/SetProfileSettings");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("type", notificationType );
			// Type 1 sends a boolean value, the others send the setting code
			if( notificationType == 1 ) {
				// Example: type 1 with setting 5 sends false, and with setting 1 sends true.
				jsonObject.put( "val", notificationSetting == 1 );
			} else
				jsonObject.put( "val", notificationSetting );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestUpdateProfileSettings message from server: " + jsonResponse);
								validateServerMessage(jsonResponse, "requestUpdateProfileSettings", true);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows without a feed classification. The null route leaves "feed_classification" out of
	 * the body.
	 */
	public void requestProfileFollow( final String uid, final int source ) {
		requestProfileFollow(uid, source, null);
	}

	/**
	 * On a true validation result, records change code 1 for uid. It then posts either the parsed
	 * profile (when source > 0) or SystemEvent 30 carrying uid, and sets "first_follow". A false
	 * result, or an exception while building the body, posts SystemEvent 31.
	 */
	public void requestProfileFollow( final String uid, final int source, String route ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/AddToFavorites");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("user_id_favorite", uid );
			jsonObject.put("source", source );
			jsonObject.put("feed_classification", route );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileFollow message from server: " + jsonResponse);

								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileFollow", true);
								if( errorOccurred ) {
									addProfileChange( uid, 1 );
									// Only a positive source parses "data". Zero or a negative
									// source posts event 30 with the uid instead, even when data
									// is present.
									if( source > 0 ) {
										try {
											if( jsonResponse.has( "data" ) && !jsonResponse.isNull("data") ) {
												JSONObject data = jsonResponse.getJSONObject("data");
												ProfileExtended profileExtended = gson.fromJson(data.toString(), ProfileExtended.class);
												EventBus.getDefault().post(profileExtended);
											}
										} catch( Exception e ) {
											e.printStackTrace();
										}
									} else
										EventBus.getDefault().post( new SystemEvent( (short) 30, uid )  );

									// Set on every true validation result, whichever event was
									// posted above.
									mPreferenceManager.setBoolean( "first_follow", true );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 31 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			// The failure event is posted here so subscribers get a result even when the request
			// is never queued.
			EventBus.getDefault().post( new SystemEvent( (short) 31 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 2, stores uid as the removed profile, then posts 32.
	 * Otherwise it posts 33, also when the body cannot be built.
	 */
	public void requestProfileUnFollow( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/RemoveFromFavorites");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("user_id_favorite", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUnFollow message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileUnFollow", true);
								if( errorOccurred ) {
									addProfileChange( uid, 2 );
									// These preferences are written before event 32 is posted, so
									// a subscriber that runs during the post can already read
									// them.
									mPreferenceManager.setBoolean( "profile_removed", true );
									mPreferenceManager.setString( "profile_removed_uid", uid );
									EventBus.getDefault().post( new SystemEvent( (short) 32 ) );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 33 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 33 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 3, posts 34 and stores uid as the removed profile.
	 * Otherwise it posts 35, also when the body cannot be built.
	 */
	public void requestProfileBlock( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/profiles/BlockUser");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileBlock message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileBlock", true);
								if( errorOccurred ) {
									addProfileChange( uid, 3 );
									// Event 34 is posted before the removed-profile preferences
									// below are written. A subscriber that runs during the post
									// still sees the earlier values.
									EventBus.getDefault().post( new SystemEvent( (short) 34 ) );
									mPreferenceManager.setBoolean( "profile_removed", true );
									mPreferenceManager.setString( "profile_removed_uid", uid );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 35 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 35 ) );
			e.printStackTrace();
		}
	}

	/**
	 * On true validation, records change code 4 and posts 36. Otherwise it posts 37. No
	 * preferences are written.
	 */
	public void requestProfileUnBlock( final String uid ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/UnBlockUser");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("public_user_id", uid );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUnBlock message from server: " + jsonResponse);

								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileUnBlock", true);
								if( errorOccurred ) {
									addProfileChange( uid, 4 );
									EventBus.getDefault().post( new SystemEvent( (short) 36 )  );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 37 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 37 )  );
			e.printStackTrace();
		}
	}

	/**
	 * Posts event 9 on true validation, and 10 on false or when the body cannot be built.
	 */
	public void requestProfileFreeze( String text, int reason ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/FreezeProfile");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// Null or empty text is sent as an empty string.
			jsonObject.put("text", TextUtils.isEmpty(text) ? "" : text);
			jsonObject.put("reason", reason);

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileFreeze message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileFreeze", true);
								if( errorOccurred ) {
									EventBus.getDefault().post( new SystemEvent( (short) 9 ) );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 10 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 10 ) );
			e.printStackTrace();
		}
	}

	/**
	 * Posts event 11 on true validation, and 12 on false or when the body cannot be built.
	 */
	public void requestProfileDelete( String text, int reason ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add("API/Profiles/DeleteAccount");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			jsonObject.put("token", mPreferenceManager.getString("session_token", "") );
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			jsonObject.put("text", TextUtils.isEmpty(text) ? "" : text);
			jsonObject.put("reason", reason);

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL(methodList), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileDelete message from server: " + jsonResponse);
								boolean errorOccurred = validateServerMessage(jsonResponse, "requestProfileDelete", true);
								if( errorOccurred ) {
									EventBus.getDefault().post( new SystemEvent( (short) 11 )  );
								} else
									EventBus.getDefault().post( new SystemEvent( (short) 12 )  );
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			EventBus.getDefault().post( new SystemEvent( (short) 12 )  );
			e.printStackTrace();
		}
	}

	/**
	 * Sends the given location. No event is posted, and the response is only logged.
	 */
	public void requestProfileUpdateLocation( Location location ) {
		try {
			List<String> methodList = new ArrayList<>();
			methodList.add( "API/MobileAPI/UpdateDeviceLocation2" );

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ts", System.currentTimeMillis());
			String token = mPreferenceManager.getString("session_token", "");
			jsonObject.put("userid", mPreferenceManager.getString("uid", "") );
			// With no session token the method returns before queueing anything. "userid" is
			// already set at this point, but the body is discarded.
			if( TextUtils.isEmpty( token ) )
				return;

			jsonObject.put("token", token );
			jsonObject.put("public_user_id", mPreferenceManager.getString("uid", "") );
			// A null location throws here. The outer catch swallows it, and no request is sent.
			jsonObject.put( "location_lat", location.getLatitude() );
			jsonObject.put( "location_long", location.getLongitude() );

			try {
				String appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jsonObject.put( "mobile_version", appVersion );
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			mRestDataManager.addRequestToQueue(
					new JsonObjectRequest(1, buildURL( methodList ), jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonResponse) {
							if (jsonResponse != null) {
								Log.i(TAG, "Received requestProfileUpdateLocation message from server: " + jsonResponse);
							}
						}
					}, errorListener), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
