/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: writing posts and comments (CreateFeedItem for text, link and share posts,
 * EditFeedItem, CreateComment, DeleteComment, LoveComment), one post with its comments (GetFeedItem,
 * GetMediaMetaData), what a post's text offers (@mention and #hashtag suggestions, link previews,
 * translation), quiz votes and removing one's own tag. Posts with an image or a video are made by the
 * upload handler (Uploads, rel=post).
 * Link previews read the page only when the link names this machine (127.0.0.1, localhost); any other
 * link's preview is made from the link itself, and nothing outside is fetched.
 * Translation has no engine here: the text comes back as it was sent.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Posts {

    /** The app's hashtag pattern (DataManager.mTagMatcher). */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}0-9-_]+\\b");
    /** A mention as the app writes it into a text: U+2037 user id U+2063 nickname ... U+2034. */
    private static final Pattern MENTION = Pattern.compile("\u2037([^\u2063\u2034]*)[^\u2034]*\u2034");
    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{6,})");

    private final BackendServer server;
    private final Store store;

    Posts(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/Feed/CreateFeedItem", this::create);
        server.api("API/Feed/EditFeedItem", this::edit);
        server.api("API/Feed/RemoveFeedItem", this::remove);
        server.api("API/feed/GetFeedItem", this::feedItem);
        server.api("API/feed/GetMediaMetaData", this::mediaMetaData);
        server.api("API/Feed/GetUrlMetaData", this::urlMetaData);
        server.api("API/feed/Translate2", this::translate);
        server.api("API/feed/CreateComment", this::comment);
        server.api("API/feed/DeleteComment", this::deleteComment);
        server.api("API/feed/LoveComment", this::loveComment);
        server.api("API/Profiles/GetProfilesSuggestions", this::profileSuggestions);
        server.api("API/Hashtag/SearchHashtags", this::hashtags);
        server.api("API/Quizzes/Vote", this::vote);
        server.api("API/Core/RemoveUserTag", this::removeTag);
    }

    private Store.Post post(String id) throws Call.Fault {
        Store.Post post = id == null ? null : store.posts.get(id);
        if (post == null) {
            // the app reads data 2 as "the post was removed"
            throw Call.Fault.of(4, 2);
        }
        return post;
    }

    /** A text post, a link post (3 YouTube, 4 link) or, with feeditem_id, a share of that post. */
    private JsonElement create(Call call) throws Call.Fault {
        Store.User user = call.user();
        String description = call.str("description", "");
        int type = call.integer("media_type", 1);
        String sharedId = call.str("feeditem_id", "");
        if (sharedId.isEmpty() && call.body.has("media_data") && call.body.get("media_data").isJsonObject()) {
            return uploadedMedia(call, user, description, type);
        }
        Store.Post shared = null;
        if (!sharedId.isEmpty()) {
            shared = post(sharedId);
            // a share of a share shares the original
            while (shared.sharedId != null && store.posts.containsKey(shared.sharedId)) {
                shared = store.posts.get(shared.sharedId);
            }
        } else if (type != 1 && type != 3 && type != 4) {
            throw Call.Fault.bad();
        }
        String url = call.str("url", "").trim();
        if (shared == null && description.trim().isEmpty() && url.isEmpty()) {
            throw Call.Fault.bad();
        }
        Store.Post post = new Store.Post(store.nextId(), user.id);
        post.description = description;
        post.mediaType = type;
        if (shared != null) {
            post.sharedId = shared.id;
            post.classification = call.str("feed_classification", "");
            shared.shares++;
        } else if (type != 1) {
            if (url.isEmpty()) {
                throw Call.Fault.bad();
            }
            post.url = url;
        }
        store.posts.put(post.id, post);
        return post.toJson(store, user.id);
    }

    /** A video (5), profile (9) or cover (10) post whose file the app's upload service put on S3 first. */
    private JsonElement uploadedMedia(Call call, Store.User user, String description, int type) throws Call.Fault {
        JsonObject media = call.body.getAsJsonObject("media_data");
        String fileId = media.has("id") ? media.get("id").getAsString() : "";
        Store.S3Grant grant = store.s3Grants.get(fileId);
        if ((type != 5 && type != 9 && type != 10) || grant == null || !grant.uid.equals(user.id)
                || !store.objects.containsKey(Media.USER_BUCKET + "/" + grant.path + fileId + (type == 5 ? ".mp4" : ".jpg"))) {
            throw Call.Fault.bad();
        }
        store.s3Grants.remove(fileId);
        Store.Post post = new Store.Post(store.nextId(), user.id);
        post.description = description;
        post.mediaType = type;
        post.mediaId = fileId;
        post.mediaWidth = media.has("width") ? media.get("width").getAsInt() : 0;
        post.mediaHeight = media.has("height") ? media.get("height").getAsInt() : 0;
        store.posts.put(post.id, post);
        return post.toJson(store, user.id);
    }

    private JsonElement edit(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feeditem_id"));
        if (!post.userId.equals(user.id)) {
            throw new Call.Fault(2, null);
        }
        post.description = call.str("text", "");
        if (post.sharedId == null) {
            int type = call.integer("media_type", post.mediaType);
            if (call.bool("remove_media", false)) {
                post.mediaId = null;
                post.mediaWidth = 0;
                post.mediaHeight = 0;
                post.url = null;
            }
            if (type == 1 || type == 3 || type == 4) {
                post.url = type == 1 ? null : call.str("url", post.url);
            }
            post.mediaType = post.mediaId == null && post.url == null ? 1 : type;
        }
        post.editedAt = System.currentTimeMillis();
        return post.toJson(store, user.id);
    }

    private JsonElement remove(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feed_id"));
        if (!post.userId.equals(user.id)) {
            throw new Call.Fault(2, null);
        }
        store.posts.remove(post.id);
        return null;
    }

    /** The post with its comments (each with its replies) and the shared post. */
    private JsonElement feedItem(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("id"));
        post.views++;
        JsonObject json = post.toJson(store, user.id);
        JsonArray comments = new JsonArray();
        for (Store.Comment comment : post.comments) {
            comments.add(comment.toJson(store, user.id));
        }
        json.add("comments", comments);
        return json;
    }

    private JsonElement mediaMetaData(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feeditem_id"));
        JsonObject data = new JsonObject();
        data.addProperty("is_liked", post.loves.contains(user.id));
        data.addProperty("likes_counter", post.loves.size());
        data.addProperty("comments_counter", post.commentCount());
        return data;
    }

    // ---- link previews

    private JsonElement urlMetaData(Call call) throws Call.Fault {
        call.user();
        String url = call.need("url");
        URI uri;
        try {
            uri = new URI(url.contains("://") ? url : "http://" + url);
        } catch (Exception e) {
            throw Call.Fault.bad();
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String description = null;
        String image = null;
        Matcher youtube = YOUTUBE.matcher(url);
        if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]")) {
            String page = fetchLocal(uri);
            if (page == null) {
                throw Call.Fault.bad();
            }
            description = firstOf(metaContent(page, "og:description"), metaContent(page, "description"),
                    metaContent(page, "og:title"), tagText(page, "title"), tagText(page, "h1"));
            String picture = firstOf(metaContent(page, "og:image"), null);
            image = picture == null ? null : uri.resolve(picture).toString();
        } else if (youtube.find()) {
            description = "YouTube video " + youtube.group(1);
        }
        if (description == null) {
            // from the link itself: its host and the words of its path
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("\\.[A-Za-z0-9]+$", "");
            String words = path.replaceAll("[/_+-]+", " ").trim();
            description = host.replaceFirst("^www\\.", "") + (words.isEmpty() ? "" : ": " + words);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("description", description);
        if (image != null) {
            meta.addProperty("image_url", image);
        }
        meta.addProperty("url", url);
        JsonObject data = new JsonObject();
        data.add("meta_data", meta);
        return data;
    }

    /** The page at a link on this machine, or null. */
    private static String fetchLocal(URI uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = Call.readAll(in);
                return new String(bytes, 0, Math.min(bytes.length, 200000), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String metaContent(String page, String name) {
        Matcher tag = Pattern.compile("<meta\\s[^>]*(?:name|property)\\s*=\\s*[\"']" + Pattern.quote(name) + "[\"'][^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(page);
        if (!tag.find()) {
            return null;
        }
        Matcher content = Pattern.compile("content\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag.group());
        return content.find() ? unescape(content.group(1)) : null;
    }

    private static String tagText(String page, String tag) {
        Matcher m = Pattern.compile("<" + tag + "[^>]*>(.*?)</" + tag + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(page);
        return m.find() ? unescape(m.group(1).replaceAll("<[^>]*>", "")) : null;
    }

    private static String unescape(String text) {
        String plain = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
        return plain.isEmpty() ? null : plain;
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private JsonElement translate(Call call) throws Call.Fault {
        call.user();
        String text = call.str("txt", "");
        String id = call.str("feeditem_id", "");
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("text", text);
        return data;
    }

    // ---- comments

    private Store.Comment findComment(Store.Post post, String id) {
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

    private Store.Comment findComment(String id) {
        for (Store.Post post : store.posts.values()) {
            Store.Comment comment = findComment(post, id);
            if (comment != null) {
                return comment;
            }
        }
        return null;
    }

    /** A text comment, or with is_reply a reply to parent_comment_id; the new id goes in the envelope's msg. */
    private JsonElement comment(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feeditem_id"));
        String text = call.need("description");
        Store.Comment parent = null;
        if (call.bool("is_reply", false)) {
            String parentId = call.str("parent_comment_id", "");
            for (Store.Comment top : post.comments) {
                if (top.id.equals(parentId)) {
                    parent = top;
                }
            }
            if (parent == null) {
                throw Call.Fault.bad();
            }
        }
        Store.Comment comment = new Store.Comment(store.nextId(), post.id, user.id);
        comment.description = text;
        if (parent == null) {
            post.comments.add(comment);
        } else {
            comment.parentId = parent.id;
            parent.replies.add(comment);
        }
        Store.Notification notification = store.notify(post.userId, 2, user.id, post.id);
        if (notification != null) {
            notification.commentId = comment.id;
        }
        call.envelope.addProperty("msg", comment.id);
        return comment.toJson(store, user.id);
    }

    private JsonElement deleteComment(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feeditem_id"));
        Store.Comment comment = findComment(post, call.str("comment_id", ""));
        if (comment == null) {
            throw Call.Fault.bad();
        }
        if (!comment.userId.equals(user.id) && !post.userId.equals(user.id)) {
            throw new Call.Fault(2, null);
        }
        if (comment.parentId == null) {
            post.comments.remove(comment);
        } else {
            findComment(post, comment.parentId).replies.remove(comment);
        }
        return null;
    }

    /** Likes a comment, or takes the like back. */
    private JsonElement loveComment(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Comment comment = findComment(call.str("comment_id", ""));
        if (comment == null) {
            throw Call.Fault.bad();
        }
        if (!comment.likes.remove(user.id)) {
            comment.likes.add(user.id);
        }
        return new JsonPrimitive(comment.likes.size());
    }

    // ---- suggestions

    /** Users whose nickname starts with the prefix, the ones I follow first; never me or a blocked user. */
    private JsonElement profileSuggestions(Call call) throws Call.Fault {
        Store.User user = call.user();
        String prefix = call.str("prefix", "").trim().toLowerCase(Locale.ROOT);
        int size = Math.max(1, call.integer("page_size", 20));
        int page = Math.max(0, call.integer("page_number", 0));
        List<Store.User> found = new ArrayList<>();
        for (Store.User other : store.users.values()) {
            if (!other.id.equals(user.id) && !user.blocked.contains(other.id) && !other.blocked.contains(user.id)
                    && other.nickname.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                found.add(other);
            }
        }
        found.sort((a, b) -> Boolean.compare(!user.following.contains(a.id), !user.following.contains(b.id)));
        JsonArray profiles = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            Store.User other = found.get(i);
            JsonObject profile = new JsonObject();
            profile.addProperty("user_id", other.id);
            profile.addProperty("nick_name", other.nickname);
            profile.addProperty("picture_id", other.pictureId);
            profile.addProperty("country", other.country);
            profile.addProperty("city", other.cityName);
            profiles.add(profile);
        }
        JsonObject data = new JsonObject();
        data.add("profiles", profiles);
        return data;
    }

    /** The hashtags used in posts and comments that start with the prefix, most used first. */
    private JsonElement hashtags(Call call) throws Call.Fault {
        call.user();
        String prefix = call.str("prefix", "").trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Post post : store.posts.values()) {
            count(post.description, counts);
            for (Store.Comment top : post.comments) {
                count(top.description, counts);
                for (Store.Comment reply : top.replies) {
                    count(reply.description, counts);
                }
            }
        }
        List<Map.Entry<String, Integer>> tags = new ArrayList<>(counts.entrySet());
        tags.removeIf(tag -> !tag.getKey().substring(1).startsWith(prefix));
        tags.sort((a, b) -> b.getValue() - a.getValue());
        int size = Math.max(1, call.integer("page_size", 20));
        int page = Math.max(0, call.integer("page_number", 0));
        JsonArray data = new JsonArray();
        for (int i = page * size; i < Math.min(tags.size(), (page + 1) * size); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("pos", i);
            item.addProperty("hashtag", tags.get(i).getKey());
            item.addProperty("name", tags.get(i).getKey().substring(1));
            item.addProperty("feedtag", tags.get(i).getKey());
            data.add(item);
        }
        return data;
    }

    private static void count(String text, Map<String, Integer> counts) {
        Matcher m = HASHTAG.matcher(text == null ? "" : text);
        while (m.find()) {
            counts.merge(m.group().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
    }

    // ---- quiz, tags

    private JsonElement vote(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Post post = post(call.str("feeditem_id"));
        int answer = call.integer("answer", -1);
        if (post.quizAnswers.isEmpty() || answer < 0 || answer >= post.quizAnswers.size()) {
            throw Call.Fault.bad();
        }
        if (post.quizVotes.containsKey(user.id)) {
            throw new Call.Fault(2, null);
        }
        post.quizVotes.put(user.id, answer);
        return post.quizJson(user.id);
    }

    /** Removes my mentions from a post (content_type 1) or a comment (2); answers the text without them. */
    private JsonElement removeTag(Call call) throws Call.Fault {
        Store.User user = call.user();
        String id = call.str("content_id", "");
        int type = call.integer("content_type", 1);
        Store.Post post = type == 1 ? post(id) : null;
        Store.Comment comment = type == 2 ? findComment(id) : null;
        if (post == null && comment == null) {
            throw Call.Fault.bad();
        }
        String text = post != null ? post.description : comment.description;
        StringBuilder out = new StringBuilder();
        Matcher m = MENTION.matcher(text);
        int last = 0;
        boolean found = false;
        while (m.find()) {
            if (m.group(1).equals(user.id)) {
                String[] fields = m.group().substring(1, m.group().length() - 1).split("\u2063");
                out.append(text, last, m.start()).append(fields.length > 1 ? fields[1] : "");
                last = m.end();
                found = true;
            }
        }
        if (!found) {
            throw Call.Fault.bad();
        }
        out.append(text.substring(last));
        if (post != null) {
            post.description = out.toString();
        } else {
            comment.description = out.toString();
        }
        return new JsonPrimitive(out.toString());
    }
}
