/*
 * Bowling figures for one player: Gson fills overs, economy, maiden_overs and wickets, together
 * with BasePlayer's fields, from one JSON object. equals and hashCode add these four fields to the
 * base comparison, and toString prints only them.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Bowler extends BasePlayer implements Serializable {

    /**
     * Held as a double, so a value such as 3.4 is kept as sent; nothing here converts it to balls
     * or checks its range.
     */
    @SerializedName("overs")
    private double overs;

    /**
     * Stored as received and not recomputed from runs and overs.
     */
    @SerializedName("economy")
    private double economy;

    @SerializedName("maiden_overs")
    private int maidenOvers;

    @SerializedName("wickets")
    private int wickets;

    public Bowler() {
    }

    public Bowler(String name, String userId, int runs, boolean isActive, double overs, double economy, int maidenOvers, int wickets) {
        super(name, userId, runs, isActive);
        this.overs = overs;
        this.economy = economy;
        this.maidenOvers = maidenOvers;
        this.wickets = wickets;
    }

    public double getOvers() {
        return overs;
    }

    public void setOvers(double overs) {
        this.overs = overs;
    }

    public double getEconomy() {
        return economy;
    }

    public void setEconomy(double economy) {
        this.economy = economy;
    }

    public int getMaidenOvers() {
        return maidenOvers;
    }

    public void setMaidenOvers(int maidenOvers) {
        this.maidenOvers = maidenOvers;
    }

    public int getWickets() {
        return wickets;
    }

    public void setWickets(int wickets) {
        this.wickets = wickets;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Bowler bowler = (Bowler) o;

        // Double.compare keeps NaN equal to NaN and 0.0 distinct from -0.0, which matches the
        // doubleToLongBits hashing below.
        if (Double.compare(bowler.overs, overs) != 0) return false;
        if (Double.compare(bowler.economy, economy) != 0) return false;
        if (maidenOvers != bowler.maidenOvers) return false;
        return wickets == bowler.wickets;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        // Each double is folded into an int the way Double.hashCode does it: the high 32 bits XOR
        // the low 32 bits.
        temp = Double.doubleToLongBits(overs);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(economy);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + maidenOvers;
        result = 31 * result + wickets;
        return result;
    }

    @Override
    public String toString() {
        return "Bowler{" +
                "overs=" + overs +
                ", economy=" + economy +
                ", maidenOvers=" + maidenOvers +
                ", wickets=" + wickets +
                '}';
    }
}
