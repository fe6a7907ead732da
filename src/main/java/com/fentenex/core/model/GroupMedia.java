/*
 * One media reference posted in a group: the group id, media id, an integer media type and a
 * timestamp string, mapped from JSON. equals and hashCode use all four fields, null-tolerantly.
 * Unlike GroupItem, the same media id with a different timestamp is therefore a different value.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupMedia implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 6543607358548418991L;

	@SerializedName("group_id")
	private String groupId;
	@SerializedName("media_id")
	private String mediaId;
	@SerializedName("media_type")
	private int mediaType;
	@SerializedName("timestamp")
	private String timeStamp;

	public GroupMedia() {

	}

	public GroupMedia(String groupId, String mediaId, int mediaType,
			String timeStamp) {
		this.groupId = groupId;
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.timeStamp = timeStamp;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		GroupMedia that = (GroupMedia) o;

		// The int field is checked first because it is the cheapest comparison. The string fields
		// then compare null only to null.
		if (mediaType != that.mediaType)
			return false;
		if (groupId != null ? !groupId.equals(that.groupId)
				: that.groupId != null)
			return false;
		if (mediaId != null ? !mediaId.equals(that.mediaId)
				: that.mediaId != null)
			return false;
		return timeStamp != null ? timeStamp.equals(that.timeStamp)
				: that.timeStamp == null;

	}

	@Override
	public int hashCode() {
		// Each string field adds 0 when null. Example: all strings null and mediaType 2 gives 0,
		// then 0, then 2, then 31 * 2 + 0 = 62.
		int result = groupId != null ? groupId.hashCode() : 0;
		result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
		result = 31 * result + mediaType;
		result = 31 * result + (timeStamp != null ? timeStamp.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "GroupMedia{" + "groupId='" + groupId + '\'' + ", mediaId='"
				+ mediaId + '\'' + ", mediaType=" + mediaType + ", timeStamp='"
				+ timeStamp + '\'' + '}';
	}

}
