/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: captchas. Each one is a random code kept under a secret; the app loads
 * its picture from BASE_URL + url + secret, a PNG of the code drawn with a built-in pixel font
 * (so no system fonts are needed), and the answer is checked against the code.
 */
package stubserver;

import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class Captchas {

    /** The path part of the picture URL; the secret follows it. */
    static final String URL = "/captcha/";
    private static final int LENGTH = 5;
    /** Oldest captchas are dropped past this many. */
    private static final int KEEP = 500;

    /** 5x7 glyphs, rows top to bottom, '1' = ink. Letters and digits that are hard to confuse. */
    private static final String ALPHABET = "23456789ACEFHKMNPRTXY";
    private static final String[] GLYPHS = {
            "01110100010000100010001000100011111", // 2
            "11111000100010000010000011000101110", // 3
            "00010001100101010010111110001000010", // 4
            "11111100001111000001000011000101110", // 5
            "00110010001000011110100011000101110", // 6
            "11111000010001000100010000100001000", // 7
            "01110100011000101110100011000101110", // 8
            "01110100011000101111000011000101110", // 9
            "01110100011000110001111111000110001", // A
            "01110100011000010000100001000101110", // C
            "11111100001000011110100001000011111", // E
            "11111100001000011110100001000010000", // F
            "10001100011000111111100011000110001", // H
            "10001100101010011000101001001010001", // K
            "10001110111010110101100011000110001", // M
            "10001100011100110101100111000110001", // N
            "11110100011000111110100001000010000", // P
            "11110100011000111110101001001010001", // R
            "11111001000010000100001000010000100", // T
            "10001100010101000100010101000110001", // X
            "10001100010101000100001000010000100", // Y
    };

    private final Store store;

    Captchas(Store store) {
        this.store = store;
    }

    /** A new captcha as the app reads it: {url, secret}. */
    JsonObject create() {
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            answer.append(ALPHABET.charAt(store.randomInt(ALPHABET.length())));
        }
        Store.Captcha captcha = new Store.Captcha(store.randomHex(), answer.toString());
        store.captchas.put(captcha.secret, captcha);
        Iterator<Map.Entry<String, Store.Captcha>> oldest = store.captchas.entrySet().iterator();
        while (store.captchas.size() > KEEP && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        JsonObject json = new JsonObject();
        json.addProperty("url", URL);
        json.addProperty("secret", captcha.secret);
        return json;
    }

    /** True when the text is the code of the captcha under this secret (case and spaces ignored). */
    boolean matches(String secret, String text) {
        Store.Captcha captcha = secret == null ? null : store.captchas.get(secret);
        return captcha != null && text != null && captcha.answer.equalsIgnoreCase(text.replace(" ", "").trim());
    }

    /** ValidateCaptcha: marks the captcha solved when the text matches. */
    boolean solve(String secret, String text) {
        if (!matches(secret, text)) {
            return false;
        }
        store.captchas.get(secret).solved = true;
        return true;
    }

    /** Takes a captcha that was solved or is answered now; each captcha serves once. */
    boolean consume(String secret, String text) {
        Store.Captcha captcha = secret == null ? null : store.captchas.get(secret);
        if (captcha == null || !(captcha.solved || matches(secret, text))) {
            return false;
        }
        store.captchas.remove(secret);
        return true;
    }

    String answer(String secret) {
        Store.Captcha captcha = store.captchas.get(secret);
        return captcha == null ? null : captcha.answer;
    }

    /** The newest captcha's secret, or null. */
    String latestSecret() {
        String last = null;
        for (String secret : store.captchas.keySet()) {
            last = secret;
        }
        return last;
    }

    /** The picture of a code as PNG bytes. */
    static byte[] render(String code, long seed) throws IOException {
        int scale = 6;
        int glyphWidth = 5 * scale;
        int gap = 2 * scale;
        int width = code.length() * (glyphWidth + gap) + 2 * gap;
        int height = 7 * scale + 4 * gap;
        java.util.Random random = new java.util.Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF4F1E8));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xC9C2B0));
        for (int i = 0; i < 4; i++) {
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        g.setColor(new Color(0x1F2A44));
        for (int i = 0; i < code.length(); i++) {
            String glyph = GLYPHS[ALPHABET.indexOf(code.charAt(i))];
            int x0 = gap + i * (glyphWidth + gap);
            int y0 = gap + random.nextInt(2 * gap + 1);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (glyph.charAt(row * 5 + col) == '1') {
                        g.fillRect(x0 + col * scale, y0 + row * scale, scale, scale);
                    }
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
