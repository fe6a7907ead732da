package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of the chat list: a one-on-one conversation or a group, with its last message. Same
 * JSON as the app's moovz.model.ChatConversationItem, held in core's own model types.
 */
public class ChatConversationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("type")
    private int type;
    @SerializedName("group")
    private GroupItem groupItem;
    @SerializedName("conversation")
    private ConversationItem conversationItem;
    @SerializedName("last_message")
    private ConversationMessage lastMessage;

    public ConversationItem getConversationItem() {
        return conversationItem;
    }

    @Override
    public String toString() {
        return "ChatConversationItem{" +
                "type=" + type +
                ", groupItem=" + groupItem +
                ", conversationItem=" + conversationItem +
                ", lastMessage=" + lastMessage +
                '}';
    }
}
