/*
 * Keeps a LinkedList of notification items and merges new batches into it. Merging drops
 * duplicates, using NotificationItem's own equals and hashCode, sorts by NotificationItem's
 * natural ordering, and records the last item's time as oldestNotificationTime. pageNum, pages and
 * isPaged are plain state that callers set. Of them, only isPaged affects the merge, and equals
 * and hashCode look at the item list alone.
 */
package com.fentenex.core.model;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class Notifications {

    private LinkedList<NotificationItem> mNotificationItems;
    private int pageNum;
    private int pages;
    private String oldestNotificationTime;
    private boolean isPaged;

    public Notifications() {
        mNotificationItems = new LinkedList<NotificationItem>();
    }

    public Notifications(LinkedList<NotificationItem> notificationItems) {
        this.mNotificationItems = notificationItems;
    }

    public Notifications(LinkedList<NotificationItem> notifications, int pageNum, int pages, String oldestNotificationTime, boolean isPaged) {
        this.mNotificationItems = notifications;
        this.pageNum = pageNum;
        this.pages = pages;
        this.oldestNotificationTime = oldestNotificationTime;
        this.isPaged = isPaged;
    }

    /**
     * A null or empty batch leaves all state unchanged. LinkedHashSet keeps the first copy of
     * duplicate items. When isPaged is true, existing items are inserted first and win; otherwise
     * new items win. Example: existing [a, b] and new [b2, c] with b2 equal to b give a, b, c when
     * paged, and b2, c, a otherwise, before sorting.
     */
    public void addAndAggregateNotifications(List<NotificationItem> newNotificationItems) {
       /*
        * We are here to merge two lists of notificationItems in one sorted and unique linkedlist
        */
        if (newNotificationItems != null && newNotificationItems.size()>0) {
            LinkedHashSet<NotificationItem> llist = new LinkedHashSet<NotificationItem>();
            if (isPaged) {
                llist.addAll(mNotificationItems);
                llist.addAll(newNotificationItems);
            } else {
                llist.addAll(newNotificationItems);
                llist.addAll(mNotificationItems);
            }
            mNotificationItems = new LinkedList<NotificationItem>(llist);
            // Collections.sort is stable, so items that compare equal keep the order set by the
            // merge.
            Collections.sort(mNotificationItems);
            // The merged list cannot be empty here because the new batch was non-empty, so getLast
            // has an element.
            oldestNotificationTime = mNotificationItems.getLast().getTime();

            // Logs at warning level the stored time and the size of the merged list.
            Log.w("TEST", "oldest timeDistance = "+ oldestNotificationTime +" newNotificationItems size = "+mNotificationItems.size());
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object's state.
     */
    public List<NotificationItem> getNotifications() {
        return mNotificationItems;
    }

    public void setNotifications(LinkedList<NotificationItem> notifications) {
        this.mNotificationItems = notifications;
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
     * pageNum, pages, oldestNotificationTime and isPaged are ignored, so two instances holding the
     * same items are equal whatever their paging state.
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
