/*
 * Holds a count and a list of profiles, both read from JSON by Gson, and lets callers merge in or
 * remove profiles. Merges go through a LinkedHashSet, so profiles equal under ProfileItem.equals
 * appear once and insertion order decides placement. Each change builds a new list and replaces
 * the field rather than editing the old one. The count is stored separately, and no method here
 * changes it when profiles change.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EventViews implements Serializable {
    private static final long serialVersionUID = -2599128338175865825L;

    @SerializedName("count")
    private int count;

    @SerializedName("profiles")
    private List<ProfileItem> profiles;

    public EventViews(final List<ProfileItem> profiles, final int count) {
        this.profiles = profiles;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public List<ProfileItem> getProfiles() {
        return profiles;
    }

    public void setProfiles(final List<ProfileItem> profiles) {
        this.profiles = profiles;
    }

    /**
     * With isAddFirst the new items lead and the existing ones follow; otherwise the reverse. A
     * duplicate keeps the place of whichever copy went in first: existing [A,B] plus [B,C] gives
     * [B,C,A] when adding first and [A,B,C] otherwise. The current list is read directly, so it
     * must be non-null when a non-null list is passed.
     */
    public void addProfileItems(final List<ProfileItem> profileItemList, final boolean isAddFirst) {
        if (profileItemList != null) {
            Set<ProfileItem> profileItemSet = new LinkedHashSet<>();
            if (isAddFirst) {
                profileItemSet.addAll(profileItemList);
                profileItemSet.addAll(profiles);
            } else {
                profileItemSet.addAll(profiles);
                profileItemSet.addAll(profileItemList);
            }

            profiles = new ArrayList<>(profileItemSet);
        }
    }

    public void addProfileItem(final ProfileItem profileItem, final boolean isAddFirst) {
        if (profileItem != null) {
            Set<ProfileItem> profileItemSet = new LinkedHashSet<>();
            if (isAddFirst) {
                profileItemSet.add(profileItem);
                profileItemSet.addAll(profiles);

            } else {
                profileItemSet.addAll(profiles);
                profileItemSet.add(profileItem);
            }

            profiles = new ArrayList<>(profileItemSet);
        }
    }

    /**
     * Copies every profile not equal to the given one into a fresh list, so all equal copies are
     * dropped; nothing changes when the item is null or absent.
     */
    public void removeProfileItem(final ProfileItem profileItem) {
        if (profileItem != null && profiles.contains(profileItem)) {
            List<ProfileItem> profileItemList = new ArrayList<>();
            for (ProfileItem item : profiles) {
                if (!item.equals(profileItem)) {
                    profileItemList.add(item);
                }
            }

            profiles = profileItemList;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof EventViews)) {
            return false;
        }

        EventViews compareObj = (EventViews) obj;
        if (count != compareObj.count) {
            return false;
        }

        return profiles != null ? profiles.equals(compareObj.profiles) : compareObj.profiles == null;
    }

    @Override
    public int hashCode() {
        int result = count;
        result = 31 * result + (profiles != null ? profiles.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EventViews{" +
                "count=" + count +
                ", profiles=" + profiles +
                '}';
    }
}
