/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: everything the server keeps, in memory, with one class per stored kind
 * (users and their profile fields, sessions, posts, comments, messages, groups, notifications,
 * captchas, uploads in progress, stored files). API handlers run while holding this object's lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {

    /** The app's date format (DATE_FORMAT_MOOVZ), in UTC. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";

    /** Notification categories of profile_settings2, each 1 (all) to 5 (nothing). */
    static final String[] SETTING_KEYS = {"notify_messages", "groups", "notify_messages_requests", "notify_comments",
            "notify_loves", "notify_followers", "notify_tag_user", "notify_share", "notify_system", "notify_all_other",
            "birthday", "events"};

    public static final class User {
        public final String id;
        public String email = "";
        /** Null for an account made through Facebook. */
        public String password;
        public String nickname = "";
        public String facebookId;
        public String fbToken = "";
        /** Country code, e.g. "US". */
        public String country = "";
        /** City id from the registration city list (or the text the app sent). */
        public String city = "";
        public String cityName = "";
        public int gender;
        public int orientation;
        public boolean trans;
        /** Birth date in epoch ms, or null. */
        public Long birthDate;
        public String about = "";
        public String pictureId = "";
        public final List<String> gallery = new ArrayList<>();
        public String lang = "";
        public String deviceId = "";
        public Double latitude;
        public Double longitude;
        public final long registerDate = System.currentTimeMillis();
        public long lastSeen = registerDate;
        public int loginCount;
        public boolean emailVerified;
        public boolean verified;
        public boolean influencer;
        /** Set by ForgotPassword2; what a reset link would carry. */
        public String resetCode;
        public JsonArray gendersOrientations = new JsonArray();
        public boolean enableSound = true;
        public final Map<String, Integer> settings = new LinkedHashMap<>();
        public int autoPlay;
        public int traceStatus = 1;
        public final Set<String> following = new LinkedHashSet<>();
        public final Set<String> followers = new LinkedHashSet<>();
        public final Set<String> blocked = new LinkedHashSet<>();

        User(String id) {
            this.id = id;
            for (String key : SETTING_KEYS) {
                settings.put(key, 1);
            }
        }

        /** Age in whole years from the birth date, or -1 without one. */
        public int age() {
            if (birthDate == null) {
                return -1;
            }
            Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            birth.setTimeInMillis(birthDate);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return Math.max(age, 0);
        }

        JsonObject settingsJson() {
            JsonObject json = new JsonObject();
            json.addProperty("enable_sound", enableSound);
            for (Map.Entry<String, Integer> entry : settings.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
            json.addProperty("auto_play", autoPlay);
            json.addProperty("trace_status", traceStatus);
            return json;
        }
    }

    /** A feed item. */
    public static final class Post {
        public final String id;
        public final String userId;
        public String groupId;
        public String description = "";
        /** FeedItem media type: 1 text, 2 image, 5 video, ... */
        public int mediaType = 1;
        /** Media id; the app adds the file ending. */
        public String mediaId;
        public int mediaWidth;
        public int mediaHeight;
        public String classification = "";
        /** Where the media lives: 1 profile, 3 chat, 4 groups, anything else feed. */
        public int rel = 2;
        public long date = System.currentTimeMillis();
        public final Set<String> loves = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public int shares;
        public int views;

        Post(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }

        public int commentCount() {
            int count = 0;
            for (Comment comment : comments) {
                count += 1 + comment.replies.size();
            }
            return count;
        }

        JsonObject toJson(Store store, String viewerId) {
            User owner = store.users.get(userId);
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("user_id", userId);
            if (groupId != null) {
                json.addProperty("group_id", groupId);
            }
            json.addProperty("username", owner == null ? "" : owner.nickname);
            json.addProperty("picture_id", owner == null ? "" : owner.pictureId);
            json.addProperty("country_code", owner == null ? "" : owner.country);
            json.addProperty("is_verified", owner != null && owner.verified);
            json.addProperty("is_influencer", owner != null && owner.influencer);
            json.addProperty("is_favorite", owner != null && viewerId != null && owner.followers.contains(viewerId));
            json.addProperty("description", description);
            json.addProperty("media_type", mediaType);
            if (mediaId != null) {
                json.addProperty("media_url", mediaId);
                json.addProperty("media_id", mediaId);
            }
            json.addProperty("media_width", mediaWidth);
            json.addProperty("media_height", mediaHeight);
            json.addProperty("rel", rel);
            json.addProperty("feed_classification", classification);
            json.addProperty("loves", loves.size());
            json.addProperty("self_loved", viewerId != null && loves.contains(viewerId));
            json.addProperty("total_comments", commentCount());
            json.addProperty("total_shares", shares);
            json.addProperty("total_views", views);
            json.addProperty("date", formatDate(date));
            json.addProperty("page_time", formatDate(date));
            return json;
        }
    }

    public static final class Comment {
        public final String id;
        public final String postId;
        public final String userId;
        /** Null for a top-level comment. */
        public String parentId;
        public String description = "";
        /** 0 text, 1 image, 2 video. */
        public int type;
        public String mediaId;
        public int width;
        public int height;
        public long date = System.currentTimeMillis();
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> replies = new ArrayList<>();

        Comment(String id, String postId, String userId) {
            this.id = id;
            this.postId = postId;
            this.userId = userId;
        }

        JsonObject toJson(Store store, String viewerId) {
            User owner = store.users.get(userId);
            JsonObject json = new JsonObject();
            json.addProperty("public_id", id);
            json.addProperty("feed_item_id", postId);
            json.addProperty("user_id", userId);
            json.addProperty("username", owner == null ? "" : owner.nickname);
            json.addProperty("picture_id", owner == null ? "" : owner.pictureId);
            json.addProperty("country_code", owner == null ? "" : owner.country);
            json.addProperty("is_verified", owner != null && owner.verified);
            json.addProperty("is_influencer", owner != null && owner.influencer);
            json.addProperty("description", description);
            json.addProperty("date", formatDate(date));
            json.addProperty("type", type);
            if (mediaId != null) {
                json.addProperty("media_id", mediaId);
            }
            json.addProperty("media_width", width);
            json.addProperty("media_height", height);
            json.addProperty("total_likes", likes.size());
            json.addProperty("is_liked", viewerId != null && likes.contains(viewerId));
            JsonArray list = new JsonArray();
            for (Comment reply : replies) {
                list.add(reply.toJson(store, viewerId));
            }
            json.add("comments", list);
            return json;
        }
    }

    /** A chat message, one-to-one (toUid) or in a group (groupId). */
    public static final class Message {
        public final String id;
        public final String fromUid;
        public String toUid;
        public String groupId;
        public String type = "text";
        public String text = "";
        public long date = System.currentTimeMillis();
        public boolean read;

        Message(String id, String fromUid) {
            this.id = id;
            this.fromUid = fromUid;
        }
    }

    public static final class Group {
        public final String id;
        public final String ownerUid;
        public String name = "";
        public String description = "";
        public String imageId = "";
        public boolean closed;
        public final Set<String> members = new LinkedHashSet<>();
        /** Last read time (epoch ms) per member. */
        public final Map<String, Long> lastRead = new HashMap<>();

        Group(String id, String ownerUid) {
            this.id = id;
            this.ownerUid = ownerUid;
            members.add(ownerUid);
        }
    }

    public static final class Notification {
        public final String id;
        public final String uid;
        public int type;
        public String fromUid;
        public String contentId;
        public long date = System.currentTimeMillis();
        public boolean read;

        Notification(String id, String uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    static final class Captcha {
        final String secret;
        final String answer;
        boolean solved;

        Captcha(String secret, String answer) {
            this.secret = secret;
            this.answer = answer;
        }
    }

    /** A chunked upload between BeginFileUpload and EndFileUpload. */
    static final class Upload {
        final String fileId;
        final String uid;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();

        Upload(String fileId, String uid) {
            this.fileId = fileId;
            this.uid = uid;
        }
    }

    /** A file served by GET: media, assets, S3 objects. */
    static final class StoredObject {
        final byte[] bytes;
        final String contentType;

        StoredObject(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** Session token to user id. */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Captcha> captchas = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    /** Stored files by key ("<bucket>/<path>"); read without the lock. */
    final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Key of an uploaded original by its key without the file ending. */
    final Map<String, String> originals = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    /** A new numeric id, unique over everything stored. */
    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** 32 random hex digits. */
    String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    int randomInt(int bound) {
        return random.nextInt(bound);
    }

    User newUser() {
        User user = new User(nextId());
        users.put(user.id, user);
        return user;
    }

    User userByToken(String token) {
        if (token == null) {
            return null;
        }
        String uid = sessions.get(token);
        return uid == null ? null : users.get(uid);
    }

    User userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    User userByNickname(String nickname) {
        for (User user : users.values()) {
            if (nickname != null && user.nickname.equalsIgnoreCase(nickname.trim())) {
                return user;
            }
        }
        return null;
    }

    User userByFacebookId(String facebookId) {
        for (User user : users.values()) {
            if (facebookId != null && facebookId.equals(user.facebookId)) {
                return user;
            }
        }
        return null;
    }

    /** A new session token for the user; the user's earlier tokens stop working. */
    String newSession(User user) {
        endSessions(user);
        String token = randomHex();
        sessions.put(token, user.id);
        return token;
    }

    void endSessions(User user) {
        Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(user.id)) {
                it.remove();
            }
        }
    }

    static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Reads a date the app sent (its own format, or a plain yyyy-MM-dd start); null if unreadable. */
    static Long parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] patterns = {DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text.trim()).getTime();
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
