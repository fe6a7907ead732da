/*
 * Covers the events screens, one event's actions and viewers, the friends badge and invitations,
 * rank us, the video screen and games, and the sorting of events into time groups. Most tests seed
 * the stub back end, sign in through AppHost and follow the activities each click starts.
 * Location-based screens need AppHost.locate and some time passed before their list loads. One
 * test calls Events directly, with no screen and no server, to check where the time dividers land.
 * State stays in the shared back end across tests, so names are unique to each test.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import air.com.interactech.moovz.R;
import com.fentenex.moovz.managers.DataManager;
import com.fentenex.moovz.model.Event;
import com.fentenex.moovz.model.Events;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubserver.BackendServer;
import stubserver.Store;

/** J11: events around me and one event, games, the friends badge with invitations, rank us and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * One hour in milliseconds, used to place event start and end times around now.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void eventsAroundMeUnderDateHeadersAndOneEventToBuyTranslateJoinAndItsViewers() throws Exception {
        BackendServer server = AppHost.server();
        long now = System.currentTimeMillis();
        // running now, so the soonest of the events listed (the list holds the events of every test of this JVM)
        Store.Event jazz = server.addEvent("J11 Jazz Night", "Blue Hall", 52.52, 13.40, now - HOUR, now + 3 * HOUR,
                "20 EUR", server.baseUrl() + "/tickets/j11jazz");
        jazz.description = "Live jazz until late";
        server.addEvent("J11 Book Fair", "Fair Hall", 52.53, 13.41, now + 50 * HOUR, now + 54 * HOUR, "", "");
        for (int i = 0; i < 7; i++) {
            // The seven viewers are each a minute older than the last, so J11Viewer0 is the
            // newest.
            jazz.viewers.put(server.addUser("j11viewer" + i + "@example.com", "secret12", "J11Viewer" + i).id, now - i * 60000L);
        }
        MainActivity main = AppHost.signIn("j11jazz@example.com", "secret12", "J11Jazz");
        Store.User me = server.findUserByEmail("j11jazz@example.com");
        AppHost.locate(52.52, 13.40);
        // declared in the manifest, started by nothing in the app: started as the system would; it waits for a fix
        EventsActivity events = AppHost.show(Robolectric.buildActivity(EventsActivity.class,
                new Intent(main, EventsActivity.class))).get();
        AppHost.passTime(11);
        AppHost.waitFor(() -> AppHost.texts(events).contains("J11 Jazz Night"));
        List<String> listed = AppHost.texts(events);
        // The text just above the event's title must be the "happening now" header, since the
        // event runs from an hour ago to three hours ahead.
        assertEquals(events.getString(R.string.happening_now), listed.get(listed.indexOf("J11 Jazz Night") - 1));

        ProfileJobsTest.click(ProfileJobsTest.text(events.getWindow().getDecorView(), "J11 Jazz Night"));
        ExtendedEventActivity event = AppHost.follow(events, ExtendedEventActivity.class);
        // Seven viewers were seeded, and the count awaited is 8, so opening the event must also
        // count the signed-in user.
        AppHost.waitFor(() -> AppHost.texts(event).contains(String.format(event.getString(R.string.x_viewed_this_event), 8)));
        assertTrue(AppHost.texts(event).containsAll(List.of("Blue Hall", "20 EUR", "Live jazz until late", "+2")));

        event.findViewById(R.id.extended_event_buy_button).performClick();
        Intent buy = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The buy button opens the event's purchase URL as given, with no change.
        assertEquals(jazz.purchaseUrl, buy.getDataString());

        TextView translate = event.findViewById(R.id.extended_event_description_translate);
        translate.performClick();
        // Once the description is translated, the same control switches to "see original".
        AppHost.waitFor(() -> translate.getText().toString().equals(event.getString(R.string.see_original)));

        event.findViewById(R.id.extended_event_groupchat_button).performClick();
        AppHost.waitFor(() -> shadowOf(event).peekNextStartedActivity() != null);
        assertEquals(GroupChatActivity.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());
        // Entering the group chat also makes the user a member of the group named after the event
        // on the server.
        assertTrue(server.findGroup("J11 Jazz Night").members.contains(me.id));

        event.findViewById(R.id.extended_event_views_grid_overflow).performClick();
        EventProfileViewsActivity viewers = AppHost.follow(event, EventProfileViewsActivity.class);
        AppHost.waitFor(() -> AppHost.texts(viewers).contains("J11Viewer0"));
    }

    @Test
    public void theFriendsBadgeOnAProfileLeadsToTheInvitations() throws Exception {
        Store.User host = ProfileJobsTest.near("j11host@example.com", "J11Host", 35.68, 139.69);
        host.badges.add(4);
        ProfileActivity profile = ProfileJobsTest.openProfile("j11badge@example.com", "J11Badge", "J11Host", 35.68, 139.69);
        View badge = profile.findViewById(R.id.profile_badge1);
        assertTrue(badge.isShown());

        ProfileJobsTest.click(badge);
        BadgeActivity badges = AppHost.follow(profile, BadgeActivity.class);
        // The badge screen's entry asks the user to bring 5 friends, and its text is built the
        // same way the screen builds it.
        String bring = String.format(badges.getString(R.string.bring_x_friends), 5);
        assertTrue(AppHost.texts(badges).contains(bring));

        ProfileJobsTest.text(badges.getWindow().getDecorView(), bring).performClick();
        InviteActivity invite = AppHost.follow(badges, InviteActivity.class);
        // The invite text holds the inviting user's nickname and an invite code of "I" followed by
        // their id.
        String text = "Join me, J11Badge, with invite code I" + AppHost.server().findUserByEmail("j11badge@example.com").id;
        assertTrue(AppHost.texts(invite).contains(text));
        invite.findViewById(R.id.invite_more).performClick();
        Intent shared = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text begins with the invite text and a newline, so more text may follow.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(text + "\n"));
    }

    @Test
    public void rankUsFromMySettingsOpensTheStorePage() throws Exception {
        MainActivity main = AppHost.signIn("j11rank@example.com", "secret12", "J11Rank");
        main.findViewById(R.id.ab_profile).performClick();
        ProfileMyActivity mine = AppHost.follow(main, ProfileMyActivity.class);
        mine.findViewById(R.id.profilemy_settings).performClick();
        ProfileSettingsActivity settings = AppHost.follow(mine, ProfileSettingsActivity.class);
        settings.findViewById(R.id.profilesettings_beproud_rankus).performClick();
        RankUs1Activity rank = AppHost.follow(settings, RankUs1Activity.class);

        rank.findViewById(R.id.rankus_rate).performClick();
        Intent store = shadowOf(rank).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened through a market URI for the app's own package, and the rank
        // screen then finishes.
        assertEquals("market://details?id=" + rank.getPackageName(), store.getDataString());
        assertTrue(rank.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1500dp")
    public void aVideoPostOnAProfileOpensTheVideoScreen() throws Exception {
        Store.User maker = ProfileJobsTest.near("j11maker@example.com", "J11Maker", 59.33, 18.07);
        Store.Post clip = AppHost.server().addPost(maker, "J11 my clip");
        clip.mediaType = 5;
        clip.mediaId = "j11clip";
        ProfileActivity profile = ProfileJobsTest.openProfile("j11watch@example.com", "J11Watch", "J11Maker", 59.33, 18.07);
        AppHost.waitFor(() -> AppHost.texts(profile).contains("J11 my clip"));

        ProfileJobsTest.row(profile, "J11 my clip").findViewById(R.id.feed_center).performClick();
        VideoAdsActivity video = AppHost.follow(profile, VideoAdsActivity.class);
        // The video URI must hold the maker's id and end with the post's media id plus ".mp4". The
        // dot is escaped so that it matches only a literal dot.
        assertTrue(shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString().matches(".*" + maker.id + ".*j11clip\\.mp4"));
        video.findViewById(R.id.video_cancel).performClick();
        assertTrue(video.isFinishing());
    }


    @Test
    public void gamesFromTheToolbarOpenInTheWebViewDialog() throws Exception {
        BackendServer server = AppHost.server();
        Store.Game game = server.addGame("J11 Puzzle", "<html><body>Puzzle</body></html>");
        MainActivity main = AppHost.signIn("j11games@example.com", "secret12", "J11Games");
        main.findViewById(R.id.ab_games).performClick();
        GamesActivity games = AppHost.follow(main, GamesActivity.class);
        AppHost.waitFor(() -> AppHost.texts(games).contains("J11 Puzzle"));

        ProfileJobsTest.row(games, "J11 Puzzle").findViewById(R.id.item_game_cta).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        // The game's action URL is loaded into the dialog's WebView, and the stub server is then
        // asked for it directly to prove the page is served.
        assertEquals(game.actionUrl, shadowOf(web).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(game.actionUrl).openConnection();
        assertEquals(200, page.getResponseCode());
    }


    @Test
    public void anEventEarlyInTheMonthAfterNextComesUnderUpcoming() throws Exception {
        AppHost.signIn("j11month@example.com", "secret12", "J11Month");
        SimpleDateFormat utc = DataManager.FORMATTERUTC;
        long now = System.currentTimeMillis();
        Calendar first = Calendar.getInstance();
        // Two months ahead, on the first day at noon, so the date falls in the month after next
        // whatever the current day is.
        first.add(Calendar.MONTH, 2);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 12);
        // Event j11a runs from an hour ago to an hour ahead. Both events' times are written in the
        // UTC format DataManager uses, so Gson and the dividers read them the way the app would.
        String json = "[{\"id\":\"j11a\",\"start\":\"" + utc.format(new Date(now - HOUR)) + "\",\"end\":\""
                + utc.format(new Date(now + HOUR)) + "\"},{\"id\":\"j11b\",\"start\":\"" + utc.format(first.getTime())
                + "\",\"end\":\"" + utc.format(new Date(first.getTimeInMillis() + HOUR)) + "\"}]";
        Events events = new Events(new ArrayList<>(Arrays.asList(
                new Gson().fromJson(json, Event[].class))), false, 0, 0, true, false);
        events.addEventTimeDividers();
        List<Event> listed = events.getEvents();
        // Two entries are inserted before j11b, so it sits at index 3, and the entry just before
        // it must carry time type 3.
        assertEquals("j11b", listed.get(3).getId());
        assertEquals(3, listed.get(2).getTimeType());
    }

    @Test
    public void endedEventsAreNotListedAndAFullGroupChatTurnsUsersAway() throws Exception {
        BackendServer server = AppHost.server();
        long now = System.currentTimeMillis();
        // This event ended 48 hours ago, so the list must leave it out even though it is near the
        // user.
        server.addEvent("J11 Old Fair", "Harbour", 32.08, 34.78, now - 50 * HOUR, now - 48 * HOUR, "", "");
        Store.Event full = server.addEvent("J11 Full Gig", "Club", 32.08, 34.78, now + 30 * HOUR, now + 32 * HOUR, "", "");
        // Members are added until the group holds exactly 200, whatever it held when the event
        // created it.
        for (int i = 0; server.findGroup("J11 Full Gig").members.size() < 200; i++) {
            server.findGroup("J11 Full Gig").members.add("member" + i);
        }
        MainActivity main = AppHost.signIn("j11late@example.com", "secret12", "J11Late");
        AppHost.locate(32.08, 34.78);
        EventsActivity events = AppHost.show(Robolectric.buildActivity(EventsActivity.class,
                new Intent(main, EventsActivity.class))).get();
        AppHost.passTime(11);
        AppHost.waitFor(() -> AppHost.texts(events).contains("J11 Full Gig"));
        assertFalse(AppHost.texts(events).contains("J11 Old Fair"));

        ProfileJobsTest.click(ProfileJobsTest.text(events.getWindow().getDecorView(), "J11 Full Gig"));
        ExtendedEventActivity event = AppHost.follow(events, ExtendedEventActivity.class);
        AppHost.waitFor(() -> AppHost.texts(event).contains(event.getString(R.string.too_many_people_are_chatting)));
        assertFalse(event.findViewById(R.id.extended_event_groupchat_button).isEnabled());
        // The full chat disables the button and shows the warning, and the user must not have been
        // added on the server either.
        assertFalse(server.findGroup(full.name).members.contains(server.findUserByEmail("j11late@example.com").id));
    }

    @Test
    public void anEventScreenWithoutAnEventCloses() throws Exception {
        MainActivity main = AppHost.signIn("j11noevent@example.com", "secret12", "J11NoEvent");
        // The activity is started with no event in its intent, and it must finish on its own at
        // once.
        ExtendedEventActivity event = AppHost.show(Robolectric.buildActivity(ExtendedEventActivity.class,
                new Intent(main, ExtendedEventActivity.class))).get();
        assertTrue(event.isFinishing());
        // and so does its list of viewers
        EventProfileViewsActivity viewers = AppHost.show(Robolectric.buildActivity(EventProfileViewsActivity.class,
                new Intent(main, EventProfileViewsActivity.class))).get();
        assertTrue(viewers.isFinishing());
    }
}
