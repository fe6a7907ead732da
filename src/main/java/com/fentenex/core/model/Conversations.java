package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This model can store a list of message and group conversations fetched from the backend.
 *
 * @see Serializable
 */
public class Conversations implements Serializable {
    private static final long serialVersionUID = 5554568334889905606L;
    /**
     * Group id of the placeholder item that addDummyConversationObject inserts into
     * groupConversations. The private helper matches on this id before it removes an older
     * placeholder.
     */
    public final static String GROUP_SUGGESTIONS_GROUP_ID = "group_suggestions";

    /**
     * Gson fills these fields from the backend keys. The page field has no annotation, so Gson
     * maps it by its field name.
     */
    @SerializedName("previews")
    private List<ConversationItem> conversations;

    @SerializedName("message_request_count")
    private int messageRequestNum;

    @SerializedName("group_conversations")
    private List<GroupConversationItem> groupConversations;

    @SerializedName("group_invitations_counter")
    private int groupInvitationRequestNum;

    @SerializedName("group_join_requests_counter")
    private int groupJoinRequestNum;

    @SerializedName("unread_conversations_counter")
    private int unreadConversations;

    @SerializedName("unread_group_conversations_counter")
    private int unreadGroupConversations;

    private int page;

    /**
     * Group suggestion conversation item place holder in the list.
     */
    @SerializedName("group_suggestions_index")
    private int groupSuggestionPosition = -1;


    /**
     * Constructor of conversations.
     */
    public Conversations() {
    }

    /**
     * Constructor for Conversations model
     *
     * @param conversations a list of conversations
     * @param messageRequestNum number of message requests
     * @param unreadConversations number of unread message conversations
     * @param groupJoinRequestNum number of group join requests
     * @param groupInvitationRequestNum number of group invitation requests
     * @param page page number of fetched conversations
     * @param groupSuggestionPosition the suggestion item position
     * @param groupConversations list of group conversations
     * @param unreadGroupConversations number of unread group conversations
     */
    public Conversations(List<ConversationItem> conversations, final int messageRequestNum,
                         List<GroupConversationItem> groupConversations,
                         final int groupInvitationRequestNum, final int groupJoinRequestNum,
                         final int unreadConversations, final int unreadGroupConversations,
                         int groupSuggestionPosition, int page) {
        this.conversations = conversations;
        this.messageRequestNum = messageRequestNum;
        this.groupConversations = groupConversations;
        this.groupInvitationRequestNum = groupInvitationRequestNum;
        this.groupJoinRequestNum = groupJoinRequestNum;
        this.unreadConversations = unreadConversations;
        this.unreadGroupConversations = unreadGroupConversations;
        this.groupSuggestionPosition = groupSuggestionPosition;
        this.page = page;
    }

    /**
     * Constructor for Conversations model
     *
     * @param conversations a list of conversations
     */
    public Conversations(List<ConversationItem> conversations) {
        this.conversations = conversations;
    }

    /**
     * Getter for a list of conversations.
     *
     * @return conversations
     */
    public List<ConversationItem> getConversations() {
        return conversations;
    }

    /**
     * Setter for a list of conversations.
     *
     * @param conversations a list of conversations
     */
    public void setConversations(final List<ConversationItem> conversations) {
        this.conversations = conversations;
    }

    /**
     * Adds a list of conversations to the existing conversations list and avoids duplicates.
     *
     * @param conversations a list of conversations
     * @return number of items added
     */
    public int addConversation(final Conversations conversations) {
        // The size before the merge is kept so that the return value is the net growth. For
        // example, 3 existing items and 2 incoming items with one duplicate give 4 - 3 = 1.
        int result = 0;
        if (this.conversations != null) {
            result = this.conversations.size();
        }
        if (conversations != null) {
            // Incoming items go in first. The LinkedHashSet keeps the first of two equal items, so
            // an incoming item replaces the existing item it equals. The sort then reorders by
            // ConversationItem's natural order, so insertion order only decides which duplicate
            // survives.
            Set<ConversationItem> conversationSet = new LinkedHashSet<>();
            if (conversations.getConversations() != null) {
                conversationSet.addAll(conversations.getConversations());
            }
            if (this.conversations != null) {
                conversationSet.addAll(this.conversations);
            }
            this.conversations = new ArrayList<>(conversationSet);
            Collections.sort(this.conversations);
        }
        return this.conversations.size() - result;
    }

