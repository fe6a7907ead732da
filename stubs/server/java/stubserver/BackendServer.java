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
    private final HttpServer http;
    private final ExecutorService pool;
    private volatile ChatAccounts chatAccounts = ChatAccounts.fromSystemProperties();

    private BackendServer(int port) throws IOException {
        captchas = new Captchas(store);
        media = new Media(store, captchas);
        new Accounts(this, captchas).register();
        new Uploads(this, media).register();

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

    /** The stored user with this e-mail address, or null. */
    public Store.User findUserByEmail(String email) {
        synchronized (store) {
            return store.userByEmail(email);
        }
    }

    /** The code shown by the captcha with this secret (null: the newest captcha), or null. */
    public String captchaAnswer(String secret) {
        synchronized (store) {
            return captchas.answer(secret != null ? secret : captchas.latestSecret());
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

    private static String key(String path) {
        return path.replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equalsIgnoreCase("POST");
            Call.Api api = post ? apis.get(key(path)) : null;
            if (api != null) {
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
        envelope.addProperty("is_maintenance", false);
        Media.send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }
}
