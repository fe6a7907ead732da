/*
 * Wraps a list of group suggestions that Gson reads from JSON and that callers can extend with
 * addAll.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupSuggestions implements Serializable {

    private static final long serialVersionUID = 7804740614349556110L;

    @SerializedName("group_suggestions")
    private List<GroupSuggestion> groupSuggestions;

    /**
     * Starts with an empty ArrayList so addAll works at once; Gson also uses this constructor, so
     * the list stays empty rather than null when the JSON lacks the key.
     */
    public GroupSuggestions() {
        this.groupSuggestions = new ArrayList<>();
    }

    public GroupSuggestions(List<GroupSuggestion> groupSuggestions) {
        this.groupSuggestions = groupSuggestions;
    }

    public List<GroupSuggestion> getGroupSuggestions() {
        return groupSuggestions;
    }

    public void setGroupSuggestions(List<GroupSuggestion> groupSuggestions) {
        this.groupSuggestions = groupSuggestions;
    }

    /**
     * Appends to the current list in place, so after the list constructor the given list must be
     * non-null and mutable.
     */
    public void addAll(List<GroupSuggestion> groups) {
        this.groupSuggestions.addAll(groups);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupSuggestions that = (GroupSuggestions) o;

        return groupSuggestions != null ? groupSuggestions.equals(that.groupSuggestions) : that.groupSuggestions == null;
    }

    @Override
    public int hashCode() {
        return groupSuggestions != null ? groupSuggestions.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GroupSuggestions{" +
                "groupSuggestions=" + groupSuggestions +
                '}';
    }
}
