/*
 * Holds the suggested and trending hashtag lists that Gson reads from JSON; unlike the other
 * models here it is not Serializable.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HashtagLists {

    @SerializedName("suggested_hashtags")
    private List<HashtagItem> suggested;
    @SerializedName("trending_hashtags")
    private List<HashtagItem> trending;

    /**
     * Leaves both lists null, so a JSON reply that lacks a key yields null, not an empty list.
     */
    public HashtagLists() {
    }

    public HashtagLists(List<HashtagItem> suggested, List<HashtagItem> trending) {
        this.suggested = suggested;
        this.trending = trending;
    }

    public List<HashtagItem> getSuggested() {
        return suggested;
    }

    public void setSuggested(List<HashtagItem> suggested) {
        this.suggested = suggested;
    }

    public List<HashtagItem> getTrending() {
        return trending;
    }

    public void setTrending(List<HashtagItem> trending) {
        this.trending = trending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HashtagLists that = (HashtagLists) o;

        // Two null lists count as equal; otherwise the lists compare element by element through
        // HashtagItem.equals.
        if (suggested != null ? !suggested.equals(that.suggested) : that.suggested != null) return false;
        return trending != null ? trending.equals(that.trending) : that.trending == null;
    }

    @Override
    public int hashCode() {
        int result = suggested != null ? suggested.hashCode() : 0;
        result = 31 * result + (trending != null ? trending.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HashtagLists{" +
                "suggested=" + suggested +
                ", trending=" + trending +
                '}';
    }
}
