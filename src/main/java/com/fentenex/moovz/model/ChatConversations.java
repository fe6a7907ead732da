package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Responsible for holding a list of {@link ChatConversationItem}s along with necessary information
 * such as counters such has "unreadConversations", "groupInvitationRequestNum", "groupJoinRequestNum", ect.
 */
public class ChatConversations implements Serializable {

    /**
     * Changing this makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5554568334889905606L;

    /**
     * Marks the placeholder group item. The private addDummyConversationObject identifies an
     * existing dummy by this id.
     */
    public static final String GROUP_SUGGESTIONS_GROUP_ID = "group_suggestions";//Dummy GroupId for group suggestions list

    @SerializedName("conversations")
    private List<ChatConversationItem> chatConversationList;
    @SerializedName("message_request_count")//Indicates number of new users who is asked to be messaged you
    private int messageRequestNum;
    @SerializedName("group_invitations_counter")//Indicates number of new group invitations received
    private int groupInvitationRequestNum;
    @SerializedName("group_join_requests_counter")//Indicates number of new request to join received
    private int groupJoinRequestNum;
    @SerializedName("unread_conversations_counter")//Indicates total number of unread conversations with users
    private int unreadConversations;
    @SerializedName("unread_group_conversations_counter")//Indicates total number of unread group conversations
    private int unreadGroupConversations;

    //Indicates a fixed position for displaying Group suggestion list
    @SerializedName("group_suggestions_index")
    private int groupSuggestionPosition = -1;//Disabled by default

	//Current page
	private int page;


    public ChatConversations(){}

    public ChatConversations(List<ChatConversationItem> chatConversationList) {
        this.chatConversationList = chatConversationList;
    }

    public ChatConversations(List<ChatConversationItem> chatConversationList, int messageRequestNum, int groupInvitationRequestNum, int groupJoinRequestNum, int unreadConversations, int unreadGroupConversations, int groupSuggestionPosition, int page) {
        this.chatConversationList = chatConversationList;
        this.messageRequestNum = messageRequestNum;
        this.groupInvitationRequestNum = groupInvitationRequestNum;
        this.groupJoinRequestNum = groupJoinRequestNum;
        this.unreadConversations = unreadConversations;
        this.unreadGroupConversations = unreadGroupConversations;
        this.groupSuggestionPosition = groupSuggestionPosition;
        this.page = page;
    }

    public List<ChatConversationItem> getChatConversationList() {
        return chatConversationList;
    }
    public void setChatConversationList(List<ChatConversationItem> chatConversationList) {
        this.chatConversationList = chatConversationList;
    }

    /** Add conversation items to main list and returns number of added items
     * @param pendingList list of new items to be added
     * @param prepend add pending list items to start of main list
     * */
    public int addChatConversations(List<ChatConversationItem> pendingList, boolean prepend){
        int mainListSize = (this.chatConversationList != null)? this.chatConversationList.size() : 0;
        if(pendingList != null) {
            // Dummy (type 3) and header (type 0) items are taken out before the merge so the set
            // does not carry them at stale positions. Only the dummy is put back below; the header
            // is not.
            removeDummyConversationObject();//Prevent unwanted duplicates

            //Add all items to final object
            LinkedHashSet<ChatConversationItem> mList = new LinkedHashSet<>();
            if (prepend) {
                mList.addAll(pendingList);
                if (this.chatConversationList != null) {
                    mList.addAll(this.chatConversationList);
                }
            } else {
                if (this.chatConversationList != null) {
                    mList.addAll(this.chatConversationList);
                }
                mList.addAll(pendingList);
            }
            // This replaces the list object, so a reference to the old list held elsewhere no
            // longer reflects this instance.
            this.chatConversationList = new ArrayList<>(mList);

            //Insert a dummy object for group suggestions
            if(groupSuggestionPosition >= 0 && this.chatConversationList.size() > 0){
                addDummyConversationObject();
            }
        }
        // The result is the net size change, not the count of pending items, because the size is
        // taken before the dummy and header items are removed. For example, 10 items including one
        // header and one dummy, plus 5 new unique items with suggestions enabled: 10 - 2 = 8, 8 +
        // 5 = 13, 13 + 1 dummy = 14, so it returns 4. A null pendingList changes nothing and
        // returns 0.
        return ((this.chatConversationList != null)? this.chatConversationList.size() : 0) - mainListSize;
    }

