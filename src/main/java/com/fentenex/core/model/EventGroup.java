/*
 * Holds one group reference read from JSON through Gson field names: the group id, whether the
 * user is already a member, and whether the group can be joined. Equality and hashing use all
 * three fields, so two instances with the same id but different flags are not equal.
 */
package com.fentenex.core.model;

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
     * No-argument constructor; the id stays null and both flags false until Gson or the setters
     * fill them.
     */
    public EventGroup() {
    }
    public EventGroup(final String groupId, final boolean isMember,
                      final boolean isJoinable) {
        this.groupId = groupId;
        this.isMember = isMember;
        this.isJoinable = isJoinable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(final boolean member) {
        isMember = member;
    }

    public boolean isJoinable() {
        return isJoinable;
    }

    public void setJoinable(final boolean joinable) {
        isJoinable = joinable;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof EventGroup)) {
            return false;
        }

        EventGroup compareObj = (EventGroup) obj;
        if (isMember != compareObj.isMember) {
            return false;
        }

        if (isJoinable != compareObj.isJoinable) {
            return false;
        }

        // A null id matches only another null id.
        return groupId != null ? groupId.equals(compareObj.groupId) : compareObj.groupId == null;
    }

    @Override
    public int hashCode() {
        // Mixes the id hash with each flag as 1 or 0 using the usual 31 multiplier, over the same
        // fields equals compares.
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
