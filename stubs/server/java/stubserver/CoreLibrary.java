/*
 * Stand-in for the app's back end (the REST server behind BASE_URL), used by the tests and the local
 * start command. This file: the paths that only the core library (com.fentenex.core DataManager) calls:
 * the older logins (Core/Login, Core/GetUpdatedLoginParameters: Login2's logic), phone login with SMS
 * codes (Auth/SendSMS, Auth/VerifySMSCode, Core/PhoneLogin; the code is stored per phone number, as the
 * text would carry it), the premium subscription (always refused: there is no payment step), live
 * streams, cricket matches (schedule, standings and team stats computed from the stored results, the
 * scoreboard and ball-by-ball from the stored balls) and teams.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CoreLibrary {

    static final class Stream {
        final String channelId;
        final String feedId;
        final String hostUid;
        String description = "";
        boolean premium;
        boolean cohost;
        boolean live = true;
        final Set<String> viewers = new HashSet<>();
        final List<String> coHosts = new ArrayList<>();

        Stream(String channelId, String feedId, String hostUid) {
            this.channelId = channelId;
            this.feedId = feedId;
            this.hostUid = hostUid;
        }
    }

    static final class Team {
        final String id;
        final String name;
        final List<String> memberUids = new ArrayList<>();

        Team(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Match {
        final String key;
        final String title;
        final String teamA;
        final String teamB;
        final String time;
        /** core Match.MATCH_STATUS_*: 0 pending, 1 started, 2 ended. */
        int status;

        Match(String key, String title, String teamA, String teamB, String time) {
            this.key = key;
            this.title = title;
            this.teamA = teamA;
            this.teamB = teamB;
            this.time = time;
        }
    }

    static final class Ball {
        final String matchKey;
        final String battingTeam;
        final String batsman;
        final String bowler;
        final int runs;
        /** How the batsman got out, or null. */
        final String out;
        final String comment;

        Ball(String matchKey, String battingTeam, String batsman, String bowler, int runs, String out, String comment) {
            this.matchKey = matchKey;
            this.battingTeam = battingTeam;
            this.batsman = batsman;
            this.bowler = bowler;
            this.runs = runs;
            this.out = out;
            this.comment = comment;
        }
    }

    private final BackendServer server;
    private final Store store;
    private final Accounts accounts;
    final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verifiedPhones = new HashSet<>();
    private final Map<String, String> phoneUsers = new HashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final List<Ball> balls = new ArrayList<>();
    String season = "";

    CoreLibrary(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.accounts = new Accounts(server, null);
    }

    CoreLibrary register() {
        server.api("API/Core/Login", server.api("API/Core/Login2"));
        server.api("API/Core/GetUpdatedLoginParameters", server.api("API/Core/GetUpdatedLoginParameters2"));
        server.api("API/Auth/SendSMS", this::sendSms);
        server.api("API/Auth/VerifySMSCode", this::verifySms);
        server.api("API/Core/PhoneLogin", this::phoneLogin);
        server.api("API/Profiles/Subscribe", this::subscribe);
        server.api("api/Live/StartStream", this::startStream);
        server.api("api/Live/ViewStream", this::viewStream);
        server.api("api/Live/JoinStream", this::joinStream);
        server.api("api/Live/EndStream", this::endStream);
        server.api("api/Matches/GetSeasonSchedule", this::schedule);
        server.api("api/Matches/GetStandings", this::standings);
        server.api("api/Matches/GetMatchScoreBoard", this::scoreboard);
        server.api("api/Matches/GetMatchBallByBall", this::ballByBall);
        server.api("api/Matches/GetTeamStats", this::teamStats);
        server.api("API/Team/GetTeams", this::teams);
        server.api("API/Team/GetTeamMembers", this::teamMembers);
        return this;
    }

    // ---- phone login

    /** Texts a new 6-digit code to the number; data false for a number that is not one. */
    private JsonElement sendSms(Call call) {
        String phone = call.str("phone_number", "").replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?[0-9]{6,15}")) {
            return new com.google.gson.JsonPrimitive(false);
        }
        // This stub sends no text: the code is only kept in smsCodes under the normalized number,
        // and each new request replaces the one before. The back end's Auth/SendSMS, by its name,
        // texts the code to the number.
        smsCodes.put(phone, String.format("%06d", store.randomInt(1000000)));
        return new com.google.gson.JsonPrimitive(true);
    }

    private JsonElement verifySms(Call call) {
        String phone = call.str("phone_number", "").replaceAll("[\\s-]", "");
        String code = smsCodes.get(phone);
        boolean ok = code != null && code.equals(call.str("code", "").trim());
        if (ok) {
            smsCodes.remove(phone);
            verifiedPhones.add(phone);
        }
        JsonObject data = new JsonObject();
        data.addProperty("verify_succeeded", ok);
        data.addProperty("is_registered", phoneUsers.containsKey(phone));
        return data;
    }

    /** Signs in (or up) the owner of a number whose texted code was verified; its fields come as one JSON part. */
    private JsonElement phoneLogin(Call call) throws Call.Fault {
        if (call.has("parameters")) {
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(call.str("parameters")).getAsJsonObject().entrySet()) {
                call.body.add(field.getKey(), field.getValue());
            }
        }
        String phone = call.str("phone_number", "").replaceAll("[\\s-]", "");
        if (!verifiedPhones.contains(phone)) {
            throw Call.Fault.status(Accounts.STATUS_INVALID_PARAMETER);
        }
        Store.User user = store.users.get(phoneUsers.get(phone));
        if (user == null) {
            user = store.newUser();
            user.nickname = call.str("nick_name", "").trim();
            user.email = call.str("email_text", "").trim();
            phoneUsers.put(phone, user.id);
        }
        return accounts.signIn(call, user);
    }

    /** There is no payment step here, so no subscription is ever paid: code 2 (not allowed). */
    private JsonElement subscribe(Call call) throws Call.Fault {
        call.user();
        throw new Call.Fault(2, null);
    }

    // ---- live streams

    private JsonElement startStream(Call call) throws Call.Fault {
        Store.User host = call.user();
        Stream stream = new Stream(store.randomHex(), store.nextId(), host.id);
        stream.description = call.str("description", "");
        stream.premium = call.bool("is_premium", false);
        stream.cohost = call.bool("is_cohost_enabled", false);
        streams.put(stream.channelId, stream);
        return streamJson(stream, host);
    }

    private Stream stream(Call call) throws Call.Fault {
        for (Stream stream : streams.values()) {
            if (stream.channelId.equals(call.str("channel_id")) || stream.feedId.equals(call.str("feed_id"))) {
                return stream;
            }
        }
        throw Call.Fault.bad();
    }

    private JsonElement viewStream(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        Stream stream = stream(call);
        if (stream.live) {
            stream.viewers.add(viewer.id);
        }
        return streamJson(stream, viewer);
    }

    /** A viewer joins as co-host: the stream must be live and open to co-hosts. */
    private JsonElement joinStream(Call call) throws Call.Fault {
        Store.User user = call.user();
        Stream stream = stream(call);
        if (!stream.live || !stream.cohost || user.id.equals(stream.hostUid)) {
            throw new Call.Fault(2, null);
        }
        if (!stream.coHosts.contains(user.id)) {
            stream.coHosts.add(user.id);
        }
        JsonObject data = new JsonObject();
        data.addProperty("channel_id", stream.channelId);
        data.addProperty("user_stream_id", call.str("user_stream_id", ""));
        return data;
    }

    /** Only the host ends a stream. */
    private JsonElement endStream(Call call) throws Call.Fault {
        Store.User user = call.user();
        Stream stream = stream(call);
        if (!user.id.equals(stream.hostUid)) {
            throw new Call.Fault(2, null);
        }
        stream.live = false;
        JsonObject data = new JsonObject();
        data.addProperty("channel_id", stream.channelId);
        data.addProperty("viewers", stream.viewers.size());
        return data;
    }

    private JsonObject streamJson(Stream stream, Store.User viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("channel_id", stream.channelId);
        json.addProperty("feed_id", stream.feedId);
        json.addProperty("media_id", stream.channelId);
        json.addProperty("channel_description", stream.description);
        json.addProperty("stream_state", stream.live ? 1 : 2);
        json.addProperty("is_live", stream.live);
        json.addProperty("is_cohost", stream.cohost);
        json.addProperty("is_premium", stream.premium);
        json.add("host", Feed.profileJson(store, store.users.get(stream.hostUid), viewer));
        JsonArray coHosts = new JsonArray();
        for (String uid : stream.coHosts) {
            coHosts.add(Feed.profileJson(store, store.users.get(uid), viewer));
        }
        json.add("co_hosts", coHosts);
        return json;
    }

    // ---- matches

    private List<Ball> ballsOf(Match match, String battingTeam) {
        List<Ball> list = new ArrayList<>();
        for (Ball ball : balls) {
            if (ball.matchKey.equals(match.key) && (battingTeam == null || ball.battingTeam.equals(battingTeam))) {
                list.add(ball);
            }
        }
        return list;
    }

    private int runs(Match match, String team) {
        int runs = 0;
        for (Ball ball : ballsOf(match, team)) {
            runs += ball.runs;
        }
        return runs;
    }

    /** The ended match's winner (more runs), or null for a tie or an unfinished match. */
    String winner(Match match) {
        if (match.status != 2) {
            return null;
        }
        int a = runs(match, match.teamA);
        int b = runs(match, match.teamB);
        return a == b ? null : a > b ? match.teamA : match.teamB;
    }

    /** Overs as cricket writes them: 14 balls = "2.2". */
    private static String overs(int balls) {
        return balls / 6 + "." + balls % 6;
    }

    private JsonObject matchJson(Match match) {
        String batting = null;
        for (Ball ball : ballsOf(match, null)) {
            batting = ball.battingTeam;
        }
        JsonObject json = new JsonObject();
        json.addProperty("key", match.key);
        json.addProperty("status", match.status);
        json.addProperty("is_break", false);
        String winner = winner(match);
        for (String team : new String[] {match.teamA, match.teamB}) {
            JsonObject side = new JsonObject();
            side.addProperty("name", team);
            side.addProperty("is_home_team", team.equals(match.teamA));
            side.addProperty("is_batting", match.status == 1 && team.equals(batting));
            side.addProperty("is_winner", team.equals(winner));
            json.add(team.equals(match.teamA) ? "team_a" : "team_b", side);
        }
        json.addProperty("time", match.time);
        json.addProperty("title", match.title);
        json.addProperty("over", batting == null ? "" : overs(ballsOf(match, batting).size()));
        json.addProperty("live_score_url", "");
        return json;
    }

    private JsonElement schedule(Call call) {
        JsonObject data = new JsonObject();
        data.addProperty("name", season);
        JsonArray list = new JsonArray();
        for (Match match : matches.values()) {
            list.add(matchJson(match));
        }
        data.add("matches", list);
        data.add("playoffMatches", new JsonArray());
        return data;
    }

    /** Per team over the ended matches: played, wins, loses, 2 points a win, net run rate. */
    private JsonElement standings(Call call) {
        Map<String, double[]> table = new LinkedHashMap<>();
        for (Match match : matches.values()) {
            if (match.status != 2) {
                continue;
            }
            String winner = winner(match);
            for (String team : new String[] {match.teamA, match.teamB}) {
                String other = team.equals(match.teamA) ? match.teamB : match.teamA;
                // played, wins, loses, runs scored, balls faced, runs conceded, balls bowled
                double[] row = table.computeIfAbsent(team, t -> new double[7]);
                row[0]++;
                row[1] += team.equals(winner) ? 1 : 0;
                row[2] += other.equals(winner) ? 1 : 0;
                row[3] += runs(match, team);
                row[4] += ballsOf(match, team).size();
                row[5] += runs(match, other);
                row[6] += ballsOf(match, other).size();
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> entry : table.entrySet()) {
            double[] row = entry.getValue();
            JsonObject team = new JsonObject();
            team.addProperty("name", entry.getKey());
            JsonObject standing = new JsonObject();
            standing.add("team", team);
            standing.addProperty("played", (int) row[0]);
            standing.addProperty("wins", (int) row[1]);
            standing.addProperty("loses", (int) row[2]);
            double scored = row[4] == 0 ? 0 : row[3] * 6 / row[4];
            double conceded = row[6] == 0 ? 0 : row[5] * 6 / row[6];
            standing.addProperty("net_run_rate", Math.round((scored - conceded) * 1000) / 1000.0);
            standing.addProperty("points", (int) row[1] * 2);
            rows.add(standing);
        }
        rows.sort((a, b) -> a.get("points").getAsInt() != b.get("points").getAsInt()
                ? b.get("points").getAsInt() - a.get("points").getAsInt()
                : Double.compare(b.get("net_run_rate").getAsDouble(), a.get("net_run_rate").getAsDouble()));
        JsonObject data = new JsonObject();
        data.addProperty("season_name", season);
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        data.add("standings", list);
        return data;
    }

    private JsonElement scoreboard(Call call) throws Call.Fault {
        Match match = matches.get(call.need("key"));
        if (match == null) {
            throw Call.Fault.bad();
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", match.status);
        JsonArray innings = new JsonArray();
        for (String team : new String[] {match.teamA, match.teamB}) {
            List<Ball> inning = ballsOf(match, team);
            if (inning.isEmpty()) {
                continue;
            }
            Map<String, JsonObject> batsmen = new LinkedHashMap<>();
            Map<String, JsonObject> bowlers = new LinkedHashMap<>();
            Map<String, int[]> bowled = new LinkedHashMap<>(); // balls, runs, maidens, runs this over
            for (Ball ball : inning) {
                JsonObject batsman = batsmen.computeIfAbsent(ball.batsman, name -> player(name, "balls", "fours", "sixes"));
                add(batsman, "runs", ball.runs);
                add(batsman, "balls", 1);
                add(batsman, "fours", ball.runs == 4 ? 1 : 0);
                add(batsman, "sixes", ball.runs == 6 ? 1 : 0);
                if (ball.out != null) {
                    batsman.addProperty("strike_out_reason", ball.out);
                    batsman.addProperty("is_active", false);
                }
                JsonObject bowler = bowlers.computeIfAbsent(ball.bowler, name -> player(name, "wickets"));
                add(bowler, "runs", ball.runs);
                add(bowler, "wickets", ball.out != null ? 1 : 0);
                int[] count = bowled.computeIfAbsent(ball.bowler, name -> new int[4]);
                count[0]++;
                count[1] += ball.runs;
                count[3] += ball.runs;
                if (count[0] % 6 == 0) {
                    count[2] += count[3] == 0 ? 1 : 0;
                    count[3] = 0;
                }
            }
            for (JsonObject batsman : batsmen.values()) {
                batsman.addProperty("strike_rate", Math.round(batsman.get("runs").getAsInt() * 10000.0
                        / batsman.get("balls").getAsInt()) / 100.0);
            }
            for (Map.Entry<String, int[]> entry : bowled.entrySet()) {
                int[] count = entry.getValue();
                JsonObject bowler = bowlers.get(entry.getKey());
                bowler.addProperty("overs", Double.parseDouble(overs(count[0])));
                bowler.addProperty("economy", Math.round(count[1] * 600.0 / count[0]) / 100.0);
                bowler.addProperty("maiden_overs", count[2]);
            }
            JsonObject json = new JsonObject();
            json.addProperty("team", team);
            json.add("batsmen", array(batsmen.values()));
            json.add("bowlers", array(bowlers.values()));
            innings.add(json);
        }
        data.add("innings", innings);
        return data;
    }

    private static JsonObject player(String name, String... counters) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("runs", 0);
        json.addProperty("is_active", true);
        for (String counter : counters) {
            json.addProperty(counter, 0);
        }
        return json;
    }

    private static void add(JsonObject json, String key, int amount) {
        json.addProperty(key, json.get(key).getAsInt() + amount);
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /** The app asks for no match: the one being played, else the last with balls. Overs with the score after each. */
    private JsonElement ballByBall(Call call) throws Call.Fault {
        Match current = null;
        for (Match match : matches.values()) {
            if (match.status == 1 || (current == null || current.status != 1) && !ballsOf(match, null).isEmpty()) {
                current = match;
            }
        }
        if (current == null) {
            throw Call.Fault.bad();
        }
        JsonArray overs = new JsonArray();
        for (String team : new String[] {current.teamA, current.teamB}) {
            List<Ball> inning = ballsOf(current, team);
            int runs = 0;
            int wickets = 0;
            JsonObject over = null;
            for (int i = 0; i < inning.size(); i++) {
                Ball ball = inning.get(i);
                if (i % 6 == 0) {
                    over = new JsonObject();
                    over.addProperty("key", team + "-" + (i / 6 + 1));
                    over.add("balls", new JsonArray());
                    overs.add(over);
                }
                runs += ball.runs;
                wickets += ball.out != null ? 1 : 0;
                JsonObject json = new JsonObject();
                json.addProperty("comment", ball.comment);
                json.addProperty("over_str", i / 6 + "." + (i % 6 + 1));
                over.getAsJsonArray("balls").add(json);
                over.addProperty("current_result", runs + "/" + wickets);
            }
        }
        JsonObject data = new JsonObject();
        data.add("match", matchJson(current));
        data.add("overs", overs);
        return data;
    }

    /** Per team over all matches: played, runs scored, wickets lost, highest total. */
    private JsonElement teamStats(Call call) {
        Map<String, int[]> table = new LinkedHashMap<>();
        for (Match match : matches.values()) {
            for (String team : new String[] {match.teamA, match.teamB}) {
                int[] row = table.computeIfAbsent(team, t -> new int[4]);
                List<Ball> inning = ballsOf(match, team);
                int runs = runs(match, team);
                row[0] += inning.isEmpty() ? 0 : 1;
                row[1] += runs;
                for (Ball ball : inning) {
                    row[2] += ball.out != null ? 1 : 0;
                }
                row[3] = Math.max(row[3], runs);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, int[]> entry : table.entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", entry.getKey());
            json.addProperty("played", entry.getValue()[0]);
            json.addProperty("runs", entry.getValue()[1]);
            json.addProperty("wickets_lost", entry.getValue()[2]);
            json.addProperty("highest_total", entry.getValue()[3]);
            list.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("teams", list);
        return data;
    }

    // ---- teams

    private JsonElement teams(Call call) {
        JsonArray list = new JsonArray();
        for (Team team : teams.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("user_id", team.id);
            json.addProperty("nick_name", team.name);
            json.addProperty("team_id", team.id);
            list.add(json);
        }
        JsonObject data = new JsonObject();
        data.addProperty("itech_assets_url", server.baseUrl() + "/assets/");
        data.add("teams", list);
        return data;
    }

    /** The members of the caller's teams. */
    private JsonElement teamMembers(Call call) throws Call.Fault {
        Store.User viewer = call.user();
        JsonArray list = new JsonArray();
        for (Team team : teams.values()) {
            if (team.memberUids.contains(viewer.id)) {
                for (String uid : team.memberUids) {
                    JsonObject json = Feed.profileJson(store, store.users.get(uid), viewer);
                    json.addProperty("team_id", team.id);
                    list.add(json);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("members", list);
        return data;
    }
}
