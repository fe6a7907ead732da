/*
 * Batting figures for one player: Gson fills balls, fours, sixes, strike_rate and
 * strike_out_reason, together with BasePlayer's inherited fields, from the same JSON object.
 * equals and hashCode extend the base versions with the five batting fields, while toString lists
 * only the batting fields.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Batsman extends BasePlayer implements Serializable {

    @SerializedName("balls")
    private int balls;

    @SerializedName("fours")
    private int fours;

    @SerializedName("sixes")
    private int sixes;

    /**
     * Stored as sent; no method here derives it from runs and balls.
     */
    @SerializedName("strike_rate")
    private double strikeRate;

    @SerializedName("strike_out_reason")
    private String strikeReason;

    public Batsman() {
    }

    public Batsman(String name, String userId, int runs, boolean isActive, int balls, int fours, int sixes, double strikeRate, String strikeReason) {
        super(name, userId, runs, isActive);
        this.balls = balls;
        this.fours = fours;
        this.sixes = sixes;
        this.strikeRate = strikeRate;
        this.strikeReason = strikeReason;
    }

    public int getBalls() {
        return balls;
    }

    public void setBalls(int balls) {
        this.balls = balls;
    }

    public int getFours() {
        return fours;
    }

    public void setFours(int fours) {
        this.fours = fours;
    }

    public int getSixes() {
        return sixes;
    }

    public void setSixes(int sixes) {
        this.sixes = sixes;
    }

    public double getStrikeRate() {
        return strikeRate;
    }

    public void setStrikeRate(double strikeRate) {
        this.strikeRate = strikeRate;
    }

    public String getStrikeReason() {
        return strikeReason;
    }

    public void setStrikeReason(String strikeReason) {
        this.strikeReason = strikeReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs the class check and the four base-field comparisons before the cast.
        if (!super.equals(o)) return false;

        Batsman batsman = (Batsman) o;

        if (balls != batsman.balls) return false;
        if (fours != batsman.fours) return false;
        if (sixes != batsman.sixes) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the doubleToLongBits hashing.
        if (Double.compare(batsman.strikeRate, strikeRate) != 0) return false;
        return !(strikeReason != null ? !strikeReason.equals(batsman.strikeReason) : batsman.strikeReason != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + balls;
        result = 31 * result + fours;
        result = 31 * result + sixes;
        long temp;
        temp = Double.doubleToLongBits(strikeRate);
        // Folds the 64-bit pattern into an int by XORing its high and low halves, as
        // Double.hashCode does.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (strikeReason != null ? strikeReason.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Name, userId, runs and isActive are left out of this text.
        return "Batsman{" +
                "balls=" + balls +
                ", fours=" + fours +
                ", sixes=" + sixes +
                ", strikeRate=" + strikeRate +
                ", strikeReason='" + strikeReason + '\'' +
                '}';
    }
}
