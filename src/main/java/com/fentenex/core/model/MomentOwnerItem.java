/*
 * Gson-mapped model of a moment owner: title, nick name, public user id, picture id and a
 * favourite flag. The JSON key "is_favorite" lands in isFollowing, which the accessors expose as
 * isFollowing and setFollowing. equals and hashCode compare all five fields with null-safe checks.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

public class MomentOwnerItem {

    @SerializedName("title")
    private String title;

    @SerializedName("nick_name")
    private String name;

    @SerializedName("public_user_id")
    private String ownerId;

    @SerializedName("picture_id")
    private String ownerPictureId;

    /**
     * The JSON name comes from the annotation, so renaming this field or its accessors does not
     * change the wire format.
     */
    @SerializedName("is_favorite")
    private boolean isFollowing;

    public MomentOwnerItem() {
    }

    /**
     * Arguments come in the order title, nick name, owner id, picture id, flag, and the final
     * isFavourite argument sets isFollowing.
     */
    public MomentOwnerItem(String title, String name, String ownerId, String ownerPictureId, boolean isFavourite) {
        this.title = title;
        this.name = name;
        this.ownerId = ownerId;
        this.ownerPictureId = ownerPictureId;
        this.isFollowing = isFavourite;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerPictureId() {
        return ownerPictureId;
    }

    public void setOwnerPictureId(String ownerPictureId) {
        this.ownerPictureId = ownerPictureId;
    }


    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (isFollowing ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((ownerId == null) ? 0 : ownerId.hashCode());
        result = prime * result + ((ownerPictureId == null) ? 0 : ownerPictureId.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    /**
     * isFollowing takes part in both equals and hashCode. Toggling it on an item already stored in
     * a hash-based collection changes the bucket that item belongs in.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MomentOwnerItem other = (MomentOwnerItem) obj;
        if (isFollowing != other.isFollowing)
            return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (ownerId == null) {
            if (other.ownerId != null) return false;
        } else if (!ownerId.equals(other.ownerId)) return false;
        if (ownerPictureId == null) {
            if (other.ownerPictureId != null) return false;
        } else if (!ownerPictureId.equals(other.ownerPictureId)) return false;
        if (title == null) {
            if (other.title != null) return false;
        } else if (!title.equals(other.title)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "MomentOwnerItem [title=" + title + ", name=" + name + ", ownerId=" + ownerId + ", ownerPictureId=" + ownerPictureId + ", isFollowing=" + isFollowing + "]";
    }
}
