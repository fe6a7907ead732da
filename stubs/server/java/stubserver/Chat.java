/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the one-to-one chat paths - the inbox (conversations with users and the
 * caller's groups), message requests with accept and decline, a conversation's history and deleting
 * a conversation. The messages themselves go over XMPP; ChatRecorder keeps them in the store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {

    static final int PAGE_SIZE = 20;
    /** ConversationItem states: a member's conversation, a message request. */
    static final int STATE_MEMBER = 6;
    static final int STATE_REQUEST = 7;

    private final BackendServer server;
    private final Store store;
    final ChatRecorder recorder;
    /** Per user: when each conversation was deleted (older messages stay hidden), by the other user's id. */
    private final Map<String, Map<String, Long>> deleted = new HashMap<>();
    /** Per user: the users whose message requests were accepted. */
    private final Map<String, Set<String>> accepted = new HashMap<>();

    Chat(BackendServer server, ChatRecorder recorder) {
        this.server = server;
        this.store = server.store;
        this.recorder = recorder;
    }

    void register() {
        server.api("api/Conversations/GetChatConversations", this::conversations);
        server.api("API/Conversations/GetMessageRequests", this::requests);
        server.api("API/conversations/ChatRequestOperation", this::requestOperation);
        server.api("API/conversations/DeleteConversation", this::delete);
        server.api("API/Conversations/GetConversationMessagesWithPaging", this::messages);
    }

    // ---- paths

    /** The caller's conversations with users (not requests) and groups, newest first; then the counters. */
    private JsonElement conversations(Call call) throws Call.Fault {
        Store.User user = call.user();
        startRecording(call, user);
        List<Store.Message> last = new ArrayList<>(lastMessages(user).values());
        last.sort((a, b) -> Long.compare(b.date, a.date));
        JsonArray list = new JsonArray();
        int requests = 0;
        int unread = 0;
        for (Store.Message message : last) {
            String other = other(message, user);
            if (isRequest(user, other)) {
                requests++;
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("type", 1);
            JsonObject conversation = conversationJson(user, store.users.get(other), message);
            unread += conversation.get("unread_messages_counter").getAsInt() > 0 ? 1 : 0;
            item.add("conversation", conversation);
            item.add("last_message", messageJson(message, user));
            list.add(item);
        }
        int unreadGroups = 0;
        for (Store.Group group : store.groups.values()) {
            if (group.members.contains(user.id)) {
                JsonObject item = Groups.conversationJson(store, group, user);
                unreadGroups += item.getAsJsonObject("group").get("unread_messages_counter").getAsInt() > 0 ? 1 : 0;
                list.add(item);
            }
        }
        JsonArray page = new JsonArray();
        int from = Math.max(call.integer("page_number", 0), 0) * PAGE_SIZE;
        for (int i = from; i < Math.min(list.size(), from + PAGE_SIZE); i++) {
            page.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("conversations", page);
        data.addProperty("message_request_count", requests);
        data.addProperty("group_invitations_counter", Groups.invitations(store, user).size());
        data.addProperty("group_join_requests_counter", Groups.joinRequests(store, user).size());
        data.addProperty("unread_conversations_counter", unread);
        data.addProperty("unread_group_conversations_counter", unreadGroups);
        data.addProperty("group_suggestions_index", -1);
        return data;
    }

    /** Conversations that users the caller does not follow opened and the caller has not answered. */
    private JsonElement requests(Call call) throws Call.Fault {
        Store.User user = call.user();
        JsonArray list = new JsonArray();
        for (Store.Message message : lastMessages(user).values()) {
            String other = other(message, user);
            if (isRequest(user, other)) {
                JsonObject conversation = conversationJson(user, store.users.get(other), message);
                conversation.addProperty("conversation_state", STATE_REQUEST);
                list.add(conversation);
            }
        }
        return list;
    }

    /** action 1 accepts the request of other_public_user_id, 0 declines it (the conversation goes away). */
    private JsonElement requestOperation(Call call) throws Call.Fault {
        Store.User user = call.user();
        String other = call.need("other_public_user_id");
        if (!store.users.containsKey(other)) {
            throw Call.Fault.bad();
        }
        if (call.integer("action", 0) == 1) {
            accepted.computeIfAbsent(user.id, k -> new LinkedHashSet<>()).add(other);
        } else {
            deleted.computeIfAbsent(user.id, k -> new HashMap<>()).put(other, System.currentTimeMillis());
        }
        return null;
    }

    private JsonElement delete(Call call) throws Call.Fault {
        Store.User user = call.user();
        deleted.computeIfAbsent(user.id, k -> new HashMap<>()).put(call.need("other_public_user_id"), System.currentTimeMillis());
        return null;
    }

    /**
     * The conversation with other_public_user_id, oldest first: the newest page, or with a timestamp
     * the page before it (is_from_start: the messages after it). Opening it marks the other's messages read.
     */
    private JsonElement messages(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.User other = store.users.get(call.need("other_public_user_id"));
        if (other == null) {
            throw Call.Fault.bad();
        }
        startRecording(call, user);
        Long timestamp = Store.parseDate(call.str("timestamp"));
        boolean after = call.bool("is_from_start", false);
        List<Store.Message> all = new ArrayList<>();
        for (Store.Message message : visible(user)) {
            if (other.id.equals(other(message, user)) && (timestamp == null
                    || (after ? message.date > timestamp : message.date < timestamp))) {
                all.add(message);
            }
        }
        JsonArray list = new JsonArray();
        long otherRead = 0;
        for (Store.Message message : all.subList(after ? 0 : Math.max(0, all.size() - PAGE_SIZE),
                after ? Math.min(all.size(), PAGE_SIZE) : all.size())) {
            list.add(messageJson(message, user));
        }
        for (Store.Message message : all) {
            message.read |= message.toUid.equals(user.id);
            otherRead = message.fromUid.equals(user.id) && message.read ? Math.max(otherRead, message.date) : otherRead;
        }
        JsonObject data = new JsonObject();
        data.add("messages", list);
        data.addProperty("other_user_nickname", other.nickname);
        data.addProperty("other_user_picture_id", other.pictureId);
        data.addProperty("online_status", 1);
        data.addProperty("mobile_status", 1);
        data.addProperty("is_other_favorite", user.following.contains(other.id));
        data.addProperty("heart_type", 0);
        data.addProperty("conversation_state", isRequest(user, other.id) ? STATE_REQUEST : STATE_MEMBER);
        if (otherRead > 0) {
            data.addProperty("other_user_last_read_time", Store.formatDate(otherRead));
        }
        data.add("other_profile", Feed.profileJson(store, other, user));
        return data;
    }

    // ---- helpers

    /** The caller's session on the chat server keeps the caller's messages from now on. */
    private void startRecording(Call call, Store.User user) {
        String uid = user.id;
        call.after(() -> recorder.start(uid));
    }

    private static String other(Store.Message message, Store.User user) {
        return message.fromUid.equals(user.id) ? message.toUid : message.fromUid;
    }

    /** The caller's one-to-one messages that are not in a deleted part of a conversation. */
    private List<Store.Message> visible(Store.User user) {
        Map<String, Long> gone = deleted.getOrDefault(user.id, new HashMap<>());
        List<Store.Message> out = new ArrayList<>();
        for (Store.Message message : store.messages) {
            if (message.groupId == null && message.toUid != null
                    && (message.fromUid.equals(user.id) || message.toUid.equals(user.id))
                    && store.users.containsKey(other(message, user))
                    && message.date > gone.getOrDefault(other(message, user), 0L)) {
                out.add(message);
            }
        }
        return out;
    }

    /** The newest visible message of each conversation, by the other user's id. */
    private Map<String, Store.Message> lastMessages(Store.User user) {
        Map<String, Store.Message> last = new HashMap<>();
        for (Store.Message message : visible(user)) {
            last.put(other(message, user), message);
        }
        return last;
    }

    /** A request: the other wrote, the caller neither follows nor accepted nor answered. */
    private boolean isRequest(Store.User user, String other) {
        if (user.following.contains(other) || accepted.getOrDefault(user.id, new LinkedHashSet<>()).contains(other)) {
            return false;
        }
        for (Store.Message message : visible(user)) {
            if (message.fromUid.equals(user.id) && other.equals(message.toUid)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject conversationJson(Store.User user, Store.User other, Store.Message last) {
        int unread = 0;
        for (Store.Message message : visible(user)) {
            unread += message.fromUid.equals(other.id) && !message.read ? 1 : 0;
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", other.id);
        json.addProperty("last_msgid", last.id);
        json.addProperty("last_message", last.text);
        json.addProperty("last_message_text", last.text);
        json.addProperty("last_message_type", last.type);
        json.addProperty("from_user_public_id", other.id);
        json.addProperty("from_user_picture_id", other.pictureId);
        json.addProperty("from_user_nick_name", other.nickname);
        json.addProperty("country", other.country);
        json.addProperty("read_by_me", unread == 0);
        json.addProperty("last_updated_time", Store.formatDate(last.date));
        json.addProperty("start_time", Store.formatDate(last.date));
        json.addProperty("unread_messages_counter", unread);
        json.addProperty("is_favorite", user.following.contains(other.id));
        json.addProperty("send_push_notification", true);
        json.addProperty("conversation_state", STATE_MEMBER);
        json.add("other_profile", Feed.profileJson(store, other, user));
        return json;
    }

    /** The app's ConversationMessage fields; owner 0 is the viewer's own message. */
    static JsonObject messageJson(Store.Message message, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", message.id);
        json.addProperty("text", message.text);
        json.addProperty("type", message.type);
        json.addProperty("date_created", Store.formatDate(message.date));
        json.addProperty("timestamp", Store.formatDate(message.date));
        json.addProperty("user_id", message.fromUid);
        json.addProperty("owner", message.fromUid.equals(viewer.id) ? 0 : 1);
        json.addProperty("media_length", message.length);
        return json;
    }
}
