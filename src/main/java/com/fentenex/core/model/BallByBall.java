/*
 * Holds a match and its overs as parsed from JSON, plus a flat list of Ball rows that
 * generateBallList derives from the overs. The list is not built during parsing. Callers must call
 * generateBallList after setting or parsing overs, and again after the overs change.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BallByBall implements Serializable {

    @SerializedName("match")
    private Match match;

    @SerializedName("overs")
    private List<Over> overs;

    /**
     * Has no SerializedName, so Gson maps it under the key ballList if present. It is left out of
     * equals, hashCode and toString.
     */
    private List<Ball> ballList;

    public BallByBall() {
    }

    public BallByBall(Match match, List<Over> overs) {
        this.match = match;
        this.overs = overs;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public List<Over> getOvers() {
        return overs;
    }

    public void setOvers(List<Over> overs) {
        this.overs = overs;
    }

    public List<Ball> getBallList() {
        return ballList;
    }

    public void setBallList(List<Ball> ballList) {
        this.ballList = ballList;
    }

    /**
     * Replaces any earlier list. Row 0 is always an empty Ball; each over then adds a marker Ball
     * holding its result with overs "OVER", followed by its balls. Two overs of six balls give 1 +
     * 2 × 7 = 15 rows. Each over's getBalls must be non-null, because addAll throws on null.
     */
    public void generateBallList() {
        ballList = new ArrayList<>();
        ballList.add(0, new Ball());
        // With null or empty overs, the list holds only the leading empty Ball.
        if (overs != null && overs.size() > 0) {
            for (Over over : overs) {
                ballList.add(new Ball(over.getResult(), "OVER"));
                ballList.addAll(over.getBalls());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BallByBall that = (BallByBall) o;

        if (match != null ? !match.equals(that.match) : that.match != null) return false;
        return !(overs != null ? !overs.equals(that.overs) : that.overs != null);

    }

    @Override
    public int hashCode() {
        int result = match != null ? match.hashCode() : 0;
        result = 31 * result + (overs != null ? overs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BallByBall{" +
                "match=" + match +
                ", overs=" + overs +
                '}';
    }
}
