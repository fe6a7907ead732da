/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: what a user finds beyond the people they follow - the trending posts of
 * the Discover tab (GetDiscover) and the thumbnail clicks it counts, the hashtag lists, the posts of
 * one hashtag (GetMoment), the search for people, hashtags and groups (api/Search/*) with the
 * user's state in a group found (GetGroupUserState), and the filtered people search
 * (GetProfileList3, GetBestMatch). Everything is computed from the stored posts (their hashtags are
 * read from the text), users and groups; the first Discover page also carries the invite tile.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Discover {

    /** The app's hashtag pattern (DataManager.mTagMatcher). */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}0-9-_]+\\b");
    private static final int FEED_PAGE_SIZE = 30;
    /** Where the invite tile sits on the first Discover page. */
    private static final int INVITE_POSITION = 5;
    private static final int SEARCH_PAGE_SIZE = 20;
    private static final int SUGGESTED_HASHTAGS = 10;
    private static final int TRENDING_HASHTAGS = 20;
    /** A user seen within this time counts as online. */
    private static final long ONLINE_MS = 5 * 60 * 1000L;

    private final BackendServer server;
    private final Store store;

    Discover(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/feed/GetDiscover", this::discover);
        server.api("API/Feed/ClickThumbnail", this::clickThumbnail);
        server.api("API/Hashtag/GetHashtagsList2", this::hashtagLists);
        server.api("API/feed/GetMoment", this::moment);
        server.api("api/Search/SearchProfiles", this::searchProfiles);
        server.api("api/Search/SearchMoments", this::searchMoments);
        server.api("api/Search/SearchGroups", this::searchGroups);
        server.api("API/GroupConversations/GetGroupUserState", this::groupUserState);
        server.api("API/profiles/GetProfileList3", this::profileList);
        server.api("API/profiles/GetBestMatch", this::bestMatch);
    }

    // ---- posts

    /** Posts outside groups whose owner and viewer have not blocked each other. */
    private List<Store.Post> visiblePosts(Store.User viewer) {
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post post : store.posts.values()) {
            Store.User owner = store.users.get(post.userId);
            if (post.groupId == null && owner != null && !blockedBetween(viewer, owner)) {
                posts.add(post);
            }
        }
        return posts;
    }

    private static boolean blockedBetween(Store.User a, Store.User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    /** {feeds, total_pages, ...} for one page of the posts. */
    private JsonObject feedPage(List<Store.Post> posts, Call call, Store.User viewer) {
        int page = Math.max(0, call.integer("page_number", 0));
        JsonArray feeds = new JsonArray();
        for (int i = page * FEED_PAGE_SIZE; i < Math.min(posts.size(), (page + 1) * FEED_PAGE_SIZE); i++) {
            feeds.add(posts.get(i).toJson(store, viewer.id));
        }
        JsonObject data = new JsonObject();
        data.add("feeds", feeds);
        data.addProperty("total_pages", (posts.size() + FEED_PAGE_SIZE - 1) / FEED_PAGE_SIZE);
        return data;
    }

    /** Trending posts: most loves, comments and shares first, then the newest. The same for grid and list. */
    private JsonElement discover(Call call) throws Call.Fault {
        Store.User user = call.user();
        List<Store.Post> posts = visiblePosts(user);
        posts.sort(Comparator.comparingInt((Store.Post p) -> -(p.loves.size() + p.commentCount() + p.shares))
                .thenComparingLong(p -> -p.date));
        JsonObject data = feedPage(posts, call, user);
        if (call.integer("page_number", 0) == 0) {
            // the invite tile (type 25), which shares the user's invitation
            JsonObject invite = new JsonObject();
            invite.addProperty("id", "invite-" + user.id);
            invite.addProperty("user_id", user.id);
            invite.addProperty("username", user.nickname);
            invite.addProperty("media_type", 25);
            invite.addProperty("description", "");
            invite.addProperty("date", Store.formatDate(System.currentTimeMillis()));
            invite.addProperty("page_time", Store.formatDate(System.currentTimeMillis()));
            JsonArray feeds = data.getAsJsonArray("feeds");
            JsonArray withInvite = new JsonArray();
            for (int i = 0; i <= feeds.size(); i++) {
                if (i == Math.min(INVITE_POSITION, feeds.size())) {
                    withInvite.add(invite);
                }
                if (i < feeds.size()) {
                    withInvite.add(feeds.get(i));
                }
            }
            data.add("feeds", withInvite);
        }
        // no group suggestion row in the list
        data.addProperty("group_suggestions_index", -1);
        return data;
    }

    /** A thumbnail opened from the grid counts as a view of its post. */
    private JsonElement clickThumbnail(Call call) throws Call.Fault {
        call.user();
        Store.Post post = store.posts.get(call.need("feeditem_id"));
        if (post == null) {
            throw Call.Fault.status(1);
        }
        post.views++;
        return null;
    }

    /** The posts whose text holds the hashtag (given with or without '#'), newest first, with its first user. */
    private JsonElement moment(Call call) throws Call.Fault {
        Store.User user = call.user();
        String tag = tag(call.need("hashtag"));
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post post : visiblePosts(user)) {
            if (hashtags(post.description).contains(tag)) {
                posts.add(post);
            }
        }
        posts.sort(Comparator.comparingLong((Store.Post p) -> -p.date));
        JsonObject data = feedPage(posts, call, user);
        if (!posts.isEmpty()) {
            Store.User first = store.users.get(posts.get(posts.size() - 1).userId);
            JsonObject owner = new JsonObject();
            owner.addProperty("title", tag);
            owner.addProperty("nick_name", first.nickname);
            owner.addProperty("public_user_id", first.id);
            owner.addProperty("picture_id", first.pictureId);
            owner.addProperty("is_favorite", first.followers.contains(user.id));
            data.add("owner", owner);
        }
        return data;
    }

    // ---- hashtags

    /** "#tag" in lower case, from a hashtag written with or without '#'. */
    private static String tag(String text) {
        return "#" + text.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> hashtags(String text) {
        List<String> tags = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text == null ? "" : text);
        while (m.find()) {
            String tag = m.group().toLowerCase(Locale.ROOT);
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /** Hashtags by the number of posts that use them, most used first (ties: the newest use first). */
    private List<String> rankedHashtags(List<Store.Post> posts) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Store.Post> newestFirst = new ArrayList<>(posts);
        newestFirst.sort(Comparator.comparingLong((Store.Post p) -> -p.date));
        for (Store.Post post : newestFirst) {
            for (String tag : hashtags(post.description)) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        List<String> tags = new ArrayList<>(counts.keySet());
        tags.sort(Comparator.comparingInt(tag -> -counts.get(tag)));
        return tags;
    }

    private static JsonObject momentItem(String tag, int position) {
        JsonObject item = new JsonObject();
        item.addProperty("pos", position);
        item.addProperty("name", tag);
        item.addProperty("hashtag", tag);
        item.addProperty("feedtag", tag);
        item.addProperty("is_sponsored", false);
        item.addProperty("campaign_type", 0);
        return item;
    }

    private static JsonArray momentItems(List<String> tags, int from, int to) {
        JsonArray array = new JsonArray();
        for (int i = from; i < Math.min(tags.size(), to); i++) {
            array.add(momentItem(tags.get(i), i));
        }
        return array;
    }

    /**
     * Trending: every hashtag by use. Suggested: the hashtags of the posts of the people the user
     * follows and of the user's own posts, then the trending ones.
     */
    private JsonElement hashtagLists(Call call) throws Call.Fault {
        Store.User user = call.user();
        List<Store.Post> posts = visiblePosts(user);
        List<String> trending = rankedHashtags(posts);
        List<Store.Post> near = new ArrayList<>();
        for (Store.Post post : posts) {
            if (post.userId.equals(user.id) || user.following.contains(post.userId)) {
                near.add(post);
            }
        }
        List<String> suggested = rankedHashtags(near);
        for (String tag : trending) {
            if (!suggested.contains(tag)) {
                suggested.add(tag);
            }
        }
        JsonObject data = new JsonObject();
        data.add("suggested_hashtags", momentItems(suggested, 0, SUGGESTED_HASHTAGS));
        data.add("trending_hashtags", momentItems(trending, 0, TRENDING_HASHTAGS));
        return data;
    }

    // ---- search

    private static String searchText(Call call) throws Call.Fault {
        return call.need("search_text").toLowerCase(Locale.ROOT);
    }

    /** People whose nickname holds the text, those whose nickname starts with it first. */
    private JsonElement searchProfiles(Call call) throws Call.Fault {
        Store.User user = call.user();
        String text = searchText(call);
        List<Store.User> found = new ArrayList<>();
        for (Store.User other : store.users.values()) {
            if (other != user && !blockedBetween(user, other) && other.nickname.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparing((Store.User u) -> !u.nickname.toLowerCase(Locale.ROOT).startsWith(text))
                .thenComparing(u -> u.nickname.toLowerCase(Locale.ROOT)));
        JsonArray data = new JsonArray();
        for (Store.User other : page(found, call)) {
            data.add(profileJson(other, user));
        }
        return data;
    }

    /** Hashtags of the posts that hold the text (a leading '#' is optional), most used first. */
    private JsonElement searchMoments(Call call) throws Call.Fault {
        Store.User user = call.user();
        String text = searchText(call).replaceFirst("^#", "");
        List<String> found = new ArrayList<>();
        for (String tag : rankedHashtags(visiblePosts(user))) {
            if (tag.substring(1).contains(text)) {
                found.add(tag);
            }
        }
        int page = Math.max(0, call.integer("page_number", 0));
        return momentItems(found, page * SEARCH_PAGE_SIZE, (page + 1) * SEARCH_PAGE_SIZE);
    }

    /** Groups whose name holds the text, the biggest first, with the user's state in each. */
    private JsonElement searchGroups(Call call) throws Call.Fault {
        Store.User user = call.user();
        String text = searchText(call);
        List<Store.Group> found = new ArrayList<>();
        for (Store.Group group : store.groups.values()) {
            if (group.name.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(group);
            }
        }
        found.sort(Comparator.comparingInt((Store.Group g) -> -g.members.size()));
        JsonArray data = new JsonArray();
        for (Store.Group group : page(found, call)) {
            data.add(groupSuggestionJson(group, user));
        }
        return data;
    }

    /** The state of a user (the caller by default) in a group, as in the search results: 1, 3 or 0. */
    private JsonElement groupUserState(Call call) throws Call.Fault {
        Store.User caller = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        if (group == null) {
            throw Call.Fault.bad();
        }
        String uid = call.str("user_id", "").isEmpty() ? caller.id : call.str("user_id");
        return new JsonPrimitive(group.members.contains(uid) ? 1 : group.joinRequests.contains(uid) ? 3 : 0);
    }

    private static <T> List<T> page(List<T> all, Call call) {
        int page = Math.max(0, call.integer("page_number", 0));
        return all.subList(Math.min(all.size(), page * SEARCH_PAGE_SIZE), Math.min(all.size(), (page + 1) * SEARCH_PAGE_SIZE));
    }

    /**
     * GroupSuggestion: the group with its admin, how many members the user follows, and the user's
     * state: 1 member, 3 asked to join (a closed group), 0 neither.
     */
    private JsonObject groupSuggestionJson(Store.Group group, Store.User user) {
        JsonObject info = group.toJson();
        Store.User admin = store.users.get(group.ownerUid);
        if (admin != null) {
            info.add("group_admin", profileJson(admin, user));
        }
        int mutual = 0;
        for (String member : group.members) {
            mutual += user.following.contains(member) ? 1 : 0;
        }
        JsonObject json = new JsonObject();
        json.add("group", info);
        json.addProperty("mutual_followers", mutual);
        json.addProperty("user_state", group.members.contains(user.id) ? 1 : group.joinRequests.contains(user.id) ? 3 : 0);
        return json;
    }

    // ---- people

    /** ProfileItem of a user as the viewer sees it, with the online state the people grids show. */
    private JsonObject profileJson(Store.User user, Store.User viewer) {
        JsonObject json = Feed.profileJson(store, user, viewer);
        json.addProperty("online_status", System.currentTimeMillis() - user.lastSeen < ONLINE_MS ? 1 : 0);
        return json;
    }

    /**
     * Filter 0: nickname holds xdata_name; filter 2: the filters of the best match (with xdata_ ages);
     * any other filter: everyone, the nearest to the sent location first when both have one.
     */
    private JsonElement profileList(Call call) throws Call.Fault {
        Store.User user = call.user();
        int filter = call.integer("filter", 0);
        List<Store.User> found;
        if (filter == 2) {
            found = matching(call, user, "xdata_min_age", "xdata_max_age");
        } else {
            String name = call.str("xdata_name", "").trim().toLowerCase(Locale.ROOT);
            found = new ArrayList<>();
            for (Store.User other : store.users.values()) {
                if (other != user && !blockedBetween(user, other)
                        && (filter != 0 || other.nickname.toLowerCase(Locale.ROOT).contains(name))) {
                    found.add(other);
                }
            }
            Double lat = call.has("location_latitude") ? call.number("location_latitude") : call.number("latitude");
            Double lon = call.has("location_longitude") ? call.number("location_longitude") : call.number("longitude");
            if (filter != 0 && lat != null && lon != null) {
                found.sort(Comparator.comparingDouble(u -> u.latitude == null || u.longitude == null ? Double.MAX_VALUE
                        : Math.hypot(u.latitude - lat, (u.longitude - lon) * Math.cos(Math.toRadians(lat)))));
            }
        }
        return profilesPage(found, call, user);
    }

    /** The users that fit the stored filters: genders and orientations, age range, country and city; last seen first. */
    private JsonElement bestMatch(Call call) throws Call.Fault {
        Store.User user = call.user();
        return profilesPage(matching(call, user, "min_age", "max_age"), call, user);
    }

    private List<Store.User> matching(Call call, Store.User user, String minKey, String maxKey) {
        JsonArray wanted = call.body.has("genders_orientations") && call.body.get("genders_orientations").isJsonArray()
                ? call.body.getAsJsonArray("genders_orientations") : new JsonArray();
        int minAge = call.integer(minKey, 18);
        int maxAge = call.integer(maxKey, 80);
        String country = call.str("country", "").trim();
        String city = call.str("city_id", "").trim();
        List<Store.User> found = new ArrayList<>();
        for (Store.User other : store.users.values()) {
            int age = other.age();
            if (other != user && !blockedBetween(user, other) && fits(wanted, other)
                    && (age < 0 || (age >= minAge && age <= maxAge))
                    && (country.isEmpty() || country.equalsIgnoreCase(other.country))
                    && (city.isEmpty() || city.equals("-1") || city.equals(other.city))) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparingLong((Store.User u) -> -u.lastSeen));
        return found;
    }

    /**
     * Whether a user fits the genders_orientations filter: an entry of the user's gender lists the
     * user's orientation, and its trans_selection (1 including, 2 only, 3 excluding trans people)
     * lets the user in. A filter with no orientation at all lets everyone in.
     */
    private static boolean fits(JsonArray wanted, Store.User user) {
        boolean any = false;
        for (JsonElement element : wanted) {
            JsonObject entry = element.getAsJsonObject();
            JsonArray orientations = entry.has("orientations") ? entry.getAsJsonArray("orientations") : new JsonArray();
            any |= orientations.size() > 0;
            int trans = entry.has("trans_selection") ? entry.get("trans_selection").getAsInt() : 1;
            if (entry.has("gender") && entry.get("gender").getAsInt() == user.gender
                    && orientations.contains(new JsonPrimitive(user.orientation))
                    && (trans == 1 || (trans == 2) == user.trans)) {
                return true;
            }
        }
        return !any;
    }

    private JsonObject profilesPage(List<Store.User> found, Call call, Store.User viewer) {
        int size = Math.max(1, call.integer("page_size", SEARCH_PAGE_SIZE));
        int page = Math.max(0, call.integer("page_number", 0));
        JsonArray profiles = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            profiles.add(profileJson(found.get(i), viewer));
        }
        JsonObject data = new JsonObject();
        data.add("profiles", profiles);
        data.addProperty("total_pages", (found.size() + size - 1) / size);
        data.addProperty("total_results", found.size());
        return data;
    }
}
