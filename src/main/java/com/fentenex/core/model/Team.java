/*
 * Team sides are read by Gson and compared on all four fields, so a change in the batting or
 * winner flag makes a team unequal to its earlier copy. clone gives a field-by-field copy for code
 * that needs its own instance.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One side of a match, with the flags the match uses to order its two teams.
 */
public class Team implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    private String name;
    @SerializedName("is_home_team")
    private boolean isHomeTeam;
    @SerializedName("is_batting")
    private boolean isBatting;
    @SerializedName("is_winner")
    private boolean isWinner;

    public boolean isHomeTeam() {
        return isHomeTeam;
    }

    public boolean isBatting() {
        return isBatting;
    }

    public boolean isWinner() {
        return isWinner;
    }

    @Override
    public Team clone() {
        try {
            // Object.clone copies the name reference and the three flags. Because a String cannot
            // change and the rest are primitives, the copy shares no mutable state with the
            // original.
            return (Team) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because Team implements Cloneable; the AssertionError keeps the
            // checked exception out of clone's signature.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Team team = (Team) o;

        if (isHomeTeam != team.isHomeTeam) return false;
        if (isBatting != team.isBatting) return false;
        if (isWinner != team.isWinner) return false;
        return name != null ? name.equals(team.name) : team.name == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (isHomeTeam ? 1 : 0);
        result = 31 * result + (isBatting ? 1 : 0);
        result = 31 * result + (isWinner ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Team{" +
                "name='" + name + '\'' +
                ", isHomeTeam=" + isHomeTeam +
                ", isBatting=" + isBatting +
                ", isWinner=" + isWinner +
                '}';
    }
}
