/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: what the server hands out by GET - stored files under the user and asset
 * bases the login gives (user_assets_url = /media/, itech_assets_url = /assets/), the picture sizes
 * the app asks for (<id>.jpg/.png, _t, _u, _t2, _r80/_r120/_r160) made from the uploaded original, the
 * captcha pictures, the terms and privacy pages - and S3-style object PUTs (PUT /<bucket>/<key>)
 * so an S3 client pointed at this server stores files that GET then serves.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves stored objects and picture sizes by GET and HEAD and takes S3-style object PUTs, but
 * unlike S3 it checks no request signature or credentials, lists no bucket (GET on a bucket path
 * gives 404) and deletes nothing.
 */
final class Media {

    /** Bucket (first path segment) of the users' media: user_assets_url. */
    static final String USER_BUCKET = "media";
    /** Bucket of the system assets: itech_assets_url. */
    static final String ASSET_BUCKET = "assets";
    /** Longest side of a _t, _u or _t2 picture. */
    private static final int THUMB_SIZE = 480;
    /** <base><variant>.<ending>; the base is the key of an uploaded original without its ending. */
    private static final Pattern VARIANT =
            Pattern.compile("^(.+?)(_t2|_t|_u|_r(\\d{1,4}))?\\.(jpg|jpeg|png|gif|mp4|m4a)$", Pattern.CASE_INSENSITIVE);

    private final Store store;
    private final Captchas captchas;

    Media(Store store, Captchas captchas) {
        this.store = store;
        this.captchas = captchas;
    }

