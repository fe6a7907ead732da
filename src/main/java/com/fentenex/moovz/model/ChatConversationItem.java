/*
 * Wraps one row of a chat list: a type code from the TYPE_ constants, plus the group, the
 * conversation and its latest message, all mapped from JSON by Gson. Extra constructors turn a
 * search result or a group suggestion into a row with empty conversation and message objects.
 * Identity rests on the conversation alone, while ordering rests on the last message.
 */
package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatConversationItem implements Serializable, Comparable<ChatConversationItem> {

    private static final long serialVersionUID = -8572177848137784901L;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ONEONONE = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_GROUP_SUGGESTIONS = 3;

    @SerializedName("type")
    private int type;

    @SerializedName("group")
    private GroupItem groupItem;

    @SerializedName("conversation")
    private ConversationItem conversationItem;

    @SerializedName("last_message")
    private ConversationMessage lastMessage;


    public ChatConversationItem() {
    }

    public ChatConversationItem(int type, GroupItem groupItem,
                                ConversationItem conversationItem,
                                ConversationMessage lastMessage) {
        this.type = type;
        this.groupItem = groupItem;
        this.conversationItem = conversationItem;
        this.lastMessage = lastMessage;
    }

    /**
     * Copies id, name and image from the search result into a new group; type is left at 0, which
     * equals TYPE_HEADER.
     */
    public ChatConversationItem(SearchResult searchResult) {
        GroupItem gi = new GroupItem(searchResult.getId());
        gi.setGroupName(searchResult.getName());
        gi.setImageUrl(searchResult.getImageId());
        this.groupItem = gi;
        this.conversationItem = new ConversationItem();
        this.lastMessage = new ConversationMessage();
    }


    /**
     * A null suggestion gives an empty group instead of null, so this constructor never leaves
     * groupItem null.
     */
    public ChatConversationItem(GroupSuggestion groupSuggestion) {
        if (groupSuggestion == null) {
            this.groupItem = new GroupItem();
        } else {
            this.groupItem = groupSuggestion.getGroup();
        }
        this.conversationItem = new ConversationItem();
        this.lastMessage = new ConversationMessage();
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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


    /**
     * Only conversationItem is compared, so two rows for the same conversation are equal even if
     * their type, group or last message differ; instanceof lets subclasses match too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatConversationItem)) return false;

        ChatConversationItem that = (ChatConversationItem) o;

        if (conversationItem != null ? !conversationItem.equals(that.conversationItem)
                : that.conversationItem != null) return false;

        return true;
    }

    /**
     * Uses the same single field as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return conversationItem != null ? conversationItem.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GroupConversationItem{"
                + "groupItem=" + groupItem
                + ", conversationItem=" + conversationItem
                + ", lastMessage=" + lastMessage
                + '}';
    }

    /**
     * Delegates to ConversationMessage.compareTo on the last messages; when either side has no
     * last message the result is 0, so such rows are never ordered against others.
     */
    @Override
    public int compareTo(ChatConversationItem chatConversationItem) {
        int result = 0;
        if (getLastMessage() != null && chatConversationItem.getLastMessage() != null) {
            result = getLastMessage().compareTo(chatConversationItem.getLastMessage());
        }
        return result;
    }
}
