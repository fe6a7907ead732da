/*
 * Turns Firebase data pushes into system notifications or in-app local broadcasts.
 * onMessageReceived hands each message to createNotification, which drops payloads without a
 * "type" or aimed at another device id and applies any badge count. It then picks a branch by the
 * type string. Each branch checks its preference switch, builds title, text, icons and sound,
 * often downloading an image through getBitmapFromURL. It also fills a MainActivity intent with
 * extras for the target screen. sendNotificationOrIntent then either broadcasts that intent to the
 * running app through LocalBroadcastManager or posts the notification. mPreferenceManager is
 * assigned in createNotification before any helper reads it, and the builders are rebuilt for each
 * message.
 */
package com.fentenex.moovz.services;

import air.com.interactech.moovz.R;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelUuid;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.managers.PreferenceManager;
import com.fentenex.core.model.GCMNotificationItem;
import com.fentenex.core.model.UserLink;
import com.fentenex.core.utility.TimeFormats;
import com.fentenex.moovz.managers.GeneralManager;
import com.fentenex.moovz.moovz.MainActivity;
import com.fentenex.moovz.moovz.ProfileSettingsNotificationActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The service communicates between createNotification and its helpers through the builder fields
 * and mPreferenceManager rather than through return values.
 */
public class FcmService extends FirebaseMessagingService {

	private static final String TAG = FcmService.class.getSimpleName();
	/**
	 * Channel ids passed to NotificationCompat.Builder: the default channel backs most categories,
	 * while the silent one backs story likes and profile traces, whose builders also clear sound
	 * and vibration.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "Fentenex";
	public static final String NOTIFICATION_CHANNEL_UPLOAD_ID = "Fentenex_upload";
	public static final String NOTIFICATION_CHANNEL_SILENT_ID = "Fentenex_silent";
	/**
	 * Fixed notification ids. Posting again under the same id replaces the earlier notification,
	 * so follows, shares, announcements and profile views each keep a single entry. STORY_VIEW and
	 * UPCOMMING_EVENT are only fallbacks, kept when the payload's UUID fails to parse.
	 */
	public static final int NOTIFICATION_CHAT_ID = 576;
	public static final int NOTIFICATION_COMMENT_ID = 577;
	public static final int NOTIFICATION_FOLLOW_ID = 578;
	public static final int NOTIFICATION_SHARE_ID = 580;
	public static final int NOTIFICATION_ANNOUNCMENT_ID = 579;
	public static final int NOTIFICATION_BIRTHDAY_ID = 581;
	public static final int NOTIFICATION_PROFILE_VIEW_ID = 582;
	public static final int NOTIFICATION_STORY_VIEW_ID = 583;
	public static final int NOTIFICATION_UPCOMMING_EVENT_ID = 584;
	public static final int NOTIFICATION_MEDIA_ID = 585;

	/**
	 * Mention markup inside alert text. PATTERN_START and PATTERN_END enclose one mention whose
	 * fields are split on SEPERATOR, and convertToReadable replaces each enclosed span with a
	 * nickname.
	 */
	public static final String SEPERATOR = "\u2063";
	public static final String PATTERN_END = "\u2034";
	public static final String PATTERN_START = "\u2037";

	/**
	 * Stored under the "Type" intent extra so receivers know which extras to read;
	 * sendNotificationOrIntent also reads it to handle TYPE_SYSTEM_ANNOUNCMENT differently.
	 */
	public static final int TYPE_CHAT_MESSAGE = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_FOLLOWING_YOU = 3;
	public static final int TYPE_TAGGED_YOU = 4;
	public static final int TYPE_SYSTEM_ANNOUNCMENT = 5;
	public static final int TYPE_SHARE = 6;
	public static final int TYPE_GROUP_EVENT = 7;
	public static final int TYPE_BIRTHDAY = 8;
	public static final int TYPE_PROFILE_TRACK = 9;
	public static final int TYPE_STORY_LIKES = 10;
	public static final int TYPE_UPLOAD_ERROR = 11;
	public static final int TYPE_UPCOMMING_EVENTS= 12;
	public static final int TYPE_LIVE_STREAM = 13;

	/**
	 * Chooses the placeholder that getBitmapFromURL returns when a download fails: DEFAULT_POST
	 * gives the post placeholder, and any other value gives the profile one.
	 */
	public static final int DEFAULT_PROFILE = 1;
	public static final int DEFAULT_POST = 2;


	/**
	 * Fetched only on the background path, just before a notification is posted.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Recreated in createNotification once the payload passes its filters, so settings from an
	 * earlier push never carry into the next one.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Builder on the silent channel, created only inside the story_likes and traces branches.
	 */
	private NotificationCompat.Builder mBuilderSilent;
	/**
	 * Assigned in createNotification before any helper runs. sendNotificationOrIntent and
	 * updateLauncherBadge dereference it, so they must only be called after that assignment.
	 */
	private PreferenceManager mPreferenceManager;

	/**
	 * Entry point for each incoming message; all filtering, badge updates and display decisions
	 * happen in createNotification.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {

		Log.i(TAG, "Received Push Notification " + message.toString());
		createNotification(message);
	}

	/**
	 * Called when the registration token changes; the new token goes to
	 * GeneralManager.requestUpdateGCMKey so the registered key stays current.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token");

		GeneralManager.getInstance(this).requestUpdateGCMKey(token);
	}

	/**
	 * Only logs; nothing here fetches the dropped messages again.
	 */
	@Override
	public void onDeletedMessages() {
		Log.w(TAG, "Push Send deleted: ");
	}