    /** Searches for and removes a specific conversation by its corresponding user ID
     * @param userId the id of the user to remove from the list
     * @return -1 if ID is not found, otherwise returns the position of the item
     * */
    public int removeConversation(String userId){
        if(chatConversationList != null && chatConversationList.size() > 0){
            for(int x = 0; x < chatConversationList.size(); x++){
                if(chatConversationList.get(x).getConversationItem() != null
                        && chatConversationList.get(x).getConversationItem().getId() != null
                        && userId.equals(chatConversationList.get(x).getConversationItem().getId())){
                    // Only the first match is removed; the returned index is its position before
                    // removal. userId must not be null once the list has a non-empty item with an
                    // id.
                    chatConversationList.remove(x);
                    return x;
                }
            }
        }
        return -1;
    }

    /** Removes the conversation object that matches the given object
     * @param conversationItem object that indicates conversation should be removed
     * */
	public void removeConversation(ConversationItem conversationItem){
		// A null item or a null id leaves the list untouched.
		if(conversationItem != null && conversationItem.getId() != null){
			if(chatConversationList != null && chatConversationList.size() > 0){

				// Walks backwards so that removing an item does not shift indices still to be
				// visited. Every matching item is removed, not just the first.
				for(int x = chatConversationList.size() - 1; x >= 0; x--){
					if(chatConversationList.get(x) != null && chatConversationList.get(x).getConversationItem() != null
							&& chatConversationList.get(x).getConversationItem().getId() != null
							&& chatConversationList.get(x).getConversationItem().getId().equals(conversationItem.getId())){
						chatConversationList.remove(x);
					}
				}
			}
		}
	}

    public int getMessageRequestNum() {
        return messageRequestNum;
    }

    public void setMessageRequestNum(int messageRequestNum) {
        this.messageRequestNum = messageRequestNum;
    }

    public int getGroupInvitationRequestNum() {
        return groupInvitationRequestNum;
    }

    public void setGroupInvitationRequestNum(int groupInvitationRequestNum) {
        this.groupInvitationRequestNum = groupInvitationRequestNum;
    }

    public int getGroupJoinRequestNum() {
        return groupJoinRequestNum;
    }

    public void setGroupJoinRequestNum(int groupJoinRequestNum) {
        this.groupJoinRequestNum = groupJoinRequestNum;
    }

    public int getUnreadConversations() {
        return unreadConversations;
    }

    public void setUnreadConversations(int unreadConversations) {
        this.unreadConversations = unreadConversations;
    }

    public int getUnreadGroupConversations() {
        return unreadGroupConversations;
    }

    public void setUnreadGroupConversations(int unreadGroupConversations) {
        this.unreadGroupConversations = unreadGroupConversations;
    }

    public int getGroupSuggestionPosition() {
        return groupSuggestionPosition;
    }

    /** Sets the position of the group suggestion list item in reference to the current main list.<br>
     * Indicates whether the group suggestion item is to be shown at all */
    public void setGroupSuggestionPosition(int groupSuggestionPosition) {
        // The value is clamped only when the list is non-empty. For example, 50 with 12 items
        // stores 12, the end of the list. A negative value is stored as-is and disables insertion.
        if(groupSuggestionPosition >= 0 && chatConversationList != null && chatConversationList.size() > 0){
            groupSuggestionPosition = Math.min(groupSuggestionPosition, chatConversationList.size());
        }
        this.groupSuggestionPosition = groupSuggestionPosition;
    }

