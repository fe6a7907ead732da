package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Profile list and count as mapped by Gson. The count is stored as given, and no method here keeps
 * it in step with the list size.
 */
public class EventViews implements Serializable{

    /**
     * Keep this value fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -2599128338175865825L;

    @SerializedName("profiles")
    private List<ProfileItem> profiles;

    @SerializedName("count")
    private int count;

    public EventViews(List<ProfileItem> profiles, int count) {
        this.profiles = profiles;
        this.count = count;
    }

    /**
     * Gets count.
     *
     * @return the value of count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Gets profiles.
     *
     * @return the value of profiles
     */
    public List<ProfileItem> getProfiles() {
        return profiles;
    }

    /**
     * Sets profiles.
     *
     * @param profiles the profile items
     */
    public void setProfiles(List<ProfileItem> profiles) {
        this.profiles = profiles;
    }

    /**
     * Used to add ProfileItems to the existing profiles list
     *
     * @param items list to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     */
    public void addProfileItems(List<ProfileItem> items, boolean addToEnd) {
        // Duplicates, by ProfileItem equality, collapse to their first occurrence. With profiles
        // [A, B] and items [B, C], true gives [B, C, A] and false gives [A, B, C].
        if(items != null) {
            LinkedHashSet<ProfileItem> set = new LinkedHashSet<ProfileItem>();
            if (addToEnd) {
                set.addAll(items);
                set.addAll(this.profiles);
            } else {
                set.addAll(this.profiles);
                set.addAll(items);
            }
            // A new list replaces the field, so a list obtained earlier from getProfiles is left
            // unchanged.
            this.profiles = new ArrayList<ProfileItem>(set);
        }
    }

    /**
     * Used to add a single ProfileItem to the existing ProfileItems list
     *
     * @param item ProfileItem to add to existing list
     * @param addToEnd true - adds to beginning of list|false - adds to end of list
     */
    public void addProfileItem(ProfileItem item, boolean addToEnd) {
        // If the item is already present, true moves it to the front and false leaves it where it
        // was.
        if(item != null) {
            LinkedHashSet<ProfileItem> set = new LinkedHashSet<ProfileItem>();
            if (addToEnd) {
                set.add(item);
                set.addAll(this.profiles);
            } else {
                set.addAll(this.profiles);
                set.add(item);
            }
            this.profiles = new ArrayList<ProfileItem>(set);
        }
    }

    /**
     * Used to remove a single ProfileItem from the existing ProfileItems list
     *
     * @param item ProfileItem to remove from existing list
     */
    public void removeProfileItem(ProfileItem item) {
        // Every entry equal to item is dropped, not only the first, and the rest are copied into a
        // fresh list.
        if(item != null && this.profiles.contains(item)) {
            List<ProfileItem> list = new ArrayList<ProfileItem>();
            for(ProfileItem i:this.profiles) {
                if(!i.equals(item)) { list.add(i); }
            }
            this.profiles = list;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventViews)) return false;

        EventViews that = (EventViews) o;

        if (count != that.count) return false;
        return profiles != null ? profiles.equals(that.profiles) : that.profiles == null;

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
