/*
 * Gson-mapped container for a named set of fixtures: regular matches from "matches" and playoff
 * wrappers from "playoffMatches". matchList is a derived display list and stays empty until
 * buildMatchList or setMatchList fills it. The later steps reshape it in place:
 * setIndexAndOrderTeams numbers the entries and orders their teams, addTimeObjects inserts header
 * rows, and addDummyTitle puts a blank row at the top. If the steps run in another order, header
 * rows also receive indices.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;
import com.fentenex.core.utility.TimeFormats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Matches implements Serializable {

    @SerializedName("name")
    private String name;

    private List<Match> matchList = new ArrayList<>();

    @SerializedName("matches")
    private List<Match> matchRegularList = new ArrayList<>();

    @SerializedName("playoffMatches")
    private List<MatchPlayoff> matchPlayoffList = new ArrayList<>();

    public List<Match> getMatchList() {
        return matchList;
    }

    public void setMatchList(List<Match> matchList) {
        this.matchList = matchList;
    }

    public List<Match> getMatchRegularList() {
        return matchRegularList;
    }

    public void setMatchRegularList(List<Match> matchRegularList) {
        this.matchRegularList = matchRegularList;
    }

    public List<MatchPlayoff> getMatchPlayoffList() {
        return matchPlayoffList;
    }

    public void setMatchPlayoffList(List<MatchPlayoff> matchPlayoffList) {
        this.matchPlayoffList = matchPlayoffList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void buildMatchList() {

        // Copies into a new list, so appending playoff matches leaves matchRegularList unchanged.
        // Regular matches come first, then playoffs in their listed order.
        matchList = new ArrayList<>(matchRegularList);

        for (MatchPlayoff matchPlayoff : matchPlayoffList) {

            Match match = matchPlayoff.getMatch();
            // A playoff wrapper without a match adds nothing.
            if (match == null) continue;

            // Changes the shared Match object itself: its title becomes the playoff label and its
            // key becomes "tbc".
            match.setTitle(matchPlayoff.getTitle());
            match.setKey("tbc");

            matchList.add(match);
        }
    }

    /**
     * Numbers from 1 in list order, so three matches get 1, 2 and 3, and then each one orders its
     * teams.
     */
    public void setIndexAndOrderTeams() {
        if (matchList == null || matchList.size() <= 0) return;

        for (int i = 0; i < matchList.size(); i++) {
            final Match match = matchList.get(i);
            match.setIndex(i + 1);
            matchList.get(i).orderTeams();
        }
    }

    /**
     * Inserts a header row in front of certain matches. Every titled match gets a header carrying
     * its title and time, and it does not update previousDateTime. An untitled match with a time
     * gets a header if it is the first such match, or if its calendar date differs from the last
     * one that got a header. Example: day 1 at 10:00, day 1 at 18:00, then day 2 gives headers
     * before the first and third, so the list grows from 3 to 5.
     */
    public void addTimeObjects() {
        if (matchList == null || matchList.size() <= 0) return;

        DateTime previousDateTime = null;

        for (int i = 0; i < matchList.size(); i++) {
            final Match currentMatch = matchList.get(i);

            if (currentMatch.getTitle() != null) {
                // if the current match has a title, it is a Playoff match and gets a header carrying that title
                matchList.add(i, new Match(matchList.get(i).getTime(), currentMatch.getTitle()));
                // The insert pushes the current match to i+1. This increment plus the loop's own
                // increment moves past it, so the same match is not handled twice.
                i++;
            } else if (currentMatch != null && currentMatch.getTime() != null) {
                // add the first title if the prevDateTime is null
                if (previousDateTime == null) {
                    matchList.add(i, new Match(matchList.get(i).getTime(), matchList.get(i).getTitle()));
                    // Joda's parseDateTime throws if the time does not fit TimeFormats.FORMATTERX.
                    previousDateTime = TimeFormats.FORMATTERX.parseDateTime(currentMatch.getTime());

                    i++;

                } else {
                    // if the prevDateTime is not null then we are on the 2nd iteration or more
                    // so get the current match date and check if it is different

                    if (currentMatch.getTime() != null) {
                        DateTime currentDateTime = TimeFormats.FORMATTERX.parseDateTime(currentMatch.getTime());

                        // adds a header if it is not the same day
                        if (!sameDate(previousDateTime, currentDateTime)) {
                            matchList.add(i, new Match(matchList.get(i).getTime(), matchList.get(i).getTitle()));
                            previousDateTime = currentDateTime;
                            i++;
                        }
                    }

                }
            }
        }
    }

    /**
     * Converts the current instant into the previous one's zone before taking dates, so that both
     * calendar dates are read in the same zone.
     */
    private Boolean sameDate(DateTime previousDateTime, DateTime currentDateTime) {
        LocalDate previousLocalDate = new LocalDate(previousDateTime);
        LocalDate currentLocalDate = new LocalDate(currentDateTime.withZone(previousDateTime.getZone()));
        return previousLocalDate.equals(currentLocalDate);
    }

    /**
     * The inserted Match has every field null or 0. Nothing happens if matchList is null.
     */
    public void addDummyTitle() {
        if (matchList != null) {
            matchList.add(0, new Match());
        }
    }


    /**
     * Also compares the derived matchList, so two containers parsed from the same data differ once
     * only one of them has built its list.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Matches matches = (Matches) o;

        if (matchRegularList != null ? !matchRegularList.equals(matches.matchRegularList) : matches.matchRegularList != null)
            return false;
        if (matchPlayoffList != null ? !matchPlayoffList.equals(matches.matchPlayoffList) : matches.matchPlayoffList != null)
            return false;
        if (name != null ? !name.equals(matches.name) : matches.name != null) return false;
        return matchList != null ? matchList.equals(matches.matchList) : matches.matchList == null;

    }


    public int hashCode() {
        int result = matchRegularList != null ? matchRegularList.hashCode() : 0;
        result = 31 * result + (matchPlayoffList != null ? matchPlayoffList.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (matchList != null ? matchList.hashCode() : 0);
        return result;
    }


    public String toString() {
        return "Matches{" +
                "matchRegularList=" + matchRegularList +
                ", matchPlayoffList=" + matchPlayoffList +
                ", name='" + name + '\'' +
                ", matchList=" + matchList +
                '}';
    }
}
