package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One answer of a quiz and the number of votes it got.
 */
public class QuizAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("text")
    private String text;
    @SerializedName("votes")
    private int votes;

    public String getText() {
        return text;
    }

    public int getVotes() {
        return votes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuizAnswer that = (QuizAnswer) o;

        if (votes != that.votes) return false;
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + votes;
        return result;
    }

    @Override
    public String toString() {
        return "QuizAnswer{" +
                "text='" + text + '\'' +
                ", votes=" + votes +
                '}';
    }
}
