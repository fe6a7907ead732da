/*
 * Bundles a group, its conversation and the last message under the JSON keys group, conversation
 * and last_message. Ordering delegates to the last message's compareTo. equals and hashCode cover
 * all three parts, each compared null-tolerantly.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupConversationItem implements Serializable, Comparable<GroupConversationItem> {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -870877785653276808L;
	@SerializedName("group")
	private GroupItem groupItem;
	@SerializedName("conversation")
	private ConversationItem conversationItem;
	@SerializedName("last_message")
	private ConversationMessage lastMessage;
	
	public GroupConversationItem() {
	}
	
	public GroupConversationItem(GroupItem groupItem,
			ConversationItem conversationItem, ConversationMessage lastMessage) {
		this.groupItem = groupItem;
		this.conversationItem = conversationItem;
		this.lastMessage = lastMessage;
	}

	public GroupItem getGroupItem() {
		return groupItem;
	}

	public void setGroupItem(GroupItem groupItem) {
		this.groupItem = groupItem;
	}

	public ConversationItem getConversationItem() {
		return conversationItem;
	}

	public void setConversationItem(ConversationItem conversationItem) {
		this.conversationItem = conversationItem;
	}

	public ConversationMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(ConversationMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		GroupConversationItem that = (GroupConversationItem) o;
		// A null part matches only a null part on the other side; otherwise the parts' own equals
		// decides.
		if (groupItem != null ? !groupItem.equals(that.groupItem)
				: that.groupItem != null)
			return false;
		if (conversationItem != null ? !conversationItem
				.equals(that.conversationItem) : that.conversationItem != null)
			return false;
		return lastMessage != null ? lastMessage.equals(that.lastMessage)
				: that.lastMessage == null;
	}

	@Override
	public int hashCode() {
		int result = groupItem != null ? groupItem.hashCode() : 0;
		result = 31 * result
				+ (conversationItem != null ? conversationItem.hashCode() : 0);
		result = 31 * result + (lastMessage != null ? lastMessage.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "GroupConversationItem{" + "groupItem=" + groupItem
				+ ", conversationItem=" + conversationItem + ", lastMessage="
				+ lastMessage + '}';
	}
	
	@Override
	public int compareTo(GroupConversationItem another) {
		// If either last message is null, the two items count as equal (0), so a stable sort
		// leaves them in their existing relative order.
		if (getLastMessage() != null && (another.getLastMessage()) != null) {
			return getLastMessage().compareTo(another.getLastMessage());
		}
		return 0;
	}

}