    /**
     * Removes a conversation item from the list based on the conversation id.
     *
     * @param conversationId conversation id
     */
    public void removeConversation(final String conversationId) {
        // conversationId must not be null, because equals is called on it. Only the first item
        // with a matching id is removed.
        if (conversations == null || conversations.size() <= 0) {
            return;
        }

        for (int i = 0; i < conversations.size(); i++) {
            if (conversationId.equals(conversations.get(i).getId())) {
                conversations.remove(i);
                return;
            }
        }
    }

    /**
     * Removes a conversation item from the list.
     *
     * @param conversationItem a conversation item
     */
    public void removeConversation(final ConversationItem conversationItem) {
        if (conversationItem == null || conversations == null || conversations.size() <= 0) {
            return;
        }

        // This removes the first item equal to conversationItem by ConversationItem.equals, if
        // there is one.
        conversations.remove(conversationItem);
    }

    /**
     * Getter for a number of message requests.
     *
     * @return number of message requests
     */
    public int getMessageRequestNum() {
        return messageRequestNum;
    }

    /**
     * Setter for a number of message requests.
     *
     * @param messageRequestNum number of message requests
     */
    public void setMessageRequestNum(final int messageRequestNum) {
        this.messageRequestNum = messageRequestNum;
    }

    /**
     * Getter for group conversation list.
     *
     * @return group conversation list
     */
    public List<GroupConversationItem> getGroupConversations() {
        return groupConversations;
    }

    /**
     * Setter for group conversation list.
     *
     * @param groupConversationList a list of group conversations
     */
    public void setGroupConversations(final List<GroupConversationItem> groupConversationList) {
        this.groupConversations = groupConversationList;
    }

    /**
     * Adds a list of group conversations.
     *
     * @param groupConversationList a list of group conversations
     * @return number of items added
     */
    public int addGroupConversations(final List<GroupConversationItem> groupConversationList) {
        // Same merge as addConversation. An incoming item replaces an equal existing one, and the
        // result is sorted by GroupConversationItem's natural order. The return value is the size
        // after the merge minus the size before.
        int result = 0;
        if (this.groupConversations != null) {
            result = this.groupConversations.size();
        }

        if (groupConversationList != null) {
            Set<GroupConversationItem> groupConversationSet = new LinkedHashSet<>();
            groupConversationSet.addAll(groupConversationList);
            if (groupConversations != null) {
                groupConversationSet.addAll(groupConversations);
            }

            this.groupConversations = new ArrayList<>(groupConversationSet);
            Collections.sort(groupConversations);
        }

        return  groupConversations.size() - result;
    }

    /**
     * Adds a single group conversation item.
     *
     * @param groupConversationItem group conversation item
     * @return number of items added
     */
    public int addGroupConversationItem(final GroupConversationItem groupConversationItem) {
        int result = 0;
        if (this.groupConversations != null) {
            result = this.groupConversations.size();
        }

        if (groupConversationItem != null) {
            // The single item is added before the existing items, so it replaces an existing equal
            // item. The return value is 0 in that case and 1 when the item is new.
            Set<GroupConversationItem> groupConversationSet = new LinkedHashSet<>();
            groupConversationSet.add(groupConversationItem);
            if (groupConversations != null) {
                groupConversationSet.addAll(groupConversations);
            }

            this.groupConversations = new ArrayList<>(groupConversationSet);
            Collections.sort(groupConversations);
        }

        return  groupConversations.size() - result;
    }

