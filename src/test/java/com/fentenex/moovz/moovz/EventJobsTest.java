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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import stubserver.BackendServer;
import stubserver.Store;

/** J11: events around me and one event, games, the friends badge with invitations, rank us and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private static final long HOUR = 3600000L;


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
        assertEquals(game.actionUrl, shadowOf(web).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(game.actionUrl).openConnection();
        assertEquals(200, page.getResponseCode());
    }


    @Test
    public void endedEventsAreNotListedAndAFullGroupChatTurnsUsersAway() throws Exception {
        BackendServer server = AppHost.server();
        long now = System.currentTimeMillis();
        server.addEvent("J11 Old Fair", "Harbour", 32.08, 34.78, now - 50 * HOUR, now - 48 * HOUR, "", "");
        Store.Event full = server.addEvent("J11 Full Gig", "Club", 32.08, 34.78, now + 30 * HOUR, now + 32 * HOUR, "", "");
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
        assertFalse(server.findGroup(full.name).members.contains(server.findUserByEmail("j11late@example.com").id));
    }

    @Test
    public void anEventScreenWithoutAnEventCloses() throws Exception {
        MainActivity main = AppHost.signIn("j11noevent@example.com", "secret12", "J11NoEvent");
        ExtendedEventActivity event = AppHost.show(Robolectric.buildActivity(ExtendedEventActivity.class,
                new Intent(main, ExtendedEventActivity.class))).get();
        assertTrue(event.isFinishing());
    }
}
