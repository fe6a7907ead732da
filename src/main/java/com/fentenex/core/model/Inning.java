/*
 * Gson-mapped model of one innings: a team name plus its batsmen and bowlers, read from the JSON
 * keys "team", "batsmen" and "bowlers". getBasePlayers flattens both lists into one list of
 * BasePlayer, putting a header entry before each group so that a consumer can show two sections.
 * equals and hashCode compare all three fields and treat null fields as equal to each other.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Inning implements Serializable {

    /**
     * Type tags given to the two header entries that getBasePlayers creates.
     */
    public static final String TYPE_BATSMAN = "batsman";
    public static final String TYPE_BOWLER = "bowler";

    @SerializedName("team")
    private String team;

    @SerializedName("batsmen")
    private List<Batsman> batsman;

    @SerializedName("bowlers")
    private List<Bowler> bowlers;

    public Inning() {
    }

    public Inning(String team, List<Batsman> batsman, List<Bowler> bowlers) {
        this.team = team;
        this.batsman = batsman;
        this.bowlers = bowlers;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public List<Batsman> getBatsman() {
        return batsman;
    }

    public void setBatsman(List<Batsman> batsman) {
        this.batsman = batsman;
    }

    public List<Bowler> getBowlers() {
        return bowlers;
    }

    public void setBowlers(List<Bowler> bowlers) {
        this.bowlers = bowlers;
    }

    /**
     * Result order is batting header, batsmen, bowling header, bowlers. A null list drops its
     * header as well, but an empty non-null list still adds its header with no rows. For example,
     * two batsmen and null bowlers give three entries.
     */
    public List<BasePlayer> getBasePlayers(){
        List<BasePlayer> basePlayers = new ArrayList<>();

        if(this.batsman != null) {
            basePlayers.add(new BasePlayer("Batsman", Inning.TYPE_BATSMAN, 0, false));
            basePlayers.addAll(this.batsman);
        }

        if(this.bowlers != null) {
            basePlayers.add(new BasePlayer("Bowler", Inning.TYPE_BOWLER, 0, false));
            basePlayers.addAll(this.bowlers);
        }

        return basePlayers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Inning inning = (Inning) o;

        if (team != null ? !team.equals(inning.team) : inning.team != null) return false;
        if (batsman != null ? !batsman.equals(inning.batsman) : inning.batsman != null) return false;
        return bowlers != null ? bowlers.equals(inning.bowlers) : inning.bowlers == null;

    }

    @Override
    public int hashCode() {
        int result = team != null ? team.hashCode() : 0;
        result = 31 * result + (batsman != null ? batsman.hashCode() : 0);
        result = 31 * result + (bowlers != null ? bowlers.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Inning{" +
                "team='" + team + '\'' +
                ", batsman=" + batsman +
                ", bowlers=" + bowlers +
                '}';
    }
}
