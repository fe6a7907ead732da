/*
 * Groups a season's name, its list of team standings, and four playoff matches (first and second
 * qualifier, eliminator and final), all read from JSON with Gson. The no-argument constructor
 * starts with an empty standings list, while the full constructor stores whatever list it is
 * given, including null. equals and hashCode compare all six fields, null-safely.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * No serialVersionUID is declared, so the serialized form relies on the default id computed from
 * the class's members.
 */
public class Standings implements Serializable {
    
    /**
     * Read from the JSON key "season_name", not "name".
     */
    @SerializedName("season_name")
    private String name;
    
    @SerializedName("standings")
    private List<Standing> standings;

    /**
     * The fields first and second map to the "first_qualifier" and "second_qualifier" keys; the
     * annotation values must stay as they are for the mapping to hold.
     */
    @SerializedName("first_qualifier")
    private Match first;

    @SerializedName("second_qualifier")
    private Match second;
    
    @SerializedName("eliminator")
    private Match eliminator;
    
    /**
     * The field is named finals because final is a reserved word in Java; the JSON key is still
     * "final".
     */
    @SerializedName("final")
    private Match finals;
    
    public Standings() {
        // Starting with an empty list means an object built here, with no standings set
        // afterwards, returns an empty list rather than null.
        this.standings = new ArrayList<>();
    }

    /**
     * All arguments are stored by reference; the standings list is neither copied nor checked for
     * null.
     */
    public Standings(String name, List<Standing> standings, Match first, Match second, Match eliminator, Match finals) {
        this.name = name;
        this.standings = standings;
        this.first = first;
        this.second = second;
        this.eliminator = eliminator;
        this.finals = finals;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Standing> getStandings() {
        return standings;
    }

    public void setStandings(List<Standing> standings) {
        this.standings = standings;
    }

    public Match getFirst() {
        return first;
    }

    public void setFirst(Match first) {
        this.first = first;
    }

    public Match getSecond() {
        return second;
    }

    public void setSecond(Match second) {
        this.second = second;
    }

    public Match getEliminator() {
        return eliminator;
    }

    public void setEliminator(Match eliminator) {
        this.eliminator = eliminator;
    }

    public Match getFinals() {
        return finals;
    }

    public void setFinals(Match finals) {
        this.finals = finals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Named standings1 because "standings" is already the field name.
        Standings standings1 = (Standings) o;

        if (name != null ? !name.equals(standings1.name) : standings1.name != null) return false;
        if (standings != null ? !standings.equals(standings1.standings) : standings1.standings != null)
            return false;
        if (first != null ? !first.equals(standings1.first) : standings1.first != null) return false;
        if (second != null ? !second.equals(standings1.second) : standings1.second != null)
            return false;
        if (eliminator != null ? !eliminator.equals(standings1.eliminator) : standings1.eliminator != null)
            return false;
        return finals != null ? finals.equals(standings1.finals) : standings1.finals == null;

    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31, a null one adding 0, covering the same six
        // fields equals compares.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (standings != null ? standings.hashCode() : 0);
        result = 31 * result + (first != null ? first.hashCode() : 0);
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (eliminator != null ? eliminator.hashCode() : 0);
        result = 31 * result + (finals != null ? finals.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Standings{" +
                "name='" + name + '\'' +
                ", standings=" + standings +
                ", first=" + first +
                ", second=" + second +
                ", eliminator=" + eliminator +
                ", finals=" + finals +
                '}';
    }
}
