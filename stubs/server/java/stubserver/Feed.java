/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the feed paths - the home feed (first page, older pages, newer items), the
 * around-me feed, likes of posts, profile and group suggestions and the join request from a group card.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Serves the feed requests by reading and changing the shared Store directly: register binds each
 * path to a handler, and each handler first resolves the caller through call.user(). Both feed
 * handlers first save any gps_location on the caller, so the distance checks that follow use it.
 * They then filter posts by ownership, follows, blocks and the AROUND_ME_KM radius, sort them,
 * page them and pass the page to feedJson, which adds each post's newest comments and shares.
 * Suggestions rank users by how many people the caller follows also follow them, then by follower
 * count.
 */
final class Feed {

    static final int PAGE_SIZE = 10;
    static final int SUGGESTIONS_PAGE_SIZE = 20;
    /** Where the home feed puts its suggestion row. */
    static final int SUGGESTIONS_INDEX = 2;
    /** Posts of users closer than this count as around me. */
    static final double AROUND_ME_KM = 100;
    /** Comments and shares shown under a post. */
    static final int RELATED_COUNT = 3;
    /** Members for less than this are suggested as new. */
    static final long RECENT_MS = 7L * 24 * 3600 * 1000;

    private final BackendServer server;
    private final Store store;
    private final Profiles profiles;

    Feed(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.profiles = new Profiles(server);
    }

    void register() {
        server.api("API/feed/GetSocialHomeWithAroundMe", this::home);
        server.api("API/Feed/GetAroundMeFeed", this::aroundMe);
        server.api("API/feed/LoveFeedItem", this::lovePost);
        server.api("API/profiles/GetSuggestedProfiles", this::suggestedProfiles);
        server.api("API/Profiles/RemoveSuggestedProfile", this::removeSuggestion);
        server.api("API/GroupConversations/GetGroupSuggestions", this::groupSuggestions);
        server.api("api/GroupConversations/SendGroupJoinRequest", this::joinGroup);
    }

    // ---- feeds

