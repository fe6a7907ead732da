/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the settings and account paths (profile settings switches, nickname,
 * password, app language, the gender and orientation pairs to see, freezing the profile) and what a
 * user sends to the makers (bug reports, contact-us messages, feedback, reports of abuse), kept in the Store.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Settings {

    /** SetProfileSettings2 type numbers to the keys of the login's profile_settings2 (1 and 10 are separate). */
    private static final String[] SETTING_BY_TYPE = {null, null, "notify_messages", "notify_comments",
            "notify_followers", "notify_loves", "notify_system", "notify_tag_user", "notify_share",
            "notify_messages_requests", null, "groups", "birthday", null, "events"};

    private final BackendServer server;
    private final Store store;

    Settings(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/Profiles/SetProfileSettings2", this::setSetting);
        server.api("API/Profiles/UpdateProfileNickname", this::nickname);
        server.api("API/Profiles/UpdateProfileLanguage", this::language);
        server.api("API/Core/ChangePassword", this::changePassword);
        server.api("API/Profiles/FreezeProfile", this::freeze);
        server.api("API/profiles/GetProfileOrientationPreferences", call -> call.user().gendersOrientations.deepCopy());
        server.api("API/Profiles/UpdateProfileOrientationPreferences", this::orientations);
        server.api("API/Core/ReportBug", call -> support(call, "ReportBug", "txt"));
        server.api("API/Core/ContactUs", call -> support(call, "ContactUs", "message"));
        server.api("API/Core/SendFeedback", call -> support(call, "SendFeedback", "message"));
        server.api("API/Core/ReportAbuse", this::reportAbuse);
    }

    /**
     * type 1 sound (val true/false), 10 video autoplay (0 always, 1 Wi-Fi, 2 never), 13 profile-view
     * traces (1 on, 5 off), the others a push category with val 1 (all) to 5 (nothing).
     */
    private JsonElement setSetting(Call call) throws Call.Fault {
        Store.User me = call.user();
        int type = call.integer("type", -1);
        if (type == 1) {
            me.enableSound = call.bool("val", true);
            return null;
        }
        int val = call.integer("val", -1);
        if (type == 10 && val >= 0 && val <= 2) {
            me.autoPlay = val;
        } else if (type == 13 && (val == 1 || val == 5)) {
            me.traceStatus = val;
        } else if (type > 0 && type < SETTING_BY_TYPE.length && SETTING_BY_TYPE[type] != null && val >= 1 && val <= 5) {
            me.settings.put(SETTING_BY_TYPE[type], val);
        } else {
            throw Call.Fault.bad();
        }
        return null;
    }

    /** A nickname that another user has is turned down. */
    private JsonElement nickname(Call call) throws Call.Fault {
        Store.User me = call.user();
        String nickname = call.need("nick_name");
        Store.User other = store.userByNickname(nickname);
        if (other != null && other != me) {
            throw Call.Fault.of(4, Accounts.INVALID_NICKNAME);
        }
        me.nickname = nickname;
        return null;
    }

    private JsonElement language(Call call) throws Call.Fault {
        call.user().lang = call.need("new_lang");
        return null;
    }

    /** Needs the current password and a new one of at least 6 characters; the user's sessions end. */
    private JsonElement changePassword(Call call) throws Call.Fault {
        Store.User me = call.user();
        String newPassword = call.str("new_password", "");
        if (me.password == null || !me.password.equals(call.str("old_password")) || newPassword.length() < 6) {
            throw Call.Fault.status(Accounts.STATUS_WRONG_CREDENTIALS);
        }
        me.password = newPassword;
        store.endSessions(me);
        return null;
    }

    /** The profile is frozen and its sessions end. */
    private JsonElement freeze(Call call) throws Call.Fault {
        Store.User me = call.user();
        me.frozen = true;
        me.freezeReason = call.integer("reason", 0);
        me.freezeText = call.str("text", "");
        store.endSessions(me);
        return null;
    }

    /** genders_orientations: [{gender, orientations: [..], trans_selection}], the pairs the user wants to see. */
    private JsonElement orientations(Call call) throws Call.Fault {
        Store.User me = call.user();
        if (!call.has("genders_orientations") || !call.body.get("genders_orientations").isJsonArray()) {
            throw Call.Fault.bad();
        }
        me.gendersOrientations = call.body.getAsJsonArray("genders_orientations").deepCopy();
        return null;
    }

    /** The settings screen's static pages: about, qna (questions and answers) and advertising. */
    static byte[] page(String name) {
        String title = name.equals("about") ? "About" : name.equals("qna") ? "Questions and Answers" : "Advertising";
        String text = name.equals("about")
                ? "A social app to share your thoughts, meet new people and chat with your friends."
                : name.equals("qna")
                ? "How do I change my nickname? Settings, Edit account. How do I stop push notifications? Settings,"
                + " Push notifications."
                : "To advertise here, write to us through Settings, Contact us, and choose Advertising.";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        return html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private JsonElement support(Call call, String kind, String textKey) throws Call.Fault {
        Store.User me = call.user();
        Store.SupportMessage message = new Store.SupportMessage(me.id, kind,
                call.integer(kind.equals("ReportBug") ? "reason" : "type", 0), call.str(textKey, ""));
        message.frequency = call.integer("frequency", 0);
        message.log = call.str("log_txt", "");
        store.supportMessages.add(message);
        JsonObject data = new JsonObject();
        data.addProperty("count", store.supportMessages.size());
        return data;
    }

    /** A report of a user (reported_user_id) or of their content (content_id, content_type), with the reason and text. */
    private JsonElement reportAbuse(Call call) throws Call.Fault {
        Store.User me = call.user();
        store.abuseReports.add(new Store.AbuseReport(me.id, call.str("reported_user_id", ""), call.str("content_id", ""),
                call.integer("content_type", 0), call.integer("abuse_type", 0), call.str("desc", "")));
        return null;
    }
}
