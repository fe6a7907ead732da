/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the group paths - create a group (with invitations and its invitation
 * post), its info and members, the admin's edits, invitations of followers and removals, its pictures
 * and videos (those of its chat), join requests and invitations with accept and decline, the group chat's
 * history and read time, mute, close and leave. Group messages go over XMPP (the room
 * <groupId>@conference.chat.local); ChatRecorder keeps them (the join and left notes too) and sends
 * the join, left and closed notes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class Groups {

    static final int PAGE_SIZE = 20;

    private final BackendServer server;
    private final Store store;
    private final ChatRecorder recorder;

    Groups(BackendServer server, ChatRecorder recorder) {
        this.server = server;
        this.store = server.store;
        this.recorder = recorder;
    }

    void register() {
        server.api("api/GroupConversations/CreateGroup", this::create);
        server.api("api/GroupConversations/CreateGroupInvitationPost", this::invitationPost);
        server.api("api/GroupConversations/GetGroupInfo", this::info);
        server.api("api/GroupConversations/GetGroupMembers", this::members);
        server.api("api/GroupConversations/GetGroupParticipants", this::participants);
        server.api("api/GroupConversations/SearchInInvitationsFollowersList", this::followersToInvite);
        server.api("api/GroupConversations/SendGroupInvitations", this::sendInvitations);
        server.api("api/GroupConversations/RemoveUserFromGroup", this::removeMember);
        server.api("api/GroupConversations/EditGroup", this::edit);
        server.api("api/GroupConversations/GetGroupMedias", this::medias);
        server.api("api/GroupConversations/DeleteGroupMedia", this::deleteMedia);
        server.api("API/GroupConversations/GetGroupJoinRequests", this::joinRequestList);
        server.api("API/GroupConversations/GetGroupInvitations", this::invitationList);
        server.api("api/GroupConversations/GroupRequestOperation", this::joinRequestOperation);
        server.api("api/GroupConversations/GroupInvitationOperation", this::invitationOperation);
        server.api("api/GroupConversations/GetGroupMessages", this::messages);
        server.api("api/GroupConversations/UpdateConversationLastReadTime", this::markRead);
        server.api("api/GroupConversations/ToggleMuteGroupNotifications", this::mute);
        server.api("api/GroupConversations/CloseGroup", this::close);
        server.api("api/GroupConversations/LeaveGroup", this::leave);
    }

    // ---- paths

    /** A new group of the caller, with an invitation for each of users and the optional invitation post. */
    private JsonElement create(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = new Store.Group(java.util.UUID.randomUUID().toString(), user.id);
        group.name = call.need("name");
        group.description = call.str("description", "");
        JsonElement users = call.body.get("users");
        if (users != null && users.isJsonArray()) {
            for (JsonElement invited : users.getAsJsonArray()) {
                if (store.users.containsKey(invited.getAsString())) {
                    group.invited.add(invited.getAsString());
                }
            }
        }
        store.groups.put(group.id, group);
        if (!call.str("post_description", "").trim().isEmpty()) {
            post(group, user, call.str("post_description"));
        }
        String uid = user.id;
        call.after(() -> recorder.start(uid));
        JsonObject data = new JsonObject();
        data.add("group", groupJson(store, group, user));
        return data;
    }

    private JsonElement invitationPost(Call call) throws Call.Fault {
        Store.User user = call.user();
        post(member(call, user), user, call.need("description"));
        return null;
    }

    /** The group as an inbox item (ChatConversationItem). */
    private JsonElement info(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        if (group == null) {
            throw Call.Fault.bad();
        }
        return conversationJson(store, group, user);
    }

    private JsonElement members(Call call) throws Call.Fault {
        Store.User user = call.user();
        JsonArray list = new JsonArray();
        for (String uid : member(call, user).members) {
            list.add(Feed.profileJson(store, store.users.get(uid), user));
        }
        return list;
    }

    /** The members and the invited users (pendings) of the caller's group. */
    private JsonElement participants(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        JsonObject data = new JsonObject();
        data.add("members", profiles(group.members, user));
        data.add("pendings", profiles(group.invited, user));
        return data;
    }

    /**
     * The caller's followers whose name starts with prefix, one page (page_number); with group_id, only those not yet
     * in the group nor invited to it (a profile has no member or invited flag).
     */
    private JsonElement followersToInvite(Call call) throws Call.Fault {
        Store.User user = call.user();
        String groupId = call.str("group_id", "");
        Store.Group group = groupId.isEmpty() ? null : member(call, user);
        String prefix = call.str("prefix", "").trim().toLowerCase(java.util.Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (String uid : user.followers) {
            Store.User follower = store.users.get(uid);
            if (follower != null && follower.nickname.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)
                    && (group == null || !group.members.contains(uid) && !group.invited.contains(uid))) {
                found.add(Feed.profileJson(store, follower, user));
            }
        }
        JsonObject data = new JsonObject();
        data.add("profiles", page(found, call));
        data.addProperty("total_pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        data.addProperty("total_results", found.size());
        return data;
    }

    /** The owner invites the users who are not members yet; data true. */
    private JsonElement sendInvitations(Call call) throws Call.Fault {
        Store.Group group = owned(call);
        JsonElement users = call.body.get("users");
        if (users == null || !users.isJsonArray()) {
            throw Call.Fault.bad();
        }
        for (JsonElement invited : users.getAsJsonArray()) {
            if (store.users.containsKey(invited.getAsString()) && !group.members.contains(invited.getAsString())) {
                group.invited.add(invited.getAsString());
            }
        }
        return new JsonPrimitive(true);
    }

    /** The owner removes a member; the room hears that the member left (the removed member's chat closes). */
    private JsonElement removeMember(Call call) throws Call.Fault {
        Store.Group group = owned(call);
        String removed = call.need("user_to_delete");
        if (removed.equals(group.ownerUid) || !group.members.remove(removed)) {
            throw Call.Fault.bad();
        }
        String groupId = group.id;
        call.after(() -> recorder.announce(removed, groupId, "left"));
        return null;
    }

    /** The owner renames the group, sets its description and, with delete_image, drops its picture; data true. */
    private JsonElement edit(Call call) throws Call.Fault {
        Store.Group group = owned(call);
        group.name = call.need("name");
        group.description = call.str("description", "");
        if (call.bool("delete_image", false)) {
            group.imageId = "";
        }
        return new JsonPrimitive(true);
    }

    /** The pictures and videos sent in the group's chat, newest first: the newest page, or the page before timestamp. */
    private JsonElement medias(Call call) throws Call.Fault {
        Store.Group group = member(call, call.user());
        Long timestamp = Store.parseDate(call.str("timestamp"));
        JsonArray list = new JsonArray();
        for (int i = store.messages.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
            Store.Message message = store.messages.get(i);
            if (group.id.equals(message.groupId) && mediaType(message) > 0 && (timestamp == null || message.date < timestamp)) {
                JsonObject media = new JsonObject();
                media.addProperty("group_id", group.id);
                media.addProperty("media_id", message.text);
                media.addProperty("media_type", mediaType(message));
                media.addProperty("timestamp", Store.formatDate(message.date));
                list.add(media);
            }
        }
        JsonObject data = new JsonObject();
        data.add("group_medias", list);
        return data;
    }

    /** The owner deletes a picture or video of the group: its chat message is gone with it. */
    private JsonElement deleteMedia(Call call) throws Call.Fault {
        Store.Group group = owned(call);
        String mediaId = call.need("media_id");
        if (!store.messages.removeIf(m -> group.id.equals(m.groupId) && mediaType(m) > 0 && mediaId.equals(m.text))) {
            throw Call.Fault.bad();
        }
        return null;
    }

    private JsonElement joinRequestList(Call call) throws Call.Fault {
        return countedPage("group_join_requests", joinRequests(store, call.user()), call);
    }

    private JsonElement invitationList(Call call) throws Call.Fault {
        return countedPage("group_invitations", invitations(store, call.user()), call);
    }

    /** One page of the list under its key, with the whole list's size under key + "_counter". */
    private JsonObject countedPage(String key, List<JsonObject> list, Call call) {
        JsonObject data = new JsonObject();
        data.add(key, page(list, call));
        data.addProperty(key + "_counter", list.size());
        return data;
    }

    /** The owner takes in (action 1) or turns down (0) user_to_add's request; data 1 when taken in. */
    private JsonElement joinRequestOperation(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        String requester = call.need("user_to_add");
        if (group == null || !group.ownerUid.equals(user.id) || !group.joinRequests.remove(requester)) {
            throw Call.Fault.bad();
        }
        return new JsonPrimitive(call.integer("action", 0) == 1 && join(call, group, requester) ? 1 : 0);
    }

    /** The invited caller joins (action 1) or declines (0); data 1 when joined. */
    private JsonElement invitationOperation(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        if (group == null || !group.invited.remove(user.id)) {
            throw Call.Fault.bad();
        }
        return new JsonPrimitive(call.integer("action", 0) == 1 && join(call, group, user.id) ? 1 : 0);
    }

    /** The room's messages, oldest first: the newest page, or the page before timestamp; with sender_info fields. */
    private JsonElement messages(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        Long timestamp = Store.parseDate(call.str("timestamp"));
        String uid = user.id;
        String groupId = group.id;
        call.after(() -> recorder.room(uid, groupId));
        List<Store.Message> all = new ArrayList<>();
        for (Store.Message message : store.messages) {
            if (group.id.equals(message.groupId) && (timestamp == null || message.date < timestamp)) {
                all.add(message);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Message message : all.subList(Math.max(0, all.size() - PAGE_SIZE), all.size())) {
            JsonObject json = Chat.messageJson(message, user);
            Store.User sender = store.users.get(message.fromUid);
            json.addProperty("user_name", sender == null ? "" : sender.nickname);
            json.addProperty("user_picture_id", sender == null ? "" : sender.pictureId);
            list.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("group_messages", list);
        data.add("messages", new JsonArray());
        return data;
    }

    private JsonElement markRead(Call call) throws Call.Fault {
        Store.User user = call.user();
        Long time = Store.parseDate(call.str("last_read_time"));
        member(call, user).lastRead.put(user.id, time == null ? System.currentTimeMillis() : time);
        return null;
    }

    private JsonElement mute(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        if (call.bool("send_push_notification", true)) {
            group.muted.remove(user.id);
        } else {
            group.muted.add(user.id);
        }
        return null;
    }

    /** The owner closes the group: it is gone, and its room hears so. */
    private JsonElement close(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        if (!group.ownerUid.equals(user.id)) {
            throw Call.Fault.bad();
        }
        store.groups.remove(group.id);
        String uid = user.id;
        call.after(() -> recorder.announce(uid, group.id, "groupchatclosed"));
        return null;
    }

    private JsonElement leave(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        group.members.remove(user.id);
        String uid = user.id;
        call.after(() -> recorder.announce(uid, group.id, "left"));
        return null;
    }

    // ---- helpers

    private Store.Group member(Call call, Store.User user) throws Call.Fault {
        Store.Group group = store.groups.get(call.need("group_id"));
        if (group == null || !group.members.contains(user.id)) {
            throw Call.Fault.bad();
        }
        return group;
    }

    /** The caller's own group. */
    private Store.Group owned(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = member(call, user);
        if (!group.ownerUid.equals(user.id)) {
            throw Call.Fault.bad();
        }
        return group;
    }

    private JsonArray profiles(Iterable<String> uids, Store.User viewer) {
        JsonArray list = new JsonArray();
        for (String uid : uids) {
            list.add(Feed.profileJson(store, store.users.get(uid), viewer));
        }
        return list;
    }

    /** A group chat message's media type: 1 a picture, 2 a video, 0 other messages. */
    private static int mediaType(Store.Message message) {
        return "image".equals(message.type) ? 1 : "video".equals(message.type) ? 2 : 0;
    }

    /** Takes the user in; the room hears that the user joined. */
    private boolean join(Call call, Store.Group group, String uid) {
        group.members.add(uid);
        String groupId = group.id;
        call.after(() -> recorder.announce(uid, groupId, "join"));
        return true;
    }

    private void post(Store.Group group, Store.User user, String text) {
        Store.Post post = new Store.Post(store.nextId(), user.id);
        post.groupId = group.id;
        post.description = text;
        store.posts.put(post.id, post);
    }

    private static JsonArray page(List<JsonObject> items, Call call) {
        JsonArray page = new JsonArray();
        int from = Math.max(call.integer("page_number", 0), 0) * PAGE_SIZE;
        for (int i = from; i < Math.min(items.size(), from + PAGE_SIZE); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    /** Requests to join the caller's groups (GroupRequest). */
    static List<JsonObject> joinRequests(Store store, Store.User user) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Group group : store.groups.values()) {
            if (group.ownerUid.equals(user.id)) {
                for (String uid : group.joinRequests) {
                    out.add(request(store, group, store.users.get(uid), user));
                }
            }
        }
        return out;
    }

    /** Groups that invited the caller (GroupRequest, with the owner as profile). */
    static List<JsonObject> invitations(Store store, Store.User user) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Group group : store.groups.values()) {
            if (group.invited.contains(user.id)) {
                out.add(request(store, group, store.users.get(group.ownerUid), user));
            }
        }
        return out;
    }

    private static JsonObject request(Store store, Store.Group group, Store.User profile, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.add("group", groupJson(store, group, viewer));
        json.add("profile", Feed.profileJson(store, profile, viewer));
        JsonArray images = new JsonArray();
        for (String image : profile.gallery) {
            images.add(image);
        }
        json.add("extra_images", images);
        return json;
    }

    /** The app's GroupItem as the viewer sees it. */
    static JsonObject groupJson(Store store, Store.Group group, Store.User viewer) {
        JsonObject json = group.toJson();
        long read = group.lastRead.getOrDefault(viewer.id, 0L);
        int unread = 0;
        Store.Message last = null;
        for (Store.Message message : store.messages) {
            if (group.id.equals(message.groupId)) {
                unread += message.date > read && !message.fromUid.equals(viewer.id) ? 1 : 0;
                last = message;
            }
        }
        json.addProperty("user_id", viewer.id);
        json.addProperty("unread_messages_counter", unread);
        json.addProperty("date_created", Store.formatDate(group.created));
        json.addProperty("last_message_time", Store.formatDate(last == null ? group.created : last.date));
        if (last != null) {
            json.addProperty("last_message", last.text);
            json.addProperty("last_message_user_id", last.fromUid);
        }
        json.addProperty("status", group.joinRequests.contains(viewer.id));
        Store.User owner = store.users.get(group.ownerUid);
        if (owner != null) {
            json.add("group_admin", Feed.profileJson(store, owner, viewer));
        }
        JsonArray users = new JsonArray();
        for (String uid : group.members) {
            users.add(uid);
        }
        json.add("users", users);
        return json;
    }

    /** The group as an inbox item: type 2, the group, the caller's settings, the last message. */
    static JsonObject conversationJson(Store store, Store.Group group, Store.User viewer) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", group.id);
        conversation.addProperty("send_push_notification", !group.muted.contains(viewer.id));
        conversation.addProperty("conversation_state", Chat.STATE_MEMBER);
        JsonObject item = new JsonObject();
        item.addProperty("type", 2);
        item.add("group", groupJson(store, group, viewer));
        item.add("conversation", conversation);
        Store.Message last = null;
        for (Store.Message message : store.messages) {
            last = group.id.equals(message.groupId) ? message : last;
        }
        if (last != null) {
            item.add("last_message", Chat.messageJson(last, viewer));
        }
        return item;
    }
}
