/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. One small in-memory HTTP server on 127.0.0.1: every API path is a POST whose answer
 * is the envelope {code, data, is_maintenance}, looked up without regard to case in a registry that
 * each area class (Accounts, Uploads, ...) fills; GET, HEAD and PUT go to Media (stored files,
 * captcha pictures, static pages, S3-style objects).
 *
 * Start: java -cp gson-2.8.9.jar:<classes> -Dbackend.port=18080 stubserver.BackendServer
 * System properties: backend.port (18080), backend.prosody.config (prosody's configuration file;
 * without it no chat accounts are made), backend.chat.host (127.0.0.1), backend.chat.port (5222).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** XMPP domain of the chat accounts (login chat_parameters.service_name). */
    public static final String CHAT_DOMAIN = "chat.local";
    public static final int DEFAULT_PORT = 18080;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    final Store store = new Store();
    private final Map<String, Call.Api> apis = new HashMap<>();
    private final Captchas captchas;
    private final Media media;
    private final Stories stories;
    private final CoreLibrary core;
    private final HttpServer http;
    private final ExecutorService pool;
    private volatile ChatAccounts chatAccounts = ChatAccounts.fromSystemProperties();

    private BackendServer(int port) throws IOException {
        captchas = new Captchas(store);
        media = new Media(store, captchas);
        new Accounts(this, captchas).register();
        new Uploads(this, media).register();
        new Feed(this).register();
        new Discover(this).register();
        new Posts(this).register();
        new Profiles(this).register();
        new Events(this).register();
        new Notifications(this).register();
        new Settings(this).register();
        ChatRecorder chatRecorder = new ChatRecorder(this);
        new Chat(this, chatRecorder).register();
        new Groups(this, chatRecorder).register();
        stories = new Stories(this);
        stories.register();
        core = new CoreLibrary(this).register();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>, what the app's BASE_URL and upload_server point at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Replaces the chat account hook (the default follows backend.prosody.config). */
    public void setChatAccounts(ChatAccounts accounts) {
        chatAccounts = accounts == null ? ChatAccounts.NONE : accounts;
    }

    /** Stores an account as sign-up would (for tests that start from the login screen); the existing one if any. */
    public Store.User addUser(String email, String password, String nickname) {
        synchronized (store) {
            Store.User user = store.userByEmail(email);
            if (user == null) {
                user = store.newUser();
                user.email = email;
                user.password = password;
                user.nickname = nickname;
            }
            return user;
        }
    }

    /** Stores a text post by the user, dated minutesAgo minutes before now. */
    public Store.Post addPost(Store.User user, String text, int minutesAgo) {
        synchronized (store) {
            Store.Post post = new Store.Post(store.nextId(), user.id);
            post.description = text;
            post.date = System.currentTimeMillis() - minutesAgo * 60000L;
            store.posts.put(post.id, post);
            return post;
        }
    }

    /** Stores a group owned by the user. */
    public Store.Group addGroup(Store.User owner, String name, boolean closed) {
        synchronized (store) {
            Store.Group group = new Store.Group(java.util.UUID.randomUUID().toString(), owner.id);
            group.name = name;
            group.closed = closed;
            store.groups.put(group.id, group);
            return group;
        }
    }

    /** Stores a one-to-one chat message (as the chat server's history would hold it), dated minutesAgo before now. */
    public Store.Message addMessage(Store.User from, Store.User to, String text, int minutesAgo) {
        synchronized (store) {
            Store.Message message = new Store.Message(java.util.UUID.randomUUID().toString(), from.id);
            message.toUid = to.id;
            message.type = "chat";
            message.text = text;
            message.date = System.currentTimeMillis() - minutesAgo * 60000L;
            store.messages.add(message);
            return message;
        }
    }

    /** The stored chat messages, one-to-one and group, oldest first. */
    public java.util.List<Store.Message> messages() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.messages);
        }
    }

    /** The stored group with this name, or null. */
    public Store.Group findGroup(String name) {
        synchronized (store) {
            for (Store.Group group : store.groups.values()) {
                if (group.name.equals(name)) {
                    return group;
                }
            }
            return null;
        }
    }

    /** Logs the user in as the app does (a new token, the chat account's password) for a chat client of a test. */
    public String chatLogin(Store.User user) {
        String token;
        synchronized (store) {
            token = store.newSession(user);
        }
        chatAccounts.update(user.id, token);
        return token;
    }

    /** Stores a follow, with the notification that a follow gives. */
    public void addFollow(Store.User from, Store.User to) {
        synchronized (store) {
            from.following.add(to.id);
            to.followers.add(from.id);
            store.notify(to.id, 4, from.id, null);
        }
    }

    /** Stores a text comment by the user under the post. */
    public Store.Comment addComment(Store.User user, Store.Post post, String text) {
        synchronized (store) {
            Store.Comment comment = new Store.Comment(store.nextId(), post.id, user.id);
            comment.description = text;
            post.comments.add(comment);
            return comment;
        }
    }

    /** The stored post with this id, or null (e.g. after its deletion). */
    public Store.Post findPost(String id) {
        synchronized (store) {
            return store.posts.get(id);
        }
    }

    /**
     * The regions file that points the AWS SDK's S3 (region us-east-1) at this server's S3 endpoint, for the system
     * property com.amazonaws.regions.RegionUtils.fileOverride; starts the endpoint.
     */
    public java.io.File s3RegionsFile() throws IOException {
        return stories.regionsFile();
    }

    /** Stores a picture story of the user, made the given time ago. */
    public Store.Story addStory(Store.User owner, long ageMillis) {
        synchronized (store) {
            Store.Story story = new Store.Story(store.nextId(), owner.id, store.randomHex());
            story.date = System.currentTimeMillis() - ageMillis;
            story.duration = 3;
            store.stories.put(story.id, story);
            return story;
        }
    }

    /** The stored stories of a user, oldest first. */
    public java.util.List<Store.Story> storiesOf(Store.User owner) {
        synchronized (store) {
            java.util.List<Store.Story> list = new java.util.ArrayList<>();
            for (Store.Story story : store.stories.values()) {
                if (story.userId.equals(owner.id)) {
                    list.add(story);
                }
            }
            return list;
        }
    }

    /** The notifications stored for the user, oldest first. */
    public java.util.List<Store.Notification> notificationsOf(Store.User user) {
        synchronized (store) {
            java.util.List<Store.Notification> list = new java.util.ArrayList<>();
            for (Store.Notification notification : store.notifications) {
                if (notification.uid.equals(user.id)) {
                    list.add(notification);
                }
            }
            return list;
        }
    }

    /** Id of a city of the registration city list, or "" when the country has no such city. */
    public String cityId(String countryCode, String cityName) {
        for (Places.City city : Places.cities(countryCode, null)) {
            if (city.name.equalsIgnoreCase(cityName)) {
                return city.id;
            }
        }
        return "";
    }

    /** Whether the user has a session token that works. */
    public boolean hasSession(Store.User user) {
        synchronized (store) {
            return store.sessions.containsValue(user.id);
        }
    }

    /** What users sent to the makers (bug reports, contact-us messages, feedback), oldest first. */
    public java.util.List<Store.SupportMessage> supportMessages() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.supportMessages);
        }
    }

    /** The reports of abuse users sent, oldest first. */
    public java.util.List<Store.AbuseReport> abuseReports() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.abuseReports);
        }
    }

    /** The stored user with this e-mail address, or null. */
    public Store.User findUserByEmail(String email) {
        synchronized (store) {
            return store.userByEmail(email);
        }
    }

    /** Stores a text post by the user, as CreateFeedItem would. */
    public Store.Post addPost(Store.User user, String description) {
        synchronized (store) {
            Store.Post post = new Store.Post(store.nextId(), user.id);
            post.description = description;
            store.posts.put(post.id, post);
            return post;
        }
    }

    /** Stores a comment by the user under the post, as CreateComment would. */
    public Store.Comment addComment(Store.Post post, Store.User user, String text) {
        synchronized (store) {
            Store.Comment comment = new Store.Comment(store.nextId(), post.id, user.id);
            comment.description = text;
            post.comments.add(comment);
            return comment;
        }
    }

    /** The user's stored posts, oldest first. */
    public java.util.List<Store.Post> postsBy(Store.User user) {
        synchronized (store) {
            java.util.List<Store.Post> posts = new java.util.ArrayList<>();
            for (Store.Post post : store.posts.values()) {
                if (post.userId.equals(user.id)) {
                    posts.add(post);
                }
            }
            return posts;
        }
    }

    /** The code shown by the captcha with this secret (null: the newest captcha), or null. */
    public String captchaAnswer(String secret) {
        synchronized (store) {
            return captchas.answer(secret != null ? secret : captchas.latestSecret());
        }
    }

    /** Stores an event (with its group chat) as the events area serves it. */
    public Store.Event addEvent(String name, String venue, double latitude, double longitude, long start, long end,
            String price, String purchaseUrl) {
        synchronized (store) {
            return new Events(this).addEvent(name, venue, latitude, longitude, start, end, price, purchaseUrl);
        }
    }

    /** Stores a game whose page, opened in the app's web view, is the given HTML. */
    public Store.Game addGame(String title, String html) {
        synchronized (store) {
            return new Events(this).addGame(title, html);
        }
    }

    /** Takes the service into maintenance (every answer says is_maintenance) and back. */
    public void setMaintenance(boolean maintenance) {
        store.maintenance = maintenance;
    }

    /** Takes the S3 stand-in down (object PUTs answer HTTP 503) and back up. */
    public void setS3Reachable(boolean reachable) {
        store.s3Down = !reachable;
    }

    /** Takes the service down (every API call answers HTTP 503) and back up. */
    public void setOutage(boolean outage) {
        store.outage = outage;
    }

    /** The oldest app version still served (older ones must upgrade) and the newest one; null for none. */
    public void setAppVersions(String minimum, String latest) {
        synchronized (store) {
            store.minimumVersion = minimum;
            store.latestVersion = latest;
        }
    }

    /** The code last texted to the phone number by Auth/SendSMS and not yet verified, or null. */
    public String smsCode(String phone) {
        synchronized (store) {
            return core.smsCodes.get(phone);
        }
    }

    /** Stores a team (core library teams) with its members. */
    public void addTeam(String name, Store.User... members) {
        synchronized (store) {
            CoreLibrary.Team team = new CoreLibrary.Team(store.nextId(), name);
            for (Store.User member : members) {
                team.memberUids.add(member.id);
            }
            core.teams.put(team.id, team);
        }
    }

    /** Stores a pending cricket match of the season between two teams; answers its key. */
    public String addMatch(String season, String title, String teamA, String teamB, String time) {
        synchronized (store) {
            core.season = season;
            CoreLibrary.Match match = new CoreLibrary.Match(store.nextId(), title, teamA, teamB, time);
            core.matches.put(match.key, match);
            return match.key;
        }
    }

    /** Stores the next ball of the match (which starts it): runs off it, and how the batsman got out or null. */
    public void addBall(String matchKey, String battingTeam, String batsman, String bowler, int runs, String out,
            String comment) {
        synchronized (store) {
            core.matches.get(matchKey).status = 1;
            core.balls.add(new CoreLibrary.Ball(matchKey, battingTeam, batsman, bowler, runs, out, comment));
        }
    }

    /** Ends the match: the side with more runs wins. */
    public void endMatch(String matchKey) {
        synchronized (store) {
            core.matches.get(matchKey).status = 2;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("backend.port", DEFAULT_PORT));
        System.out.println("Back-end stand-in listening on " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- for the area classes

    ChatAccounts chatAccounts() {
        return chatAccounts;
    }

    String chatHost() {
        return System.getProperty("backend.chat.host", "127.0.0.1");
    }

    int chatPort() {
        return Integer.getInteger("backend.chat.port", 5222);
    }

    /** Registers an API path (POST); matched without regard to case or surrounding slashes. */
    void api(String path, Call.Api api) {
        apis.put(key(path), api);
    }

    /** The API registered for a path, or null. */
    Call.Api api(String path) {
        return apis.get(key(path));
    }

    private static String key(String path) {
        return path.replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
    }

    void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equalsIgnoreCase("POST");
            Call.Api api = post ? apis.get(key(path)) : null;
            if (api != null && store.outage) {
                Media.send(exchange, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (api != null) {
                answer(exchange, path, api);
            } else if (post) {
                System.err.println("[backend] no handler for POST " + path);
                Media.send(exchange, 404, "text/plain", ("no handler for " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                media.handle(exchange);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            try {
                Media.send(exchange, 500, "text/plain", new byte[0]);
            } catch (IOException | RuntimeException ignored) {
                // the answer was already under way
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path, Call.Api api) throws IOException {
        int code;
        JsonElement data;
        Call call = null;
        try {
            call = Call.read(this, path, exchange);
            synchronized (store) {
                data = api.handle(call);
            }
            code = 0;
        } catch (Call.Fault fault) {
            code = fault.code;
            data = fault.data;
        } catch (Exception e) {
            System.err.println("[backend] POST " + path + " failed: " + e);
            e.printStackTrace();
            code = 3;
            data = null;
        }
        if (code == 0) {
            for (Runnable task : call.afterTasks()) {
                task.run();
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.add("data", data == null ? JsonNull.INSTANCE : data);
        envelope.addProperty("is_maintenance", store.maintenance);
        if (code == 0) {
            for (Map.Entry<String, JsonElement> field : call.envelope.entrySet()) {
                envelope.add(field.getKey(), field.getValue());
            }
        }
        Media.send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }
}
