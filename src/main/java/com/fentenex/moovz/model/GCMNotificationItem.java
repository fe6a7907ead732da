/*
 * Holds one push notification about a comment on a post and can fold later notifications into
 * itself, so one item can stand for several. The seven-argument constructor starts the item with
 * empty aggregate lists and a count of 1. Each aggregate() call then adds another item's text,
 * title and sender to those lists, takes over its comment id, raises the count and marks the item
 * as aggregate. equals and hashCode cover every field, including the lists and the count, so an
 * item's equality and hash change every time it aggregates.
 */
package com.fentenex.moovz.model;

import java.util.ArrayList;
import java.util.List;

public class GCMNotificationItem
{
    private String  postId;
    private String  commentId;
    private int     type;
    private String  CommentText;
    private String  CommentTitle;
    private String  SenderName;
    private List<String> CommentTextAgg;
    private List<String> CommentTitleAgg;
    private List<String> SenderNameAgg;
    private long    time;
    private boolean isAggregate;
    /**
     * Number of notifications this item stands for, counting itself, so it is always one more than
     * the aggregate list sizes while only aggregate() changes both: after two aggregate calls each
     * list holds 2 entries and this is 3.
     */
    private int mAggregateNum = 1;

    /**
     * Leaves the three aggregate lists null, so they must be set through their setters before
     * aggregate() is called, since aggregate() adds to them.
     */
    public GCMNotificationItem()
    {

    }

    public GCMNotificationItem(String postId, String commentId, int type, String commentText, String commentTitle,
                               String senderName, long time)
    {
        this.postId = postId;
        this.commentId = commentId;
        this.type = type;
        CommentText = commentText;
        CommentTitle = commentTitle;
        SenderName = senderName;
        CommentTextAgg = new ArrayList<>();
        CommentTitleAgg = new ArrayList<>();
        SenderNameAgg = new ArrayList<>();
        this.time = time;
        isAggregate = false;
        mAggregateNum = 1;
    }

    /**
     * Only the other item's primary text, title and sender are appended; its own aggregate lists
     * are not merged. commentId is replaced so the item points at the newest merged comment, while
     * postId, type, time and the primary fields keep the first notification's values. Example: an
     * item for comment A merged with B and then C ends with commentId C, lists [B, C] and a count
     * of 3.
     */
    public void aggregate(GCMNotificationItem aggItem){
        CommentTextAgg.add(aggItem.getCommentText());
        CommentTitleAgg.add(aggItem.getCommentTitle());
        SenderNameAgg.add(aggItem.getSenderName());
        commentId = aggItem.getCommentId();
        mAggregateNum++;
        isAggregate = true;
    }

    public boolean isAggregate()
    {
        return isAggregate;
    }

    public void setAggregate(boolean aggregate)
    {
        isAggregate = aggregate;
    }

    public String getPostId()
    {
        // Unlike the other getters, this one turns a null post id into an empty string, so callers
        // never get null here.
        return postId == null ? "" : postId;
    }

    public void setPostId(String postId)
    {
        this.postId = postId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getCommentText()
    {
        return CommentText;
    }

    public void setCommentText(String commentText)
    {
        CommentText = commentText;
    }

    public String getCommentTitle()
    {
        return CommentTitle;
    }

    public void setCommentTitle(String commentTitle)
    {
        CommentTitle = commentTitle;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getSenderName()
    {
        return SenderName;
    }

    public void setSenderName(String senderName)
    {
        SenderName = senderName;
    }


    public List<String> getCommentTextAgg()
    {
        return CommentTextAgg;
    }

    public void setCommentTextAgg(List<String> commentTextAgg)
    {
        CommentTextAgg = commentTextAgg;
    }

    public List<String> getCommentTitleAgg()
    {
        return CommentTitleAgg;
    }

    public void setCommentTitleAgg(List<String> commentTitleAgg)
    {
        CommentTitleAgg = commentTitleAgg;
    }

    public List<String> getSenderNameAgg()
    {
        return SenderNameAgg;
    }

    public void setSenderNameAgg(List<String> senderNameAgg)
    {
        SenderNameAgg = senderNameAgg;
    }

    public int getmAggregateNum()
    {
        return mAggregateNum;
    }

    /**
     * Setting the count directly does not touch the aggregate lists, so the two can stop matching.
     */
    public void setmAggregateNum(int mAggregateNum)
    {
        this.mAggregateNum = mAggregateNum;
    }

    public String getCommentId()
    {
        return commentId;
    }

    public void setCommentId(String commentId)
    {
        this.commentId = commentId;
    }

    /**
     * Uses instanceof rather than an exact class check, so an instance of a subclass can compare
     * equal to a plain item.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (!(o instanceof GCMNotificationItem)) { return false; }

        GCMNotificationItem that = (GCMNotificationItem) o;

        if (type != that.type) { return false; }
        if (time != that.time) { return false; }
        if (isAggregate != that.isAggregate) { return false; }
        if (mAggregateNum != that.mAggregateNum) { return false; }
        if (postId != null ? !postId.equals(that.postId) : that.postId != null) { return false; }
        if (commentId != null ? !commentId.equals(that.commentId) : that.commentId != null)
        { return false; }
        if (CommentText != null ? !CommentText.equals(that.CommentText) : that.CommentText != null)
        { return false; }
        if (CommentTitle != null ? !CommentTitle.equals(that.CommentTitle) : that.CommentTitle != null)
        { return false; }
        if (SenderName != null ? !SenderName.equals(that.SenderName) : that.SenderName != null)
        { return false; }
        if (CommentTextAgg != null ? !CommentTextAgg.equals(that.CommentTextAgg) : that.CommentTextAgg != null)
        { return false; }
        if (CommentTitleAgg != null ? !CommentTitleAgg.equals(that.CommentTitleAgg) : that.CommentTitleAgg != null)
        { return false; }
        return SenderNameAgg != null ? SenderNameAgg.equals(that.SenderNameAgg) :
            that.SenderNameAgg == null;

    }

    @Override
    public int hashCode()
    {
        int result = postId != null ? postId.hashCode() : 0;
        result = 31 * result + (commentId != null ? commentId.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (CommentText != null ? CommentText.hashCode() : 0);
        result = 31 * result + (CommentTitle != null ? CommentTitle.hashCode() : 0);
        result = 31 * result + (SenderName != null ? SenderName.hashCode() : 0);
        result = 31 * result + (CommentTextAgg != null ? CommentTextAgg.hashCode() : 0);
        result = 31 * result + (CommentTitleAgg != null ? CommentTitleAgg.hashCode() : 0);
        result = 31 * result + (SenderNameAgg != null ? SenderNameAgg.hashCode() : 0);
        // Folds the 64-bit time into an int by XOR-ing its high and low halves, the same mixing
        // Long.hashCode uses.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (isAggregate ? 1 : 0);
        result = 31 * result + mAggregateNum;
        return result;
    }

    @Override
    public String toString()
    {
        return "GCMNotificationItem{" +
            "postId='" + postId + '\'' +
            ", commentId='" + commentId + '\'' +
            ", type=" + type +
            ", CommentText='" + CommentText + '\'' +
            ", CommentTitle='" + CommentTitle + '\'' +
            ", SenderName='" + SenderName + '\'' +
            ", CommentTextAgg=" + CommentTextAgg +
            ", CommentTitleAgg=" + CommentTitleAgg +
            ", SenderNameAgg=" + SenderNameAgg +
            ", timeDistance=" + time +
            ", isAggregate=" + isAggregate +
            ", mAggregateNum=" + mAggregateNum +
            '}';
    }
}
