package com.fentenex.core.model;

import java.io.Serializable;

/**
 * A user mention found in a text. In the text a mention is written as U+2037, then the fields
 * user id, nickname, picture id, country code and city separated by U+2063, then U+2034.
 * startIndex and endIndex mark that span in the text; the readable form shows "@" + nickname.
 */
public class UserLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String nickname;
    private String pictureId;
    private String countryCode;
    private String city;
    private int startIndex;
    private int endIndex;

    /**
     * @param data the fields of the span in the order above; missing ones stay empty
     */
    public UserLink(String[] data, int startIndex, int endIndex) {
        this.userId = field(data, 0);
        this.nickname = "@" + field(data, 1);
        this.pictureId = field(data, 2);
        this.countryCode = field(data, 3);
        this.city = field(data, 4);
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    private static String field(String[] data, int index) {
        return data != null && data.length > index && data[index] != null ? data[index] : "";
    }

    public String getNickname() {
        return nickname;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
