package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Unread counters returned by the update poll, and the seconds until the next poll.
 */
public class UpdateItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("unread_notifications")
    private int unreadNotifications;
    @SerializedName("unread_inbox")
    private int unreadInbox;
    @SerializedName("unread_group_inbox")
    private int unreadGroupInbox;
    @SerializedName("next_interval")
    private int nextInterval;

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public int getUnreadInbox() {
        return unreadInbox;
    }

    public int getUnreadGroupInbox() {
        return unreadGroupInbox;
    }

    public int getNextInterval() {
        return nextInterval;
    }
}
