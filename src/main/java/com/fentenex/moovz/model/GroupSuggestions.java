/*
 * Accumulates suggestions page by page: the no-argument constructor starts an empty list and
 * addAll appends each newly loaded page.
 */
package com.fentenex.moovz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The group suggestions loaded so far.
 */
public class GroupSuggestions implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<GroupSuggestion> groupSuggestions;

    public GroupSuggestions() {
        this.groupSuggestions = new ArrayList<>();
    }

    /**
     * The given list is kept, not copied, so addAll also grows the caller's list; a null list
     * makes addAll throw NullPointerException.
     */
    public GroupSuggestions(List<GroupSuggestion> groupSuggestions) {
        this.groupSuggestions = groupSuggestions;
    }

    public List<GroupSuggestion> getGroupSuggestions() {
        return groupSuggestions;
    }

    public void addAll(List<GroupSuggestion> groups) {
        this.groupSuggestions.addAll(groups);
    }
}
