package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A pending request to join a group, or an invitation to one: the group, the user it is about and
 * that user's extra images.
 */
public class GroupRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group")
    private GroupItem group;
    @SerializedName("profile")
    private ProfileItem profile;
    @SerializedName("extra_images")
    private List<String> xtraImages;

    public GroupItem getGroup() {
        return group;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public List<String> getXtraImages() {
        return xtraImages;
    }

    @Override
    public String toString() {
        return "GroupRequest{" +
                "group=" + group +
                ", profile=" + profile +
                ", xtraImages=" + xtraImages +
                '}';
    }
}
