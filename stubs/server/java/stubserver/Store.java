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
        /** The badges the profile shows: 1 followers, 2 active, 3 posts, 4 friends brought. */
        public final List<Integer> badges = new ArrayList<>();
        /** Set by ForgotPassword2; what a reset link would carry. */
        public String resetCode;
        /** Set by SendVerificationEmail; what the verification link would carry. */
        public String verifyCode;
        /** The gender and orientation pairs the user wants to see: genders 1-3, none chosen yet, trans included. */
        public JsonArray gendersOrientations = com.google.gson.JsonParser.parseString(
                "[{\"gender\":1,\"orientations\":[],\"trans_selection\":1},{\"gender\":2,\"orientations\":[],"
                + "\"trans_selection\":1},{\"gender\":3,\"orientations\":[],\"trans_selection\":1}]").getAsJsonArray();
        public boolean enableSound = true;
        public final Map<String, Integer> settings = new LinkedHashMap<>();
        public int autoPlay;
        public int traceStatus = 1;
        public final Set<String> following = new LinkedHashSet<>();
        public final Set<String> followers = new LinkedHashSet<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        /** Push registration id of the user's device (UpdateDevicePushRegistrationId), and the last PingBack. */
        public String pushToken;
        public Long lastPing;
        /** Set by FreezeProfile with its reason (1-7) and text. */
        public boolean frozen;
        public int freezeReason;
        public String freezeText = "";
        /** Profiles this user dismissed from the follow suggestions. */
        public final Set<String> hiddenSuggestions = new LinkedHashSet<>();
        /** Who looked at this profile: viewer id to the time of the last look (epoch ms), newest last. */
        public final Map<String, Long> profileViews = new LinkedHashMap<>();
        /** Users whose profile this user visits without leaving a trace (ToggleTraceStatus status 0). */
        public final Set<String> hiddenTraces = new LinkedHashSet<>();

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
        /** Link of a link post (type 4), or the YouTube video id (type 3). */
        public String url;
        /** The post this one shares (types 11 to 22), or null. */
        public String sharedId;
        /** Pinned by the service on top of the home feed (is_pin_post): its author can be followed from it. */
        public boolean pinned;
        /** Epoch ms of the last edit, or null. */
        public Long editedAt;
        /** Answer texts of a quiz post (type 19), and each voter's answer index. */
        public final List<String> quizAnswers = new ArrayList<>();
        public final Map<String, Integer> quizVotes = new LinkedHashMap<>();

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
            if (url != null) {
                json.addProperty("url", url);
            }
            json.addProperty("is_edited", editedAt != null);
            if (editedAt != null) {
                json.addProperty("time_edited", formatDate(editedAt));
            }
            json.addProperty("is_tagged", viewerId != null && description.contains("\u2037" + viewerId + "\u2063"));
            json.addProperty("is_pin_post", pinned);
            Post shared = sharedId == null ? null : store.posts.get(sharedId);
            if (shared != null) {
                json.add("shared_feed", shared.toJson(store, viewerId));
            }
            if (!quizAnswers.isEmpty()) {
                json.add("quiz_info", quizJson(viewerId));
            }
            Group group = groupId == null ? null : store.groups.get(groupId);
            if (group != null) {
                JsonObject info = new JsonObject();
                info.addProperty("group_id", group.id);
                info.addProperty("administrator", group.ownerUid);
                info.addProperty("name", group.name);
                info.addProperty("description", group.description);
                info.addProperty("image", group.imageId);
                info.addProperty("members_counter", group.members.size());
                info.addProperty("status", group.joinRequests.contains(viewerId));
                json.add("group_info", info);
            }
            return json;
        }

        /** quiz_info: the answers with their vote counts, the total, and whether the viewer voted. */
        JsonObject quizJson(String viewerId) {
            JsonObject quiz = new JsonObject();
            quiz.addProperty("quiz_id", id);
            quiz.addProperty("total_voted", quizVotes.size());
            quiz.addProperty("voted", viewerId != null && quizVotes.containsKey(viewerId));
            quiz.addProperty("expired", false);
            JsonArray answers = new JsonArray();
            for (int i = 0; i < quizAnswers.size(); i++) {
                int votes = 0;
                for (int vote : quizVotes.values()) {
                    votes += vote == i ? 1 : 0;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("text", quizAnswers.get(i));
                answer.addProperty("votes", votes);
                answers.add(answer);
            }
            quiz.add("answers", answers);
            return quiz;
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
        /** Length in ms of a voice note. */
        public long length;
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
        /** Users asking to join a closed group. */
        public final Set<String> joinRequests = new LinkedHashSet<>();
        /** Users invited by the owner, and members who muted the group's notifications. */
        public final Set<String> invited = new LinkedHashSet<>();
        public final Set<String> muted = new LinkedHashSet<>();
        public final long created = System.currentTimeMillis();

        Group(String id, String ownerUid) {
            this.id = id;
            this.ownerUid = ownerUid;
            members.add(ownerUid);
        }

        /** The app's GroupItem fields. */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("group_id", id);
            json.addProperty("administrator", ownerUid);
            json.addProperty("name", name);
            json.addProperty("description", description);
            json.addProperty("image", imageId);
            json.addProperty("members_counter", members.size());
            return json;
        }
    }

    public static final class Notification {
        public final String id;
        public final String uid;
        public int type;
        public String fromUid;
        public String contentId;
        /** The comment a comment, reply or comment-like notification is about, or null. */
        public String commentId;
        public long date = System.currentTimeMillis();
        public boolean read;

        Notification(String id, String uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    /** An event around the users, with its group chat and the users who looked at it. */
    public static final class Event {
        public final String id;
        public String name = "";
        public String description = "";
        public String venue = "";
        public String address = "";
        public double latitude;
        public double longitude;
        public long start;
        public long end;
        public String price = "";
        public String purchaseUrl = "";
        public String imageId = "";
        /** Id of the event's group chat (a Group), or null. */
        public String groupId;
        /** Viewer id to the time of the last look (epoch ms). */
        public final Map<String, Long> viewers = new LinkedHashMap<>();

        Event(String id) {
            this.id = id;
        }
    }

    /** A game card of the games screen; its page is a stored object at actionUrl. */
    public static final class Game {
        public final String id;
        public String title = "";
        public String subtitle = "";
        public String description = "";
        /** 1 picture, 2 video. */
        public int mediaType = 1;
        public String mediaUrl = "";
        /** 1 opens actionUrl in the app's web view dialog, 2 outside the app. */
        public int actionType = 1;
        public String actionUrl = "";
        public String cta = "";
        public final long date = System.currentTimeMillis();

        Game(String id) {
            this.id = id;
        }
    }

    /** What a user sent to the makers: a bug report, a contact-us message or feedback. */
    public static final class SupportMessage {
        public final String uid;
        /** "ReportBug", "ContactUs" or "SendFeedback". */
        public final String kind;
        public final int type;
        public final String text;
        public int frequency;
        public String log = "";

        SupportMessage(String uid, String kind, int type, String text) {
            this.uid = uid;
            this.kind = kind;
            this.type = type;
            this.text = text;
        }
    }

    /** A report of abuse (ReportAbuse): a user, or one of their posts, comments, pictures, stories or chats. */
    public static final class AbuseReport {
        public final String uid;
        public final String reportedUserId;
        /** The reported content's id, or "" for the user alone. */
        public final String contentId;
        /** What was reported, as the app numbers it (content_type: 1 a post or picture, 9 a comment, 10 a story, ...). */
        public final int contentType;
        /** The reason chosen in the report dialog (abuse_type). */
        public final int abuseType;
        public final String text;

        AbuseReport(String uid, String reportedUserId, String contentId, int contentType, int abuseType, String text) {
            this.uid = uid;
            this.reportedUserId = reportedUserId;
            this.contentId = contentId;
            this.contentType = contentType;
            this.abuseType = abuseType;
            this.text = text;
        }
    }

    /** A story: a picture (type 1) or video (2) uploaded to S3 under <uid>/stories/<fileId>. */
    public static final class Story {
        public final String id;
        public final String userId;
        public final String fileId;
        public int type = 1;
        public double duration;
        public int width;
        public int height;
        /** Kept on the owner's profile after the day that a story lasts. */
        public boolean saved;
        public long date = System.currentTimeMillis();
        /** Kisses given, in all. */
        public int likes;
        /** Viewer id to the time of the first view (epoch ms), in order of viewing. */
        public final Map<String, Long> viewers = new LinkedHashMap<>();

        Story(String id, String userId, String fileId) {
            this.id = id;
            this.userId = userId;
            this.fileId = fileId;
        }
    }

    /** S3 session credentials handed out by GetUploadMetadata for one file. */
    static final class S3Grant {
        final String fileId;
        final String uid;
        final String accessKey;
        final String path;

        S3Grant(String fileId, String uid, String accessKey, String path) {
            this.fileId = fileId;
            this.uid = uid;
            this.accessKey = accessKey;
            this.path = path;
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
    final Map<String, Story> stories = new LinkedHashMap<>();
    /** Upload grants by file id. */
    final Map<String, S3Grant> s3Grants = new HashMap<>();
    final List<SupportMessage> supportMessages = new ArrayList<>();
    final List<AbuseReport> abuseReports = new ArrayList<>();
    final Map<String, Event> events = new LinkedHashMap<>();
    final Map<String, Game> games = new LinkedHashMap<>();
    /** Stored files by key ("<bucket>/<path>"); read without the lock. */
    final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Key of an uploaded original by its key without the file ending. */
    final Map<String, String> originals = new ConcurrentHashMap<>();

    /** Service state: in maintenance, down (HTTP 503), and the oldest and newest app versions (null: none). */
    volatile boolean maintenance;
    volatile boolean outage;
    volatile boolean s3Down;
    String minimumVersion;
    String latestVersion;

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

    /**
     * Records a notification for toUid: fromUid did something of the given type (the app's
     * NotificationItem types: 1 liked a post, 2 commented, 4 followed, 9 also commented, 12/13 tagged,
     * 14 liked a comment, 15 shared, 17-21 group events, 39 story likes) about contentId (a post,
     * story or group id). Nothing is recorded for one's own acts; returns the notification or null.
     */
    Notification notify(String toUid, int type, String fromUid, String contentId) {
        if (toUid == null || toUid.equals(fromUid) || !users.containsKey(toUid)) {
            return null;
        }
        Notification notification = new Notification(nextId(), toUid);
        notification.type = type;
        notification.fromUid = fromUid;
        notification.contentId = contentId;
        notifications.add(notification);
        return notification;
    }

    User newUser() {
        // the app reads user ids as UUIDs (ParcelUuid.fromString for notification ids)
        User user = new User(java.util.UUID.randomUUID().toString());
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
