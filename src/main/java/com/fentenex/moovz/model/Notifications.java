/*
 * Keeps a running list of notification items together with paging counters and the time of the
 * first item after sorting. New batches go through addAndAggregateNotifications, which merges them
 * with the current items without duplicates, sorts by the items' natural order and refreshes
 * oldestNotificationTime. The isPaged flag decides whether existing or incoming items are added
 * first, and so which copy of a duplicate survives. Equality covers only the item list.
 */
package com.fentenex.moovz.model;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Notifications {
    /**
     * Replaced by a new list on each merge, so a list obtained earlier from getNotifications no
     * longer reflects this object afterwards.
     */
    private LinkedList<NotificationItem> mNotificationItems;
    /**
     * pageNum and pages are only stored and returned; the merge never reads them.
     */
    private int pageNum;
    private int pages;
    private String oldestNotificationTime;
    private boolean isPaged;

    /**
     * Starts with an empty list so that the first merge can addAll from it.
     */
    public Notifications() {
        mNotificationItems = new LinkedList<NotificationItem>();
    }

    /**
     * Stores the caller's list itself; the paging fields stay 0 or null and isPaged stays false.
     */
    public Notifications(LinkedList<NotificationItem> mNotificationItems) {
        this.mNotificationItems = mNotificationItems;
    }

    public Notifications(LinkedList<NotificationItem> mNotificationItems, int pageNum, int pages,
            String oldestNotificationTime, boolean isPaged) {
        this.mNotificationItems = mNotificationItems;
        this.pageNum = pageNum;
        this.pages = pages;
        this.oldestNotificationTime = oldestNotificationTime;
        this.isPaged = isPaged;
    }

    /**
     * Null or empty input leaves the state unchanged. A LinkedHashSet drops items that
     * NotificationItem's equals and hashCode treat as duplicates and keeps the first one added.
     * With current [A, B] and new [B', C] where B' equals B, paged mode keeps B and non-paged mode
     * keeps B'.
     */
    public void addAndAggregateNotifications(List<NotificationItem> newNotificationItems) {
        if (newNotificationItems != null && newNotificationItems.size() > 0) {
            Set<NotificationItem> notificationSet = new LinkedHashSet<>();
            if (isPaged) {
                notificationSet.addAll(mNotificationItems);
                notificationSet.addAll(newNotificationItems);
            } else {
                notificationSet.addAll(newNotificationItems);
                notificationSet.addAll(mNotificationItems);
            }

            this.mNotificationItems = new LinkedList<NotificationItem>(notificationSet);
            // Orders by NotificationItem's compareTo; Collections.sort is stable, so items that
            // compare equal keep the insertion order chosen above.
            Collections.sort(this.mNotificationItems);
            // The list cannot be empty here because newNotificationItems had at least one element;
            // the time of the first element after sorting becomes oldestNotificationTime.
            oldestNotificationTime = this.mNotificationItems.getFirst().getTime();
            // Logs every merge at warning level under the tag TEST, with the size of the merged
            // list.
            Log.w("TEST", "oldest timeDistance = " + oldestNotificationTime + " newNotificationItems size = "
                    + this.mNotificationItems.size());
        }
    }

    public List<NotificationItem> getNotifications() {
        return mNotificationItems;
    }

    public void setNotifications(LinkedList<NotificationItem> notificationItems) {
        this.mNotificationItems = notificationItems;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getOldestNotificationTime() {
        return oldestNotificationTime;
    }

    public void setOldestNotificationTime(String oldestNotificationTime) {
        this.oldestNotificationTime = oldestNotificationTime;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public void setIsPaged(boolean isPaged) {
        this.isPaged = isPaged;
    }

    /**
     * Only the item list is hashed and compared; pageNum, pages, oldestNotificationTime and
     * isPaged are ignored, so two objects with the same items but different paging state are
     * equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mNotificationItems == null) ? 0 : mNotificationItems.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Notifications other = (Notifications) obj;
        if (mNotificationItems == null) {
            if (other.mNotificationItems != null)
                return false;
        } else if (!mNotificationItems.equals(other.mNotificationItems))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Notifications{" +
                "mNotificationItems=" + mNotificationItems +
                ", pageNum=" + pageNum +
                ", pages=" + pages +
                ", oldestNotificationTime='" + oldestNotificationTime + '\'' +
                ", isPaged=" + isPaged +
                '}';
    }
}
