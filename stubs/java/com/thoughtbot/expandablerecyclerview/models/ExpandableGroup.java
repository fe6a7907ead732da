/*
 * Stand-in for com.thoughtbot.expandablerecyclerview.models.ExpandableGroup (expandablerecyclerview 1.0).
 * The served 1.0 bounds its items to Parcelable, while the app's groups hold Serializable players, so this
 * own version takes any item type. Only what the app uses: a group of a title and its items.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {

    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }
}
