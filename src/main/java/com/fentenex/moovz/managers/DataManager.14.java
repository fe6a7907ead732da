package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.ChatConversationItem;
import com.fentenex.moovz.model.GroupItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.Profiles;
import com.fentenex.moovz.model.SystemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies for the group conversation endpoints, queues them through
 * mRestDataManager and publishes parsed results on the default EventBus. Every body carries ts,
 * the stored session token and, when readable, mobile_version.
 */
public class DataManager
{
    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Static, so one context is shared by every instance. Each request reads the package version
     * through it, so it must be set before any request method runs.
     */
    private static Context mContext = null;
    
    private RestDataManager mRestDataManager = null;
    private PreferenceManager mPreferenceManager = null;

    
    /**
     * Searches the followers that can be invited to the group. It sends the current or last stored
     * location along with the group id.
     */
    public void requestGroupMemberListForInvite(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/SearchInInvitationsFollowersList");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        // With no current fix, the stored coordinates are sent as JSON strings instead of
	        // numbers, so the server can see either type in these fields.
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			// Nested so that a failure to read the version name only drops mobile_version. The
			// request is still built and queued.
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMemberListForInvite message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMemberListForInvite message from server: " + response);

						// Events are posted only when validation passes. A rejected response posts
						// nothing here, so subscribers get no completion signal.
						if(validateServerMessage(response, "requestGroupMemberListForInvite", true))
						{
							try 
							{
								// Without "data" nothing is posted, unlike the missing-profiles
								// case below, which still posts an empty result.
								if(response.has("data"))
								{
									JSONObject dataJson = response.getJSONObject("data");
									
									// getInt throws when either count is missing or not numeric.
									// The catch below swallows it and no Profiles event is posted.
									int totalPages = dataJson.getInt("total_pages");
									int totalResults = dataJson.getInt("total_results");

									// A missing or null profile list is reported as an empty
									// Profiles with the first flag set and zero pages and results.
									if(dataJson.has("profiles") && !dataJson.isNull("profiles"))
									{
										JSONArray profileListJa = dataJson.getJSONArray("profiles");
										Gson gson = new Gson();
										List<ProfileItem> profiles = new ArrayList<ProfileItem>();
										// Arrays.asList returns a fixed-size list backed by the
										// Gson array, so a subscriber that adds to or removes from
										// these profiles gets UnsupportedOperationException.
										ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, totalPages, totalResults, (short) 12));
									}
									else
									{
										EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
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
	 * Fetches the full member list of a group in one call and reports it as a single page.
	 */
	public void requestGroupMemberList(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupMembers");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMemberList message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMemberList message from server: " + response);

						// As in the invite search, a rejected response posts no event.
						if(validateServerMessage(response, "requestGroupMemberList", true))
						{
							try 
							{
								if(response.has("data") && !response.isNull("data"))
								{
									JSONArray profileListJa = response.getJSONArray("data");
									Gson gson = new Gson();
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

									profiles = Arrays.asList(historyItemList);
									
									// The whole member list arrives in one response, so it is
									// reported as a single page whose total equals its size. For
									// example, 7 profiles give 1 page and 7 results.
									EventBus.getDefault().post(new Profiles(profiles, false, false, 1, profiles.size(), (short) 12));
								}
								else
								{
									EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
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
	 * Creates a group with the given members and an accompanying post. The creation type is sent
	 * as given, with no checks.
	 */
	public void requestGroupCreate(final String name, final String description, HashSet<String> userList, final String postContent, final int creationType)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/CreateGroup");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("name", name);
			jobject.put("description", description);
			// The set becomes a JSON array in HashSet iteration order, which is unspecified. Being
			// a set, it never sends the same user id twice.
			jobject.put("users", new JSONArray(userList));
			jobject.put("post_description", postContent);
			jobject.put("creation_type", creationType);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupCreate message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupCreate message from server: " + response);

						if(validateServerMessage(response, "requestGroupCreate", true))
						{
							try 
							{
								// If "data" is absent nothing is posted. A null group and a
								// rejected response both post the failure code instead.
								if(response.has("data"))
								{
									JSONObject dataJson = response.getJSONObject("data");
									
									if(dataJson.has("group") && !dataJson.isNull("group"))
									{
										JSONObject group = dataJson.getJSONObject("group");

										Gson gson = new Gson();
										
										// The created group is posted as the GroupItem itself, so
										// subscribers match it by type rather than by an event
										// code.
										EventBus.getDefault().post(gson.fromJson(group.toString(), GroupItem.class));
									}
									else
									{
										// The same code is posted here and for a rejected response
										// below, so a subscriber cannot tell the two cases apart.
										EventBus.getDefault().post(new SystemEvent((short) 131));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 131));
						}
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
	 * Edits the group's name and description. delete_image asks the server to drop the current
	 * group picture.
	 */
	public void requestGroupEdit(final String name, final String description, final String groupId, boolean deleteGroupPicture)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/EditGroup");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("name", name);
			jobject.put("description", description);
			jobject.put("group_id", groupId);
			jobject.put("delete_image", deleteGroupPicture);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupEdit message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupEdit message from server: " + response);

						if(validateServerMessage(response, "requestGroupEdit", true))
						{
							try 
							{
								// getBoolean accepts a boolean or the strings "true" and "false".
								// Any other value throws, the catch swallows it, and neither event
								// is posted. A missing "data" posts the failure code.
								if(response.has("data") && response.getBoolean("data"))
								{
									EventBus.getDefault().post(new SystemEvent((short) 134));
								}
								else
								{
									EventBus.getDefault().post(new SystemEvent((short) 135));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 135));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void requestGroupDeleteMedia(final String groupId, String mediaId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/DeleteGroupMedia");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("media_id", mediaId);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupDeleteMedia message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupDeleteMedia message from server: " + response);

						// The validation result is ignored and no event is posted, so callers get
						// no signal on whether the media was removed.
						validateServerMessage(response, "requestGroupDeleteMedia", true);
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
	 * Invites the selected users to the group and posts one of two result codes.
	 */
	public void requestGroupSendInvite(final String groupId, HashSet<String> selectedUsers)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/SendGroupInvitations");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("users", new JSONArray(selectedUsers));
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupSendInvite message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupSendInvite message from server: " + response);

						if(validateServerMessage(response, "requestGroupSendInvite", true))
						{
							try 
							{
								// Same rule as in requestGroupEdit: a non-boolean "data" posts
								// nothing, a missing or false one posts the failure code.
								if(response.has("data") && response.getBoolean("data"))
								{
									EventBus.getDefault().post(new SystemEvent((short) 136));
								}
								else
								{
									EventBus.getDefault().post(new SystemEvent((short) 137));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 137));
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void requestGroupPostCreate(String groupId, String description)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/CreateGroupInvitationPost");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			jobject.put("description", description);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupPostCreate message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupPostCreate message from server: " + response);

						if(validateServerMessage(response, "requestGroupPostCreate", true))
						{
							// Success depends only on validation. The contents of "data" are never
							// read.
							EventBus.getDefault().post(new SystemEvent((short) 132));
						}
						else
						{
							EventBus.getDefault().post(new SystemEvent((short) 133));
						}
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
	 * Loads one group's details as a ChatConversationItem. On any failure it posts the same code
	 * used when group creation fails.
	 */
	public void requestGroupInfo(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupInfo");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupInfo message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupInfo message from server: " + response);

						if(validateServerMessage(response, "requestGroupInfo", true))
						{
							try
							{
								if(response.has("data"))
								{
									JSONObject group = response.getJSONObject("data");
									
									Gson gson = new Gson();
									
									EventBus.getDefault().post(gson.fromJson(group.toString(), ChatConversationItem.class));
									
									// This return keeps the fallback below from running after a
									// successful parse. Without it, every success would also post
									// the failure event.
									return;
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
						
						// Reached when validation fails, when "data" is absent, or when parsing
						// throws, for example because "data" is null or not an object. Each
						// non-null response therefore yields exactly one event.
						EventBus.getDefault().post(new SystemEvent((short) 131));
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
	 * Fetches members from the same endpoint as requestGroupMemberList and differs only in the
	 * counts it reports.
	 */
	public void requestGroupMembers(final String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupMembers");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupMembers message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupMembers message from server: " + response);

						if(validateServerMessage(response, "requestGroupMembers", true))
						{
							try 
							{
								if(response.has("data") && !response.isNull("data"))
								{
									JSONArray profileListJa = response.getJSONArray("data");
									Gson gson = new Gson();
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									ProfileItem[] historyItemList = gson.fromJson(profileListJa.toString(), ProfileItem[].class);

									profiles = Arrays.asList(historyItemList);
									
									// This uses the same endpoint as requestGroupMemberList, but
									// the event always reports one page and 50 results, whatever
									// the list size. A subscriber that needs the real count has to
									// take the list's size.
									EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 12));
								}
								else
								{
									EventBus.getDefault().post(new Profiles(new ArrayList<ProfileItem>(), true, false, 0, 0, (short) 12));
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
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
	 * Fetches current members and pending members of a group in one call.
	 */
	public void requestGroupParticipants(String groupId)
	{
		try
		{
			List<String> parameterList = new ArrayList<String>();
			
			parameterList.add("api/GroupConversations/GetGroupParticipants");
			
			JSONObject jobject = new JSONObject();

			jobject.put("ts", System.currentTimeMillis());
			jobject.put("token", mPreferenceManager.getString("session_token", ""));
			jobject.put("group_id", groupId);
			
			//gps_location
			JSONObject gpsLocationJSON = new JSONObject();
			
			Location latestLoc = getLocationManager().getLocation();
			
	        if(latestLoc != null)
	        {
				gpsLocationJSON.put("latitude", latestLoc.getLatitude());
				gpsLocationJSON.put("longitude", latestLoc.getLongitude());
	        }
	        else
	        {
	        	gpsLocationJSON.put("latitude", mPreferenceManager.getString("latitude", ""));
				gpsLocationJSON.put("longitude", mPreferenceManager.getString("longitude", ""));
	        }
	        
	        jobject.put("gps_location", gpsLocationJSON);

			try
			{
				jobject.put("mobile_version",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException | JSONException e)
			{
				e.printStackTrace();
			}

			Log.w(TAG, "Sending requestGroupParticipants message to server: " + jobject.toString());

			mRestDataManager.addRequestToQueue(new JsonObjectRequest(Request.Method.POST, buildURL(parameterList), jobject, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					if(response != null)
					{
						Log.i(TAG, "Received requestGroupParticipants message from server: " + response);

						if(validateServerMessage(response, "requestGroupParticipants", true))
						{
							try 
							{
								// Members and pendings go out as two separate Profiles events with
								// different codes, members first. Either list may be absent. If
								// both are absent, or "data" is missing or null, no event is
								// posted at all.
								if(response.has("data") && !response.isNull("data"))
								{
									JSONObject groupMembers = response.getJSONObject("data");
									Gson gson = new Gson();
									
									List<ProfileItem> profiles = new ArrayList<ProfileItem>();
									
									if(groupMembers.has("members") && !groupMembers.isNull("members"))
									{
										ProfileItem[] historyItemList = gson.fromJson(groupMembers.getJSONArray("members").toString(), ProfileItem[].class);
	
										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 13));
									}
									
									if(groupMembers.has("pendings") && !groupMembers.isNull("pendings"))
									{
										ProfileItem[] historyItemList = gson.fromJson(groupMembers.getJSONArray("pendings").toString(), ProfileItem[].class);
	
										profiles = Arrays.asList(historyItemList);
										
										EventBus.getDefault().post(new Profiles(profiles, false, false, 1, 50, (short) 14));
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}, errorListener), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
