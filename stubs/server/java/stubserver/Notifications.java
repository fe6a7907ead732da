/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the notification list (GetNotifications, with the profile viewers on the
 * first page), marking notifications read, and the push side of a device (its push registration id,
 * the answer to a server ping). Notifications are the ones the other areas record through
 * Store.notify when a user follows, likes, comments, tags, shares or acts in a group.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Notifications {

    /** Notifications per page of GetNotifications. */
    static final int PAGE_SIZE = 20;

    private final BackendServer server;
    private final Store store;

    Notifications(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/Notifications/GetNotifications", this::notifications);
        server.api("API/Notifications/MarkNotificationAsRead", this::markRead);
        server.api("API/MobileAPI/UpdateDevicePushRegistrationId", this::pushRegistration);
        server.api("API/Core/PingBack", this::pingBack);
    }

    /**
     * The user's notifications newest first, older than the timestamp cursor when one is sent; the
     * first page (no cursor) also carries who viewed the profile, newest first.
     */
    private JsonElement notifications(Call call) throws Call.Fault {
        Store.User me = call.user();
        Long before = Store.parseDate(call.str("timestamp"));
        List<Store.Notification> mine = new ArrayList<>();
        for (Store.Notification notification : store.notifications) {
            if (notification.uid.equals(me.id) && store.users.containsKey(notification.fromUid)
                    && !me.blocked.contains(notification.fromUid)
                    && (before == null || Store.formatDate(notification.date).compareTo(Store.formatDate(before)) < 0)) {
                mine.add(notification);
            }
        }
        mine.sort((a, b) -> Long.compare(b.date, a.date));
        JsonArray list = new JsonArray();
        for (Store.Notification notification : mine.subList(0, Math.min(PAGE_SIZE, mine.size()))) {
            list.add(item(notification, me));
        }
        JsonObject data = new JsonObject();
        data.add("notifications", list);
        if (before == null) {
            List<Map.Entry<String, Long>> views = new ArrayList<>(me.profileViews.entrySet());
            views.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            JsonArray viewers = new JsonArray();
            Profiles profiles = new Profiles(server);
            for (Map.Entry<String, Long> view : views) {
                Store.User viewer = store.users.get(view.getKey());
                if (viewer != null && !me.blocked.contains(viewer.id)) {
                    JsonObject profile = profiles.item(viewer, me);
                    profile.addProperty("time_visited_profile", Store.formatDate(view.getValue()));
                    viewers.add(profile);
                }
            }
            data.add("profile_viewers", viewers);
            data.addProperty("total_profile_views", viewers.size());
        }
        return data;
    }

    /** One NotificationItem: who did it, and what it is about (a post, a comment, a story or a group). */
    private JsonObject item(Store.Notification notification, Store.User me) {
        Store.User from = store.users.get(notification.fromUid);
        JsonObject json = new JsonObject();
        json.addProperty("type", notification.type);
        json.addProperty("user_id", from.id);
        json.addProperty("username", from.nickname);
        json.addProperty("picture_id", from.pictureId);
        json.addProperty("country_code", from.country);
        json.addProperty("date", Store.formatDate(notification.date));
        json.addProperty("is_unread", !notification.read);
        json.addProperty("is_favorite", me.following.contains(from.id));
        json.addProperty("is_aggregated", false);
        if (notification.contentId != null) {
            json.addProperty("content_id", notification.contentId);
        }
        if (notification.commentId != null) {
            json.addProperty("comment_id", notification.commentId);
        }
        JsonObject xData = new JsonObject();
        Store.Post post = notification.contentId == null ? null : store.posts.get(notification.contentId);
        Store.Group group = notification.contentId == null ? null : store.groups.get(notification.contentId);
        if (post != null) {
            Store.User owner = store.users.get(post.userId);
            json.addProperty("owner_user_id", post.userId);
            json.addProperty("owner_username", owner == null ? "" : owner.nickname);
            Store.Comment comment = notification.commentId == null ? null : comment(post, notification.commentId);
            json.addProperty("content", comment != null ? comment.description : post.description);
            xData.addProperty("feed_item_type", post.mediaType);
            xData.addProperty("parent_owner", post.userId);
            if (post.mediaId != null) {
                xData.addProperty("content_pic_id", post.mediaId);
                xData.addProperty("rel", "feed");
                xData.addProperty("postfix", "jpg");
            }
        } else if (group != null) {
            xData.addProperty("group_id", group.id);
            xData.addProperty("group_name", group.name);
            xData.addProperty("group_image", group.imageId);
        } else if (notification.type == 39) {
            json.addProperty("story_id", notification.contentId);
            int likes = 0;
            for (Store.Notification other : store.notifications) {
                if (other.type == 39 && other.uid.equals(me.id) && notification.contentId.equals(other.contentId)) {
                    likes++;
                }
            }
            xData.addProperty("counter", likes);
        }
        json.add("x_data", xData);
        return json;
    }

    private static Store.Comment comment(Store.Post post, String id) {
        for (Store.Comment top : post.comments) {
            if (top.id.equals(id)) {
                return top;
            }
            for (Store.Comment reply : top.replies) {
                if (reply.id.equals(id)) {
                    return reply;
                }
            }
        }
        return null;
    }

    /** Marks read the user's notifications of the row's time (the app sends the row's date). */
    private JsonElement markRead(Call call) throws Call.Fault {
        Store.User me = call.user();
        String date = call.need("date");
        int marked = 0;
        for (Store.Notification notification : store.notifications) {
            if (notification.uid.equals(me.id) && Store.formatDate(notification.date).equals(date)) {
                notification.read = true;
                marked++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("marked", marked);
        return data;
    }

    private JsonElement pushRegistration(Call call) throws Call.Fault {
        Store.User me = call.user();
        me.pushToken = call.need("registration_id");
        if (call.has("device_id")) {
            me.deviceId = call.str("device_id");
        }
        JsonObject data = new JsonObject();
        data.addProperty("device_id", me.deviceId);
        return data;
    }

    private JsonElement pingBack(Call call) throws Call.Fault {
        call.user().lastPing = System.currentTimeMillis();
        return null;
    }
}
