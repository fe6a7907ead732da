/*
 * Gson-mapped model of one fixture: two teams, a status code, a break flag, time, title, over and
 * score URL, plus a list position that Matches fills in. orderTeams swaps the teams according to
 * status, so that teamA holds the home, batting or winning side. The two-argument constructor
 * builds the header rows that Matches.addTimeObjects inserts. equals and hashCode cover every
 * field, index included.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Match implements Serializable {

    @SerializedName("key")
    private String key;

    @SerializedName("status")
    private int status;

    @SerializedName("is_break")
    private boolean gameOnBreak;

    @SerializedName("team_a")
    private Team teamA;

    @SerializedName("team_b")
    private Team teamB;

    @SerializedName("time")
    private String time;

    @SerializedName("title")
    private String title;

    @SerializedName("over")
    private String over;

    @SerializedName("live_score_url")
    private String scoreUrl;

    private int index;

    /**
     * orderTeams switches on the literals 0, 1 and 2, which match these three codes.
     */
    public static final int MATCH_STATUS_PENDING = 0;
    public static final int MATCH_STATUS_STARTED = 1;
    public static final int MATCH_STATUS_ENDED = 2;

    public Match() {
    }

    /**
     * Builds a header row with key "TIME" and only time and title set. Status stays 0 and both
     * teams stay null, so orderTeams returns at once for it.
     */
    public Match(String time, String title) {
        this.key = "TIME";
        this.time = time;
        this.title = title;
    }

    public Match(String key, int status, boolean gameOnBreak, Team teamA, Team teamB, String time, String title, String over, String scoreUrl, int index) {
        this.key = key;
        this.status = status;
        this.gameOnBreak = gameOnBreak;
        this.teamA = teamA;
        this.teamB = teamB;
        this.time = time;
        this.title = title;
        this.over = over;
        this.scoreUrl = scoreUrl;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isGameOnBreak() {
        return gameOnBreak;
    }

    public void setGameOnBreak(boolean gameOnBreak) {
        this.gameOnBreak = gameOnBreak;
    }

    public Team getTeamA() {
        return teamA;
    }

    public void setTeamA(Team teamA) {
        this.teamA = teamA;
    }

    public Team getTeamB() {
        return teamB;
    }

    public void setTeamB(Team teamB) {
        this.teamB = teamB;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getOver() {
        return over;
    }

    public void setOver(String over) {
        this.over = over;
    }

    public String getScoreUrl() {
        return scoreUrl;
    }

    public void setScoreUrl(String scoreUrl) {
        this.scoreUrl = scoreUrl;
    }

    /**
     * Status 0 puts the home team first, status 1 the batting team and status 2 the winner. A swap
     * happens only when teamB has the flag and teamA does not. If both or neither have it, or the
     * status is any other value, the order stays as it is. Example: status 1, teamB batting and
     * teamA not, so the teams swap.
     */
    public void orderTeams() {

        // A header row or a fixture missing a team has nothing to order.
        if (teamA == null || teamB == null) return;

        switch (status) {
            case 0:
                if (teamB.isHomeTeam() && !teamA.isHomeTeam()) {
                    // teamB receives a clone of the old teamA, not the original object, because
                    // teamA is reassigned on the next line.
                    Team clone = teamA.clone();
                    teamA = teamB;
                    teamB = clone;
                }
                break;

            case 1:
                if (teamB.isBatting() && !teamA.isBatting()) {
                    Team clone = teamA.clone();
                    teamA = teamB;
                    teamB = clone;
                }
                break;

            case 2:
                if (teamB.isWinner() && !teamA.isWinner()) {
                    Team clone = teamA.clone();
                    teamA = teamB;
                    teamB = clone;
                }
                break;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Match match = (Match) o;

        // index is part of equality, so the same fixture at two list positions compares unequal.
        if (status != match.status) return false;
        if (gameOnBreak != match.gameOnBreak) return false;
        if (index != match.index) return false;
        if (key != null ? !key.equals(match.key) : match.key != null) return false;
        if (teamA != null ? !teamA.equals(match.teamA) : match.teamA != null) return false;
        if (teamB != null ? !teamB.equals(match.teamB) : match.teamB != null) return false;
        if (time != null ? !time.equals(match.time) : match.time != null) return false;
        if (title != null ? !title.equals(match.title) : match.title != null) return false;
        if (over != null ? !over.equals(match.over) : match.over != null) return false;
        return scoreUrl != null ? scoreUrl.equals(match.scoreUrl) : match.scoreUrl == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, multiplying by 31 at each step, so equal
        // matches hash alike.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + status;
        result = 31 * result + (gameOnBreak ? 1 : 0);
        result = 31 * result + (teamA != null ? teamA.hashCode() : 0);
        result = 31 * result + (teamB != null ? teamB.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (over != null ? over.hashCode() : 0);
        result = 31 * result + (scoreUrl != null ? scoreUrl.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    @Override
    public String toString() {
        return "Match{" +
                "key='" + key + '\'' +
                ", status=" + status +
                ", gameOnBreak=" + gameOnBreak +
                ", teamA=" + teamA +
                ", teamB=" + teamB +
                ", time='" + time + '\'' +
                ", title='" + title + '\'' +
                ", over='" + over + '\'' +
                ", scoreUrl='" + scoreUrl + '\'' +
                ", index=" + index +
                '}';
    }
}