	@Override
	public void onMessageSent(String msgId) {
		Log.w(TAG, "Push message Sent " + msgId);
	}


	/**
	 * Validates the data payload, then dispatches on its "type" value to one branch per category.
	 * Each branch returns early when its preference switch is off, fills the builder, loads the
	 * MainActivity intent with extras and hands both to sendNotificationOrIntent. Values are read
	 * from the data map as Strings; fields passed to Integer.parseInt must hold digits, since it
	 * throws otherwise.
	 */
	private void createNotification(RemoteMessage message) {

			message.getFrom();

			Map extras = message.getData();

			// A payload without "type" cannot be routed, so nothing is shown and no badge is
			// touched.
			if (extras == null || !extras.containsKey("type")){
				Log.w(TAG, "Push extras is invalid - not showing notification");
				return;
			}

			mPreferenceManager = PreferenceManager.getInstance(this);

			// Runs only when the push names a target device. The push is dropped unless device_id
			// equals the stored "uuid" ignoring case, e.g. "AB12" matches "ab12". Pushes without
			// device_id skip this check.
			if (extras.containsKey("device_id")) {
				String deviceId = (String) extras.get("device_id");
				String currentDeviceId = mPreferenceManager.getString("uuid","");

				if (!deviceId.equalsIgnoreCase(currentDeviceId)) {
					Log.w(TAG, "Received a push for wrong device id, my device_id = " + currentDeviceId + " (not showing) received_device_id = " + deviceId);
					return;
				}
			}

			mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

			// intent opens MainActivity and carries the payload extras. intentSettings opens the
			// notification settings screen and becomes the Settings action in each branch that
			// shows something.
			Intent intent = new Intent(this, MainActivity.class);
			Intent intentSettings = new Intent(this, ProfileSettingsNotificationActivity.class);
			intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String type = (String) extras.get("type");

			// silent notification
			boolean isSilentPush = Boolean.parseBoolean((String) extras.get("silent_push"));

			// Applied before any category preference check, so the launcher badge follows the
			// server count even when that category is muted.
			if(extras.containsKey("badge")){
				updateLauncherBadge(Integer.parseInt((String) extras.get("badge")));
			}

			// Group events keep one notification per group. The id is the hash of the group_id
			// UUID, so a new event for the same group replaces the old one, and an unparsable
			// group_id leaves the id at 0.
			if (type.equals("group_event")) {

				if(!mPreferenceManager.getBoolean("notifications_groups", true))
					return;

				Bitmap bitmap = null;

				// A fresh random request code in 0..99998 with FLAG_CANCEL_CURRENT gives the
				// Settings action its own PendingIntent instead of reusing one from an earlier
				// notification.
				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = 0;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("group_id")).hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String subType = (String)extras.get("sub_type");
				String groupName = (String)extras.get("group_name");
				String nickname = (String)extras.get("sender_nickname");
				String alert = (String) extras.get("alert");

				// Mention markup is removed before the text is shown or passed on; a null alert
				// becomes "".
				String readableAlert = convertToReadable(alert);

				// The avatar URL is the stored "s3_user_url" prefix + from_id + "/profile/" + pic
				// + "_r120.png". For example, prefix P, from_id u1 and pic p9 give P +
				// "u1/profile/p9_r120.png". Both ids must be non-empty.
				if (!TextUtils.isEmpty((String) extras.get("from_id")) && !TextUtils.isEmpty((String) extras.get("pic"))) {
					String userImageUrl = mPreferenceManager.getString("s3_user_url", "") + (String) extras.get("from_id") + "/profile/" + (String) extras.get("pic") + "_r120.png";
					bitmap = getBitmapFromURL(userImageUrl, DEFAULT_PROFILE);
				}

				mBuilder.setSmallIcon(R.drawable.ic_notifications)
						.setLargeIcon(bitmap)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				// sub_type chooses the wording. A null sub_type throws NullPointerException from
				// the String switch, and an unknown value leaves title and text unset on the fresh
				// builder.
				switch (subType) {
					case "join":
						mBuilder.setContentTitle(nickname)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.username_asked_to_join), nickname,groupName)))
								.setContentText(String.format(getString(R.string.username_asked_to_join), nickname,groupName));
						break;
					case "invite":
						mBuilder.setContentTitle(nickname)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.sent_you_invitation_to_join), groupName)))
								.setContentText(String.format(getString(R.string.sent_you_invitation_to_join), groupName));
						break;
					case "kicked":
						mBuilder.setContentTitle((String)extras.get("aTitle"))
								.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.the_admin_removed_you_name), groupName)))
								.setContentText(String.format(getString(R.string.the_admin_removed_you_name), groupName));
						break;
					case "msg":
						mBuilder.setContentTitle(groupName)
								.setStyle(new NotificationCompat.BigTextStyle().bigText(readableAlert))
								.setContentText(readableAlert);
						break;
					case "joined":
					case "added":
						mBuilder.setContentTitle((String)extras.get("aTitle"))
								.setStyle(new NotificationCompat.BigTextStyle().bigText(readableAlert))
								.setContentText(readableAlert);
						break;

					case "accepted":
						mBuilder.setContentTitle((String)extras.get("aTitle"))
								.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.username_accepted_your_requests_to_join), nickname, groupName)))
								.setContentText(String.format(getString(R.string.username_accepted_your_requests_to_join), nickname, groupName));
						break;
					case "closed":
						mBuilder.setContentTitle((String)extras.get("aTitle"))
								.setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.the_admin_closed_the_name), groupName)))
								.setContentText(String.format(getString(R.string.the_admin_closed_the_name), groupName));
						break;
					default:
						break;
				}

				// Each category reads its own sound and vibrate switches. The vibration pattern
				// waits 500 ms, then alternates 500 ms on and 500 ms off.
				if (mPreferenceManager.getBoolean("notifications_mgroups_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_groups_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", TYPE_GROUP_EVENT);
				intent.putExtra("SubType", 	subType);
				intent.putExtra("GroupId", 		(String) extras.get("group_id"));
				intent.putExtra("GroupImage", 	(String) extras.get("group_image"));
				intent.putExtra("GroupName", 		groupName);
				intent.putExtra("GroupMessageText", 	readableAlert);
				intent.putExtra("GroupMessageTitle", 	(String) extras.get("aTitle"));
				intent.putExtra("GroupMessageFromId", 	(String) extras.get("from_id"));
				intent.putExtra("GroupMessageFromImage", (String) extras.get("pic"));
				intent.putExtra("GroupMessageFromName", 	nickname);
				intent.putExtra("GroupMessageId", 	(String) extras.get("msg_id"));
				intent.putExtra("GroupMessageType", 	(String) extras.get("msg_type"));
				intent.putExtra("GroupMessageBody", 	(String) extras.get("msg_body"));
				// conv_counter and group_conv_counter must be present and numeric for
				// Integer.parseInt; they go out as ChatBadgeValue and GroupChatBadgeValue.
				intent.putExtra("ChatBadgeValue", 	Integer.parseInt((String) extras.get("conv_counter")));
				intent.putExtra("GroupChatBadgeValue", 	Integer.parseInt((String) extras.get("group_conv_counter")));

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			} else if (type.equals("ms")) {

				if(!mPreferenceManager.getBoolean("notifications_messages", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = 0;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("from_id")).hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String alert = (String) extras.get("alert");

				String readableAlert = convertToReadable(alert);

				Bitmap bitmap = null;

				if (!TextUtils.isEmpty((String) extras.get("from_id")) && !TextUtils.isEmpty((String) extras.get("pic"))) {
					String userImageUrl = mPreferenceManager.getString("s3_user_url", "") + extras.get("from_id") + "/profile/" + extras.get("pic") + "_r120.png";
					bitmap = getBitmapFromURL(userImageUrl, DEFAULT_PROFILE);
				}

				// The expanded text uses the raw alert, while the collapsed line uses the
				// converted readableAlert.
				mBuilder.setSmallIcon(R.drawable.ic_notifications)
						.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText((String) extras.get("alert")))
						.setContentText(readableAlert)
						.setLargeIcon(bitmap)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				if (mPreferenceManager.getBoolean("notifications_messages_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_messages_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	TYPE_CHAT_MESSAGE);
				intent.putExtra("ChatFromUid", 	(String) extras.get("from_id"));
				intent.putExtra("ChatFromPUid", 	(String) extras.get("pic"));
				intent.putExtra("ChatFromUserName", 	(String) extras.get("sender_nickname"));
				intent.putExtra("ChatMessageText", 	readableAlert);
				intent.putExtra("ChatMessageTitle", 	(String) extras.get("aTitle"));
				intent.putExtra("ChatMessageId", 	(String) extras.get("msg_id"));
				intent.putExtra("ChatMessageType", 	(String) extras.get("msg_type"));
				intent.putExtra("ChatMessageBody", 	(String) extras.get("msg_body"));
				intent.putExtra("ChatBadgeValue", 	Integer.parseInt((String) extras.get("conv_counter")));
				intent.putExtra("GroupChatBadgeValue", 	Integer.parseInt((String) extras.get("group_conv_counter")));

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			}else if (type.equals("story_likes")) {

				if(!mPreferenceManager.getBoolean("notifications_messages", true))
					return;

				mBuilderSilent = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SILENT_ID);

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = NOTIFICATION_STORY_VIEW_ID;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("story_id")).hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				mBuilderSilent.setSmallIcon(R.drawable.ic_notifications)
						.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.tap_to_see)))
						.setContentText(getString(R.string.tap_to_see))
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				mBuilderSilent.setSound(null);

				mBuilderSilent.setVibrate(null);

				intent.putExtra("Type", 	TYPE_STORY_LIKES);
				intent.putExtra("StoryId", 	(String) extras.get("story_id"));
				intent.putExtra("MediaId", 	(String) extras.get("media_id"));
				intent.putExtra("MediaType", 	(String) extras.get("media_type"));
				// likes_counter is forwarded as a String, unlike the integer counters in the chat
				// branches.
				intent.putExtra("Counter", 	(String) extras.get("likes_counter"));
				intent.putExtra("UserId", 	(String) extras.get("user_id"));
				intent.putExtra("Text", 	(String) extras.get("alert"));
				intent.putExtra("Title", 	(String) extras.get("aTitle"));

				sendNotificationOrIntent(mBuilderSilent, intent, notificationId, isSilentPush);

			}else if (type.equals("upcoming_event")) {

				if(!mPreferenceManager.getBoolean("notifications_messages", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = NOTIFICATION_UPCOMMING_EVENT_ID;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("event_id")).hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String alert = (String) extras.get("alert");

				String readableAlert = convertToReadable(alert);

				Bitmap bitmap = null;

				// Event artwork comes from the stored "s3_asset_url" prefix + "events/" + image_id
				// + ".png", and a failed download falls back to the post placeholder.
				if (!TextUtils.isEmpty((String) extras.get("image_id"))) {
					String eventImageUrl = mPreferenceManager.getString("s3_asset_url", "") + "events/" + extras.get("image_id") + ".png";
					bitmap = getBitmapFromURL(eventImageUrl, DEFAULT_POST);
				}

				mBuilder.setSmallIcon(R.drawable.ic_notifications)
						.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(readableAlert))
						.setContentText(readableAlert)
						.setLargeIcon(bitmap)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				if (mPreferenceManager.getBoolean("notifications_events_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_events_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				// With an end_date, the notification is set to disappear at that moment: the
				// timeout is end minus now, e.g. an end 2 hours ahead gives 7,200,000 ms. Only
				// ParseException is caught, so a date the formatter rejects leaves the
				// notification without a timeout.
				String endDate = (String) extras.get("end_date");

				if (!TextUtils.isEmpty(endDate)) {
					try {
						Date endDateObject = TimeFormats.FORMATTER.parse(endDate);

						long timeOffset = endDateObject.getTime() - System.currentTimeMillis();

						mBuilder.setTimeoutAfter(timeOffset);

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				intent.putExtra("Type", 	TYPE_UPCOMMING_EVENTS);
				intent.putExtra("EventId", 	(String) extras.get("event_id"));
				intent.putExtra("MediaId", 	(String) extras.get("image_id"));
				intent.putExtra("Text", 	(String) extras.get("alert"));
				intent.putExtra("Title", 	(String) extras.get("aTitle"));

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			}else if (type.equals("traces")) {

				if(!mPreferenceManager.getBoolean("notifications_messages", true))
					return;

				mBuilderSilent = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SILENT_ID);

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				String nickname = (String)extras.get("sender_nickname");

				mBuilderSilent.setSmallIcon(R.drawable.ic_notifications)
						.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.tap_to_see)))
						.setContentText(getString(R.string.tap_to_see))
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				mBuilderSilent.setSound(null);

				mBuilderSilent.setVibrate(null);

				intent.putExtra("Type", 	TYPE_PROFILE_TRACK);
				intent.putExtra("ViewsCounter", 	(String) extras.get("views_counter"));
				intent.putExtra("ChatFromUid", 	(String) extras.get("from_id"));
				intent.putExtra("ChatFromPUid", 	(String) extras.get("pic"));
				intent.putExtra("ChatFromUserName", 	nickname);

				sendNotificationOrIntent(mBuilderSilent, intent, NOTIFICATION_PROFILE_VIEW_ID, isSilentPush);

			}else if (type.equals("sys_cmt") || type.equals("sys_co_cmt")) {

				if(!mPreferenceManager.getBoolean("notifications_comments", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				String alert = (String) extras.get("alert");

				String title = (String) extras.get("aTitle");

				String readableMsgBody = convertToReadable(alert);

				String readableMsgTitle = convertToReadable(title);

				Gson gson = new Gson();

				GCMNotificationItem item = new GCMNotificationItem((String)extras.get("content_id")
						, (String)extras.get("comment_id")
						, TYPE_COMMENT
						, readableMsgBody
						, readableMsgTitle
						, (String)extras.get("sender_nickname")
						, System.currentTimeMillis());

				// Stored items are looked up only when content_id is non-empty. With an empty id
				// nothing is read, though the item is still saved under "sys_comment" below.
				String guidJson = null;

				if(!TextUtils.isEmpty(item.getPostId()))
					guidJson = mPreferenceManager.getString(item.getPostId(), "");

				if(!TextUtils.isEmpty(guidJson)){

					GCMNotificationItem tempItem = gson.fromJson(guidJson, GCMNotificationItem.class);

					// aggregate with the stored item if it is less than three days old
					if((System.currentTimeMillis() - tempItem.getTime()) < 3*24*3600*1000){

						tempItem.aggregate(item);

						item = tempItem;

					}
				}

				int notificationId = 0;
				try {
					// The "C" suffix is appended to the post id before parsing, so this id comes
					// from a different string than the "A" and "B" ids built in other branches. If
					// parsing fails, the id stays 0.
					notificationId = ParcelUuid.fromString(item.getPostId() + "C").hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Bitmap bitmap = null;

				String postImageUrl = null;

				// The thumbnail URL is prefix + owner_id + "/" + rel + "/" + content_pic_id +
				// "_t." + postfix. For example, owner o1, rel posts, pic c7 and postfix jpg give P
				// + "o1/posts/c7_t.jpg".
				if (!TextUtils.isEmpty((String)extras.get("owner_id")) && !TextUtils.isEmpty((String)extras.get("content_pic_id"))) {
					postImageUrl = mPreferenceManager.getString("s3_user_url", "") + extras.get("owner_id") + "/" + extras.get("rel") + "/" + extras.get("content_pic_id") + "_t" + "." + extras.get("postfix");
					bitmap = getBitmapFromURL(postImageUrl, DEFAULT_POST);
				}

				mBuilder.setLargeIcon(bitmap)
						.setSmallIcon(R.drawable.ic_notifications)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				// The inbox shows the item's own sender and text first, then getmAggregateNum() -
				// 1 lines from the aggregated lists. For example, a count of 3 shows the base line
				// plus list indices 0 and 1. The lists must hold at least that many entries, and
				// setNumber displays the count.
				if (item.isAggregate()) {

					mBuilder.setContentTitle(readableMsgTitle)
							.setContentText((String)extras.get("post_text"));

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.addLine(makeNotificationLine(item.getSenderName(),
							item.getCommentText()));

					for (int i = 0; i < item.getmAggregateNum() - 1; i++) {
						inboxStyle.addLine(makeNotificationLine(item.getSenderNameAgg().get(i),
								item.getCommentTextAgg().get(i)));
					}
					mBuilder.setStyle(inboxStyle);
					mBuilder.setNumber(item.getmAggregateNum());

				} else {
					mBuilder.setContentTitle(item.getCommentTitle())
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(item.getCommentText()))
							.setContentText(item.getCommentText());
				}

				// Comment, tag and follow sounds default to off when the preference was never set,
				// while their vibration defaults to on.
				if (mPreferenceManager.getBoolean("notifications_comments_sound", false)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_comments_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	item.getType());
				intent.putExtra("PostGuid", 	item.getPostId());
				intent.putExtra("CommentGuid", 	item.getCommentId());
				intent.putExtra("ImageUrl", 	postImageUrl);
				intent.putExtra("CommentText", 	readableMsgBody);
				intent.putExtra("CommentTitle", 	readableMsgTitle);

				// Saved after the builder is filled, so the next comment for this post aggregates
				// onto the merged item that already includes this one.
				if (TextUtils.isEmpty(item.getPostId()))
					mPreferenceManager.setString("sys_comment", gson.toJson(item, GCMNotificationItem.class).toString());
				else
					mPreferenceManager.setString(item.getPostId(), gson.toJson(item, GCMNotificationItem.class).toString());

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			} else if (type.equals("sys_tag")) {

				if(!mPreferenceManager.getBoolean("notifications_tag", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int contentType = Integer.parseInt((String) extras.get("content_type"));

				String alert = (String)extras.get("alert");

				GCMNotificationItem item = new GCMNotificationItem((String)extras.get("content_id")
						, (String)extras.get("comment_id")
						, TYPE_TAGGED_YOU
						, convertToReadable(alert)
						, ""
						, (String)extras.get("sender_nickname")
						, System.currentTimeMillis());

				int notificationId = 0;
				try {
					notificationId = ParcelUuid.fromString(item.getPostId() + "A").hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String announcment = String.format(getString(contentType == 2 ? R.string.in_comment : R.string.in_post),
						item.getSenderName());

				mBuilder.setSmallIcon(R.drawable.ic_notifications);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_tag));
				mBuilder.setContentTitle(getString(R.string.you_were_mentioned))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(announcment))
						.setContentText(announcment)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				if (mPreferenceManager.getBoolean("notifications_tags_sound", false)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_tags_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	item.getType());
				intent.putExtra("PostGuid", 	item.getPostId());
				intent.putExtra("CommentGuid", 	item.getCommentId());
				intent.putExtra("CommentText", 	item.getCommentText());
				intent.putExtra("CommentTitle", 		getString(R.string.you_were_mentioned));

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			} else if (type.equals("sys_flw")) {

				if(!mPreferenceManager.getBoolean("notifications_followers", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				mBuilder.setSmallIcon(R.drawable.ic_notifications);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notifications_followers));
				mBuilder.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText((String) extras.get("alert")))
						.setContentText((String) extras.get("alert"))
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				if (mPreferenceManager.getBoolean("notifications_followers_sound", false)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_followers_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	TYPE_FOLLOWING_YOU);
				intent.putExtra("FollowTitle", 	(String) extras.get("aTitle"));
				intent.putExtra("FollowText", 	(String) extras.get("alert"));

				sendNotificationOrIntent(mBuilder, intent, NOTIFICATION_FOLLOW_ID, isSilentPush);

			} else if (type.equals("birthday")) {

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = 0;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("post_id") + "B").hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String subType = (String)extras.get("sub_type");
				String title = (String)extras.get("aTitle");
				String alert = (String)extras.get("alert");

				mBuilder.setSmallIcon(R.drawable.ic_notifications)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				mBuilder.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(alert).setBigContentTitle(title))
						.setContentText(alert);

				// The avatar is downloaded before the switch, so it is fetched even for "user",
				// which then shows a bundled icon instead.
				Bitmap bitmap = null;

				if (!TextUtils.isEmpty((String) extras.get("user_id")) && !TextUtils.isEmpty((String) extras.get("picture_id"))) {
					String userImageUrl = mPreferenceManager.getString("s3_user_url", "") + extras.get("user_id") + "/profile/" + extras.get("picture_id") + "_r120.png";
					bitmap = getBitmapFromURL(userImageUrl, DEFAULT_PROFILE);
				}

				switch (subType) {

					case "user":

						mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_shutter_birthday_user));

						if(mPreferenceManager.getBoolean("notifications_birthday_sound", true))
							mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						else
							mBuilder.setSound(null);

						break;

					case "friend":

						if(!mPreferenceManager.getBoolean("notifications_birthday", true))
							return;

						mBuilder.setLargeIcon(bitmap)
								.setSound(null);

						if (mPreferenceManager.getBoolean("notifications_birthday_vibrate", true)) {
							mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
						} else {
							mBuilder.setVibrate(null);
						}

						break;

					case "wished":

						mBuilder.setLargeIcon(bitmap);

						if(mPreferenceManager.getBoolean("notifications_birthday_sound", true))
							mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_gift));
						else
							mBuilder.setSound(null);

						break;
				}

				// Applied after the switch for each sub-type, so this decides vibration for all
				// three.
				if (mPreferenceManager.getBoolean("notifications_birthday_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	TYPE_BIRTHDAY);
				intent.putExtra("SubType", 	subType);
				intent.putExtra("Title", 	title);
				intent.putExtra("Alert", 	alert);
				intent.putExtra("PostId", 	(String) extras.get("post_id"));
				intent.putExtra("UserId",		(String) extras.get("user_id"));
				intent.putExtra("PictureId",		(String) extras.get("picture_id"));

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			} else if (type.equals("sys_ping")) {

				DataManager.getInstance(this).requestSendPong();

			} else if (type.equals("sys_ancmt")) {

				if(!mPreferenceManager.getBoolean("notifications_system"	, true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				mBuilder.setSmallIcon(R.drawable.ic_notifications)
						.setContentTitle((String) extras.get("aTitle"))
						.setContentText((String) extras.get("alert"))
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);

				String img = null;

				// A non-empty image_url adds a big picture built from s3_asset_url + image_url
				// with the alert as summary; without it no style is set and only the collapsed
				// text shows.
				if (extras.containsKey("image_url") && !TextUtils.isEmpty((String) extras.get("image_url"))) {
					img = mPreferenceManager.getString("s3_asset_url", "") + extras.get("image_url");
					Bitmap bitmap = getBitmapFromURL(img, DEFAULT_POST);
					mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(bitmap)
							.setSummaryText((String) extras.get("alert")));
				}

				String fromName ;

				// from user
				if (!TextUtils.isEmpty((String) extras.get("from_id"))) {
					fromName = (String) extras.get("sender_nickname");
					if (!TextUtils.isEmpty((String) extras.get("pic"))) {
						String userImageUrl = mPreferenceManager.getString("s3_user_url", "") + extras.get("from_id") + "/profile/" + extras.get("pic") + "_r120.png";
						Bitmap bitmap = getBitmapFromURL(userImageUrl, DEFAULT_PROFILE);
						mBuilder.setLargeIcon(bitmap);
					} else {
						mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_profileimage_feed));
					}
				}
				// from admin (system)
				else
				{
					// System announcements name the app as sender and show the launcher icon.
					fromName = getString(com.fentenex.core.R.string.app_name);
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
				}


				// Sound

				if (mPreferenceManager.getBoolean("notifications_system_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				// Vibrate

				if (mPreferenceManager.getBoolean("notifications_system_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	TYPE_SYSTEM_ANNOUNCMENT);
				intent.putExtra("attachment_type", 	(String) extras.get("attachment_type"));
				intent.putExtra("data", 	(String) extras.get("data"));
				intent.putExtra("text", 	(String) extras.get("alert"));
				intent.putExtra("title", 	(String) extras.get("aTitle"));
				intent.putExtra("link_type", 	(String) extras.get("link_type"));
				intent.putExtra("link_data", 	(String) extras.get("link_data"));
				intent.putExtra("from_id", 	(String) extras.get("from_id"));
				intent.putExtra("pic", 	(String) extras.get("pic"));
				intent.putExtra("sender_nickname", 	fromName);
				intent.putExtra("image_url", 	img);

				// sendNotificationOrIntent never sends this type down the foreground-only path: it
				// broadcasts it and, unless silent, also posts it.
				sendNotificationOrIntent(mBuilder, intent, NOTIFICATION_ANNOUNCMENT_ID, isSilentPush);

			} else if (type.equals("sys_shr")) {

				if(!mPreferenceManager.getBoolean("notifications_share", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				Bitmap bitmap = null;

				String imageUrl = null;

				if (!TextUtils.isEmpty((String) extras.get("content_pic_id"))) {
					// The thumbnail path uses this user's stored "uid" as the owner folder rather
					// than any id from the payload.
					imageUrl = mPreferenceManager.getString("s3_user_url", "") + mPreferenceManager.getString("uid", "") + "/" + extras.get("rel") + "/" + extras.get("content_pic_id") + "_t" + "." + extras.get("postfix");
					bitmap = getBitmapFromURL(imageUrl, DEFAULT_POST);
				}

				mBuilder.setLargeIcon(bitmap)
						.setSmallIcon(R.drawable.ic_notifications)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);


				mBuilder.setContentTitle((String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText((String) extras.get("alert")))
						.setContentText((String) extras.get("alert"));


				if (mPreferenceManager.getBoolean("notifications_share_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_share_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", 	TYPE_SHARE);
				intent.putExtra("PostGuid", 	(String) extras.get("content_id"));
				intent.putExtra("ImageUrl", 	imageUrl);
				intent.putExtra("CommentTitle", 	(String) extras.get("aTitle"));
				intent.putExtra("CommentText", 	(String) extras.get("alert"));

				sendNotificationOrIntent(mBuilder, intent, NOTIFICATION_SHARE_ID, isSilentPush);

			} else if (type.equals("live")) {

				if(!mPreferenceManager.getBoolean("notifications_live", true))
					return;

				PendingIntent pendingIntentSettings = PendingIntent.getActivity(this, new Random().nextInt(99999), intentSettings, PendingIntent.FLAG_CANCEL_CURRENT);

				int notificationId = 0;
				try {
					notificationId = ParcelUuid.fromString((String) extras.get("channel_id")).hashCode();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String imageUrl = null;
				Bitmap bitmap = null;

				if (!TextUtils.isEmpty((String) extras.get("host_id")) && !TextUtils.isEmpty((String) extras.get("host_pic_id"))) {
					imageUrl = mPreferenceManager.getString("s3_user_url", "") + (String) extras.get("host_id") + "/" + extras.get("rel") + "/" + (String) extras.get("host_pic_id") + "_r120.png";
					// The host's avatar is fetched with DEFAULT_POST, so a failed download shows
					// the post placeholder rather than the profile one.
					bitmap = getBitmapFromURL(imageUrl, DEFAULT_POST);
				}

				mBuilder.setLargeIcon(bitmap)
						.setSmallIcon(R.drawable.ic_notifications)
						.addAction(R.drawable.ic_menu,getString(R.string.settings), pendingIntentSettings);


				// Title is host_name + ": " + aTitle, e.g. host "H" and title "T" give "H: T".
				mBuilder.setContentTitle((String) extras.get("host_name")+ ": " +(String) extras.get("aTitle"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText((String) extras.get("alert")))
						.setContentText((String) extras.get("alert"));

				if (mPreferenceManager.getBoolean("notifications_live_sound", true)) {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				} else {
					mBuilder.setSound(null);
				}

				if (mPreferenceManager.getBoolean("notifications_live_vibrate", true)) {
					mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
				} else {
					mBuilder.setVibrate(null);
				}

				intent.putExtra("Type", TYPE_LIVE_STREAM);
				intent.putExtra("ChannelId", 	(String) extras.get("channel_id"));
				intent.putExtra("FeedItemId", 	(String) extras.get("content_id"));
				intent.putExtra("LiveTitle", 	(String) extras.get("aTitle"));
				intent.putExtra("LiveText", 	(String) extras.get("alert"));
				intent.putExtra("Host_Id", 	(String) extras.get("host_id"));
				intent.putExtra("Host_Name", 	(String) extras.get("host_name"));
				intent.putExtra("Host_Pic_Id", 	(String) extras.get("host_pic_id"));
				intent.putExtra("Host_Team", 	(String) extras.get("host_team"));
				intent.putExtra("ImageUrl", 	imageUrl);

				sendNotificationOrIntent(mBuilder, intent, notificationId, isSilentPush);

			} else {

				// Unknown types still had their badge applied above, but nothing is shown.
				Log.w(TAG, "Push unrecognized type , not showing notification");

			}


		}

	/**
	 * Chooses between an in-app broadcast and a system notification. While "app_foreground" is
	 * true, each type except announcements is only broadcast to the running app, whatever
	 * isSilentPush says. Otherwise announcements are also broadcast, and each non-silent push is
	 * posted under notificationId, replacing any notification shown with that id.
	 */
	private void sendNotificationOrIntent(final NotificationCompat.Builder builder, final Intent intent, int notificationId, boolean isSilentPush) {

		// App is in fore ground
		if(mPreferenceManager.getBoolean("app_foreground", false) && intent.getIntExtra("Type", -1) != TYPE_SYSTEM_ANNOUNCMENT) {

			ActivityManager am = (ActivityManager) (getSystemService(Context.ACTIVITY_SERVICE));

			// getRunningTasks(1) gives the top task. The greedy regex drops everything up to the
			// last dot, e.g. "a.b.ChatActivity" becomes "ChatActivity", and that simple name picks
			// the broadcast category.
			String localClassName = am.getRunningTasks(1).get(0).topActivity.getClassName().replaceFirst(".*\\.", "");

			if (localClassName.equals("ChatActivity")) {

				sendServiceActiveBroadcast(intent, "com.fentenex.moovz.CHAT");
				// build() here only feeds the log line; nothing is posted on the foreground path.
				Log.i(TAG, "send Intent broadcast to running app" + builder.build().toString());

			} else if (localClassName.equals("GroupChatActivity")) {

				sendServiceActiveBroadcast(intent, "com.fentenex.moovz.GROUPCHAT");
				Log.i(TAG, "send Intent broadcast to running app" + builder.build().toString());

			} else {
				sendServiceActiveBroadcast(intent, "com.fentenex.moovz.MOOVZBASE");
				Log.i(TAG, "send Intent to running app" + builder.build().toString());
			}

			// App is in background
		} else {

			// Announcements reach the app even in the background, so its state stays in step with
			// the notification.
			if (intent.getIntExtra("Type", -1) == TYPE_SYSTEM_ANNOUNCMENT) {
				sendServiceActiveBroadcast(intent, "com.fentenex.moovz.MOOVZBASE");
			}

			if (!isSilentPush) {


				mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP
				// reuses MainActivity when it is already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// A random request code gives each notification its own PendingIntent.
				// FLAG_UPDATE_CURRENT refreshes the extras if a code happens to repeat.
				builder.setContentIntent(PendingIntent.getActivity(this, new Random().nextInt(99999), intent, PendingIntent.FLAG_UPDATE_CURRENT));

				builder.setAutoCancel(true);

				Notification notification = builder.build();

				// A failure to post is only logged, and the service carries on.
				try {
					mNotificationManager.notify(notificationId, notification);
					Log.i(TAG, "send Notification " + notification.toString() + " id = " + notificationId);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "send Notification FAIL" +e);
				}
			}
		}

	}


	/**
	 * Downloads and decodes an image on the calling thread. Any IOException, including
	 * MalformedURLException for a URL without a valid scheme, returns a bundled placeholder chosen
	 * by type. A response that does not decode gives null, which leaves the builder without a
	 * large icon.
	 */
	private Bitmap getBitmapFromURL(String src, int type) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(src);
			// The connection is wrapped by Firebase Performance so the request is measured;
			// finally disconnects it whatever the outcome.
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.setDoInput(true);
			connection.connect();
			// try-with-resources closes the stream before finally disconnects.
			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			}
		} catch (IOException e) {

			if(type != DEFAULT_POST)
				return BitmapFactory.decodeResource(getResources(),generateRandomProfileImageResource());
			else
				return BitmapFactory.decodeResource(getResources(),generateRandomPostImageResource());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Changes the given intent by setting the shared action and adding the category that receivers
	 * filter on. Because the same intent is reused, an announcement posted afterwards carries this
	 * action and category into its content intent. Delivery stays in-process through
	 * LocalBroadcastManager.
	 */
	private void sendServiceActiveBroadcast(Intent intent, String category){

		intent.setAction("com.fentenex.moovz.SERVICE_BROADCAST");
		intent.addCategory(category);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Builds one inbox line with the sender in bold, separated from the message by two spaces. For
	 * example, sender "Ann" and message "hi" give "Ann  hi" with bold over characters 0..3; an
	 * empty or null sender gives the plain message.
	 */
	private SpannableString makeNotificationLine(String sender, String message) {

		SpannableString content;

		if ((sender != null) && (sender.length() > 0)) {
			content = new SpannableString(String.format("%s  %s", sender, message));
			content.setSpan(
					new StyleSpan(android.graphics.Typeface.BOLD),
					0, sender.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			content = new SpannableString(message);
		}

		return content;
	}

	/**
	 * Replaces each mention span in the alert with the nickname taken from its fields. Matches are
	 * collected first with offsets into the original text, then replaced in order while tracking
	 * the length change. A null alert, or any failure along the way, returns "".
	 */
	public String convertToReadable(String alert) {

		String ret = "";

		if(alert != null) {

			try {
				// The lazy (.*?) makes two mentions in one alert match separately instead of one
				// match spanning from the first start marker to the last end marker.
				Pattern p = Pattern.compile(PATTERN_START + "(.*?)" + PATTERN_END);
				Matcher m = p.matcher(alert);

				List<UserLink> userNicknames = new ArrayList<UserLink>();

				while (m.find()) {
					// The enclosed text is split into fields, and UserLink keeps them with the
					// match bounds, where m.end() is exclusive.
					String[] textCertain = m.group(1).split(SEPERATOR);
					UserLink link = new UserLink(textCertain, m.start(), m.end());
					userNicknames.add(link);
				}

				StringBuffer buf = new StringBuffer(alert);
				// dif shifts later offsets by the length change of earlier replacements. For
				// example, a first match at 3..10 (length 7) replaced by a 3-character nickname
				// makes dif -4, so a second match found at 15..20 is replaced at 11..16.
				int dif = 0;
				for (UserLink link : userNicknames) {
					String nickname = link.getNickname();
					buf.replace(dif + link.getStartIndex(), dif + link.getEndIndex(), nickname);
					dif -= link.getEndIndex() - link.getStartIndex() - nickname.length();
				}

				// ret is set only after all replacements, so an exception partway returns ""
				// rather than a half-converted text.
				ret  = buf.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return ret;

	}

	/**
	 * Stores the count under LAUNCHER_BADGE_NUM, then shows it on the launcher icon through
	 * ShortcutBadger. mPreferenceManager must already be set, which createNotification does before
	 * calling this.
	 */
	private void updateLauncherBadge(int calcBadgeNumber) {

		Log.i(TAG, "Added badge with value=" + calcBadgeNumber);

		mPreferenceManager.setInt("LAUNCHER_BADGE_NUM", calcBadgeNumber);

		ShortcutBadger.applyCount(getApplicationContext(), calcBadgeNumber);

	}

	/**
	 * Returns one fixed drawable used when a post image download fails.
	 */
	private int generateRandomPostImageResource() {
		return R.drawable.bg_placeholder_loading;
	}

	/**
	 * Returns one fixed drawable used when a profile image download fails.
	 */
	private int generateRandomProfileImageResource() {
		return R.drawable.ic_profileimage_feed;
	}

}
