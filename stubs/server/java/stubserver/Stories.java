/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the stories - the list of the day's stories paged by story time, a user's
 * stories, one story, kisses, views and viewers, save and delete - and the S3 side of a story upload:
 * GetUploadMetadata hands out session credentials for one file, an HTTPS endpoint on 127.0.0.1 takes
 * the S3 PUTs signed with them (the objects land in Media), and CreateStory turns the uploaded file
 * into a story.
 *
 * The S3 endpoint: the AWS SDK speaks HTTPS to the endpoint of its region, and it reads its regions
 * from the file that the system property com.amazonaws.regions.RegionUtils.fileOverride names.
 * s3RegionsFile() writes such a file, naming this endpoint as S3 of us-east-1 (the region of
 * res/raw/awsconfiguration.json). The endpoint serves the chat server's certificate (made for
 * 127.0.0.1 too, and trusted by the test JVM), found beside backend.prosody.config; without it there
 * is no S3 endpoint.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Stories {

    /** A story is in the list for a day after it was made. */
    static final long STORY_LIFE_MS = 24 * 60 * 60 * 1000L;
    /** Stories per page of GetStories and GetUserStories. */
    static final int PAGE_SIZE = 10;
    /** Viewers per page of GetStoryViewers, and the viewers that come with an own story. */
    static final int VIEWERS_PAGE_SIZE = 20;
    static final int STORY_VIEWERS = 6;
    /** The region that res/raw/awsconfiguration.json names. */
    static final String S3_REGION = "us-east-1";
    /** Access key id in a signed S3 request: Credential=<key>/<date>/<region>/s3/aws4_request. */
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private final BackendServer server;
    private final Store store;
    private HttpsServer s3;
    private File regionsFile;

    Stories(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("api/Upload/GetUploadMetadata", this::uploadMetadata);
        server.api("API/Stories/CreateStory", this::create);
        server.api("API/Stories/GetStories", this::stories);
        server.api("API/Stories/GetUserStories", this::userStories);
        server.api("API/Stories/GetStory", this::story);
        server.api("API/Stories/GetStoryViewers", this::viewers);
        server.api("API/Stories/DeleteStory", call -> own(call, true));
        server.api("API/Stories/SaveStory", call -> own(call, false));
        server.api("API/Stories/ViewStory", this::view);
        server.api("API/Stories/LikeStory", this::like);
    }

    // ---- JSON

    private JsonObject toJson(Store.Story story, Store.User viewer) {
        Profiles profiles = new Profiles(server);
        Store.User owner = store.users.get(story.userId);
        JsonObject json = new JsonObject();
        json.addProperty("id", story.id);
        json.addProperty("file_id", story.fileId);
        json.addProperty("date", Store.formatDate(story.date));
        json.addProperty("type", story.type);
        json.addProperty("likes", story.likes);
        json.addProperty("save_to_profile", story.saved);
        json.addProperty("is_viewed", story.viewers.containsKey(viewer.id));
        json.addProperty("is_system_story", false);
        json.addProperty("duration", story.duration);
        json.addProperty("media_width", story.width);
        json.addProperty("media_height", story.height);
        if (owner != null) {
            json.add("owner", profiles.item(owner, viewer));
            double km = Profiles.distanceKm(viewer.latitude, viewer.longitude, owner.latitude, owner.longitude);
            if (owner != viewer && km >= 0) {
                json.addProperty("distance", Profiles.distanceText(km));
            }
        }
        if (story.userId.equals(viewer.id)) {
            JsonArray viewers = new JsonArray();
            for (String id : story.viewers.keySet()) {
                Store.User user = store.users.get(id);
                if (user != null && viewers.size() < STORY_VIEWERS) {
                    viewers.add(profiles.item(user, viewer));
                }
            }
            json.add("viewers", viewers);
            json.addProperty("viewers_count", story.viewers.size());
        }
        return json;
    }

    private JsonObject page(List<Store.Story> list, Store.User viewer) {
        JsonArray array = new JsonArray();
        for (Store.Story story : list) {
            array.add(toJson(story, viewer));
        }
        JsonObject data = new JsonObject();
        data.add("stories", array);
        return data;
    }

    // ---- lists

    private boolean recent(Store.Story story) {
        return System.currentTimeMillis() - story.date < STORY_LIFE_MS;
    }

    /** Stories of users the viewer may see, newest first, older than the timestamp if one is given. */
    private List<Store.Story> visible(Store.User viewer, Long before) {
        List<Store.Story> list = new ArrayList<>();
        for (Store.Story story : store.stories.values()) {
            Store.User owner = store.users.get(story.userId);
            if (owner == null || owner.blocked.contains(viewer.id) || viewer.blocked.contains(owner.id)) {
                continue;
            }
            if (before == null || story.date < before) {
                list.add(0, story);
            }
        }
        return list;
    }

    /** The day's stories of the others; the first page opens with the viewer's newest story. */
    private JsonElement stories(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Profiles.takeLocation(call, viewer);
        Long before = Store.parseDate(call.str("timestamp"));
        List<Store.Story> list = new ArrayList<>();
        for (Store.Story story : visible(viewer, before)) {
            if (recent(story) && list.size() < PAGE_SIZE) {
                if (!story.userId.equals(viewer.id)) {
                    list.add(story);
                } else if (before == null && (list.isEmpty() || !list.get(0).userId.equals(viewer.id))) {
                    list.add(0, story);
                }
            }
        }
        return page(list, viewer);
    }

    /** A user's stories (user_id missing: the viewer's), the day's only or with the saved ones. */
    private JsonElement userStories(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Profiles.takeLocation(call, viewer);
        String uid = call.str("user_id", "");
        uid = uid.isEmpty() ? viewer.id : uid;
        if (!store.users.containsKey(uid)) {
            throw Call.Fault.bad();
        }
        boolean onlyRecent = call.bool("only_recent", false);
        List<Store.Story> list = new ArrayList<>();
        for (Store.Story story : visible(viewer, Store.parseDate(call.str("timestamp")))) {
            if (story.userId.equals(uid) && (recent(story) || (!onlyRecent && story.saved)) && list.size() < PAGE_SIZE) {
                list.add(story);
            }
        }
        return page(list, viewer);
    }

    private Store.Story find(Call call) throws Call.Fault {
        Store.Story story = store.stories.get(call.need("story_id"));
        if (story == null) {
            throw Call.Fault.bad();
        }
        return story;
    }

    private JsonElement story(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Store.Story story = store.stories.get(call.str("story_id", ""));
        Store.User owner = story == null ? null : store.users.get(story.userId);
        JsonObject data = new JsonObject();
        if (owner != null && !owner.blocked.contains(viewer.id) && (recent(story) || story.saved)) {
            data.add("story", toJson(story, viewer));
        }
        return data;
    }

    /** Who viewed an own story, newest viewer first. */
    private JsonElement viewers(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Store.Story story = find(call);
        if (!story.userId.equals(viewer.id)) {
            throw Call.Fault.bad();
        }
        List<String> ids = new ArrayList<>(story.viewers.keySet());
        java.util.Collections.reverse(ids);
        int pageNumber = Math.max(call.integer("page_number", 0), 0);
        Profiles profiles = new Profiles(server);
        JsonArray array = new JsonArray();
        for (int i = pageNumber * VIEWERS_PAGE_SIZE; i < ids.size() && i < (pageNumber + 1) * VIEWERS_PAGE_SIZE; i++) {
            Store.User user = store.users.get(ids.get(i));
            if (user != null) {
                array.add(profiles.item(user, viewer));
            }
        }
        JsonObject data = new JsonObject();
        data.add("profiles", array);
        data.addProperty("timestamp", Store.formatDate(System.currentTimeMillis()));
        return data;
    }

    // ---- actions (data: true when done, false when the story is not the caller's to change)

    private JsonElement own(Call call, boolean delete) throws Call.Fault {
        Store.User user = call.user();
        Store.Story story = find(call);
        if (!story.userId.equals(user.id)) {
            return new JsonPrimitive(false);
        }
        if (delete) {
            store.stories.remove(story.id);
        } else {
            story.saved = true;
        }
        return new JsonPrimitive(true);
    }

    private JsonElement view(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Story story = find(call);
        if (!story.userId.equals(user.id) && !story.viewers.containsKey(user.id)) {
            story.viewers.put(user.id, System.currentTimeMillis());
        }
        return new JsonPrimitive(true);
    }

    private JsonElement like(Call call) throws Call.Fault {
        call.user();
        Store.Story story = find(call);
        int amount = call.integer("likes_amount", 0);
        if (amount <= 0) {
            throw Call.Fault.bad();
        }
        story.likes += amount;
        return new JsonPrimitive(true);
    }

    // ---- upload

    /** Where each upload type goes under the users' bucket: 1 story, 2 chat, 3 post, 4 comment, 7 group. */
    private static String folder(int type, String uid, String groupId) throws Call.Fault {
        switch (type) {
            case 1:
                return uid + "/stories/";
            case 2:
                return uid + "/chat/";
            case 3:
            case 4:
                return uid + "/feed/";
            case 7:
                if (groupId == null || groupId.isEmpty()) {
                    throw Call.Fault.bad();
                }
                return "groups/" + groupId + "/";
            default:
                throw Call.Fault.bad();
        }
    }

    /** Session credentials for one file: PUTs signed with the key may store <path><file_id>.<ending>. */
    private JsonElement uploadMetadata(Call call) throws Call.Fault {
        Store.User user = call.user();
        String path = folder(call.integer("type", 0), user.id, call.str("group_id"));
        String fileId = store.randomHex();
        Store.S3Grant grant = new Store.S3Grant(fileId, user.id, "AK" + store.randomHex().substring(0, 18).toUpperCase(Locale.ROOT), path);
        store.s3Grants.put(fileId, grant);
        JsonObject data = new JsonObject();
        data.addProperty("file_id", fileId);
        data.addProperty("key", grant.accessKey);
        data.addProperty("secret", store.randomHex());
        data.addProperty("token", store.randomHex());
        data.addProperty("bucket", Media.USER_BUCKET);
        data.addProperty("path", path);
        data.addProperty("region", S3_REGION);
        return data;
    }

    /** A story from a file uploaded with the caller's credentials; data false when no such file arrived. */
    private JsonElement create(Call call) throws Call.Fault {
        Store.User user = call.user();
        String fileId = call.need("file_id");
        int type = call.integer("type", 0);
        if (type != 1 && type != 2) {
            throw Call.Fault.bad();
        }
        Store.S3Grant grant = store.s3Grants.get(fileId);
        String key = grant == null ? null : Media.USER_BUCKET + "/" + grant.path + fileId + (type == 2 ? ".mp4" : ".jpg");
        if (grant == null || !grant.uid.equals(user.id) || !store.objects.containsKey(key)) {
            return new JsonPrimitive(false);
        }
        store.s3Grants.remove(fileId);
        Profiles.takeLocation(call, user);
        Store.Story story = new Store.Story(store.nextId(), user.id, fileId);
        story.type = type;
        Double duration = call.number("duration");
        story.duration = duration == null ? 0 : duration;
        story.width = call.integer("media_width", 0);
        story.height = call.integer("media_height", 0);
        story.saved = call.bool("save_to_profile", false);
        store.stories.put(story.id, story);
        return new JsonPrimitive(true);
    }

    // ---- the S3 endpoint

    /** A regions file naming the S3 endpoint as S3 of us-east-1, for com.amazonaws.regions.RegionUtils.fileOverride. */
    synchronized File regionsFile() throws IOException {
        if (regionsFile == null) {
            startS3();
            String host = "127.0.0.1:" + s3.getAddress().getPort();
            String xml = "<XmlFile><Regions><Region><Name>" + S3_REGION + "</Name><Domain>amazonaws.com</Domain>"
                    + "<Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https>"
                    + "<Hostname>" + host + "</Hostname></Endpoint></Region></Regions></XmlFile>";
            File file = File.createTempFile("s3-regions", ".xml");
            file.deleteOnExit();
            Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            regionsFile = file;
        }
        return regionsFile;
    }

    private void startS3() throws IOException {
        String config = System.getProperty("backend.prosody.config", "");
        File dir = new File(config).getAbsoluteFile().getParentFile();
        File keyFile = new File(dir, BackendServer.CHAT_DOMAIN + ".key");
        File certFile = new File(dir, BackendServer.CHAT_DOMAIN + ".crt");
        if (config.isEmpty() || !keyFile.isFile() || !certFile.isFile()) {
            throw new IOException("no certificate for the S3 endpoint beside backend.prosody.config (" + config + ")");
        }
        try {
            String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Certificate cert;
            try (InputStream in = new FileInputStream(certFile)) {
                cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("s3", key, new char[0], new Certificate[]{cert});
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, new char[0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            s3 = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s3.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        s3.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "s3-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        s3.createContext("/", this::handleS3);
        s3.start();
    }

    /** A PUT must be signed with the key handed out for its file; then the object goes to Media like any PUT. */
    private void handleS3(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equalsIgnoreCase("PUT")) {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String fileId = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth);
            boolean allowed;
            synchronized (store) {
                Store.S3Grant grant = store.s3Grants.get(fileId);
                allowed = grant != null && m.find() && m.group(1).equals(grant.accessKey)
                        && path.equals("/" + Media.USER_BUCKET + "/" + grant.path + name);
            }
            if (!allowed) {
                Media.send(exchange, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
                exchange.close();
                return;
            }
        }
        server.dispatch(exchange);
    }
}