    /**
     * The caller's posts, those of the users the caller follows and of users around the caller, newest first.
     * fetch 1: posts newer than timestamp; fetch 2: a page older than timestamp, or page page_number.
     */
    private JsonElement home(Call call) throws Call.Fault {
        Store.User user = call.user();
        locate(call, user);
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post post : store.posts.values()) {
            Store.User owner = store.users.get(post.userId);
            if (owner != null && !owner.blocked.contains(user.id) && !user.blocked.contains(owner.id)
                    && (owner == user || user.following.contains(owner.id) || near(user, owner))) {
                posts.add(post);
            }
        }
        posts.sort(NEWEST_FIRST);
        Long timestamp = Store.parseDate(call.str("timestamp"));
        List<Store.Post> page = new ArrayList<>();
        if (call.integer("fetch", 2) == 1) {
            for (Store.Post post : posts) {
                if (timestamp == null || post.date > timestamp) {
                    page.add(post);
                }
            }
        } else if (timestamp != null) {
            for (Store.Post post : posts) {
                if (post.date < timestamp && page.size() < PAGE_SIZE) {
                    page.add(post);
                }
            }
        } else {
            int from = Math.max(call.integer("page_number", 0), 0) * PAGE_SIZE;
            page.addAll(posts.subList(Math.min(from, posts.size()), Math.min(from + PAGE_SIZE, posts.size())));
        }
        return feedJson(page, user, (posts.size() + PAGE_SIZE - 1) / PAGE_SIZE, SUGGESTIONS_INDEX);
    }

    /** Posts of users within AROUND_ME_KM of the caller's gps_location (or last stored location), nearest first. */
    private JsonElement aroundMe(Call call) throws Call.Fault {
        Store.User user = call.user();
        locate(call, user);
        Double lat = user.latitude;
        Double lon = user.longitude;
        List<Store.Post> posts = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        if (lat != null && lon != null) {
            for (Store.Post post : store.posts.values()) {
                Store.User owner = store.users.get(post.userId);
                if (owner == null || owner.latitude == null || owner.longitude == null
                        || owner.blocked.contains(user.id) || user.blocked.contains(owner.id)) {
                    continue;
                }
                double km = km(lat, lon, owner.latitude, owner.longitude);
                if (km <= AROUND_ME_KM) {
                    int at = 0;
                    while (at < posts.size() && (distances.get(at) < km
                            || distances.get(at) == km && NEWEST_FIRST.compare(posts.get(at), post) < 0)) {
                        at++;
                    }
                    posts.add(at, post);
                    distances.add(at, km);
                }
            }
        }
        int from = Math.max(call.integer("page_number", 0), 0) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, posts.size());
        JsonObject data = feedJson(posts.subList(Math.min(from, to), to), user, (posts.size() + PAGE_SIZE - 1) / PAGE_SIZE, -1);
        JsonArray feeds = data.getAsJsonArray("feeds");
        for (int i = 0; i < feeds.size(); i++) {
            feeds.get(i).getAsJsonObject().addProperty("distance", String.format(java.util.Locale.US, "%.1f km", distances.get(from + i)));
        }
        return data;
    }

    /** Keeps the caller's gps_location, when the request has one. */
    private static void locate(Call call, Store.User user) {
        if (call.body.has("gps_location") && call.body.get("gps_location").isJsonObject()) {
            JsonObject gps = call.body.getAsJsonObject("gps_location");
            Double lat = number(gps.get("latitude"));
            Double lon = number(gps.get("longitude"));
            if (lat != null && lon != null) {
                user.latitude = lat;
                user.longitude = lon;
            }
        }
    }

    private static boolean near(Store.User a, Store.User b) {
        return a.latitude != null && a.longitude != null && b.latitude != null && b.longitude != null
                && km(a.latitude, a.longitude, b.latitude, b.longitude) <= AROUND_ME_KM;
    }

    private JsonObject feedJson(List<Store.Post> posts, Store.User viewer, int totalPages, int suggestionsIndex) {
        JsonArray feeds = new JsonArray();
        for (Store.Post post : posts) {
            JsonObject item = post.toJson(store, viewer.id);
            item.add("related_data", related(post, viewer));
            feeds.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("feeds", feeds);
        data.addProperty("total_pages", totalPages);
        data.addProperty("group_suggestions_index", suggestionsIndex);
        return data;
    }

    /** The latest RELATED_COUNT comments under a post and shares of it, newest first. */
    private JsonObject related(Store.Post post, Store.User viewer) {
        JsonArray comments = new JsonArray();
        for (int i = post.comments.size() - 1; i >= 0 && comments.size() < RELATED_COUNT; i--) {
            comments.add(post.comments.get(i).toJson(store, viewer.id));
        }
        List<Store.Post> shares = new ArrayList<>();
        for (Store.Post other : store.posts.values()) {
            if (post.id.equals(other.sharedId)) {
                shares.add(other);
            }
        }
        shares.sort(NEWEST_FIRST);
        JsonArray list = new JsonArray();
        for (Store.Post share : shares.subList(0, Math.min(RELATED_COUNT, shares.size()))) {
            list.add(share.toJson(store, viewer.id));
        }
        JsonObject related = new JsonObject();
        related.add("related_comments", comments);
        related.add("related_shares", list);
        return related;
    }

    private static final Comparator<Store.Post> NEWEST_FIRST = (a, b) -> a.date != b.date
            ? Long.compare(b.date, a.date) : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id));

    // ---- post actions

    /** Loves the post, or takes the love back when given already. */
    private JsonElement lovePost(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.need("feeditem_id"));
        if (!post.loves.remove(user.id)) {
            post.loves.add(user.id);
            store.notify(post.userId, 1, user.id, post.id);
        }
        return new JsonPrimitive(post.loves.contains(user.id));
    }

    private Store.Post post(String id) throws Call.Fault {
        Store.Post post = store.posts.get(id);
        if (post == null) {
            throw Call.Fault.bad();
        }
        return post;
    }

    // ---- follows and suggestions

    /**
     * Profiles the caller neither follows, blocked nor dismissed: first those followed by the users the caller
     * follows (reason 9), then the most followed, recent members with reason 8, others reason 1.
     */
    private JsonElement suggestedProfiles(Call call) throws Call.Fault {
        Store.User user = call.user();
        List<Store.User> users = new ArrayList<>();
        java.util.Map<String, Integer> mutual = new java.util.HashMap<>();
        for (Store.User other : store.users.values()) {
            if (!other.id.equals(user.id) && !user.following.contains(other.id) && !user.blocked.contains(other.id)
                    && !other.blocked.contains(user.id) && !user.hiddenSuggestions.contains(other.id)) {
                users.add(other);
                int count = 0;
                for (String follower : other.followers) {
                    count += user.following.contains(follower) ? 1 : 0;
                }
                mutual.put(other.id, count);
            }
        }
        users.sort((a, b) -> mutual.get(a.id).equals(mutual.get(b.id))
                ? b.followers.size() - a.followers.size() : mutual.get(b.id) - mutual.get(a.id));
        int from = Math.max(call.integer("page_number", 0), 0) * SUGGESTIONS_PAGE_SIZE;
        JsonArray list = new JsonArray();
        for (int i = from; i < users.size() && i < from + SUGGESTIONS_PAGE_SIZE; i++) {
            Store.User other = users.get(i);
            JsonObject profile = profiles.item(other, user);
            profile.addProperty("relevance_reason", mutual.get(other.id) > 0 ? 9
                    : System.currentTimeMillis() - other.registerDate < RECENT_MS ? 8 : 1);
            list.add(profile);
        }
        JsonObject data = new JsonObject();
        data.add("profiles", list);
        return data;
    }

    private JsonElement removeSuggestion(Call call) throws Call.Fault {
        call.user().hiddenSuggestions.add(call.need("user_id"));
        return null;
    }

    /** Groups the caller is not in, with the members the caller follows and the state of a join request. */
    private JsonElement groupSuggestions(Call call) throws Call.Fault {
        Store.User user = call.user();
        JsonArray list = new JsonArray();
        for (Store.Group group : store.groups.values()) {
            if (group.members.contains(user.id)) {
                continue;
            }
            int mutual = 0;
            for (String member : group.members) {
                mutual += user.following.contains(member) ? 1 : 0;
            }
            JsonObject suggestion = new JsonObject();
            suggestion.add("group", Groups.groupJson(store, group, user));
            suggestion.addProperty("mutual_followers", mutual);
            suggestion.addProperty("user_state", group.joinRequests.contains(user.id) ? 3 : 0);
            list.add(suggestion);
        }
        return list;
    }

    /** An open group takes the caller in; a closed one keeps the request for its owner. */
    private JsonElement joinGroup(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        if (group == null) {
            throw Call.Fault.bad();
        }
        if (group.closed) {
            group.joinRequests.add(user.id);
        } else {
            group.members.add(user.id);
        }
        return null;
    }

    /** The app's ProfileItem fields of a user, as the viewer sees them. */
    static JsonObject profileJson(Store store, Store.User user, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.addProperty("nick_name", user.nickname);
        json.addProperty("picture_id", user.pictureId);
        json.addProperty("age", user.age());
        json.addProperty("city", user.cityName);
        json.addProperty("country", user.country);
        json.addProperty("is_verified", user.verified);
        json.addProperty("is_influencer", user.influencer);
        json.addProperty("is_favorite", viewer.following.contains(user.id));
        json.addProperty("is_blocked", viewer.blocked.contains(user.id));
        json.addProperty("followers_n", user.followers.size());
        json.addProperty("followings_n", user.following.size());
        int posts = 0;
        for (Store.Post post : store.posts.values()) {
            posts += post.userId.equals(user.id) ? 1 : 0;
        }
        json.addProperty("posts_count", posts);
        return json;
    }

    private static Double number(JsonElement value) {
        try {
            return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
