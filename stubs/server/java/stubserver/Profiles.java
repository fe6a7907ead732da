/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the profile paths - the full profile (which leaves a trace with the
 * viewed user), people around me, who viewed my profile, follow and unfollow, block and unblock,
 * the traces switch, the followers, followings and blocked lists, and who liked a post or a comment and
 * who shared a post.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Profiles {

    /** Profiles per page of the around-me grid and of the followers, followings and blocked lists. */
    static final int PAGE_SIZE = 30;
    /** Posts per page of GetUserFeed. */
    static final int FEED_PAGE_SIZE = 10;
    /** Viewers per page of GetProfileViewers. */
    static final int VIEWERS_PAGE_SIZE = 20;
    /** A session used within this time counts as online. */
    private static final long ONLINE_MS = 10 * 60 * 1000L;

    private final BackendServer server;
    private final Store store;

    Profiles(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/profiles/GetFullDetails2", this::fullDetails);
        server.api("API/profiles/GetProfilesAroundMe", this::aroundMe);
        server.api("API/Profiles/GetProfileViewers", this::viewers);
        server.api("API/Profiles/AddToFavorites", this::follow);
        server.api("API/Profiles/RemoveFromFavorites", this::unfollow);
        server.api("API/profiles/BlockUser", this::block);
        server.api("API/Profiles/UnBlockUser", this::unblock);
        server.api("API/Profiles/ToggleTraceStatus", this::toggleTrace);
        server.api("API/profiles/GetFollowers", call -> list(call, call.need("user_id"), true));
        server.api("API/profiles/GetFollowings", call -> list(call, call.need("user_id"), false));
        server.api("API/profiles/GetBlockedProfiles", call -> page(call, ids(call.user().blocked), call.user()));
        server.api("API/Feed/GetUserFeed", this::userFeed);
        server.api("API/Feed/GetLicksOfFeedItem", this::likers);
        server.api("API/Feed/GetSharesOfFeedItem", this::sharers);
        server.api("API/Feed/GetLicksOfComment", this::commentLikers);
    }

    /** The user with this id, or code 4 when there is none. */
    private Store.User other(String id) throws Call.Fault {
        Store.User user = store.users.get(id);
        if (user == null) {
            throw Call.Fault.bad();
        }
        return user;
    }

    /** The viewer's coordinates from gps_location (kept as the viewer's location), else the stored ones. */
    static void takeLocation(Call call, Store.User viewer) {
        if (call.body.has("gps_location") && call.body.get("gps_location").isJsonObject()) {
            JsonObject gps = call.body.getAsJsonObject("gps_location");
            Double lat = number(gps.get("latitude"));
            Double lon = number(gps.get("longitude"));
            if (lat != null && lon != null) {
                viewer.latitude = lat;
                viewer.longitude = lon;
            }
        }
    }

    private static Double number(JsonElement value) {
        try {
            return value == null || value.isJsonNull() || value.getAsString().trim().isEmpty() ? null : value.getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Kilometres between two points, or -1 when either is unknown. */
    static double distanceKm(Double lat1, Double lon1, Double lat2, Double lon2) {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) {
            return -1;
        }
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "1.5 km", or "" when the distance is unknown. */
    static String distanceText(double km) {
        return km < 0 ? "" : String.format(java.util.Locale.US, "%.1f km", km);
    }

    private boolean online(Store.User user) {
        return store.sessions.containsValue(user.id) && System.currentTimeMillis() - user.lastSeen < ONLINE_MS;
    }

    private int postCount(Store.User user) {
        int count = 0;
        for (Store.Post post : store.posts.values()) {
            count += post.userId.equals(user.id) && post.groupId == null ? 1 : 0;
        }
        return count;
    }

    /** A user as a ProfileItem row (lists, grids), seen by the viewer. */
    JsonObject item(Store.User user, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.addProperty("nick_name", user.nickname);
        json.addProperty("picture_id", user.pictureId);
        json.addProperty("online_status", online(user) ? 1 : 0);
        json.addProperty("mobile_status", online(user) ? 1 : 0);
        json.addProperty("age", Math.max(user.age(), 0));
        json.addProperty("city", user.cityName);
        json.addProperty("country", user.country);
        json.addProperty("is_blocked", viewer.blocked.contains(user.id));
        json.addProperty("blocked_me", user.blocked.contains(viewer.id));
        json.addProperty("is_verified", user.verified);
        json.addProperty("is_influencer", user.influencer);
        json.addProperty("is_favorite", viewer.following.contains(user.id));
        json.addProperty("has_media", !user.pictureId.isEmpty());
        json.addProperty("online_timestamp", Store.formatDate(user.lastSeen));
        double km = distanceKm(viewer.latitude, viewer.longitude, user.latitude, user.longitude);
        json.addProperty("distance", user == viewer ? "" : distanceText(km));
        json.addProperty("distance_n", (int) Math.round(Math.max(km, 0)));
        json.addProperty("followers_n", user.followers.size());
        json.addProperty("followings_n", user.following.size());
        json.addProperty("posts_count", postCount(user));
        JsonArray badges = new JsonArray();
        user.badges.forEach(badges::add);
        json.add("badges", badges);
        return json;
    }

    /** A user as a ProfileExtended (the profile screen), seen by the viewer. */
    JsonObject full(Store.User user, Store.User viewer) {
        JsonObject json = item(user, viewer);
        json.addProperty("about", user.about);
        if (user.birthDate != null) {
            json.addProperty("birthdate", Store.formatDate(user.birthDate));
        }
        json.addProperty("city_id", user.city);
        json.addProperty("gender", user.gender);
        json.addProperty("orientation", user.orientation);
        json.addProperty("is_trans", user.trans);
        json.addProperty("register_date", Store.formatDate(user.registerDate));
        json.addProperty("last_update", Store.formatDate(user.lastSeen));

        JsonObject albums = new JsonObject();
        List<String> profilePictures = new ArrayList<>(user.gallery);
        if (!user.pictureId.isEmpty() && !profilePictures.contains(user.pictureId)) {
            profilePictures.add(0, user.pictureId);
        }
        if (!profilePictures.isEmpty()) {
            JsonArray media = new JsonArray();
            for (int i = 0; i < profilePictures.size(); i++) {
                media.add(picture(profilePictures.get(i), null, i, user.registerDate, 0, 0, false));
            }
            albums.add("Profile Pictures", album("Profile Pictures", media, user.registerDate));
        }
        JsonArray feedMedia = new JsonArray();
        for (Store.Post post : store.posts.values()) {
            if (post.userId.equals(user.id) && post.groupId == null && post.mediaType == 2 && post.mediaId != null) {
                feedMedia.add(picture(post.mediaId, post.id, feedMedia.size(), post.date, post.commentCount(),
                        post.loves.size(), post.loves.contains(viewer.id)));
            }
        }
        if (feedMedia.size() > 0) {
            albums.add("Feed Pictures", album("Feed Pictures", feedMedia, user.registerDate));
        }
        json.add("albums", albums);
        return json;
    }

    private static JsonObject album(String name, JsonArray media, long created) {
        JsonObject album = new JsonObject();
        album.addProperty("name", name);
        album.addProperty("date_created", Store.formatDate(created));
        album.addProperty("amount", media.size());
        album.add("media", media);
        return album;
    }

    private static JsonObject picture(String imageId, String postId, int order, long added, int comments, int loves,
            boolean liked) {
        JsonObject picture = new JsonObject();
        picture.addProperty("id", imageId);
        picture.addProperty("image_id", imageId);
        if (postId != null) {
            picture.addProperty("f_id", postId);
        }
        picture.addProperty("title", "");
        picture.addProperty("order_by", order);
        picture.addProperty("comments_counter", comments);
        picture.addProperty("loves_counter", loves);
        picture.addProperty("is_public", true);
        picture.addProperty("is_liked", liked);
        picture.addProperty("time_added", Store.formatDate(added));
        return picture;
    }

    /** The full profile; a look at another user's profile leaves a trace unless the viewer hides it. */
    private JsonElement fullDetails(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        takeLocation(call, viewer);
        Store.User user = other(call.need("public_user_id"));
        if (user != viewer && viewer.traceStatus != 0 && !viewer.hiddenTraces.contains(user.id)
                && !user.blocked.contains(viewer.id)) {
            user.profileViews.remove(viewer.id);
            user.profileViews.put(viewer.id, System.currentTimeMillis());
        }
        return full(user, viewer);
    }

    /** Other users, nearest first (those without a location last), without blocks either way. */
    private JsonElement aroundMe(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        takeLocation(call, viewer);
        List<Store.User> users = new ArrayList<>();
        for (Store.User user : store.users.values()) {
            if (user != viewer && !viewer.blocked.contains(user.id) && !user.blocked.contains(viewer.id)) {
                users.add(user);
            }
        }
        users.sort(Comparator.comparingDouble(user -> {
            double km = distanceKm(viewer.latitude, viewer.longitude, user.latitude, user.longitude);
            return km < 0 ? Double.MAX_VALUE : km;
        }));
        return page(call, users, viewer);
    }

    /** Who viewed my profile, newest first, older than the timestamp cursor when one is sent. */
    private JsonElement viewers(Call call) throws Call.Fault {
        Store.User me = call.user();
        takeLocation(call, me);
        Long before = Store.parseDate(call.str("timestamp"));
        List<Map.Entry<String, Long>> views = new ArrayList<>(me.profileViews.entrySet());
        views.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonArray profiles = new JsonArray();
        for (Map.Entry<String, Long> view : views) {
            Store.User user = store.users.get(view.getKey());
            if (user == null || me.blocked.contains(user.id) || (before != null && view.getValue() >= before)) {
                continue;
            }
            if (profiles.size() == VIEWERS_PAGE_SIZE) {
                break;
            }
            JsonObject item = item(user, me);
            item.addProperty("time_visited_profile", Store.formatDate(view.getValue()));
            profiles.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("profiles", profiles);
        return data;
    }

    /** Follows; data is the followed user's profile. */
    private JsonElement follow(Call call) throws Call.Fault {
        Store.User me = call.user();
        Store.User user = other(call.need("user_id_favorite"));
        if (user == me || me.blocked.contains(user.id) || user.blocked.contains(me.id)) {
            throw new Call.Fault(2, null);
        }
        if (me.following.add(user.id)) {
            store.notify(user.id, 4, me.id, null);
        }
        user.followers.add(me.id);
        return full(user, me);
    }

    private JsonElement unfollow(Call call) throws Call.Fault {
        Store.User me = call.user();
        Store.User user = other(call.need("user_id_favorite"));
        me.following.remove(user.id);
        user.followers.remove(me.id);
        return null;
    }

    /** Blocking ends the follows both ways. */
    private JsonElement block(Call call) throws Call.Fault {
        Store.User me = call.user();
        Store.User user = other(call.need("public_user_id"));
        if (user == me) {
            throw new Call.Fault(2, null);
        }
        me.blocked.add(user.id);
        me.following.remove(user.id);
        me.followers.remove(user.id);
        user.following.remove(me.id);
        user.followers.remove(me.id);
        return null;
    }

    private JsonElement unblock(Call call) throws Call.Fault {
        Store.User me = call.user();
        me.blocked.remove(other(call.need("public_user_id")).id);
        return null;
    }

    /** status 1 leaves traces on that user's profile again, 0 hides them (and the trace left so far). */
    private JsonElement toggleTrace(Call call) throws Call.Fault {
        Store.User me = call.user();
        Store.User user = other(call.need("user_id"));
        if (call.integer("status", 1) == 0) {
            me.hiddenTraces.add(user.id);
            user.profileViews.remove(me.id);
        } else {
            me.hiddenTraces.remove(user.id);
        }
        return null;
    }

    /** A user's own posts (not those in groups), newest first: {feeds, total_pages, group_suggestions_index}. */
    private JsonElement userFeed(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Store.User user = other(call.need("other_user_id"));
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post post : store.posts.values()) {
            if (post.userId.equals(user.id) && post.groupId == null) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> Long.compare(b.date, a.date));
        int page = Math.max(call.integer("page_number", 0), 0);
        JsonArray feeds = new JsonArray();
        for (int i = page * FEED_PAGE_SIZE; i < posts.size() && i < (page + 1) * FEED_PAGE_SIZE; i++) {
            feeds.add(posts.get(i).toJson(store, viewer.id));
        }
        JsonObject data = new JsonObject();
        data.add("feeds", feeds);
        data.addProperty("total_pages", (posts.size() + FEED_PAGE_SIZE - 1) / FEED_PAGE_SIZE);
        data.addProperty("group_suggestions_index", -1);
        return data;
    }

    /** Who liked a post (the likers dialog), one page of page_size rows: [{user_id, username, ...}]. */
    private JsonElement likers(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Store.Post post = store.posts.get(call.need("id"));
        if (post == null) {
            throw Call.Fault.bad();
        }
        return likes(call, ids(post.loves));
    }

    /** Who shared a post (the shares dialog): the authors of the posts that share it, as likers' rows. */
    private JsonElement sharers(Call call) throws Call.Fault {
        call.user();
        Store.Post post = store.posts.get(call.need("id"));
        if (post == null) {
            throw Call.Fault.bad();
        }
        List<String> ids = new ArrayList<>();
        for (Store.Post share : store.posts.values()) {
            if (post.id.equals(share.sharedId) && !ids.contains(share.userId)) {
                ids.add(share.userId);
            }
        }
        return likes(call, ids(ids));
    }

    /** Who liked a comment or reply (the comment's likers dialog), as likers' rows. */
    private JsonElement commentLikers(Call call) throws Call.Fault {
        call.user();
        String id = call.need("id");
        for (Store.Post post : store.posts.values()) {
            for (Store.Comment top : post.comments) {
                List<Store.Comment> comments = new ArrayList<>(top.replies);
                comments.add(0, top);
                for (Store.Comment comment : comments) {
                    if (comment.id.equals(id)) {
                        return likes(call, ids(comment.likes));
                    }
                }
            }
        }
        throw Call.Fault.bad();
    }

    /** One page (page_number from 0) of page_size users as Like rows: [{user_id, username, ...}]. */
    private JsonArray likes(Call call, List<Store.User> users) {
        int size = Math.max(call.integer("page_size", PAGE_SIZE), 1);
        int page = Math.max(call.integer("page_number", 0), 0);
        JsonArray likes = new JsonArray();
        for (int i = page * size; i < users.size() && i < (page + 1) * size; i++) {
            Store.User user = users.get(i);
            JsonObject like = new JsonObject();
            like.addProperty("user_id", user.id);
            like.addProperty("username", user.nickname);
            like.addProperty("picture_id", user.pictureId);
            like.addProperty("country_code", user.country);
            like.addProperty("city", user.cityName);
            likes.add(like);
        }
        return likes;
    }

    /** A user's followers or followings. */
    private JsonElement list(Call call, String userId, boolean followers) throws Call.Fault {
        Store.User me = call.user();
        Store.User user = other(userId);
        return page(call, ids(followers ? user.followers : user.following), me);
    }

    private List<Store.User> ids(Iterable<String> ids) {
        List<Store.User> users = new ArrayList<>();
        for (String id : ids) {
            Store.User user = store.users.get(id);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /** One page (page_number from 0) of users: {profiles, total_pages, total_results}. */
    private JsonElement page(Call call, List<Store.User> users, Store.User viewer) {
        int page = Math.max(call.integer("page_number", 0), 0);
        JsonArray profiles = new JsonArray();
        for (int i = page * PAGE_SIZE; i < users.size() && i < (page + 1) * PAGE_SIZE; i++) {
            profiles.add(item(users.get(i), viewer));
        }
        JsonObject data = new JsonObject();
        data.add("profiles", profiles);
        data.addProperty("total_pages", (users.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        data.addProperty("total_results", users.size());
        return data;
    }
}
