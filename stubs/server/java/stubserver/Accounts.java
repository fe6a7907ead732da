/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the account paths - e-mail check and captchas, the registration city
 * list, sign-up, e-mail and Facebook sign-in, the login parameters (with the app version checks),
 * forgotten password, the verification e-mail, logout, the
 * polled unread counters and the device location.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class Accounts {

    /** data.status values of a refused sign-in, as LogInActivity tells them apart. */
    static final int STATUS_WRONG_CREDENTIALS = 2;
    static final int STATUS_INVALID_PARAMETER = 5;
    static final int STATUS_REGISTERED_VIA_FACEBOOK = 8;
    static final int STATUS_FACEBOOK_NOT_REGISTERED = 9;
    static final int STATUS_EMAIL_TAKEN = 10;

    /** data values of a refused e-mail check, sign-up or password reset. */
    static final int INVALID_EMAIL = 1;
    static final int INVALID_PASSWORD = 2;
    static final int INVALID_NICKNAME = 3;
    static final int EMAIL_EXISTS = 4;
    static final int WRONG_CAPTCHA = 5;
    static final int TERMS_NOT_APPROVED = 6;

    /** Seconds until the app polls PullUpdates again. */
    static final int PULL_INTERVAL_SECONDS = 30;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final BackendServer server;
    private final Store store;
    private final Captchas captchas;

    Accounts(BackendServer server, Captchas captchas) {
        this.server = server;
        this.store = server.store;
        this.captchas = captchas;
    }

    void register() {
        server.api("API/Core/ValidateEmailAddress", this::validateEmail);
        server.api("API/Core/GetCapchaImageURL", call -> captchas.create());
        server.api("API/Core/ValidateCaptcha", this::validateCaptcha);
        server.api("API/core/GetRegistrationCityList", call ->
                Places.toJson(Places.cities(call.str("country_code"), call.str("state"))));
        server.api("API/Core/Register", this::registerUser);
        server.api("API/Core/Login2", this::login);
        server.api("API/Core/GetUpdatedLoginParameters2", this::updatedLoginParameters);
        server.api("API/Core/FacebookLogin2", this::facebookLogin);
        server.api("API/Core/ForgotPassword2", this::forgotPassword);
        server.api("API/Core/SendVerificationEmail", this::sendVerificationEmail);
        server.api("API/Core/Logout", this::logout);
        server.api("API/Core/PullUpdates", this::pullUpdates);
        server.api("API/MobileAPI/UpdateDeviceLocation2", this::updateDeviceLocation);
    }

    /** A free, well-formed address answers with the captcha the sign-up must solve. */
    private JsonElement validateEmail(Call call) throws Call.Fault {
        String email = call.str("email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw Call.Fault.of(4, INVALID_EMAIL);
        }
        if (store.userByEmail(email) != null) {
            throw Call.Fault.of(4, EMAIL_EXISTS);
        }
        return captchas.create();
    }

    /** A wrong answer gives a new captcha as data. */
    private JsonElement validateCaptcha(Call call) throws Call.Fault {
        if (!captchas.solve(call.str("captcha_secret"), call.str("captcha_text"))) {
            throw new Call.Fault(4, captchas.create());
        }
        return null;
    }

    private JsonElement registerUser(Call call) throws Call.Fault {
        String email = call.str("email", "").trim();
        String password = call.str("password", "");
        String nickname = call.str("nickname", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw Call.Fault.of(4, INVALID_EMAIL);
        }
        if (store.userByEmail(email) != null) {
            throw Call.Fault.of(10, EMAIL_EXISTS);
        }
        if (password.length() < 6 || (call.has("retype_password") && !password.equals(call.str("retype_password")))) {
            throw Call.Fault.of(4, INVALID_PASSWORD);
        }
        if (nickname.isEmpty()) {
            throw Call.Fault.of(4, INVALID_NICKNAME);
        }
        if (!call.bool("approve_terms", false) || !call.bool("approve_18", false)) {
            throw Call.Fault.of(4, TERMS_NOT_APPROVED);
        }
        if (!captchas.consume(call.str("captcha_secret"), call.str("captcha_text"))) {
            throw Call.Fault.of(4, WRONG_CAPTCHA);
        }
        Store.User user = store.newUser();
        user.email = email;
        user.password = password;
        user.nickname = nickname;
        fillProfile(user, call, "birth_date");
        user.deviceId = call.str("device_id", "");
        JsonObject data = new JsonObject();
        data.addProperty("userid", user.id);
        return data;
    }

    /** Sign-up fields shared by e-mail and Facebook sign-up. */
    private void fillProfile(Store.User user, Call call, String birthKey) {
        user.gender = call.integer("gender", 0);
        user.orientation = call.integer("orientation", 0);
        user.trans = call.bool("is_trans", false);
        user.country = call.str("country", "");
        user.city = call.str("city", "");
        Places.City city = Places.byId(user.city);
        user.cityName = city != null ? city.name : user.city;
        user.birthDate = Store.parseDate(call.str(birthKey));
        user.lang = call.str("interface_lang", "");
    }

    private JsonElement login(Call call) throws Call.Fault {
        String username = call.str("username", "").trim();
        String password = call.str("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            throw Call.Fault.status(STATUS_INVALID_PARAMETER);
        }
        Store.User user = store.userByEmail(username);
        if (user == null) {
            user = store.userByNickname(username);
        }
        if (user == null) {
            throw Call.Fault.status(STATUS_WRONG_CREDENTIALS);
        }
        if (user.password == null) {
            throw Call.Fault.status(STATUS_REGISTERED_VIA_FACEBOOK);
        }
        if (!user.password.equals(password)) {
            throw Call.Fault.status(STATUS_WRONG_CREDENTIALS);
        }
        return signIn(call, user);
    }

    /**
     * Sign-in (and sign-up) through Facebook. The sign-in stand-in's access token is "fb-" followed
     * by the Facebook user id; any other token is refused.
     */
    private JsonElement facebookLogin(Call call) throws Call.Fault {
        String facebookId = call.str("fb_user_id", "").trim();
        String accessToken = call.str("access_token", "");
        if (facebookId.isEmpty() || !accessToken.equals("fb-" + facebookId)) {
            throw Call.Fault.status(STATUS_INVALID_PARAMETER);
        }
        Store.User user = store.userByFacebookId(facebookId);
        if (user == null) {
            if (call.bool("only_login", false)) {
                throw Call.Fault.status(STATUS_FACEBOOK_NOT_REGISTERED);
            }
            String email = call.str("email", "").trim();
            if (!email.isEmpty() && store.userByEmail(email) != null) {
                throw Call.Fault.status(STATUS_EMAIL_TAKEN);
            }
            user = store.newUser();
            user.facebookId = facebookId;
            user.email = email;
            user.emailVerified = !email.isEmpty();
            user.nickname = call.str("name", "").trim();
            fillProfile(user, call, "birthday");
        }
        user.fbToken = accessToken;
        return signIn(call, user);
    }

    /** Issues a new session token, sets the chat password to it and answers the login data. */
    JsonElement signIn(Call call, Store.User user) {
        final String token = store.newSession(user);
        user.loginCount++;
        noteDevice(user, call);
        final String uid = user.id;
        call.after(() -> server.chatAccounts().update(uid, token));
        return loginData(user, token, call.str("mobile_version"));
    }

    private JsonElement updatedLoginParameters(Call call) throws Call.Fault {
        Store.User user = call.user();
        if (call.bool("is_login", false)) {
            user.loginCount++;
        }
        noteDevice(user, call);
        return loginData(user, call.str("token"), call.str("mobile_version"));
    }

    private void noteDevice(Store.User user, Call call) {
        user.lastSeen = System.currentTimeMillis();
        if (call.has("device_id")) {
            user.deviceId = call.str("device_id");
        }
        if (call.has("lang")) {
            user.lang = call.str("lang");
        }
        Double latitude = call.number("latitude");
        Double longitude = call.number("longitude");
        if (latitude != null && longitude != null) {
            user.latitude = latitude;
            user.longitude = longitude;
        }
    }

    /** The data block of Login2, GetUpdatedLoginParameters2 and FacebookLogin2. */
    private JsonObject loginData(Store.User user, String token, String appVersion) {
        String base = server.baseUrl();
        JsonObject data = new JsonObject();
        data.addProperty("userid", user.id);
        data.addProperty("email", user.email);
        data.addProperty("token", token);
        data.addProperty("nickname", user.nickname);
        data.addProperty("country", user.country);
        data.addProperty("city", user.city);
        data.addProperty("upload_server", base);
        data.addProperty("user_assets_url", base + "/" + Media.USER_BUCKET + "/");
        data.addProperty("itech_assets_url", base + "/" + Media.ASSET_BUCKET + "/");
        data.addProperty("picture_id", user.pictureId);
        data.addProperty("login_count", user.loginCount);
        data.addProperty("was_email_verified", user.emailVerified);
        data.addProperty("max_unverified_email_logins", 10);
        data.addProperty("env", "local");
        data.addProperty("show_ads", false);
        data.addProperty("invite_enabled", true);
        data.addProperty("invite_code", "I" + user.id);
        data.addProperty("invite_friends_amount", Events.INVITE_FRIENDS_AMOUNT);
        data.addProperty("invite_text", "Join me, " + user.nickname + ", with invite code I" + user.id);
        data.addProperty("fb_token", user.fbToken);
        data.addProperty("gender", user.gender);
        data.addProperty("orientation", user.orientation);
        data.addProperty("followings_count", user.following.size());
        data.addProperty("suggestiongs_delay_ms", 400);
        data.addProperty("usertag_suggestiongs_start_chars_count", 1);
        data.addProperty("hashtag_suggestiongs_start_chars_count", 1);

        if (user.age() >= 0) {
            data.addProperty("age", user.age());
        }
        data.addProperty("is_verified", user.verified);
        data.addProperty("is_influencer", user.influencer);
        data.addProperty("register_date", Store.formatDate(user.registerDate));
        data.add("genders_orientations", user.gendersOrientations.deepCopy());
        data.addProperty("is_trans", user.trans);
        data.addProperty("max_upload_file_size_MB", 100);
        data.addProperty("local_cache_time_days", 7);
        data.add("profile_settings2", user.settingsJson());

        JsonObject features = new JsonObject();
        features.addProperty("editPost", true);
        features.addProperty("autoPlay", true);
        features.addProperty("mopubEnabled", false);
        features.addProperty("welcomeVideoEnabled", false);
        features.addProperty("groupMaxUsers", 50);
        data.add("features", features);

        JsonObject chat = new JsonObject();
        chat.addProperty("chat_server", server.chatHost());
        chat.addProperty("chat_server_port", server.chatPort());
        chat.addProperty("service_name", BackendServer.CHAT_DOMAIN);
        chat.addProperty("resource", "Moovz");
        chat.addProperty("connect_retries", 3);
        chat.addProperty("connect_timeout_ms", 10000);
        chat.addProperty("typing_delay_ms", 3000);
        data.add("chat_parameters", chat);

        data.addProperty("must_upgrade", older(appVersion, store.minimumVersion));
        data.addProperty("has_new_version", older(appVersion, store.latestVersion));
        return data;
    }

    /** True when the app's version (dotted numbers) is below the given one; false when either is unknown. */
    static boolean older(String version, String than) {
        if (version == null || than == null || version.trim().isEmpty()) {
            return false;
        }
        String[] a = version.trim().split("\\.");
        String[] b = than.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseOr0(a[i]) : 0;
            int y = i < b.length ? parseOr0(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int parseOr0(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sends (here: keeps) a new verification link for the user's e-mail address. */
    private JsonElement sendVerificationEmail(Call call) throws Call.Fault {
        Store.User user = call.user();
        if (user.email.isEmpty()) {
            throw Call.Fault.bad();
        }
        user.verifyCode = store.randomHex();
        return null;
    }

    /** Refuses a wrong captcha with data 5 and an unknown account with data 2. */
    private JsonElement forgotPassword(Call call) throws Call.Fault {
        if (!captchas.consume(call.str("captcha_secret"), call.str("captcha_text"))) {
            throw Call.Fault.of(4, WRONG_CAPTCHA);
        }
        String username = call.str("username", "").trim();
        Store.User user = store.userByEmail(username);
        if (user == null) {
            user = store.userByNickname(username);
        }
        if (user == null) {
            throw Call.Fault.of(4, STATUS_WRONG_CREDENTIALS);
        }
        user.resetCode = store.randomHex();
        return null;
    }

    /** Ends the user's sessions; the chat password becomes a secret nobody holds. */
    private JsonElement logout(Call call) throws Call.Fault {
        Store.User user = call.user();
        store.endSessions(user);
        final String uid = user.id;
        final String secret = store.randomHex();
        call.after(() -> server.chatAccounts().update(uid, secret));
        return null;
    }

    /** Unread counters for the app's badge: notifications, conversations and groups with news. */
    private JsonElement pullUpdates(Call call) throws Call.Fault {
        Store.User user = call.user();
        user.lastSeen = System.currentTimeMillis();
        int notifications = 0;
        for (Store.Notification notification : store.notifications) {
            if (notification.uid.equals(user.id) && !notification.read) {
                notifications++;
            }
        }
        Set<String> unreadFrom = new HashSet<>();
        Set<String> unreadGroups = new HashSet<>();
        for (Store.Message message : store.messages) {
            if (message.fromUid.equals(user.id)) {
                continue;
            }
            if (message.groupId == null) {
                if (user.id.equals(message.toUid) && !message.read && !user.blocked.contains(message.fromUid)) {
                    unreadFrom.add(message.fromUid);
                }
            } else {
                Store.Group group = store.groups.get(message.groupId);
                if (group != null && group.members.contains(user.id)) {
                    Long lastRead = group.lastRead.get(user.id);
                    if (lastRead == null || message.date > lastRead) {
                        unreadGroups.add(group.id);
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("unread_notifications", notifications);
        data.addProperty("unread_inbox", unreadFrom.size());
        data.addProperty("unread_group_inbox", unreadGroups.size());
        data.addProperty("next_interval", PULL_INTERVAL_SECONDS);
        return data;
    }

    private JsonElement updateDeviceLocation(Call call) throws Call.Fault {
        Store.User user = call.user();
        Double latitude = call.number("location_lat");
        Double longitude = call.number("location_long");
        if (latitude == null || longitude == null) {
            throw Call.Fault.bad();
        }
        user.latitude = latitude;
        user.longitude = longitude;
        user.lastSeen = System.currentTimeMillis();
        return null;
    }
}
