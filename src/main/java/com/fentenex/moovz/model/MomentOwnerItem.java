/*
 * Holds the owner of a moment as Gson parses it from JSON: a title, a nick name, a public user id,
 * a picture id and a follow flag taken from the is_favorite key. It is a plain value object, and
 * its equals, hashCode and toString cover all five fields.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

public class MomentOwnerItem {
	@SerializedName("title")
	private String title;
	/**
	 * The Java names differ from the JSON keys: nick_name fills name and is_favorite fills
	 * isFollowing.
	 */
	@SerializedName("nick_name")
	private String name;
	@SerializedName("public_user_id")
	private String ownerId;
	@SerializedName("picture_id")
	private String ownerPictureId;
	@SerializedName("is_favorite")
	private boolean isFollowing;

	/**
	 * Leaves the strings null and isFollowing false until Gson or the setters fill them.
	 */
	public MomentOwnerItem() {
		
	}

	public MomentOwnerItem(String title, String name, String ownerId, String ownerPictureId, boolean isFollowing) {
		this.title = title;
		this.name = name;
		this.ownerId = ownerId;
		this.ownerPictureId = ownerPictureId;
		this.isFollowing = isFollowing;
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
		// The boolean contributes 1231 or 1237, the same values Boolean.hashCode uses; each of the
		// four strings adds 0 when null, which matches the null-tolerant checks in equals.
		result = prime * result + (isFollowing ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((ownerId == null) ? 0 : ownerId.hashCode());
		result = prime * result + ((ownerPictureId == null) ? 0 : ownerPictureId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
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
		MomentOwnerItem other = (MomentOwnerItem) obj;
		// All five fields must match, and a null string equals only another null.
		if (isFollowing != other.isFollowing)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (ownerId == null) {
			if (other.ownerId != null)
				return false;
		} else if (!ownerId.equals(other.ownerId))
			return false;
		if (ownerPictureId == null) {
			if (other.ownerPictureId != null)
				return false;
		} else if (!ownerPictureId.equals(other.ownerPictureId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MomentOwnerItem [title=" + title + ", name=" + name + ", ownerId=" + ownerId
				+ ", ownerPictureId=" + ownerPictureId + ", isFollowing=" + isFollowing + "]";
	}

}
