/*
 * Carries the comments, shares and likes related to one item, plus a flag read from
 * is_top_following, all filled by Gson or the full constructor. equals and hashCode combine that
 * flag with an element-wise comparison of the three lists.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RelatedData implements Serializable {

    private static final long serialVersionUID = -5607356968679065952L;

    /**
     * Each list stays null when its key is absent from the JSON; a null list and an empty list
     * never count as equal.
     */
    @SerializedName("related_comments")
    private List<Comment> relatedComments;

    @SerializedName("related_shares")
    private List<FeedItem> relatedShares;

    @SerializedName("related_likes")
    private List<Like> relatedLikes;

    /**
     * Read from is_top_following, the same key that ProfileItem maps to isTopFollowing.
     */
    @SerializedName("is_top_following")
    private boolean isTopFollower;

    public RelatedData() {
    }

    /**
     * Stores the three lists by reference, so later changes the caller makes to them show through
     * the getters.
     */
    public RelatedData(List<Comment> relatedComments, List<FeedItem> relatedShares,
                       List<Like> relatedLikes, boolean isTopFollower) {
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

    public List<Like> getRelatedLikes() {
        return relatedLikes;
    }

    public void setRelatedLikes(List<Like> relatedLikes) {
        this.relatedLikes = relatedLikes;
    }

    public boolean isTopFollower() {
        return isTopFollower;
    }

    public void setTopFollower(boolean isTopFollowing) {
        this.isTopFollower = isTopFollowing;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RelatedData)) {
            return false;
        }
        RelatedData relatedLists = (RelatedData) object;
        if (this.isTopFollower != relatedLists.isTopFollower) {
            return false;
        }
        if (relatedComments != null ? !relatedComments.equals(relatedLists.relatedComments)
                : relatedLists.relatedComments != null) {
            return false;
        }
        if (relatedShares != null ? !relatedShares.equals(relatedLists.relatedShares)
                : relatedLists.relatedShares != null) {
            return false;
        }
        return relatedLikes != null ? relatedLikes.equals(relatedLists.relatedLikes)
                : relatedLists.relatedLikes == null;
    }

    @Override
    public int hashCode() {
        int result;
        result = (isTopFollower ? 1 : 0);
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
