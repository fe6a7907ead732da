package com.fentenex.moovz.model;

import java.io.Serializable;

/**
 * Result of removing the user's tag from a content item: the content type, the item's list
 * position and the text the server returns without the tag.
 */
public class TagRemove implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;
    private int position;
    private String text;

    public TagRemove(int type, int position, String text) {
        this.type = type;
        this.position = position;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }
}
