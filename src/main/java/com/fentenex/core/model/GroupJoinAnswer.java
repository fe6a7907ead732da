package com.fentenex.core.model;

import java.io.Serializable;

/**
 * The server's answer to a request to join a group; answer is the reply's data value, 0 when absent.
 */
public class GroupJoinAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private int answer;

    public GroupJoinAnswer(String groupId, int answer) {
        this.groupId = groupId;
        this.answer = answer;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getAnswer() {
        return answer;
    }
}
