/*
 * Holds the comments, shares and likes attached to a post, plus a top-following flag, filled from
 * JSON keys through Gson's @SerializedName and compared by value. The no-argument constructor
 * leaves all three lists null, so readers must allow for null lists until Gson or a setter fills
 * them. equals and hashCode count two null lists as equal.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Bean class that represents the related data for a post.
 */

public class RelatedData implements Serializable {
    /**
     * A fixed serialization id lets serialized instances be read back after changes to the class,
     * as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = -5607356968679065952L;

    @SerializedName("related_comments")
    private List<Comment> relatedComments;

    @SerializedName("related_shares")
    private List<FeedItem> relatedShares;

    @SerializedName("related_likes")
    private List<ProfileItem> relatedLikes;

    /**
     * The JSON key says "is_top_following" while the field and accessors say top follower.
     * Renaming the field is harmless only while the annotation value stays the same.
     */
    @SerializedName("is_top_following")
    private boolean isTopFollower;

    public RelatedData() {

    }

    /**
     * The lists are stored by reference, not copied, so later changes the caller makes to them
     * show through this object.
     */
    public RelatedData(List<Comment> relatedComments, List<FeedItem> relatedShares, List<ProfileItem>
            relatedLikes, boolean isTopFollower) {
        this.relatedComments = relatedComments;
        this.relatedShares = relatedShares;
        this.relatedLikes = relatedLikes;
        this.isTopFollower = isTopFollower;
    }

    public List<Comment> getRelatedComments() {
        return relatedComments;
    }

    public void setRelatedComments(List<Comment> relatedComments) {
        this.relatedComments = relatedComments;
    }

    public List<FeedItem> getRelatedShares() {
        return relatedShares;
    }

    public void setRelatedShares(List<FeedItem> relatedShares) {
        this.relatedShares = relatedShares;
    }

    public List<ProfileItem> getRelatedLikes() {
        return relatedLikes;
    }

    public void setRelatedLikes(List<ProfileItem> relatedLikes) {
        this.relatedLikes = relatedLikes;
    }

    public boolean isTopFollower() {
        return isTopFollower;
    }

    public void setTopFollower(boolean topFollower) {
        isTopFollower = topFollower;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This check uses instanceof, so a subclass instance can equal a RelatedData. The other
        // model classes here use getClass() instead.
        if (!(o instanceof RelatedData)) return false;

        RelatedData that = (RelatedData) o;

        // The boolean is compared first, then each list with null-safe equality: both null counts
        // as equal, only one null does not.
        if (isTopFollower != that.isTopFollower) return false;
        if (relatedComments != null ? !relatedComments.equals(that.relatedComments) : that.relatedComments != null)
            return false;
        if (relatedShares != null ? !relatedShares.equals(that.relatedShares) : that.relatedShares != null)
            return false;
        return relatedLikes != null ? relatedLikes.equals(that.relatedLikes) : that.relatedLikes == null;

    }

    @Override
    public int hashCode() {
        // The flag seeds the hash as 1 or 0, then each list's hash is folded in with multiplier
        // 31, and a null list adds 0. This covers the same four fields that equals checks.
        int result = (isTopFollower ? 1 : 0);
        result = 31 * result + (relatedComments != null ? relatedComments.hashCode() : 0);
        result = 31 * result + (relatedShares != null ? relatedShares.hashCode() : 0);
        result = 31 * result + (relatedLikes != null ? relatedLikes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RelatedData{" +
                "isTopFollower=" + isTopFollower +
                ", relatedComments=" + relatedComments +
                ", relatedShares=" + relatedShares +
                ", relatedLikes=" + relatedLikes +
                '}';
    }
}
