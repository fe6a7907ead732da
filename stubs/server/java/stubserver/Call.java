/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: one POST to an API path, with its JSON body or form fields, the session
 * behind its token, and the error answers ({code, data}) a handler gives by throwing a Fault.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Call {

    /** One API path. The returned value is the answer's data with code 0. */
    interface Api {
        JsonElement handle(Call call) throws Exception;
    }

    /** A non-zero answer: code (see the envelope codes) and its data. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;
        final JsonElement data;

        Fault(int code, JsonElement data) {
            super("code " + code);
            this.code = code;
            this.data = data == null ? JsonNull.INSTANCE : data;
        }

        /** A request that the server turns down with a reason: code 4 with data {status}. */
        static Fault status(int status) {
            JsonObject data = new JsonObject();
            data.addProperty("status", status);
            return new Fault(4, data);
        }

        /** Code with a plain number as data. */
        static Fault of(int code, int data) {
            return new Fault(code, new JsonPrimitive(data));
        }

        /** Malformed request: code 4, data null. */
        static Fault bad() {
            return new Fault(4, null);
        }
    }

    final BackendServer server;
    final Store store;
    final String path;
    /** JSON body, or the form fields as strings. */
    final JsonObject body;
    /** File parts of a multipart body by field name. */
    final Map<String, byte[]> files;
    private final List<Runnable> after = new ArrayList<>();
    /** Fields a path adds to the envelope beside data (e.g. CreateComment's msg). */
    final JsonObject envelope = new JsonObject();

    private Call(BackendServer server, String path, JsonObject body, Map<String, byte[]> files) {
        this.server = server;
        this.store = server.store;
        this.path = path;
        this.body = body;
        this.files = files;
    }

    /** Reads the body as JSON, url-encoded form or multipart form, after its content type. */
    static Call read(BackendServer server, String path, HttpExchange exchange) throws IOException, Fault {
        byte[] raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String lower = type.toLowerCase(Locale.ROOT);
        JsonObject body = new JsonObject();
        Map<String, byte[]> files = new HashMap<>();
        if (lower.startsWith("multipart/")) {
            parseMultipart(raw, boundaryOf(type), body, files);
        } else if (lower.startsWith("application/x-www-form-urlencoded") && (raw.length == 0 || raw[0] != '{')) {
            parseForm(new String(raw, StandardCharsets.UTF_8), body);
        } else if (raw.length > 0) {
            try {
                JsonElement element = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!element.isJsonObject()) {
                    throw Fault.bad();
                }
                body = element.getAsJsonObject();
            } catch (RuntimeException e) {
                throw Fault.bad();
            }
        }
        return new Call(server, path, body, files);
    }

    // ---- body values; JSON values may come as numbers or strings ("" when the app has none)

    boolean has(String key) {
        return body.has(key) && !body.get(key).isJsonNull();
    }

    String str(String key) {
        return str(key, null);
    }

    String str(String key, String fallback) {
        if (!has(key)) {
            return fallback;
        }
        JsonElement value = body.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** A value the request cannot go without: missing or empty gives code 4. */
    String need(String key) throws Fault {
        String value = str(key);
        if (value == null || value.trim().isEmpty()) {
            throw Fault.bad();
        }
        return value.trim();
    }

    int integer(String key, int fallback) {
        Double value = number(key);
        return value == null ? fallback : value.intValue();
    }

    Double number(String key) {
        String value = str(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean bool(String key, boolean fallback) {
        String value = str(key);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** The user behind the body's token; an unknown or logged-out token gives code 1. */
    Store.User user() throws Fault {
        Store.User user = store.userByToken(str("token"));
        if (user == null) {
            throw new Fault(1, null);
        }
        return user;
    }

    /** Work that runs outside the store lock, before the answer is written (e.g. the chat account). */
    void after(Runnable task) {
        after.add(task);
    }

    List<Runnable> afterTasks() {
        return after;
    }

    // ---- body parsing

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String text, JsonObject into) throws UnsupportedEncodingException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.addProperty(name, value);
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /**
     * Splits a multipart/form-data body. When the body does not open with the boundary named in
     * the header, the delimiter is taken from the body's first line.
     */
    static void parseMultipart(byte[] raw, String boundary, JsonObject fields, Map<String, byte[]> files) throws Fault {
        byte[] delimiter = boundary == null ? null : ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = delimiter == null ? -1 : indexOf(raw, delimiter, 0);
        if (start < 0) {
            int eol = indexOf(raw, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (eol < 3 || raw[0] != '-' || raw[1] != '-') {
                throw Fault.bad();
            }
            delimiter = new byte[eol];
            System.arraycopy(raw, 0, delimiter, 0, eol);
            start = 0;
        }
        byte[] crlfDelimiter = new byte[delimiter.length + 2];
        crlfDelimiter[0] = '\r';
        crlfDelimiter[1] = '\n';
        System.arraycopy(delimiter, 0, crlfDelimiter, 2, delimiter.length);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = start + delimiter.length;
        while (pos + 1 < raw.length && !(raw[pos] == '-' && raw[pos + 1] == '-')) {
            int contentStart = indexOf(raw, headerEnd, pos);
            if (contentStart < 0) {
                throw Fault.bad();
            }
            String headers = contentStart > pos + 2
                    ? new String(raw, pos + 2, contentStart - pos - 2, StandardCharsets.UTF_8) : "";
            contentStart += 4;
            int contentEnd = indexOf(raw, crlfDelimiter, contentStart);
            if (contentEnd < 0) {
                throw Fault.bad();
            }
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(raw, contentStart, content, 0, content.length);

            String name = null;
            boolean isFile = false;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = dispositionParam(line, "name");
                    isFile = dispositionParam(line, "filename") != null;
                }
            }
            if (name != null) {
                if (isFile) {
                    files.put(name, content);
                } else {
                    fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = contentEnd + crlfDelimiter.length;
        }
    }

    private static String dispositionParam(String line, String param) {
        for (String piece : line.substring(line.indexOf(':') + 1).split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                String value = p.substring(eq + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
