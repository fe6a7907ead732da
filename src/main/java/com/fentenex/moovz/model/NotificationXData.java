/*
 * Carries the optional extra fields of a notification as Gson deserializes them. Only
 * contentPicId, rel and postfix can also be set through a constructor and setters, and only those
 * three count in equals, hashCode and toString. The other nine fields have only getters.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

/**
 * Extra notification data mapped by Gson from "content_pic_id", "rel" and "postfix", and the
 * per-type details of a notification (group, announcement texts and media, story like counter).
 * Strings may be null.
 */
public class NotificationXData {
    @SerializedName("content_pic_id")
    private String contentPicId;
    @SerializedName("rel")
    private String rel;
    @SerializedName("postfix")
    private String postfix;
    @SerializedName("parent_owner")
    private String parentOwner;
    /**
     * feedItemType and counter stay 0 when their keys are absent, because Gson leaves unmatched
     * fields at the values the no-argument constructor gave them.
     */
    @SerializedName("feed_item_type")
    private int feedItemType;
    @SerializedName("sub_text")
    private String subText;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("video_url")
    private String videoUrl;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("group_image")
    private String groupImage;
    @SerializedName("counter")
    private int counter;

    /**
     * Lets Gson create an instance and then assign fields by key; every field starts as null or 0.
     */
    public NotificationXData() {
        
    }

    /**
     * Sets only the three identity fields; the group, media, text, owner, type and counter fields
     * stay null or 0.
     */
    public NotificationXData(String contentPicId, String rel, String postfix) {
        this.contentPicId = contentPicId;
        this.rel = rel;
        this.postfix = postfix;
    }

    public String getContentPicId() {
        return contentPicId;
    }

    public void setContentPicId(String contentPicId) {
        this.contentPicId = contentPicId;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }


    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    /**
     * The getters from here on have no matching setters in this class, so their values come from
     * deserialization.
     */
    public String getParentOwner() {
        return parentOwner;
    }

    public int getFeedItemType() {
        return feedItemType;
    }

    public String getSubText() {
        return subText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Hashes only contentPicId, postfix and rel, the same three fields that equals compares, so
     * equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contentPicId == null) ? 0 : contentPicId.hashCode());
        result = prime * result + ((postfix == null) ? 0 : postfix.hashCode());
        result = prime * result + ((rel == null) ? 0 : rel.hashCode());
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
        NotificationXData other = (NotificationXData) obj;
        if (contentPicId == null) {
            if (other.contentPicId != null)
                return false;
        } else if (!contentPicId.equals(other.contentPicId))
            return false;
        if (postfix == null) {
            if (other.postfix != null)
                return false;
        } else if (!postfix.equals(other.postfix))
            return false;
        if (rel == null) {
            if (other.rel != null)
                return false;
        } else if (!rel.equals(other.rel))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints only the three identity fields, so the other nine never show in log output.
        return "NotificationXData [contentPicId=" + contentPicId + ", rel=" + rel + ", postfix=" + postfix + "]";
    }
}
