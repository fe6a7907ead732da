/*
 * The core library (com.fentenex.core) used as a caller uses it, and the README's example of that: the caller
 * takes DataManager.getInstance(context), points RestDataManager at its back end, calls request* methods and
 * reads the results from the EventBus events the DataManager posts (SystemEvent codes and parsed models).
 * Here the back end is the replacement one (stubserver.BackendServer, area CoreLibrary); one test per job group.
 */
package com.fentenex.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fentenex.core.model.BallByBall;
import com.fentenex.core.model.Batsman;
import com.fentenex.core.model.Bowler;
import com.fentenex.core.model.Inning;
import com.fentenex.core.model.Match;
import com.fentenex.core.model.Matches;
import com.fentenex.core.model.ProfileExtended;
import com.fentenex.core.model.ProfileExtendedList;
import com.fentenex.core.model.Scoreboard;
import com.fentenex.core.model.Standing;
import com.fentenex.core.model.Standings;
import com.fentenex.core.model.StreamItem;
import com.fentenex.core.model.SystemEvent;
import com.fentenex.core.model.Team;
import com.fentenex.core.model.TeamStats;
import com.fentenex.moovz.moovz.AppHost;
import com.google.gson.Gson;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.BackendServer;

/**
 * A plain Application replaces the app's own, so no app start-up code runs, and setUp builds only
 * the pieces the core library needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreLibraryJobsTest {

    /** What the DataManager posted, in order. */
    public static class Recorder {
        /**
         * Entries are removed as await matches them, so repeated awaits of one type take the posts
         * in the order they arrived.
         */
        final List<Object> events = new ArrayList<>();

        /**
         * Subscribing to Object lets EventBus deliver every posted type here, since it matches
         * subscribers along the event's class hierarchy.
         */
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    private final Recorder recorder = new Recorder();
    private BackendServer server;
    private DataManager data;

    @Before
    public void setUp() throws Exception {
        // The stub back end is started once and shared by every test of the JVM.
        server = AppHost.server();
        Application app = RuntimeEnvironment.getApplication();
        Branch.getAutoInstance(app); // as the caller's Application does
        data = DataManager.getInstance(app);
        // REST requests are redirected to the stub server before any request* call is made.
        RestDataManager.getInstance(app).changeBaseUrl(server.baseUrl());
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        // Sticky events left on the shared default bus are cleared so they do not carry over into
        // the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Waits for the first posted event of the type that matches, and takes it off the record. */
    private <T> T await(Class<T> type, Predicate<T> match) {
        // A one-element array is used because the lambda can only assign through an effectively
        // final reference.
        Object[] found = new Object[1];
        // waitFor idles the main looper and polls every 20 ms for up to 30 s, then fails with an
        // AssertionError.
        AppHost.waitFor(() -> {
            for (Object event : recorder.events) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        // remove(Object) drops the matched entry so that a later await for the same type cannot
        // find it again.
        recorder.events.remove(found[0]);
        return type.cast(found[0]);
    }

    private SystemEvent await(int code) {
        // For example, await(302) returns the first recorded SystemEvent whose getEvent() is 302.
        return await(SystemEvent.class, event -> event.getEvent() == code);
    }

    private boolean posted(int code) {
        // Unlike await, this only looks at what has been recorded so far and does not wait, so it
        // is meaningful only after an await has shown that the request finished.
        return recorder.events.stream().anyMatch(e -> e instanceof SystemEvent && ((SystemEvent) e).getEvent() == code);
    }

    /** Logs in through the core library's own login (API/Core/Login). */
    private void logIn(String email) {
        server.addUser(email, "secret12", email.substring(0, email.indexOf('@')));
        data.requestLogin(email, "secret12", "device-" + email, null);
        await(SystemEvent.SIGNIN_SUCCESS);
    }

    private static String name(Team team) {
        return new Gson().toJsonTree(team).getAsJsonObject().get("name").getAsString();
    }

    @Test
    public void phoneLoginWithTextedCode() {
        String phone = "+15550100";
        data.requestSendAuthSMS(phone);
        await(302);
        // Whichever of "000000" and "111111" differs from the real code is sent first, so the
        // expected 307 comes from a wrong code before the real one gets 306.
        data.requestSendVerifySMS(phone, "000000".equals(server.smsCode(phone)) ? "111111" : "000000");
        await(307);
        data.requestSendVerifySMS(phone, server.smsCode(phone));
        assertFalse("a new number is not registered yet", await(306).isBoolValue());

        data.requestPhoneLogin(phone, "device-phone", null);
        await(SystemEvent.SIGNIN_SUCCESS);
        // The uid is read straight from PreferenceManager, where a successful phone login is
        // expected to have stored it.
        String uid = PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).getString("uid", "");
        assertFalse(uid.isEmpty());

        // a number that is not one gets no text
        data.requestSendAuthSMS("12ab");
        await(303);
    }

    @Test
    public void premiumSubscriptionIsRefusedWithoutPayment() {
        logIn("payer@example.org");
        data.requestPremiumSubscribe();
        // After 301 arrives, the test checks what had been posted by then: 92 but not 300.
        await(301);
        assertTrue(posted(92));
        assertFalse(posted(300));
    }

    @Test
    public void liveStreamStartViewJoinEnd() {
        logIn("host@example.org");
        data.requestStreamStart("Training session", 7, false, true);
        // The match-all predicate takes the first StreamItem posted after the request.
        StreamItem started = await(StreamItem.class, s -> true);
        assertEquals("Training session", started.getDescription());
        assertEquals("host", started.getHost().getNickname());

        // Logging in again as another user makes the same DataManager act as the viewer.
        logIn("fan@example.org");
        data.requestStreamView(started.getChannelId(), null);
        StreamItem viewed = await(StreamItem.class, s -> true);
        assertEquals(started.getFeedId(), viewed.getFeedId());
        // The view reports state 1 here, and 2 after the host ends the stream at the bottom of the
        // test.
        assertEquals(1, viewed.getStreamState());
        data.requestStreamJoin(started.getChannelId(), null, 42);
        await(402);
        data.requestStreamEnd(started.getChannelId(), null, false);
        await(407); // only the host ends it

        logIn("host@example.org");
        // Viewing by feed id with a null channel shows that either key finds the stream.
        data.requestStreamView(null, started.getFeedId());
        assertEquals("fan", await(StreamItem.class, s -> true).getBroadcasters().get(0).getNickname());
        data.requestStreamEnd(started.getChannelId(), null, false);
        await(406);
        data.requestStreamView(started.getChannelId(), null);
        assertEquals(2, await(StreamItem.class, s -> true).getStreamState());
    }

    /** Stores balls given as "batsman runs [how out]" separated by commas. */
    private void balls(String match, String team, String bowler, String spec) {
        for (String ball : spec.split(",")) {
            // A limit of 3 keeps the dismissal whole: "Sam 0 bowled" gives batsman Sam, 0 runs and
            // "bowled", while "Ravi 4" has two parts and a null dismissal.
            String[] parts = ball.trim().split(" ", 3);
            server.addBall(match, team, parts[0], bowler, Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null,
                    parts[0] + " " + parts[1]);
        }
    }

    @Test
    public void matchesScheduleStandingsScoreboardBallByBall() {
        String first = server.addMatch("Season 2026", "Match 1", "Lions", "Tigers", "2026-04-01T14:00:00Z");
        // Lions make 4+6+1+0+0+2 = 13 runs off one over, with Ravi on 11 including one six. Kofi
        // takes the one wicket at an economy of 13.0 runs per over.
        balls(first, "Lions", "Kofi", "Ravi 4, Ravi 6, Ravi 1, Sam 0, Sam 0 bowled, Ana 2");
        // Tigers make 1+1+1 = 3, so Lions, team A, win the first match.
        balls(first, "Tigers", "Mia", "Tom 1, Lee 1, Lee 0, Lee 0, Tom 1, Tom 0 caught");
        server.endMatch(first);
        String second = server.addMatch("Season 2026", "Match 2", "Tigers", "Eagles", "2026-04-02T14:00:00Z");
        // Tigers make 7 and Eagles 10, so Eagles win. Net run rates are per over scored minus
        // conceded: Lions 13-3 = 10.0, Eagles 10-7 = 3.0, and Tigers 10/2 - 23/2 = -6.5.
        balls(second, "Tigers", "Eve", "Tom 1, Tom 2, Lee 4, Lee 0, Lee 0, Lee 0");
        balls(second, "Eagles", "Lee", "Eve 4, Eve 4, Eve 2, Eve 0, Eve 0, Eve 0");
        server.endMatch(second);
        String live = server.addMatch("Season 2026", "Match 3", "Lions", "Eagles", "2026-04-03T14:00:00Z");
        // The third match is not ended, so it stays out of the standings but is the live match for
        // ball-by-ball.
        balls(live, "Lions", "Eve", "Ravi 4, Ravi 1");

        data.requestSchedule();
        Matches matches = await(Matches.class, m -> true);
        assertEquals("Season 2026", matches.getName());
        assertEquals("2 2 1", matches.getMatchRegularList().stream()
                .map(m -> String.valueOf(m.getStatus())).collect(Collectors.joining(" ")));
        assertTrue(matches.getMatchRegularList().get(0).getTeamA().isWinner());

        data.requestStandings();
        List<Standing> table = await(Standings.class, s -> true).getStandings();
        assertEquals("Lions 1 1 0 2 10.0, Eagles 1 1 0 2 3.0, Tigers 2 0 2 0 -6.5", table.stream()
                .map(s -> name(s.getTeam()) + " " + s.getPlayed() + " " + s.getWins() + " " + s.getLoses() + " "
                        + s.getPoints() + " " + s.getNetRunRate())
                .collect(Collectors.joining(", ")));

        data.requestScoreboard(first);
        Scoreboard board = await(Scoreboard.class, s -> true);
        assertEquals(Match.MATCH_STATUS_ENDED, board.getMatchStatus());
        Inning lions = board.getInnings().get(0);
        assertEquals("Lions", lions.getTeam());
        Batsman ravi = lions.getBatsman().get(0);
        assertEquals(11, ravi.getRuns());
        assertEquals(1, ravi.getSixes());
        assertEquals("bowled", lions.getBatsman().get(1).getStrikeReason());
        Bowler kofi = lions.getBowlers().get(0);
        assertEquals(1, kofi.getWickets());
        assertEquals(13.0, kofi.getEconomy(), 0.001);

        data.requestBallByBall();
        BallByBall live3 = await(BallByBall.class, b -> true);
        assertEquals(live, live3.getMatch().getKey());
        // "5/0" comes from Ravi's 4 and 1 with no wicket, and "0.2" is the second ball of the
        // first over.
        assertEquals("5/0", live3.getOvers().get(0).getResult());
        assertEquals("0.2", live3.getOvers().get(0).getBalls().get(1).getOvers());

        data.requestTeamStats();
        assertNotNull(await(TeamStats.class, t -> true));
    }

    @Test
    public void teamsAndTheCallersTeamMembers() {
        logIn("coach@example.org");
        // The logged-in coach is placed in Lions with p1, so the caller's team members expected
        // below are "coach p1".
        server.addTeam("Lions", server.findUserByEmail("coach@example.org"), server.addUser("p1@example.org", "x1234567", "p1"));
        server.addTeam("Tigers", server.addUser("p2@example.org", "x1234567", "p2"));

        data.requestTeams();
        // The filter values 19 and 17 tell the teams list apart from the members list among the
        // posted ProfileExtendedList events.
        ProfileExtendedList teams = await(ProfileExtendedList.class, l -> l.getFilter() == 19);
        assertEquals("Lions Tigers", teams.getProfiles().stream().map(ProfileExtended::getNickname)
                .collect(Collectors.joining(" ")));

        data.requestPlayers();
        ProfileExtendedList members = await(ProfileExtendedList.class, l -> l.getFilter() == 17);
        assertEquals("coach p1", members.getProfiles().stream().map(ProfileExtended::getNickname)
                .collect(Collectors.joining(" ")));
    }
}
