/*
 * Carries a group's id and two flags, membership and whether joining is allowed, read by Gson from
 * the group_id, already_member and can_join_group keys, with value equality over all three fields.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventGroup implements Serializable {

    private static final long serialVersionUID = -8768671197394692750L;

    @SerializedName("group_id")
    private String groupId;

    @SerializedName("already_member")
    private boolean isMember;

    @SerializedName("can_join_group")
    private boolean isJoinable;

    /**
     * Leaves groupId null and both flags false until Gson or the setters fill them.
     */
    public EventGroup() {

    }

    public EventGroup(String groupId, boolean isMember, boolean isJoinable) {
        this.groupId = groupId;
        this.isMember = isMember;
        this.isJoinable = isJoinable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public boolean isJoinable() {
        return isJoinable;
    }

    public void setJoinable(boolean joinable) {
        isJoinable = joinable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check lets subclass instances compare equal to this class; all three
        // fields must match, and two null ids count as equal.
        if (!(o instanceof EventGroup)) return false;

        EventGroup that = (EventGroup) o;

        if (isMember != that.isMember) return false;
        if (isJoinable != that.isJoinable) return false;
        return groupId != null ? groupId.equals(that.groupId) : that.groupId == null;

    }

    /**
     * Combines the same three fields as equals with 31 as the multiplier, so equal groups hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + (isMember ? 1 : 0);
        result = 31 * result + (isJoinable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EventGroup{" +
                "groupId='" + groupId + '\'' +
                ", isMember=" + isMember +
                ", isJoinable=" + isJoinable +
                '}';
    }
}
