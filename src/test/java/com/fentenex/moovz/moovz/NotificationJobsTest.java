/*
 * Exercises notifications end to end. Other users act through the stub back end's HTTP API, and
 * the notifications screen lists and opens what results. FcmService turns crafted push messages
 * into screen alerts or tray notifications, FileUploadService's work runs on a plain thread
 * against the stub's media storage, and SMS retriever broadcasts become sticky EventBus events.
 * The checks read the BackendServer store, the Robolectric NotificationManager shadow and the
 * EventBus sticky slot.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import air.com.interactech.moovz.R;

import com.fentenex.core.model.SystemEvent;
import com.fentenex.moovz.model.FeedItem;
import com.fentenex.moovz.model.NotificationItem;
import com.fentenex.moovz.model.ProfileItem;
import com.fentenex.moovz.services.FcmService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.Store;

/** J9: notifications, push, background uploads and the SMS code, against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /** What another user does on the back end: signs in there and posts to the path. */
    static JsonObject actAs(String email, String path, String body) throws Exception {
        // Signs the other user in with the shared test password. The token from data.token is then
        // added to the parsed body, replacing any token field the body already had.
        String token = call("API/Core/Login2", "{\"username\":\"" + email + "\",\"password\":\"secret12\"}")
                .getAsJsonObject("data").get("token").getAsString();
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        json.addProperty("token", token);
        return call(path, json.toString());
    }

    private static JsonObject call(String path, String body) throws Exception {
        // Asking for output makes HttpURLConnection send a POST. A non-2xx status makes
        // getInputStream throw, and an answer whose code is not 0 fails with the path and the
        // answer in the message.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(path + " " + answer, 0, answer.get("code").getAsInt());
            return answer;
        }
    }

    /** The row the adapter shows for the first notification of this type. */
    private static int rowOf(ListView list, int type) {
        // Searches the adapter, not the visible views, so rows off screen count. The first
        // position with the type wins, and a missing type fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NotificationItem) list.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /**
     * Returns the first stored notification of the type, or null. The store's IOException is
     * rethrown unchecked, so this can run inside AppHost.waitFor lambdas.
     */
    private static Store.Notification stored(Store.User user, int type) {
        try {
            for (Store.Notification notification : AppHost.server().notificationsOf(user)) {
                if (notification.type == type) {
                    return notification;
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return null;
    }

    /**
     * Ben follows Ann, loves and comments on her post, and views her profile. The test expects
     * four notifications with the profile view first; rowOf finds the follow row as type 4 and the
     * comment row as type 2.
     */
    @Test
    public void notificationsListFollowBackOpenAndPoll() throws Exception {
        MainActivity main = AppHost.signIn("j9ann@example.com", "secret12", "J9Ann");
        Store.User ann = AppHost.server().findUserByEmail("j9ann@example.com");
        Store.User ben = AppHost.server().addUser("j9ben@example.com", "secret12", "J9Ben");
        AppHost.server().addUser("j9cat@example.com", "secret12", "J9Cat");
        Store.Post post = AppHost.server().addPost(ann, "Sunset at the lake");
        actAs("j9ben@example.com", "API/Profiles/AddToFavorites", "{\"user_id_favorite\":\"" + ann.id + "\"}");
        actAs("j9ben@example.com", "API/feed/LoveFeedItem", "{\"feeditem_id\":\"" + post.id + "\"}");
        actAs("j9ben@example.com", "API/feed/CreateComment", "{\"feeditem_id\":\"" + post.id + "\",\"description\":\"Lovely view\"}");
        actAs("j9ben@example.com", "API/profiles/GetFullDetails2", "{\"public_user_id\":\"" + ann.id + "\"}");

        main.findViewById(R.id.ab_notification).performClick();
        NotificationsActivity screen = AppHost.follow(main, NotificationsActivity.class);
        ListView list = screen.findViewById(R.id.notification_listview);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(NotificationItem.NotificationType.ViewMyProfile.getValue(), ((NotificationItem) list.getAdapter().getItem(0)).getType());
        // getView with no convert view builds a fresh row outside the list's layout. That is
        // enough to read its text and to click its follow button.
        View commentRow = list.getAdapter().getView(rowOf(list, 2), null, list);
        assertEquals("Lovely view", ((android.widget.TextView) commentRow.findViewById(R.id.notification_item_secondarytext)).getText().toString());

        // follow back from the row
        View followRow = list.getAdapter().getView(rowOf(list, 4), null, list);
        View follow = followRow.findViewById(R.id.notification_item_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        AppHost.waitFor(() -> ann.following.contains(ben.id));

        // open the commented post; the row is marked read
        list.performItemClick(commentRow, rowOf(list, 2), 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExtendedFeedItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post.id, ((FeedItem) opened.getSerializableExtra("FeedItem")).getId());
        AppHost.waitFor(() -> stored(ann, 2).read);
        assertFalse(stored(ann, 1).read);

        // open the follower's profile
        list.performItemClick(followRow, rowOf(list, 4), 0);
        opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ben.id, ((ProfileItem) opened.getSerializableExtra("Profile")).getUserId());

        // polling while shown brings a newer notification
        actAs("j9cat@example.com", "API/feed/LoveFeedItem", "{\"feeditem_id\":\"" + post.id + "\"}");
        // Sixty-one seconds passes the next poll while the screen is open. The new like makes five
        // rows, with J9Cat's at the top.
        AppHost.passTime(61);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("J9Cat", ((NotificationItem) list.getAdapter().getItem(0)).getUserName());
    }

    /**
     * Builds a data-only message whose title and alert are "Title " and "Alert " followed by the
     * type. keyValues are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String type, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("aTitle", "Title " + type);
        data.put("alert", "Alert " + type);
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage.Builder("moovz@fcm").setData(data).build();
    }

    @Test
    public void pushTypesTrayBadgeForegroundAndToken() throws Exception {
        MainActivity main = AppHost.signIn("j9dan@example.com", "secret12", "J9Dan");
        Store.User dan = AppHost.server().findUserByEmail("j9dan@example.com");
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        Context context = RuntimeEnvironment.getApplication();

        // app in the foreground: the open screen gets the push as a broadcast and shows it
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(
                taskWithTop(new ComponentName(context, MainActivity.class))));
        // The task list names MainActivity as the top activity. The push is shown on the open
        // screen as its alert text, and the tray stays empty.
        service.onMessageReceived(push("ms", "from_id", "", "pic", "", "sender_nickname", "J9Eve",
                "msg_body", "Hi there", "conv_counter", "1", "group_conv_counter", "0"));
        AppHost.waitFor(() -> AppHost.texts(main).contains("Alert ms"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // app in the background: one tray notification per type, opening MainActivity with its Type
        pause(main);
        // Each entry holds the push type, the Type extra that the tray notification's intent must
        // carry, and then key and value pairs for the message. The task list still names
        // MainActivity as top; only the pause has changed since the foreground case.
        String[][] pushes = {
                {"group_event", "7", "sub_type", "invite", "group_name", "Hikers", "conv_counter", "0", "group_conv_counter", "1"},
                {"ms", "1", "sender_nickname", "J9Eve", "conv_counter", "2", "group_conv_counter", "0"},
                {"story_likes", "10", "story_id", "s1", "likes_counter", "3"},
                {"upcoming_event", "12", "event_id", "e1", "end_date", "2030-01-01T10:00:00.0000000Z"},
                {"traces", "9", "views_counter", "4"},
                {"sys_cmt", "2", "content_id", "p1", "comment_id", "c1", "post_text", "A post"},
                {"sys_tag", "4", "content_id", "p2", "content_type", "1"},
                {"sys_flw", "3"},
                {"birthday", "8", "post_id", "p3", "sub_type", "friend_birthday", "user_id", dan.id},
                {"sys_ancmt", "5"},
                {"sys_shr", "6", "content_id", "p4"},
                {"live", "13", "channel_id", "ch1", "host_name", "J9Host"},
        };
        // For example, {"sys_flw", "3"} leaves rest empty, so the push carries only type, aTitle
        // and alert. Its notification must then open MainActivity with Type 3.
        for (String[] p : pushes) {
            String[] rest = new String[p.length - 2];
            System.arraycopy(p, 2, rest, 0, rest.length);
            // The tray is cleared before each push, so the single notification counted is the one
            // this push made.
            manager.cancelAll();
            service.onMessageReceived(push(p[0], rest));
            assertEquals(p[0], 1, shadowOf(manager).size());
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            // The PendingIntent's saved intent is read from its shadow. The default of -1 makes a
            // missing Type extra fail against every expected value.
            Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(p[0], Integer.parseInt(p[1]), opens.getIntExtra("Type", -1));
        }

        // the badge, a switched-off category, the ping answered with PingBack, the new token registered
        service.onMessageReceived(push("sys_flw", "badge", "7"));
        assertEquals(7, com.fentenex.moovz.managers.PreferenceManager.getInstance(context).getInt("LAUNCHER_BADGE_NUM", 0));
        // Switching off notifications_share must stop a share push from adding a tray
        // notification, so the counts before and after must match.
        com.fentenex.moovz.managers.PreferenceManager.getInstance(context).setBoolean("notifications_share", false);
        int before = shadowOf(manager).size();
        service.onMessageReceived(push("sys_shr", "content_id", "p5"));
        assertEquals(before, shadowOf(manager).size());
        service.onMessageReceived(push("sys_ping"));
        AppHost.waitFor(() -> dan.lastPing != null);
        // The new token must reach the back end, stored on the signed-in user.
        service.onNewToken("fcm-token-j9");
        AppHost.waitFor(() -> "fcm-token-j9".equals(dan.pushToken));
    }

    /** The user leaves the app: the system pauses the screen shown. */
    private static void pause(android.app.Activity shown) {
        // Only the pause callback runs, through the instrumentation; the activity is not stopped
        // or destroyed.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
    }

    private static ActivityManager.RunningTaskInfo taskWithTop(ComponentName top) {
        // Only topActivity is filled in; the other fields keep their defaults.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        return task;
    }

    /**
     * The app is paused first, so pushes go to the tray. A push naming another device id and a
     * message with no type both add nothing. The same push with the device id equal to the stored
     * "uuid" preference adds one notification.
     */
    @Test
    public void pushForAnotherDeviceOrWithoutTypeIsDropped() throws Exception {
        pause(AppHost.signIn("j9fay@example.com", "secret12", "J9Fay"));
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(push("sys_flw", "device_id", "another-device"));
        service.onMessageReceived(new RemoteMessage.Builder("moovz@fcm").addData("alert", "no type").build());
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(push("sys_flw", "device_id",
                com.fentenex.moovz.managers.PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).getString("uuid", "")));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void backgroundVideoUploadBecomesAPost() throws Exception {
        AppHost.signIn("j9gus@example.com", "secret12", "J9Gus");
        Store.User gus = AppHost.server().findUserByEmail("j9gus@example.com");
        Context context = RuntimeEnvironment.getApplication();
        java.io.File video = new java.io.File(context.getCacheDir(), "clip.mp4");
        java.io.File thumb = new java.io.File(context.getCacheDir(), "clip.jpg");
        // The clip and the thumbnail are zero-filled files of 200 KiB and 2 KiB.
        java.nio.file.Files.write(video.toPath(), new byte[200 * 1024]);
        java.nio.file.Files.write(thumb.toPath(), new byte[2 * 1024]);
        // what the device's media framework reads from the clip and from the copies the service makes of it
        java.io.File uploads = new java.io.File(context.getFilesDir(), "Uploads");
        // Robolectric's MediaMetadataRetriever returns only what is registered for a path. The
        // same bitrate, rotation and 640 x 360 size are therefore registered for the clip and for
        // the two files the service is expected to write under files/Uploads.
        for (java.io.File file : new java.io.File[]{video, new java.io.File(uploads, "compressed.mp4"), new java.io.File(uploads, "compressed_fs.mp4")}) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(file.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        }
        // The item is built with 5, and the wait below looks for a stored post with media type 5,
        // a media id, and a width of 640 from the registered metadata.
        com.fentenex.core.model.FeedItem item = new com.fentenex.core.model.FeedItem((short) 5);
        item.setDescription("Clip from the beach");
        Intent work = new Intent().putExtra("UploadType", com.fentenex.moovz.services.FileUploadService.TYPE_FEEDITEM)
                .putExtra("File", video).putExtra("ThumbFile", thumb).putExtra("FeedItem", item);

        // nothing in the app enqueues the service: the job runs as JobScheduler would run the enqueued work
        com.fentenex.moovz.services.FileUploadService service =
                Robolectric.buildService(com.fentenex.moovz.services.FileUploadService.class).create().get();
        // onHandleWork is called through reflection with access checks turned off. The runnable
        // turns reflection failures into an IllegalStateException on the job's thread.
        java.lang.reflect.Method handle = com.fentenex.moovz.services.FileUploadService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Runnable run = () -> {
            try {
                handle.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        // The work runs on its own thread, so the test thread stays free to poll the store. join
        // waits at most 10 s for the thread to end.
        Thread job = new Thread(run);
        job.start();
        // The first post with media type 5 and a media id decides the result. It is true only if
        // that post's description and width of 640 match; otherwise it is false.
        AppHost.waitFor(() -> {
            try {
                for (Store.Post post : AppHost.server().postsBy(gus)) {
                    if (post.mediaType == 5 && post.mediaId != null) {
                        return post.description.equals("Clip from the beach") && post.mediaWidth == 640;
                    }
                }
                return false;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        job.join(10000);

        // S3 out of reach: the error notification offers the retry through MainActivity's unexported alias (Type 11)
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finally block restores S3 reachability even if the wait fails. The failing job runs
        // on a daemon thread, so it cannot keep the JVM alive.
        AppHost.server().setS3Reachable(false);
        try {
            Thread failing = new Thread(run);
            failing.setDaemon(true);
            failing.start();
            AppHost.waitFor(() -> errorNotice(manager) != null);
        } finally {
            AppHost.server().setS3Reachable(true);
        }
        // The retry intent names a component whose manifest entry targets MainActivity and is not
        // exported. The intent carries Type 11.
        Intent retry = shadowOf(errorNotice(manager).contentIntent).getSavedIntent();
        android.content.pm.ActivityInfo target = context.getPackageManager().getActivityInfo(retry.getComponent(), 0);
        assertEquals(MainActivity.class.getName(), target.targetActivity);
        assertFalse(target.exported);
        assertEquals(11, retry.getIntExtra("Type", 0));

        // a group chat clip goes up to its group's folder
        Store.Group crew = AppHost.server().addGroup(gus, "J9 Beach Crew", false);
        ChatUploads told = new ChatUploads();
        org.greenrobot.eventbus.EventBus.getDefault().register(told);
        // The same Intent is reused with its file extras; only the upload type changes, and the
        // group id is added.
        work.putExtra("UploadType", com.fentenex.moovz.services.FileUploadService.TYPE_GROUPPCHAT).putExtra("GroupId", crew.id);
        Thread group = new Thread(run);
        group.setDaemon(true);
        group.start();
        // The subscriber is unregistered before the file is fetched from the group's media folder,
        // where it is named by the reported media id with ".mp4".
        AppHost.waitFor(() -> !told.ids.isEmpty());
        org.greenrobot.eventbus.EventBus.getDefault().unregister(told);
        assertFalse(SignInJobsTest.fetch(AppHost.server().baseUrl() + "/media/groups/" + crew.id + "/" + told.ids.get(0) + ".mp4").isEmpty());
    }

    /** The media ids of the chat uploads the upload service tells of (event 19). */
    public static class ChatUploads {
        /**
         * CopyOnWriteArrayList is used because EventBus calls a default subscriber on the posting
         * thread, here the upload thread, while the test thread reads the list.
         */
        final java.util.List<String> ids = new java.util.concurrent.CopyOnWriteArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void on(com.fentenex.core.model.SystemEvent event) {
            // Only events with code 19 are kept, and their extra data is taken as the uploaded
            // media id.
            if (event.getEvent() == 19) {
                ids.add(event.getExtraData());
            }
        }
    }

    /**
     * Finds the notification by its title. String.valueOf turns a missing title into "null", so
     * such notifications are skipped instead of throwing.
     */
    private static Notification errorNotice(NotificationManager manager) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Error uploading Video".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Sends SMS retriever broadcasts to the app and reads the sticky SystemEvent that follows. A
     * success with a code gives event 304 carrying the six digits; a timeout gives event 305.
     */
    @Test
    public void smsCodeAndTimeout() {
        Context context = RuntimeEnvironment.getApplication();
        // Any sticky SystemEvent left from earlier work is removed first, so the wait below can
        // only end on the event this broadcast causes. Each later check removes the event again
        // for the same reason.
        EventBus.getDefault().removeStickyEvent(SystemEvent.class);
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 482913 FA+9qCX9VSu");
        context.sendBroadcast(sms);
        AppHost.waitFor(() -> EventBus.getDefault().getStickyEvent(SystemEvent.class) != null);
        SystemEvent event = EventBus.getDefault().removeStickyEvent(SystemEvent.class);
        assertEquals(304, event.getEvent());
        // The event must carry only the six digits found in the message, not the rest of its text.
        assertEquals("482913", event.getExtraData());

        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        AppHost.waitFor(() -> EventBus.getDefault().getStickyEvent(SystemEvent.class) != null);
        assertEquals(305, EventBus.getDefault().removeStickyEvent(SystemEvent.class).getEvent());

        // a message without a 6-digit code posts nothing
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 12-34"));
        // One second passes to let the receiver run; the sticky slot must still be empty
        // afterwards.
        AppHost.passTime(1);
        assertEquals(null, EventBus.getDefault().getStickyEvent(SystemEvent.class));
    }
}
