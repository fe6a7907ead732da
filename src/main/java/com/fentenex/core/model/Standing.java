/*
 * One team's row of standings figures (matches played, wins, losses, net run rate and points),
 * read from JSON by Gson and compared by value. Each figure is stored as received; nothing is
 * computed here. The team object takes part in equals and hashCode.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Standing implements Serializable {

    @SerializedName("team")
    private Team team;

    @SerializedName("played")
    private int played;

    @SerializedName("wins")
    private int wins;

    /**
     * The JSON key is spelled "loses", and the annotation must match the incoming data whatever
     * the field is called.
     */
    @SerializedName("loses")
    private int loses;

    /**
     * Held as a float, so values read from JSON are rounded to float precision.
     */
    @SerializedName("net_run_rate")
    private float netRunRate;

    @SerializedName("points")
    private int points;

    public Standing() {

    }

    public Standing(Team team, int played, int wins, int loses, float netRunRate, int points) {
        this.team = team;
        this.played = played;
        this.wins = wins;
        this.loses = loses;
        this.netRunRate = netRunRate;
        this.points = points;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public int getPlayed() {
        return played;
    }

    public void setPlayed(int played) {
        this.played = played;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    public int getLoses() {
        return loses;
    }

    public void setLoses(int loses) {
        this.loses = loses;
    }

    public float getNetRunRate() {
        return netRunRate;
    }

    public void setNetRunRate(float netRunRate) {
        this.netRunRate = netRunRate;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Standing standing = (Standing) o;

        if (played != standing.played) return false;
        if (wins != standing.wins) return false;
        if (loses != standing.loses) return false;
        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which matches the floatToIntBits call in hashCode.
        if (Float.compare(standing.netRunRate, netRunRate) != 0) return false;
        if (points != standing.points) return false;
        return team != null ? team.equals(standing.team) : standing.team == null;

    }

    @Override
    public int hashCode() {
        int result = team != null ? team.hashCode() : 0;
        result = 31 * result + played;
        result = 31 * result + wins;
        result = 31 * result + loses;
        // The != test treats -0.0f as equal to +0.0f, so both hash to 0. equals still tells them
        // apart, which the hashCode contract allows since equal objects still share a hash.
        result = 31 * result + (netRunRate != +0.0f ? Float.floatToIntBits(netRunRate) : 0);
        result = 31 * result + points;
        return result;
    }

    @Override
    public String toString() {
        return "Standing{" +
                "team=" + team +
                ", played=" + played +
                ", wins=" + wins +
                ", loses=" + loses +
                ", netRunRate=" + netRunRate +
                ", points=" + points +
                '}';
    }
}
