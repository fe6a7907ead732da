/*
 * Data for a chat group as parsed by Gson: ids, admin, counters, image, name, description,
 * last-message details, creation date, member ids and user links. Identity rests on groupId alone.
 * equals and hashCode ignore every other field, so two instances with the same id but different
 * counters are equal and occupy one slot in a set or map. Natural ordering sorts by
 * lastMessageTime, newest string first.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

public class GroupItem implements Serializable, Comparable<GroupItem> {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 9159467205023991419L;
	
	@SerializedName("group_id")
	private String groupId;
	@SerializedName("user_id")
	private String userId;
	/**
	 * The administrator key carries only the admin's id; the full profile arrives separately under
	 * group_admin.
	 */
	@SerializedName("administrator")
	private String groupAdminId;
	@SerializedName("unread_messages_counter")
	private int unreadMessageNum;
	@SerializedName("members_counter")
	private int membersNum;
	@SerializedName("image")
	private String imageUrl;
	@SerializedName("name")
	private String groupName;
	@SerializedName("description")
	private String groupDescription;
	@SerializedName("last_message_time")
	private String lastMessageTime;
	@SerializedName("last_message")
	private String lastMessage;
	@SerializedName("date_created")
	private String created;
	
	private boolean isTranslated;
	private String TranslatedMessage;
	@SerializedName("last_message_user_id")
	private String lastMessageId;
	@SerializedName("group_admin")
	private ProfileItem groupAdmin;
	/**
	 * A HashSet, so each member id is held once. It is null unless parsed, set or passed to the
	 * long constructor, and addUserId and removeUserId need it non-null.
	 */
	@SerializedName("users")
	private HashSet<String> groupUserIdList;
	
	/**
	 * There is no JSON key for this field; it stays 0 until setJoinState is called.
	 */
	private int joinState;
	
	private List<UserLink> userLinks;
	
	public GroupItem() {
	}

	/**
	 * An id alone is enough for equals and hashCode, so this instance can serve as a lookup key
	 * for a full GroupItem.
	 */
	public GroupItem(String groupId) {
		this.groupId = groupId;
	}

	public GroupItem(LinkedTreeMap map) {
		if (map != null && !map.isEmpty()) {
		}
	}

	/**
	 * created, groupAdmin and joinState are not parameters and keep their defaults.
	 */
	public GroupItem(String groupId, String userId, String groupAdminId,
			int unreadMessageNum, int membersNum, String imageUrl,
			String groupName, String groupDescription, String lastMessageTime,
			String lastMessage, boolean isTranslated,
			String TranslatedMessage, String lastMessageId, HashSet<String> groupUserIdList, List<UserLink> userLinks) {
		this.groupId = groupId;
		this.userId = userId;
		this.groupAdminId = groupAdminId;
		this.unreadMessageNum = unreadMessageNum;
		// Stored independently of groupUserIdList; nothing in this class keeps the count and the
		// set in step.
		this.membersNum = membersNum;
		this.imageUrl = imageUrl;
		this.groupName = groupName;
		this.groupDescription = groupDescription;
		this.lastMessageTime = lastMessageTime;
		this.lastMessage = lastMessage;
		this.isTranslated = isTranslated;
		this.TranslatedMessage = TranslatedMessage;
		this.lastMessageId = lastMessageId;
		this.groupUserIdList = groupUserIdList;
		this.userLinks = userLinks;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGroupAdminId() {
		return groupAdminId;
	}

	public void setGroupAdminId(String groupAdminId) {
		this.groupAdminId = groupAdminId;
	}

	public int getUnreadMessageNum() {
		return unreadMessageNum;
	}

	public void setUnreadMessageNum(int unreadMessageNum) {
		this.unreadMessageNum = unreadMessageNum;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	public String getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(String lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public boolean isTranslated() {
		return isTranslated;
	}

	public void setTranslated(boolean isTranslated) {
		this.isTranslated = isTranslated;
	}

	public String getTranslatedMessage() {
		return TranslatedMessage;
	}

	public void setTranslatedMessage(String translatedMessage) {
		TranslatedMessage = translatedMessage;
	}

	public String getLastMessageId() {
		return lastMessageId;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public HashSet<String> getGroupUserIdList() {
		return groupUserIdList;
	}

	public void setGroupUserIdList(HashSet<String> groupUserIdList) {
		this.groupUserIdList = groupUserIdList;
	}
	
	/**
	 * The set ignores an id that is already present, and removeUserId ignores one that is absent.
	 */
	public void addUserId(String id) {
		groupUserIdList.add(id);
	}
	
	public void removeUserId(String id) {
		groupUserIdList.remove(id);
	}

	public List<UserLink> getUserLinks() {
		return userLinks;
	}

	public void setUserLinks(List<UserLink> userLinks) {
		this.userLinks = userLinks;
	}

	public int getMembersNum() {
		return membersNum;
	}

	public void setMembersNum(int membersNum) {
		this.membersNum = membersNum;
	}
	
	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public int getJoinState() {
		return joinState;
	}

	public void setJoinState(int joinState) {
		this.joinState = joinState;
	}

	public ProfileItem getGroupAdmin() {
		return groupAdmin;
	}

	public void setGroupAdmin(ProfileItem groupAdmin) {
		this.groupAdmin = groupAdmin;
	}

	@Override
	public int hashCode() {
		// Hashes groupId only, matching equals. With a null groupId the result is 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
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
		GroupItem other = (GroupItem) obj;
		if (groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!groupId.equals(other.groupId))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(GroupItem another) {
		// The arguments are reversed to give descending order, compared as strings. Example: with
		// this at "09" and the other at "10", "10".compareTo("09") > 0, so the "10" item sorts
		// first. A null time on either side gives 0.
		if (getLastMessageTime() != null && (another.getLastMessageTime()) != null) {
			return another.getLastMessageTime().compareTo(getLastMessageTime());
		}
		return 0;
	}

	@Override
	public String toString() {
		return "GroupItem{" + "groupId='" + groupId + '\'' + ", userId='"
				+ userId + '\'' + ", groupAdminId='" + groupAdminId + '\''
				+ ", unreadMessageNum=" + unreadMessageNum + ", membersNum="
				+ membersNum + ", imageUrl='" + imageUrl + '\''
				+ ", groupName='" + groupName + '\'' + ", groupDescription='"
				+ groupDescription + '\'' + ", lastMessageTime='"
				+ lastMessageTime + '\'' + ", lastMessage='" + lastMessage
				+ '\'' + ", created='" + created + '\'' + ", isTranslated="
				+ isTranslated + ", TranslatedMessage='" + TranslatedMessage
				+ '\'' + ", lastMessageId='" + lastMessageId + '\''
				+ ", joinState=" + joinState + ", groupAdmin=" + groupAdmin
				+ ", groupUserIdList=" + groupUserIdList + ", userLinks="
				+ userLinks + '}';
	}


}
