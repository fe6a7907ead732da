/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the hook that keeps each user's XMPP chat account in step with the REST
 * session. The app logs in to chat as <uid>@chat.local with its session token as password, so the
 * server calls this whenever it issues a token (and with a throw-away secret at logout).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ChatAccounts {

    /** Creates the chat account of the user, or sets its password when it exists. */
    void update(String uid, String password);

    ChatAccounts NONE = new ChatAccounts() {
        @Override
        public void update(String uid, String password) {
        }
    };

    /**
     * Prosody when the system property backend.prosody.config names its configuration file,
     * otherwise no chat accounts at all.
     */
    static ChatAccounts fromSystemProperties() {
        String config = System.getProperty("backend.prosody.config");
        return config == null || config.trim().isEmpty() ? NONE : new Prosody(config.trim());
    }

    /** Runs prosodyctl --config <config> register <uid> chat.local <password>. */
    final class Prosody implements ChatAccounts {
        private final String config;

        public Prosody(String config) {
            this.config = config;
        }

        @Override
        public void update(String uid, String password) {
            List<String> command = Arrays.asList("prosodyctl", "--config", config, "register", uid,
                    BackendServer.CHAT_DOMAIN, password);
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                }
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    System.err.println("[backend] prosodyctl register " + uid + " timed out");
                } else if (process.exitValue() != 0) {
                    System.err.println("[backend] prosodyctl register " + uid + " failed ("
                            + process.exitValue() + "): " + new String(output.toByteArray(), StandardCharsets.UTF_8).trim());
                }
            } catch (Exception e) {
                System.err.println("[backend] prosodyctl register " + uid + " failed: " + e);
            }
        }
    }
}
