/*
 * Holds one notification about a post or comment and can fold later notifications into it.
 * aggregate appends another item's text, title and sender to three parallel lists, moves commentId
 * to the newest one and raises a count that starts at 1 for the item itself. Only the
 * seven-argument constructor creates those lists, so aggregate needs an item built that way or
 * lists supplied through the setters. equals and hashCode cover every field, including the lists
 * and the count.
 */
package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

public class GCMNotificationItem {

    private String postId;
    private String commentId;
    private int type;
    private String CommentText;
    private String CommentTitle;
    private String SenderName;
    private List<String> CommentTextAgg;
    private List<String> CommentTitleAgg;
    private List<String> SenderNameAgg;
    private long time;
    private boolean isAggregate;
    /**
     * Counts this item plus each aggregated one: after two aggregate calls it is 3, while each
     * list holds 2 entries.
     */
    private int mAggregateNum = 1;

    /**
     * Leaves every field at its default except mAggregateNum, which stays 1 from its initializer.
     */
    public GCMNotificationItem() {
    }

    public GCMNotificationItem(String postId, String commentId, int type, String commentText, String commentTitle, String senderName,
            long timeDistance) {
        super();
        this.postId = postId;
        this.commentId = commentId;
        this.type = type;
        CommentText = commentText;
        CommentTitle = commentTitle;
        SenderName = senderName;
        CommentTextAgg = new ArrayList<>();
        CommentTitleAgg = new ArrayList<>();
        SenderNameAgg = new ArrayList<>();
        // The time value is stored as given; this class only reads it in equals, hashCode and
        // toString.
        this.time = timeDistance;
        isAggregate = false;
        mAggregateNum = 1;
    }

    /**
     * Reads only the other item's text, title, sender and comment id. Its postId, type, time and
     * aggregated lists are ignored, so merging an already aggregated item adds one entry rather
     * than all of its entries. This item's own first text stays in CommentText, apart from the
     * lists.
     */
    public void aggregate(GCMNotificationItem item) {
        CommentTextAgg.add(item.getCommentText());
        CommentTitleAgg.add(item.getCommentTitle());
        SenderNameAgg.add(item.getSenderName());
        // Keeps the id of the latest merged comment, so after merging c2 and then c3 the item
        // reports c3.
        this.commentId = item.getCommentId();
        mAggregateNum++;
        isAggregate = true;
    }



    public boolean isAggregate() {
        return isAggregate;
    }

    public void setAggregate(boolean isAggregate) {
        this.isAggregate = isAggregate;
    }

    /**
     * Returns an empty string in place of null, so callers can use the result without a null
     * check. The field itself can still be null, and equals, hashCode and toString use its raw
     * value.
     */
    public String getPostId() {
        return postId == null ? "" : postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCommentText() {
        return CommentText;
    }

    public void setCommentText(String commentText) {
        CommentText = commentText;
    }

    public String getCommentTitle() {
        return CommentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        CommentTitle = commentTitle;
    }



    public long getTime() {
        return time;
    }

    public void setTime(long timeDistance) {
        this.time = timeDistance;
    }

    public String getSenderName() {
        return SenderName;
    }

    public void setSenderName(String senderName) {
        this.SenderName = senderName;
    }

    public List<String> getCommentTextAgg() {
        return CommentTextAgg;
    }

    public void setCommentTextAgg(List<String> commentTextAgg) {
        CommentTextAgg = commentTextAgg;
    }

    public List<String> getCommentTitleAgg() {
        return CommentTitleAgg;
    }

    public void setCommentTitleAgg(List<String> commentTitleAgg) {
        CommentTitleAgg = commentTitleAgg;
    }

    public List<String> getSenderNameAgg() {
        return SenderNameAgg;
    }

    public void setSenderNameAgg(List<String> senderNameAgg) {
        SenderNameAgg = senderNameAgg;
    }

    public int getmAggregateNum() {
        return mAggregateNum;
    }

    public void setmAggregateNum(int mAggregateNum) {
        this.mAggregateNum = mAggregateNum;
    }


    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than the class comparison Game and Feed use, so an instance of a
        // subclass can equal a base instance with the same field values.
        if (!(o instanceof GCMNotificationItem)) return false;

        GCMNotificationItem that = (GCMNotificationItem) o;

        if (type != that.type) return false;
        if (time != that.time) return false;
        if (isAggregate != that.isAggregate) return false;
        if (mAggregateNum != that.mAggregateNum) return false;
        if (postId != null ? !postId.equals(that.postId) : that.postId != null) return false;
        if (commentId != null ? !commentId.equals(that.commentId) : that.commentId != null)
            return false;
        if (CommentText != null ? !CommentText.equals(that.CommentText) : that.CommentText != null)
            return false;
        if (CommentTitle != null ? !CommentTitle.equals(that.CommentTitle)
                : that.CommentTitle != null)
            return false;
        if (SenderName != null ? !SenderName.equals(that.SenderName) : that.SenderName != null)
            return false;
        // List equality depends on order, so the same notifications aggregated in a different
        // order make two items unequal.
        if (CommentTextAgg != null ? !CommentTextAgg.equals(that.CommentTextAgg)
                : that.CommentTextAgg != null)
            return false;
        if (CommentTitleAgg != null ? !CommentTitleAgg.equals(that.CommentTitleAgg)
                : that.CommentTitleAgg != null)
            return false;
        return !(SenderNameAgg != null ? !SenderNameAgg.equals(that.SenderNameAgg)
                : that.SenderNameAgg != null);

    }

    @Override
    public int hashCode() {
        int result = postId != null ? postId.hashCode() : 0;
        result = 31 * result + (commentId != null ? commentId.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (CommentText != null ? CommentText.hashCode() : 0);
        result = 31 * result + (CommentTitle != null ? CommentTitle.hashCode() : 0);
        result = 31 * result + (SenderName != null ? SenderName.hashCode() : 0);
        result = 31 * result + (CommentTextAgg != null ? CommentTextAgg.hashCode() : 0);
        result = 31 * result + (CommentTitleAgg != null ? CommentTitleAgg.hashCode() : 0);
        result = 31 * result + (SenderNameAgg != null ? SenderNameAgg.hashCode() : 0);
        // Folds the long time into an int by XOR of its high and low 32 bits, as Long.hashCode
        // does.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (isAggregate ? 1 : 0);
        result = 31 * result + mAggregateNum;
        return result;
    }

    @Override
    public String toString() {
        return "GCMNotificationItem{" + "postId='" + postId + '\'' + ", commentId='" + commentId
                + '\'' + ", type=" + type + ", CommentText='" + CommentText + '\''
                + ", CommentTitle='" + CommentTitle + '\'' + ", SenderName='" + SenderName + '\''
                + ", CommentTextAgg=" + CommentTextAgg + ", CommentTitleAgg=" + CommentTitleAgg
                + ", SenderNameAgg=" + SenderNameAgg + ", timeDistance=" + time + ", isAggregate="
                + isAggregate + ", mAggregateNum=" + mAggregateNum + '}';
    }
}
