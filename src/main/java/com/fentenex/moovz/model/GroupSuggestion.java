package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group suggested to the user, with the number of people the user follows in it and the user's
 * state towards the group.
 */
public class GroupSuggestion implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group")
    private GroupItem group;
    @SerializedName("mutual_followers")
    private int mutualFollowers;
    @SerializedName("user_state")
    private int myUserState;

    public GroupItem getGroup() {
        return group;
    }

    public int getMutualFollowers() {
        return mutualFollowers;
    }

    public int getMyUserState() {
        return myUserState;
    }

    public void setMyUserState(int myUserState) {
        this.myUserState = myUserState;
    }
}
