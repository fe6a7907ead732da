package com.fentenex.moovz.managers;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.fentenex.core.managers.RestDataManager;
import com.fentenex.moovz.model.Comment;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.Like;
import com.fentenex.moovz.model.LikeList;
import com.fentenex.moovz.model.SystemEvent;
import com.fentenex.moovz.model.UrlMetaDataWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON POST bodies for the feed, quiz, group and like endpoints, queues them through
 * RestDataManager, and reports results on the default EventBus. Each body carries "ts", "token"
 * and, when available, "mobile_version".
 */
public class DataManager {

	/**
	 * Static, so the package name and version lookups in every request go through this one shared
	 * Context.
	 */
	private static Context mContext;
	private static final String TAG = DataManager.class.getSimpleName();
	private RestDataManager mRestDataManager;
	/**
	 * Shared preferences
	 */
	private PreferenceManager mPreferenceManager;


	/**
	 * Request user state in group
	 */
	public void requestGroupUserState(final String userId, final String groupId) {
		// Any exception while building or queueing the request ends in the outer catch, so nothing
		// is sent and no event is posted.
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/GroupConversations/GetGroupUserState");
			JSONObject jo = new JSONObject();
			// "ts" is the device clock in epoch milliseconds at the time the body is built, not
			// when the request is sent.
			jo.put("ts", System.currentTimeMillis());
			// With no stored session token an empty string is sent and the request still goes out.
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("user_id", userId);
			jo.put("group_id", groupId);
			try {
				// A missing version name only drops "mobile_version"; the inner catch keeps the
				// request going without it.
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			// Volley method 1 is POST, as in every request in this class.
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestGroupUserState message from server: " + response);
						try {
							if (validateServerMessage(response, "requestGroupUserState", true)) {
								// "data" must be present and not JSON null; if it is not an int,
								// getInt throws, the catch below takes it and event 150 is not
								// posted.
								if (response.has("data") && response.isNull("data") == false) {
									EventBus.getDefault().post(new SystemEvent((short) 150, response.getInt("data")));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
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
	 * Notify that user has clicked on thumbnail
	 *
	 * @param feedItem
	 * @param position
	 */
	public void requestDiscoverThumbnailClick(final FeedItem feedItem, final int position) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/ClickThumbnail");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			jo.put("feeditem_index", position);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Only logs the reply; there is no validation or event for thumbnail
						// clicks.
						Log.i(TAG, "Received requestDiscoverThumbnailClick message from server: " + response);
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request quiz vote
	 *
	 * @param feedItem
	 * @param chosenAnswer
	 */
	public void requestQuizVote(final FeedItem feedItem, final int chosenAnswer) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Quizzes/Vote");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			// "quiz_id" is sent only when the item carries quiz extra data; otherwise the vote
			// goes out with "feeditem_id" and "answer" alone.
			if (feedItem.getQuizXtraData() != null) {
				jo.put("quiz_id", feedItem.getQuizXtraData().getQuizId());
			}
			jo.put("answer", chosenAnswer);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Validation runs before logging, so a rejected response is not logged here at
					// all.
					if (response != null && validateServerMessage(response, "requestQuizVote", true)) {
						Log.i(TAG, "Received requestQuizVote message from server: " + response);
						try {
							if (response.has("data")) {
								JSONObject data = response.getJSONObject("data");
								// The same FeedItem passed in is updated in place and posted, so
								// subscribers receive the caller's object, not a copy.
								feedItem.getQuizXtraData().updateQuizParams(data, true);
								feedItem.setIsVisible(true);
								EventBus.getDefault().post(feedItem);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------- Create Post Requests ------------------------------------------------- //

	/**
	 * Report abuse on a user, or content or both
	 *
	 * @param userId
	 * @param feedItemId
	 * @param description
	 * @param freeTextType
	 * @param abuseType
	 */
	public void requestReportAbuse(final String userId, final String feedItemId, final String description, final int freeTextType, final int abuseType) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/core/ReportAbuse");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("reported_user_id", userId);
			jo.put("content_id", feedItemId);
			jo.put("desc", description);
			jo.put("abuse_type", abuseType);
			jo.put("content_type", freeTextType);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestFeedReportAbuse message from server: " + response);
						// The validation result is ignored; nothing is posted either way, so
						// callers get no completion event for a report.
						validateServerMessage(response, "requestReportAbuse", true);
					}
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send new feed post to server
	 *
	 * @param feedItem
	 */
	public void requestSendNewPost(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/CreateFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));

			jo.put("description", feedItem.getOriginalDescription());
			jo.put("country", feedItem.getCountryCode());
			jo.put("media_type", feedItem.getMediaType());
			if (feedItem.getSharedFeedItem() != null) {
				// The classification comes from the shared item, not this one, and is sent only
				// when a shared item is present.
				jo.put("feed_classification", feedItem.getSharedFeedItem().getClassification());
			}
			// For media type 1 no "url" key is sent; every other media type sends the item's URL.
			if (feedItem.getMediaType() != 1) {
				jo.put("url", feedItem.getUrl());
			}
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendNewPost message from server: " + response);
						if (validateServerMessage(response, "requestSendNewPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Event 50 carries the "data" object as a JSON string, or "" when
							// "data" is absent or is not an object.
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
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
	 * Share post
	 */
	public void requestSharePost(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			// Shares the create endpoint with requestSendNewPost; what sets a share apart is the
			// "feeditem_id" and the item's own classification sent below.
			urlFragment.add("API/Feed/CreateFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));

			jo.put("description", feedItem.getOriginalDescription());
			jo.put("country", feedItem.getCountryCode());
			jo.put("media_type", feedItem.getMediaType());
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestSendNewPost message from server: " + response);
						if (validateServerMessage(response, "requestSendNewPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Logs under the requestSendNewPost label and posts the same event 50,
							// so subscribers get one event whether a post was created or shared.
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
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
	 * Edit post feed
	 *
	 * @param feedItem
	 * @param removeMedia
	 */
	public void requestEditPost(final FeedItem feedItem, boolean removeMedia) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/EditFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("text", feedItem.getDescription());
			// The flag is sent as given; media type 1 again omits the "url" key.
			jo.put("remove_media", removeMedia);
			jo.put("media_type", feedItem.getMediaType());
			if (feedItem.getMediaType() != 1) {
				jo.put("url", feedItem.getUrl());
			}
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestEditPost message from server: " + response);
						if (validateServerMessage(response, "requestEditPost", true)) {
							JSONObject data = null;
							try {
								if (response.has("data")) {
									data = response.getJSONObject("data");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							EventBus.getDefault().post(new SystemEvent((short) 50, data != null ? data.toString() : ""));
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
	 * Extract metadata from URL
	 *
	 * @param url
	 */
	public void requestURLMetaData(final String url) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetUrlMetaData");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("url", url);
			// Always sends false, so the metadata is asked for without image sizes.
			jo.put("fetch_image_size", false);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestURLMetaData message from server: " + response);
						if (validateServerMessage(response, "requestURLMetaData", false)) {
							try {
								if (response.has("data")) {
									JSONObject data = response.getJSONObject("data");
									Gson gson = new Gson();
									// The "data" object is re-serialised to a string so Gson can
									// map it onto UrlMetaDataWrapper.
									UrlMetaDataWrapper urlMetaDataWrapper = gson.fromJson(data.toString(), UrlMetaDataWrapper.class);
									EventBus.getDefault().post(urlMetaDataWrapper);
									// Returning here keeps the failure event 161 below from
									// following a successful metadata post.
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Reached on every path except a parsed "data" object: a null response, a
					// failed validation, no "data" key or a Gson error all end here with event
					// 161.
					EventBus.getDefault().post(new SystemEvent((short) 161));
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building or queueing the request also posts event 161, so a caller
			// waiting for metadata hears back even when nothing was sent.
			EventBus.getDefault().post(new SystemEvent((short) 161));
		}
	}

	// ------------------------------------------------- Like & Comment ------------------------------------------------- //

	/**
	 * Request like on this feed item
	 */
	public void requestLike(final FeedItem feedItem) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/LoveFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("feed_classification", feedItem.getClassification());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestLike message from server: " + response);
						if (validateServerMessage(response, "requestLike", true)) {
							// The analytics event is sent only after the server accepts the like;
							// nothing is posted to the EventBus for feed item likes.
							facebookAnalyticsSendEvent("Feed-Like");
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
	 * Request like on this comment
	 *
	 * @param comment
	 */
	public void requestLike(final Comment comment, final String parentId, String classification) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/LoveComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("comment_id", comment.getPublicId());
			jo.put("feed_classification", classification);
			jo.put("parent_comment_id", parentId);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestLike message from server: " + response);
						// Success posts event 73 with the comment's public id and returns; a null
						// response or a failed validation falls through to event 74.
						if (validateServerMessage(response, "requestLickComment", true)) {
							facebookAnalyticsSendEvent("Comment-Like");
							EventBus.getDefault().post(new SystemEvent((short) 73, comment.getPublicId()));
							return;
						}
					}
					EventBus.getDefault().post(new SystemEvent((short) 74));
				}
			}, errorListener);
			mRestDataManager.addRequestToQueue(request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create comment|reply request
	 */
	public void requestComment(final FeedItem feedItem, final Comment comment, boolean reply) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/feed/CreateComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("feeditem_id", feedItem.getId());
			jo.put("description", comment.getDescription());
			jo.put("is_reply", reply);
			jo.put("feed_classification", feedItem.getClassification());
			// The parent id is sent for replies and top-level comments alike; "is_reply" is what
			// tells them apart.
			jo.put("parent_comment_id", comment.getParentId());
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						Log.i(TAG, "Received requestComment message from server: " + response);
						if (validateServerMessage(response, "requestComment", true)) {
							try {
								// The server returns the new comment's id in "msg"; if that key is
								// missing, the comment is still posted with whatever id it held
								// before.
								comment.setPublicId(response.getString("msg"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							EventBus.getDefault().post(comment);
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
	 * Request licks list
	 *
	 * @param id
	 * @param pageNumber
	 * @param pageSize
	 */
	public void requestLicksList(final String id, final int pageNumber, final int pageSize) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetLicksOfFeedItem");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("id", id);
			jo.put("page_number", pageNumber);
			jo.put("page_size", pageSize);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			Log.w(TAG, "sending requestLicksList");
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								Log.i(TAG, "Received requestLicksList message from server: " + response);
								if (validateServerMessage(response, "requestLicksList", true)) {
									try {
										if (response.has("data")) {
											// "data" must be a JSON array here; an object or null
											// throws and is swallowed by the catch below.
											JSONArray licks = response.getJSONArray("data");
											Gson gson = new Gson();
											// Arrays.asList gives a fixed-size list backed by the
											// parsed array, so LikeList receivers cannot add or
											// remove entries. An empty "data" array yields an
											// empty LikeList; a missing "data" key posts nothing.
											List<Like> likes = Arrays.asList(gson.fromJson(licks.toString(), Like[].class));
											EventBus.getDefault().post(new LikeList(likes));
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
	 * Request comment licks list
	 *
	 * @param id
	 * @param page_number
	 * @param page_size
	 */
	public void requestCommentLicksList(final String id, final int page_number, final int page_size) {
		try {
			List<String> urlFragment = new ArrayList<>();
			urlFragment.add("API/Feed/GetLicksOfComment");
			JSONObject jo = new JSONObject();
			jo.put("ts", System.currentTimeMillis());
			jo.put("token", mPreferenceManager.getString("session_token", ""));
			jo.put("id", id);
			jo.put("page_number", page_number);
			jo.put("page_size", page_size);
			try {
				String mobileVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				jo.put("mobile_version", mobileVersion);
			} catch (PackageManager.NameNotFoundException | JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest request = new JsonObjectRequest(1, buildURL(urlFragment), jo, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Logs and validates under the requestLicksList label, the same as the
						// feed item version.
						Log.i(TAG, "Received requestLicksList message from server: " + response);
						if (validateServerMessage(response, "requestLicksList", true)) {
							try {
								if (response.has("data")) {
									JSONArray licks = response.getJSONArray("data");
									Gson gson = new Gson();
									List<Like> likes = Arrays.asList(gson.fromJson(licks.toString(), Like[].class));
									// Posts the same LikeList event type as requestLicksList, so a
									// subscriber cannot tell comment likes from feed item likes by
									// the event alone.
									EventBus.getDefault().post(new LikeList(likes));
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
