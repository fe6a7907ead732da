package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.GroupSuggestion;
import com.fentenex.moovz.model.MomentItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.model.SearchResults;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.TagRemove;
import com.fentenex.moovz.model.UploadMetadata;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests to the server and reports every result by posting objects or
 * SystemEvent codes on the default EventBus. Each method returns before any response arrives, and
 * most exceptions are printed and swallowed rather than thrown to the caller.
 */
public class DataManager {
    private static Context mContext;
    private static final String TAG = DataManager.class.getSimpleName();
    private PreferenceManager mPreferenceManager;
    private RestDataManager mRestDataManager;
    /**
     * Defaults to 1 MiB (1,048,576 bytes). requestUploadBegin replaces it with chunk_size_kb *
     * 1024, e.g. 512 gives 524,288. The new value stays on this instance for the uploads that
     * follow.
     */
    private int maxBufferSize = 1 * 1024 * 1024;

	public void requestRemoveMyTag(String contentId, final int position, final int contentType) {

		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("API/Core/RemoveUserTag");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			// With no stored session, an empty token is sent and the request still goes out.
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("content_id", contentId);
			paramsJsonObject.put("content_type", contentType);

			try {
				// If the version lookup fails, mobile_version is left out and the request is still
				// sent.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// method 1 = POST
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestHashtagDetails message from server: " + response);

							if (validateServerMessage(response, "requestHashtagDetails", true)) {

								try {
									if (response.has("data") && !response.isNull("data")) {
										// contentType and position are the caller's values
										// captured at request time, returned with the server's
										// data so the receiver can locate the item.
										EventBus.getDefault().post(new TagRemove(contentType, position,
											response.getString("data")));
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchProfiles(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchProfiles");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				// Without a current fix, the stored coordinates are sent as strings, and as empty
				// strings if none were stored. The server can therefore receive numbers or strings
				// under the same keys.
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchProfiles message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchProfiles message from server: " + response);

							if (validateServerMessage(response, "requestSearchProfiles", true)) {

								try {
									// Here a JSON null data is skipped. The moments and groups
									// searches only check has("data"), so for them a null data
									// makes getJSONArray throw, which is caught, and no
									// SearchResults is posted.
									if (response.has("data") && !response.isNull("data")) {

										JSONArray mArray = response.getJSONArray("data");
										List<ProfileItem> mComments = new ArrayList<ProfileItem>();
										Gson gson = new Gson();
										// Arrays.asList returns a fixed-size list backed by the
										// parsed array, replacing the empty ArrayList above.
										// Receivers of SearchResults cannot add to it or remove
										// from it.
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											ProfileItem[].class));

										SearchResults searchResults = new SearchResults();
										searchResults.addProfiles(mComments);
										// pageNum is the value captured when the request was made,
										// so subscribers can tell which page a result belongs to.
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

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchMoments(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchMoments");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchMoments message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchMoments message from server: " + response);

							if (validateServerMessage(response, "requestSearchMoments", true)) {

								try {
									if (response.has("data")) {
										JSONArray mArray = response.getJSONArray("data");
										List<MomentItem> mComments = new ArrayList<MomentItem>();
										Gson gson = new Gson();
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											MomentItem[].class));
										SearchResults searchResults = new SearchResults();
										searchResults.addMoments(mComments);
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

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestSearchGroups(String searchKeywords, final int pageNum) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Search/SearchGroups");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("search_text", searchKeywords);
			paramsJsonObject.put("page_number", pageNum);

			JSONObject gpsLocationObject = new JSONObject();
			Location mCurrentLocation = getLocationManager().getLocation();
			if (mCurrentLocation != null) {
				gpsLocationObject.put("latitude", mCurrentLocation.getLatitude());
				gpsLocationObject.put("longitude", mCurrentLocation.getLongitude());

			} else {
				gpsLocationObject.put("latitude", (mPreferenceManager.getString("latitude", "")));
				gpsLocationObject.put("longitude", (mPreferenceManager.getString("longitude", "")));
			}
			paramsJsonObject.put("gps_location", gpsLocationObject);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestSearchGroups message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestSearchGroups message from server: " + response);

							if (validateServerMessage(response, "requestSearchGroups", true)) {

								try {
									if (response.has("data")) {
										JSONArray mArray = response.getJSONArray("data");
										List<GroupSuggestion> mComments = new ArrayList<GroupSuggestion>();
										Gson gson = new Gson();
										mComments = Arrays.asList(gson.fromJson(mArray.toString(),
											GroupSuggestion[].class));
										SearchResults searchResults = new SearchResults();
										searchResults.addGroups(mComments);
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

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestUploadMetadata(final short mediaUploadType) {
		try {
			List<String> urlParams = new ArrayList<String>();
			urlParams.add("api/Upload/GetUploadMetadata");

			JSONObject paramsJsonObject = new JSONObject();
			paramsJsonObject.put("ts", System.currentTimeMillis());
			paramsJsonObject.put("token", mPreferenceManager.getString("session_token", ""));
			paramsJsonObject.put("type", mediaUploadType);

			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				paramsJsonObject.put("mobile_version", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}

			// the session token is kept out of the log
			JSONObject loggedParams = new JSONObject(paramsJsonObject.toString());
			loggedParams.remove("token");
			Log.w(TAG, "Sending requestUploadMetadata message to server: " + loggedParams.toString());
			JsonObjectRequest serverRequest = new JsonObjectRequest(1, buildURL(urlParams),
				paramsJsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response != null) {
							Log.i(TAG, "Received requestUploadMetadata message from server: " + response);

							if (validateServerMessage(response, "requestUploadMetadata", true)) {

								try {
									if (response.has("data")) {
										JSONObject dataObject = response.getJSONObject("data");
										Gson gson = new Gson();
										UploadMetadata uploadMetadataResult = gson.fromJson(dataObject.toString(), UploadMetadata.class);
										EventBus.getDefault().post(uploadMetadataResult);
										return;
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, errorListener);

			mRestDataManager.addRequestToQueue(serverRequest, false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This post runs on every call, right after the request is only queued or after building
		// it failed. So event 191 never depends on the server's answer: the return inside
		// onResponse leaves only the listener, not this method.
		EventBus.getDefault().post(new SystemEvent((short) 191));
	}

	public void requestUploadBegin() {
		OkHttpClient client = mRestDataManager.getOKHttpClient();
		Callback mRequestAccountDataResult = new Callback() {

			@Override
			public void onResponse(com.squareup.okhttp.Response response) throws IOException {

				try {
					// isSuccessful already accepts any 2xx. The extra check means only 200 counts,
					// and any other 2xx code is reported as 53.
					if (response.isSuccessful() && response.code() == 200) {
						JSONObject json = new JSONObject(response.body().string());
						Log.w(TAG, "Received requestUploadBegin message from server, file_id=" + json.getJSONObject("data").getString("file_id"));

						// A response without data is reported as 53, the same as an HTTP or parse
						// failure.
						if (json.has("data")) {
							JSONObject dataObject = json.getJSONObject("data");

							// A missing or JSON-null chunk_size_kb keeps the previous buffer size
							// rather than resetting it to the default.
							if (dataObject.has("chunk_size_kb") && !dataObject.isNull("chunk_size_kb")) {
								maxBufferSize = dataObject.getInt("chunk_size_kb") * 1024;
							}

							EventBus.getDefault().post(new SystemEvent((short) 52, dataObject.getString("file_id")));

						} else {
							EventBus.getDefault().post(new SystemEvent((short) 53));
						}

					} else {
						EventBus.getDefault().post(new SystemEvent((short) 53));
					}
				} catch (JSONException e) {
					EventBus.getDefault().post(new SystemEvent((short) 53));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				// Network failures and bad responses both end in 53, so subscribers cannot tell
				// them apart.
				EventBus.getDefault().post(new SystemEvent((short) 53));
			}
		};

		List<String> urlParams = new ArrayList<String>();
		urlParams.add("Upload/UploadChunkHandler.ashx");

		String versionName = "";
		// Unlike the JSON requests, a failed lookup here still sends mobile_version, as an empty
		// string.
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RequestBody formBody = new FormEncodingBuilder()
			.add("op", "BeginFileUpload")
			.add("token", mPreferenceManager.getString("session_token", ""))
			.add("mobile_version", versionName)
			.build();

		Request requestStartUpload = new Request.Builder()
			.url(buildUploadURL(urlParams))
			.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
			.addHeader("HTTP_ACCEPT", "application/json")
			.post(formBody)
			.build();

		client.newCall(requestStartUpload).enqueue(mRequestAccountDataResult);
	}

	/**
	 * Short form for uploads that are not comments. Feed item, parent comment and classification
	 * go out as empty fields, and is_reply as "false".
	 */
	public void requestUploadEnd(File filePath, String text, String randomId, String mediaType, String relation,
		String friendsListCSV, String groupId, File tempFile, boolean isTempFile) {
		requestUploadEnd(filePath, text, randomId, mediaType, relation, friendsListCSV, null, null, null, groupId, tempFile, isTempFile, false);
	}

	/**
	 * is_reply is driven by isGroupComment, and is_compressed by isTempFile.
	 */
	public void requestUploadEnd(File filePath, String text, String randomId, String mediaType, String relation,
		String friendsListCSV, String feeditemId, String parentCommentUid, String classification, String groupId, File tempFile, boolean isTempFile, boolean isGroupComment) {
		OkHttpClient client = mRestDataManager.getOKHttpClient();
		// setReadTimeout changes the client object itself, so the 60 s read timeout stays for
		// every later call made through this same client, not only this one.
		client.setReadTimeout(60, TimeUnit.SECONDS);
		Callback mCallbackEndUpload = new Callback() {

			@Override
			public void onResponse(com.squareup.okhttp.Response response) throws IOException {
				Log.w(TAG, "onResponse = " + response);
				try {
					if (response.isSuccessful() && response.code() == 200) {
						JSONObject json = new JSONObject(response.body().string());
						if (validateServerMessage(json, "requestUploadEnd", false)) {
							if (json.has("data")) {
								JSONArray dataArray = json.getJSONArray("data");

								// relation must be non-null here, since equals is called on it.
								// Any relation not listed below falls to the last branch, which
								// expects an object with id and message_id at index 0.
								if (relation.equals("post")) {
									// For "post" the feed item must be at index 1 of data. A
									// shorter array makes get(1) throw JSONException, which is
									// caught below and posts 57.
									FeedItem feedItem = new Gson().fromJson(dataArray.get(1).toString(), FeedItem.class);
									EventBus.getDefault().post(feedItem);
									EventBus.getDefault().post(new SystemEvent((short) 56, dataArray.length() >= 2 ? dataArray.get(1).toString() : null));

								} else if (relation.equals("profile-gallery") || relation.equals("profile-image")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, (String) dataArray.get(0)));

								} else if (relation.equals("chat") || relation.equals("group-chat")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, mediaType + "," + dataArray.getJSONObject(0).getString("id")));

								} else if (relation.equals("group-image")) {
									EventBus.getDefault().post(new SystemEvent((short) 56));

								} else if (relation.equals("comment")) {
									EventBus.getDefault().post(new SystemEvent((short) 56, dataArray.get(0).toString()));

								} else {
									JSONObject innerData = (JSONObject) dataArray.get(0);
									Log.w(TAG, "innerData = " + innerData);

									// Both id and message_id must be present and non-null.
									// Otherwise nothing is posted for this upload, neither 56 nor
									// 57.
									if (innerData != null && !innerData.isNull("id") && !innerData.isNull("message_id")) {
										String id = innerData.getString("id");
										String messageId = innerData.getString("message_id");
										EventBus.getDefault().post(new SystemEvent((short) 56, id + "," + messageId));
										facebookAnalyticsSendEvent("ImageUpload");
									}
								}
							}
						} else {
							Log.w(TAG, "json = " + json);
							EventBus.getDefault().post(new SystemEvent((short) 57));
						}
					} else {
						EventBus.getDefault().post(new SystemEvent((short) 57));
					}
				} catch (JsonSyntaxException e) {
					EventBus.getDefault().post(new SystemEvent((short) 57));
					e.printStackTrace();
				} catch (JSONException e) {
					EventBus.getDefault().post(new SystemEvent((short) 57));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				Log.w(TAG, "onFailure = " + e);
				// Network failure, non-200 status, failed validation and parse errors all end in
				// 57.
				EventBus.getDefault().post(new SystemEvent((short) 57));
			}
		};

		List<String> urlParams = new ArrayList<String>();
		urlParams.add("Upload/UploadChunkHandler.ashx");

		String versionName = "";
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// file_ext is taken from filePath, not from tempFile, even though tempFile is the file
		// whose bytes are sent. Null optional strings become empty fields, so every field is
		// always present.
		MultipartBuilder builder = new MultipartBuilder()
			.type(MultipartBuilder.FORM)
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"op\""),
				RequestBody.create(null, "EndFileUpload"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"token\""),
				RequestBody.create(null, mPreferenceManager.getString("session_token", "")))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"file_id\""),
				RequestBody.create(null, randomId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"checksum\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"file_ext\""),
				RequestBody.create(null, MimeTypeMap.getFileExtensionFromUrl(filePath.getPath())))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"media-type\""),
				RequestBody.create(null, mediaType))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"rel\""),
				RequestBody.create(null, relation))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"text\""),
				RequestBody.create(null, text == null ? "" : text))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"country\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"cityID\""),
				RequestBody.create(null, ""))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"siteID\""),
				RequestBody.create(null, String.valueOf(1)))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"to_public_user_id\""),
				RequestBody.create(null, friendsListCSV == null ? "" : friendsListCSV))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"group_id\""),
				RequestBody.create(null, groupId == null ? "" : groupId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"feeditem_id\""),
				RequestBody.create(null, feeditemId == null ? "" : feeditemId))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"parent_comment_id\""),
				RequestBody.create(null, parentCommentUid == null ? "" : parentCommentUid))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"feed_classification\""),
				RequestBody.create(null, classification == null ? "" : classification))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"is_reply\""),
				RequestBody.create(null, isGroupComment ? "true" : "false"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"is_compressed\""),
				RequestBody.create(null, !isTempFile ? "false" : "true"))
			.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"mobile_version\""),
				RequestBody.create(null, versionName));

		// The file part is attached only when tempFile exists and is a regular file. Otherwise
		// EndFileUpload is sent with no uploadedfile part at all. The file is always named
		// file.png, whatever its type.
		if (tempFile != null && tempFile.isFile()) {
			builder.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"uploadedfile\";filename=\"file.png\""), RequestBody.create(null, tempFile)
			).build();
		}

		RequestBody multipartBody = builder.build();

		Request request = new Request.Builder()
			.url(buildUploadURL(urlParams))
			.header("Content-Type", "multipart/form-data;boundary=*****")
			.addHeader("Connection", "Keep-Alive")
			.addHeader("HTTP_ACCEPT", "application/json")
			.post(multipartBody)
			.build();

		client.newCall(request).enqueue(mCallbackEndUpload);
	}
}