    /** Adds a group suggestion object in place of ad at a specified location */
    private void addDummyConversationObject(int adPosition, int currentGroupSuggestionPosition){
        //Remove any previously existing group suggestion items
        if (currentGroupSuggestionPosition >= 0 && currentGroupSuggestionPosition < chatConversationList.size()) {
            // The old dummy is removed only if it sits exactly at currentGroupSuggestionPosition
            // and carries GROUP_SUGGESTIONS_GROUP_ID.
            if(chatConversationList.get(currentGroupSuggestionPosition).getGroupItem() != null
                    && chatConversationList.get(currentGroupSuggestionPosition).getGroupItem().getGroupId()
                    .equals(GROUP_SUGGESTIONS_GROUP_ID)){
                chatConversationList.remove(currentGroupSuggestionPosition);
            }
        }

        //Add dummy item (type 3)
        if(chatConversationList.size() > 0){
            // The new dummy copies lastMessage from the item just before adPosition, or from the
            // first item when adPosition is 0. adPosition must lie between 0 and the list size
            // after the removal above.
            ChatConversationItem item = new ChatConversationItem(3, new GroupItem(GROUP_SUGGESTIONS_GROUP_ID), null,
                    chatConversationList.get(Math.max(adPosition-1, 0)).getLastMessage());
            chatConversationList.add(adPosition, item);
        }
    }
    /** Adds a group suggestion object at a specified position decided by {@link #setGroupSuggestionPosition(int)}*/
    public void addDummyConversationObject(){
        if(groupSuggestionPosition >= 0 && chatConversationList != null && chatConversationList.size() > 0){
            //Adjust for additional header (type 0)
            int adjPos = groupSuggestionPosition;
			if(chatConversationList.get(0).getType() == 0){
				adjPos = groupSuggestionPosition + 1;
			}
            ChatConversationItem item = new ChatConversationItem(3, new GroupItem(GROUP_SUGGESTIONS_GROUP_ID), null, null);
            // A header (type 0) at index 0 shifts the target by one. For example, position 2
            // becomes index 3, and a target past the end is clamped to the end. This does not
            // remove an existing dummy, so callers clear it first to avoid a second one.
            chatConversationList.add(Math.min(adjPos, chatConversationList.size()), item);
        }
    }
    /** Removes any dummy objects in the current list */
    public void removeDummyConversationObject(){
        if(chatConversationList == null){
            return;
        }
        // Walks backwards so removals do not skip the following item. A null list is left as null.
        for(int x = chatConversationList.size() - 1; x >= 0; x--){
            //Remove any dummy (type 3) and header (type 0) items
            if(chatConversationList.get(x).getType() == 3
					|| chatConversationList.get(x).getType() == 0){
                chatConversationList.remove(x);
            }
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
	public void advancePage(){
    	page++;
	}


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatConversations)) return false;

        ChatConversations that = (ChatConversations) o;

        // Equality and hash use only the list and messageRequestNum. The other counters,
        // groupSuggestionPosition and page do not affect them.
        if (messageRequestNum != that.messageRequestNum) return false;
        return chatConversationList != null ? chatConversationList.equals(that.chatConversationList) : that.chatConversationList == null;

    }

    @Override
    public int hashCode() {
        int result = chatConversationList != null ? chatConversationList.hashCode() : 0;
        result = 31 * result + messageRequestNum;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Conversations{");
        sb.append("chatConversationList=").append(chatConversationList);
        sb.append(", messageRequestNum=").append(messageRequestNum);
        sb.append(", groupInvitationRequestNum=").append(groupInvitationRequestNum);
        sb.append(", groupJoinRequestNum=").append(groupJoinRequestNum);
        sb.append(", pageFwd=").append(page);
        sb.append('}');
        return sb.toString();
    }
}
