/*
 * Gson-mapped pairing of a playoff label ("title") with its Match. Matches.buildMatchList copies
 * the label onto the wrapped match. equals and hashCode compare both fields and treat nulls as
 * equal.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MatchPlayoff implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("match")
    private Match match;

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(final Match match) {
        this.match = match;
    }


    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MatchPlayoff other = (MatchPlayoff) obj;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        if (match == null) {
            if (other.match != null)
                return false;
        } else if (!match.equals(other.match))
            return false;
        return true;
    }


    /**
     * Hashes title first, then folds in match with the multiplier 31. It uses the same two fields
     * as equals.
     */
    public int hashCode() {
        final int prime = 31;
        int result = (title == null) ? 0 : title.hashCode();
        result = prime * result + ((match == null) ? 0 : match.hashCode());
        return result;
    }


    public String toString() {
        return "MatchPlayoff{" +
                "title='" + title + '\'' +
                ", match=" + match +
                '}';
    }
}
