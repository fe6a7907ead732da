/*
 * One row of ball-by-ball commentary, mapped by Gson from the JSON keys comment and over_str.
 * BallByBall also builds these rows itself: an empty one starts its flat list, and one for each
 * over carries that over's result with overs set to "OVER". Equality and hashing use both fields
 * and compare nulls safely.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ball implements Serializable {

    @SerializedName("comment")
    private String comment;

    @SerializedName("over_str")
    private String overs;

    public Ball() {

    }

    public Ball(String comment, String overs) {
        this.comment = comment;
        this.overs = overs;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOvers() {
        return overs;
    }

    public void setOvers(String overs) {
        this.overs = overs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ball ball = (Ball) o;

        if (comment != null ? !comment.equals(ball.comment) : ball.comment != null) return false;
        // The double negation is true when both overs are null or both are equal.
        return !(overs != null ? !overs.equals(ball.overs) : ball.overs != null);

    }

    @Override
    public int hashCode() {
        int result = comment != null ? comment.hashCode() : 0;
        result = 31 * result + (overs != null ? overs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Ball{" +
                "comment='" + comment + '\'' +
                ", overs='" + overs + '\'' +
                '}';
    }
}