    /**
     * Removes group conversation item from the list based on the group id.
     * @param groupId group id
     */
    public void removeGroupConversation(final String groupId) {
        // With two or fewer items the whole list is cleared, whether or not groupId matches any of
        // them.
        if (groupConversations == null || groupConversations.size() <= 0 || TextUtils.isEmpty(groupId)) {
            return;
        }

        if (groupConversations.size() > 2) {
            for (int i = 0; i < groupConversations.size(); i++) {
                if (groupId.equals(groupConversations.get(i).getGroupItem().getGroupId())) {
                    // Removing an item before the suggestion slot shifts the slot down by one. For
                    // example, position 3 with the item at index 1 removed gives position 2.
                    if (i < this.groupSuggestionPosition) {
                        this.groupSuggestionPosition--;
                    }
                    groupConversations.remove(i);
                    return;
                }
            }
        } else {
            groupConversations.clear();
        }
    }

    /**
     * Remove a group conversation item from the list.
     * @param groupConversationItem group conversation item
     */
    public void removeGroupConversation(final GroupConversationItem groupConversationItem) {
        if (groupConversationItem == null || groupConversations == null || groupConversations.size() <= 0) {
            return;
        }

        // Same rule as the id-based overload. Two or fewer items clear the list; otherwise the
        // suggestion position is decremented when the removed index is below it.
        if (groupConversations.size() > 2) {
            int index = groupConversations.indexOf(groupConversationItem);
            if (index >= 0 && index < this.groupSuggestionPosition) {
                this.groupSuggestionPosition--;
            }
            groupConversations.remove(groupConversationItem);
        } else {
            groupConversations.clear();
        }
    }

    /**
     * Getter for a number of group invitation requests.
     *
     * @return number of group invitation requests
     */
    public int getGroupInvitationRequestNum() {
        return groupInvitationRequestNum;
    }

    /**
     * Setter for a number of group invitation requests.
     *
     * @param groupInvitationRequestNum number of group invitation requests
     */
    public void setGroupInvitationRequestNum(int groupInvitationRequestNum) {
        this.groupInvitationRequestNum = groupInvitationRequestNum;
    }

    /**
     * Getter for a number of group join requests.
     *
     * @return number of group join requests
     */
    public int getGroupJoinRequestNum() {
        return groupJoinRequestNum;
    }

    /**
     * Setter for a number of group join requests.
     *
     * @param groupJoinRequestNum number of group join requests
     */
    public void setGroupJoinRequestNum(int groupJoinRequestNum) {
        this.groupJoinRequestNum = groupJoinRequestNum;
    }

    /**
     * Getter for a number of unread conversations.
     *
     * @return number of unread conversations
     */
    public int getUnreadConversations() {
        return unreadConversations;
    }

    /**
     * Setter for a number of unread conversations.
     *
     * @param unreadConversations number of unread conversations
     */
    public void setUnreadConversations(final int unreadConversations) {
        this.unreadConversations = unreadConversations;
    }

    /**
     * Getter for number of unread group conversations.
     * @return number of unread group conversations
     */
    public int getUnreadGroupConversations() {
        return unreadGroupConversations;
    }

    /**
     * Setter for number of unread group conversations.
     * @param unreadGroupConversations number of unread group conversations.
     */
    public void setUnreadGroupConversations(int unreadGroupConversations) {
        this.unreadGroupConversations = unreadGroupConversations;
    }

    /**
     * Getter for group suggestions conversation item position in the list.
     * @return group suggestions conversation item position
     */
    public int getGroupSuggestionPosition() {
        return groupSuggestionPosition;
    }

