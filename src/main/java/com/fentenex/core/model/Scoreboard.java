/*
 * Carries a match status code and its list of innings, read from JSON, and turns the innings into
 * ExpandableGroup items for an expandable list. getInningsExpandable builds one group per inning,
 * titled by the inning's team, with its base players as children.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * No serialVersionUID is declared, so the serialized form relies on the default id that Java
 * computes from the class's members.
 */
public class Scoreboard implements Serializable {

    @SerializedName("status")
    private int matchStatus;

    @SerializedName("innings")
    private List<Inning> innings;

    public Scoreboard() {

    }

    public Scoreboard(int matchStatus, List<Inning> innings) {
        this.matchStatus = matchStatus;
        this.innings = innings;
    }

    public int getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(int matchStatus) {
        this.matchStatus = matchStatus;
    }

    public List<Inning> getInnings() {
        return innings;
    }

    public void setInnings(List<Inning> innings) {
        this.innings = innings;
    }


    /**
     * If innings is null or empty, the field is replaced with a single "Pending..." inning holding
     * two empty lists, so the result always has at least one group. Because the field itself
     * changes, later getInnings, equals and hashCode calls see that placeholder too.
     */
    public List<ExpandableGroup> getInningsExpandable() {
        List<ExpandableGroup> expandableGroups = new ArrayList<>();
        if (innings == null || innings.size() == 0) {
            innings = new ArrayList<>();
            innings.add(
                    new Inning("Pending...",
                            new ArrayList<>(), new ArrayList<>()));
        }
        for (Inning inning : innings) {
            expandableGroups.add(new ExpandableGroup<>(inning.getTeam(), inning.getBasePlayers()));
        }
        return expandableGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Scoreboard that = (Scoreboard) o;

        if (matchStatus != that.matchStatus) return false;
        return innings != null ? innings.equals(that.innings) : that.innings == null;

    }

    @Override
    public int hashCode() {
        int result = matchStatus;
        result = 31 * result + (innings != null ? innings.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Scoreboard{" +
                "matchStatus=" + matchStatus +
                ", innings=" + innings +
                '}';
    }
}