    /** Stores an uploaded file and indexes it as the original of its key without the ending. */
    void putOriginal(String key, byte[] bytes) {
        store.objects.put(key, new Store.StoredObject(bytes, contentType(bytes, key)));
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/')) {
            store.originals.put(key.substring(0, dot), key);
        }
    }

    /** The still picture of a video (sent with EndFileUpload), under the video's key without ending. */
    void putThumb(String baseKey, byte[] bytes) {
        store.objects.put(baseKey + "_thumb", new Store.StoredObject(bytes, contentType(bytes, "")));
    }

    /** The still picture of a stored original: its own picture, else the still sent with a video. */
    BufferedImage picture(String baseKey) {
        String originalKey = store.originals.get(baseKey);
        BufferedImage image = decode(originalKey == null ? null : store.objects.get(originalKey));
        return image != null ? image : decode(store.objects.get(baseKey + "_thumb"));
    }

    /** GET, HEAD and PUT requests that are not API calls. */
    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        if (method.equals("PUT")) {
            // Unlike S3, no Authorization header or x-amz signature is checked before the object
            // is stored.
            if (store.s3Down) {
                send(exchange, 503, "text/plain", "S3 is down".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = path.replaceAll("^/+", "");
            // A PUT to a bare bucket path gets 400 here, whereas S3 treats PUT /<bucket> as
            // creating that bucket.
            if (key.indexOf('/') <= 0) {
                send(exchange, 400, "text/plain", "PUT needs /<bucket>/<key>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] bytes = Call.readAll(exchange.getRequestBody());
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            // Each chunk's chunk-signature is dropped unchecked, whereas S3 verifies every chunk
            // signature of a streaming upload.
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                bytes = decodeAwsChunked(bytes);
            }
            // The content type comes from sniffing the bytes and the key's ending; the request's
            // Content-Type header is ignored, whereas S3 stores and later serves the Content-Type
            // the client sent.
            putOriginal(key, bytes);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
            send(exchange, 200, null, new byte[0]);
            return;
        }
        // DELETE gets 405 here, unlike S3, where DELETE /<bucket>/<key> removes the object.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.equals("/m/terms") || lower.equals("/m/privacy")) {
            send(exchange, 200, "text/html; charset=utf-8", page(lower.endsWith("terms")));
            return;
        }
        if (lower.equals("/m/about") || lower.equals("/m/qna") || lower.equals("/m/advertising")) {
            send(exchange, 200, "text/html; charset=utf-8", Settings.page(lower.substring(3)));
            return;
        }
        if (lower.startsWith(Captchas.URL)) {
            String secret = path.substring(Captchas.URL.length());
            String answer;
            synchronized (store) {
                answer = captchas.answer(secret);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", Captchas.render(answer, secret.hashCode()));
            }
            return;
        }
        Store.StoredObject object = find(path.replaceAll("^/+", ""));
        if (object == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5(object.bytes) + "\"");
        send(exchange, 200, object.contentType, object.bytes);
    }

    /** The stored file under the key, or the size or format of a stored original that the key names. */
    Store.StoredObject find(String key) throws IOException {
        Store.StoredObject object = store.objects.get(key);
        if (object != null) {
            return object;
        }
        Matcher m = VARIANT.matcher(key);
        if (!m.matches()) {
            return null;
        }
        String base = m.group(1);
        String variant = m.group(2);
        String ending = m.group(4).toLowerCase(Locale.ROOT);
        String originalKey = store.originals.get(base);
        Store.StoredObject original = originalKey == null ? null : store.objects.get(originalKey);
        if (ending.equals("mp4") || ending.equals("m4a")) {
            boolean playable = original != null && !original.contentType.startsWith("image/");
            return variant == null && playable ? original : null;
        }
        BufferedImage image = picture(base);
        if (image == null) {
            return null;
        }
        if (variant != null && variant.startsWith("_r")) {
            image = square(image, Math.max(16, Math.min(1024, Integer.parseInt(m.group(3)))));
        } else if (variant != null) {
            image = fit(image, THUMB_SIZE);
        }
        String format = ending.equals("png") ? "png" : ending.equals("gif") ? "gif" : "jpg";
        Store.StoredObject made = new Store.StoredObject(encode(image, format), "image/" + (format.equals("jpg") ? "jpeg" : format));
        store.objects.put(key, made);
        return made;
    }

    // ---- pictures

    static BufferedImage decode(Store.StoredObject object) {
        if (object == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(object.bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage fit(BufferedImage image, int max) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= max && h <= max) {
            return image;
        }
        double factor = (double) max / Math.max(w, h);
        return draw(image, 0, 0, w, h, Math.max(1, (int) Math.round(w * factor)), Math.max(1, (int) Math.round(h * factor)));
    }

    /** Middle square of the picture at size x size. */
    private static BufferedImage square(BufferedImage image, int size) {
        int side = Math.min(image.getWidth(), image.getHeight());
        return draw(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side, size, size);
    }

    private static BufferedImage draw(BufferedImage image, int x, int y, int w, int h, int outW, int outH) {
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, outW, outH, x, y, x + w, y + h, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        BufferedImage source = image;
        if (!format.equals("png") && image.getColorModel().hasAlpha()) {
            source = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = source.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, format.equals("jpg") ? "jpeg" : format, out);
        return out.toByteArray();
    }

    // ---- helpers

    static String contentType(byte[] b, String key) {
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return "image/gif";
        }
        if (b.length > 11 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return b[8] == 'M' && b[9] == '4' && b[10] == 'A' ? "audio/mp4" : "video/mp4";
        }
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** Body of an S3 streaming upload: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" until size 0. */
    static byte[] decodeAwsChunked(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] crlf = {'\r', '\n'};
        int pos = 0;
        while (pos < raw.length) {
            int eol = Call.indexOf(raw, crlf, pos);
            if (eol < 0) {
                break;
            }
            String header = new String(raw, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = eol + 2;
            if (size == 0 || pos + size > raw.length) {
                break;
            }
            out.write(raw, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] page(boolean terms) {
        String title = terms ? "Terms of Use" : "Privacy Policy";
        String text = terms
                ? "By using this service you agree to treat other members with respect, to post only content you"
                + " own or may share, and to keep your password to yourself. Accounts that break these terms may be"
                + " closed."
                : "This service keeps the details you give when you sign up (e-mail address, nickname, birth date,"
                + " location), what you post and the messages you send, only to run the service. They are not sold"
                + " or handed to anyone else.";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
                + " content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