    /**
     * Setter for group suggestion conversation item position in the list.
     */
    public void setGroupSuggestionPosition(final int groupSuggestionPosition) {

        // A non-negative position is clamped to the list size when the list is non-empty; a value
        // equal to the size means the last slot. For example, size 4 and position 10 store 4. A
        // negative value is stored unchanged, and so is any value when the list is null or empty.
        int position = groupSuggestionPosition;
        if (position >= 0 && groupConversations != null && groupConversations.size() > 0) {
            position = Math.min(groupSuggestionPosition, groupConversations.size());
        }

        this.groupSuggestionPosition = position;
    }

    /**
     * Adds a dummy object to the list indicating the group suggestion item.
     */
    public void addDummyConversationObject() {
        // Nothing is inserted for a negative position or a null or empty list. A position past the
        // end appends the item. Each call inserts another placeholder.
        if (this.groupSuggestionPosition >= 0 && groupConversations != null && groupConversations.size() > 0) {
            groupConversations.add(Math.min(this.groupSuggestionPosition, groupConversations.size()),
                    new GroupConversationItem(new GroupItem(GROUP_SUGGESTIONS_GROUP_ID), null, null));
        }
    }

    /**
     * Removes a dummy object from the list indicating the group suggestion item.
     */
    public void removeDummyConversationObject() {
        // The item at the clamped position is removed without checking its id, so this must follow
        // a matching addDummyConversationObject. For example, size 5 and position 7 remove index
        // 4.
        if (this.groupSuggestionPosition >= 0 && groupConversations != null && groupConversations.size() > 0) {
            groupConversations.remove(Math.min(this.groupSuggestionPosition, groupConversations.size() - 1));
        }
    }

    /**
     * Adds a dummy object to the list indicating the group suggestion item.
     */
    private void addDummyConversationObject(final int position, int dummyObjectPosition) {
        // groupConversations must be non-null. The old placeholder is removed only if the item at
        // dummyObjectPosition carries the suggestion id. That removal happens before the insert,
        // so when dummyObjectPosition is below position, the items after it have shifted down by
        // one.
        if (dummyObjectPosition >= 0 && dummyObjectPosition < groupConversations.size() &&
                groupConversations.get(dummyObjectPosition).getGroupItem().getGroupId().equals(GROUP_SUGGESTIONS_GROUP_ID)) {
            groupConversations.remove(dummyObjectPosition);
        }

        if (groupConversations.size() > 0) {
            // The new placeholder takes the last message of the item at Math.min(position - 1, 0),
            // which is the first item for any position of 1 or more.
            groupConversations.add(position,
                    new GroupConversationItem(new GroupItem(GROUP_SUGGESTIONS_GROUP_ID), null,
                            groupConversations.get(Math.min(position - 1, 0)).getLastMessage()));
        }
    }

    /**
     * Getter for a page number of fetched conversations.
     *
     * @return page number of fetched conversations.
     */
    public int getPage() {
        return page;
    }

    /**
     * Setter for page number of fetched conversations.
     *
     * @param page page number
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Increase page number by one.
     */
    public void advancePage() {
        page ++;
    }

    /**
     * Only conversations and messageRequestNum are compared. Group lists, the other counters, page
     * and the suggestion position do not affect equality. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Conversations)) {
            return false;
        }

        Conversations compareObj = (Conversations) obj;
        if (messageRequestNum != compareObj.messageRequestNum) {
            return false;
        }

        return conversations != null ? conversations.equals(compareObj.conversations) : compareObj.conversations == null;
    }

    @Override
    public int hashCode() {
        int result = conversations != null ? conversations.hashCode() : 0;
        result = 31 * result + messageRequestNum;
        return result;
    }

    @Override
    public String toString() {
        // Unread counters and the suggestion position are not included.
        return "Conversations{" +
                "conversations=" + conversations +
                ", messageRequestNum=" + messageRequestNum +
                ", groupConversations=" + groupConversations +
                ", groupInvitationRequestNum=" + groupInvitationRequestNum +
                ", groupJoinRequestNum=" + groupJoinRequestNum +
                ", page=" + page +
                '}';
    }
}
