/*
 * Holds a group with its admin profile, a profile, follower names, extra images, a team id and a
 * time string, filled by Gson from the JSON keys on each field and also Java-serializable.
 * Equality and hashing look only at group, admin, profile and followers, so time, extra images and
 * team id never make two requests differ. Sorting follows the group's last message time, newest
 * first.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GroupRequest implements Serializable, Comparable<GroupRequest> {

    /**
     * Serialized forms written with this value can only be read back while it stays the same.
     */
    private static final long serialVersionUID = 983690049131749267L;

    @SerializedName("timeDistance")
    private String time;
    @SerializedName("group")
    private GroupItem group;
    @SerializedName("administrator_profile")
    private ProfileItem admin;
    @SerializedName("profile")
    private ProfileItem profile;
    @SerializedName("followers_names")
    private List<String> followers;

    @SerializedName("extra_images")
    private List<String> xtraImages;

    @SerializedName("team_id")
    private String teamId;

    public GroupRequest() {
    }

    /**
     * Time, xtraImages and teamId are not set here and stay null.
     */
    public GroupRequest(GroupItem group, ProfileItem profile, ProfileItem admin, List<String> followers) {
        this.group = group;
        this.admin = admin;
        this.profile = profile;
        this.followers = followers;
    }

    public GroupItem getGroup() {
        return group;
    }

    public void setGroup(GroupItem group) {
        this.group = group;
    }

    public ProfileItem getAdmin() {
        return admin;
    }

    public void setAdmin(ProfileItem admin) {
        this.admin = admin;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public void setProfile(ProfileItem profile) {
        this.profile = profile;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getFollowers() {
        return followers;
    }

    public void setFollowers(List<String> followers) {
        this.followers = followers;
    }

    public List<String> getXtraImages() {
        return xtraImages;
    }

    public void setXtraImages(List<String> xtraImages) {
        this.xtraImages = xtraImages;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupRequest that = (GroupRequest) o;

        // Each check treats two nulls as equal and a null against a non-null as unequal before it
        // calls equals.
        if (group != null ? !group.equals(that.group) : that.group != null) return false;
        if (admin != null ? !admin.equals(that.admin) : that.admin != null) return false;
        if (profile != null ? !profile.equals(that.profile) : that.profile != null) return false;
        return followers != null ? followers.equals(that.followers) : that.followers == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the multiplier 31, with null counting as 0,
        // so equal requests hash alike; with only followers set, the result is
        // followers.hashCode() because the earlier terms stay 0.
        int result = group != null ? group.hashCode() : 0;
        result = 31 * result + (admin != null ? admin.hashCode() : 0);
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        result = 31 * result + (followers != null ? followers.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GroupRequest{" +
                "group=" + group +
                ", admin=" + admin +
                ", profile=" + profile +
                ", followers=" + followers +
                '}';
    }

    @Override
    public int compareTo(GroupRequest o) {
        // Reverses the natural order of last message times, so a later time sorts first; if either
        // time is null the two count as equal, and both groups must be non-null or getGroup()
        // throws NullPointerException.
        if(getGroup().getLastMessageTime() != null && o.getGroup().getLastMessageTime() != null)
            return o.getGroup().getLastMessageTime().compareTo(getGroup().getLastMessageTime());

        return 0;
    }
}
