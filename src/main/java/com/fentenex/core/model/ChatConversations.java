package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the chat list. page is set by the client to the page that was asked for.
 */
public class ChatConversations implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("conversations")
    private List<ChatConversationItem> chatConversationList;

    private int page;

    public List<ChatConversationItem> getChatConversationList() {
        return chatConversationList;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
