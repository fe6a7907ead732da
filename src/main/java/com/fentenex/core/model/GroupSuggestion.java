/*
 * Pairs a group with a count of mutual followers and a user state int, read by Gson from JSON or
 * built from a SearchResult. Equality and hashing use the group and the mutual follower count
 * only, so two suggestions that differ only in user state are equal.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class GroupSuggestion implements Serializable {

    private static final long serialVersionUID = 4039190879218225843L;

    @SerializedName("group")
    private GroupItem group;
    @SerializedName("mutual_followers")
    private int mutualFollowers;
    @SerializedName("user_state")
    private int myUserState;

    public GroupSuggestion() {
    }

    public GroupSuggestion(GroupItem group, int mutualFollowers) {
        this.group = group;
        this.mutualFollowers = mutualFollowers;
    }

    /**
     * Builds a new group that holds only the result's id, name and image id, and takes the
     * result's action type as the user state; mutualFollowers stays 0.
     */
    public GroupSuggestion(SearchResult group) {
        this.group = new GroupItem(group.getId());
        this.group.setGroupName(group.getName());
        this.group.setImageUrl(group.getImageId());
        this.myUserState = group.getActionType();
    }

    public GroupSuggestion(LinkedTreeMap map) {
        if (map != null && !map.isEmpty()) {
        }
    }

    public GroupItem getGroup() {
        return group;
    }

    public void setGroup(GroupItem group) {
        this.group = group;
    }

    public int getMutualFollowers() {
        return mutualFollowers;
    }

    public void setMutualFollowers(int mutualFollowers) {
        this.mutualFollowers = mutualFollowers;
    }

    public int getMyUserState() {
        return myUserState;
    }

    public void setMyUserState(int myUserState) {
        this.myUserState = myUserState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupSuggestion that = (GroupSuggestion) o;

        if (mutualFollowers != that.mutualFollowers) return false;
        return group != null ? group.equals(that.group) : that.group == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals with the multiplier 31; for a null group and 3 mutual
        // followers the hash is 31 * 0 + 3 = 3.
        int result = group != null ? group.hashCode() : 0;
        result = 31 * result + mutualFollowers;
        return result;
    }

    @Override
    public String toString() {
        return "GroupSuggestion{" +
                "group=" + group +
                ", mutualFollowers=" + mutualFollowers +
                ", myUserState=" + myUserState +
                '}';
    }
}
