/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: events around the user (paged, nearest upcoming first), one event with
 * its viewers and its group chat, the games list, and the invitation picture.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Events {

    /** Events per page of GetEventsAroundMe, games per page of GetGames. */
    static final int PAGE_SIZE = 10;
    /** Viewer pictures an event carries; the rest come from GetEventViewers. */
    static final int EVENT_VIEWERS_SHOWN = 8;
    /** Members an event's group chat takes. */
    static final int EVENT_GROUP_MAX = 200;
    /** Friends a user brings for the "bring N friends" badge (login invite_friends_amount). */
    static final int INVITE_FRIENDS_AMOUNT = 5;
    /** JoinEventGroupchat data: joined, or the group is full. */
    static final int JOINED = 1;
    static final int GROUP_FULL = 2;

    private final BackendServer server;
    private final Store store;

    Events(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.api("API/Events/GetEventsAroundMe", this::aroundMe);
        server.api("API/Events/GetEvent", this::event);
        server.api("API/Events/GetEventViewers", this::viewers);
        server.api("API/Events/JoinEventGroupchat", this::joinGroup);
        server.api("API/Games/GetGames", this::games);
        server.api("api/profiles/GetInviteImage", this::inviteImage);
    }

    /** Stores an event with its group chat. */
    Store.Event addEvent(String name, String venue, double latitude, double longitude, long start, long end,
            String price, String purchaseUrl) {
        Store.Event event = new Store.Event(store.nextId());
        event.name = name;
        event.venue = venue;
        event.address = venue;
        event.latitude = latitude;
        event.longitude = longitude;
        event.start = start;
        event.end = end;
        event.price = price;
        event.purchaseUrl = purchaseUrl;
        event.imageId = event.id;
        // the event's group chat belongs to no user: it starts empty
        Store.Group group = new Store.Group(store.nextId(), "");
        group.members.clear();
        group.name = name;
        store.groups.put(group.id, group);
        event.groupId = group.id;
        store.events.put(event.id, event);
        return event;
    }

    /** Stores a game whose page (opened in the app's web view) is the given HTML. */
    Store.Game addGame(String title, String html) {
        Store.Game game = new Store.Game(store.nextId());
        game.title = title;
        game.cta = "Play";
        String key = Media.ASSET_BUCKET + "/games/" + game.id + ".html";
        store.objects.put(key, new Store.StoredObject(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        game.actionUrl = server.baseUrl() + "/" + key;
        store.games.put(game.id, game);
        return game;
    }

    /** When an event runs, as the app shows it ("dd.MM.yy HH:mm - dd.MM.yy HH:mm", UTC). */
    private static String timeText(Store.Event event) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yy HH:mm", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(event.start)) + " - " + format.format(new java.util.Date(event.end));
    }

    private JsonObject toJson(Store.Event event, Store.User viewer, Profiles profiles) {
        JsonObject json = new JsonObject();
        json.addProperty("id", event.id);
        json.addProperty("name", event.name);
        json.addProperty("description", event.description);
        json.addProperty("venue", event.venue);
        json.addProperty("address", event.address);
        json.addProperty("distance", Profiles.distanceText(
                Profiles.distanceKm(viewer.latitude, viewer.longitude, event.latitude, event.longitude)));
        json.addProperty("start", Store.formatDate(event.start));
        json.addProperty("end", Store.formatDate(event.end));
        json.addProperty("time_text", timeText(event));
        json.addProperty("price", event.price);
        json.addProperty("purchase_url", event.purchaseUrl);
        json.addProperty("image_id", event.imageId);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", event.latitude);
        location.addProperty("longitude", event.longitude);
        json.add("location", location);
        Store.Group group = event.groupId == null ? null : store.groups.get(event.groupId);
        if (group != null) {
            JsonObject groupJson = new JsonObject();
            groupJson.addProperty("group_id", group.id);
            groupJson.addProperty("already_member", group.members.contains(viewer.id));
            groupJson.addProperty("can_join_group", group.members.size() < EVENT_GROUP_MAX);
            json.add("group", groupJson);
        }
        if (profiles != null) {
            JsonArray shown = new JsonArray();
            for (Store.User user : viewersNewestFirst(event, null)) {
                if (shown.size() == EVENT_VIEWERS_SHOWN) {
                    break;
                }
                shown.add(profiles.item(user, viewer));
            }
            JsonObject views = new JsonObject();
            views.add("profiles", shown);
            views.addProperty("count", event.viewers.size());
            json.add("views", views);
        }
        return json;
    }

    /** The users who looked at the event, newest look first, older than the cursor when one is given. */
    private List<Store.User> viewersNewestFirst(Store.Event event, Long before) {
        List<Map.Entry<String, Long>> views = new ArrayList<>(event.viewers.entrySet());
        views.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Store.User> users = new ArrayList<>();
        for (Map.Entry<String, Long> view : views) {
            Store.User user = store.users.get(view.getKey());
            if (user != null && (before == null || view.getValue() < before)) {
                users.add(user);
            }
        }
        return users;
    }

    private Store.Event find(Call call) throws Call.Fault {
        Store.Event event = store.events.get(call.need("event_id"));
        if (event == null) {
            throw Call.Fault.bad();
        }
        return event;
    }

    /** Events not over yet, the soonest first, one page at a time: {events}. */
    private JsonElement aroundMe(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Profiles.takeLocation(call, viewer);
        long now = System.currentTimeMillis();
        List<Store.Event> upcoming = new ArrayList<>();
        for (Store.Event event : store.events.values()) {
            if (event.end > now) {
                upcoming.add(event);
            }
        }
        upcoming.sort((a, b) -> Long.compare(a.start, b.start));
        int page = Math.max(call.integer("page_number", 0), 0);
        JsonArray events = new JsonArray();
        for (int i = page * PAGE_SIZE; i < upcoming.size() && i < (page + 1) * PAGE_SIZE; i++) {
            events.add(toJson(upcoming.get(i), viewer, null));
        }
        JsonObject data = new JsonObject();
        data.add("events", events);
        return data;
    }

    /** One event; the caller's look is kept as a view of it. */
    private JsonElement event(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Profiles.takeLocation(call, viewer);
        Store.Event event = find(call);
        event.viewers.remove(viewer.id);
        event.viewers.put(viewer.id, System.currentTimeMillis());
        return toJson(event, viewer, new Profiles(server));
    }

    /** The event's viewers older than the timestamp cursor: {profiles, timestamp (the next cursor)}. */
    private JsonElement viewers(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Store.Event event = find(call);
        Profiles profiles = new Profiles(server);
        JsonArray list = new JsonArray();
        String next = call.str("timestamp", "");
        for (Store.User user : viewersNewestFirst(event, Store.parseDate(call.str("timestamp")))) {
            if (list.size() == Profiles.VIEWERS_PAGE_SIZE) {
                break;
            }
            list.add(profiles.item(user, viewer));
            next = Store.formatDate(event.viewers.get(user.id));
        }
        JsonObject data = new JsonObject();
        data.add("profiles", list);
        data.addProperty("timestamp", next);
        return data;
    }

    /** Joins the event's group chat: data 1 joined (or already a member), 2 the group is full. */
    private JsonElement joinGroup(Call call) throws Call.Fault {
        Store.User user = call.user();
        Store.Group group = store.groups.get(call.need("group_id"));
        boolean isEventGroup = false;
        for (Store.Event event : store.events.values()) {
            isEventGroup |= group != null && group.id.equals(event.groupId);
        }
        if (!isEventGroup) {
            throw Call.Fault.bad();
        }
        if (!group.members.contains(user.id)) {
            if (group.members.size() >= EVENT_GROUP_MAX) {
                return new JsonPrimitive(GROUP_FULL);
            }
            group.members.add(user.id);
            group.lastRead.put(user.id, System.currentTimeMillis());
        }
        return new JsonPrimitive(JOINED);
    }

    /** Games, newest first, one page at a time: {games}. */
    private JsonElement games(Call call) throws Call.Fault {
        call.user();
        List<Store.Game> all = new ArrayList<>(store.games.values());
        all.sort((a, b) -> Long.compare(b.date, a.date));
        int page = Math.max(call.integer("page_number", 0), 0);
        JsonArray games = new JsonArray();
        for (int i = page * PAGE_SIZE; i < all.size() && i < (page + 1) * PAGE_SIZE; i++) {
            Store.Game game = all.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("id", game.id);
            json.addProperty("media_type", game.mediaType);
            json.addProperty("action_type", game.actionType);
            json.addProperty("title", game.title);
            json.addProperty("subtitle", game.subtitle);
            json.addProperty("description", game.description);
            json.addProperty("media_url", game.mediaUrl);
            json.addProperty("action_url", game.actionUrl);
            json.addProperty("call_to_action", game.cta);
            games.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("games", games);
        return data;
    }

    /** The picture an invitation shares: a card with the inviter's nickname and invite code, kept as an asset. */
    private JsonElement inviteImage(Call call) throws Call.Fault {
        Store.User user = call.user();
        BufferedImage image = new BufferedImage(600, 315, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x6A1B9A));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString(user.nickname, 40, 140);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Invite code I" + user.id, 40, 210);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new Call.Fault(3, null);
        }
        String key = Media.ASSET_BUCKET + "/invite/" + user.id + ".png";
        store.objects.put(key, new Store.StoredObject(out.toByteArray(), "image/png"));
        return new JsonPrimitive(server.baseUrl() + "/" + key);
    }
}
