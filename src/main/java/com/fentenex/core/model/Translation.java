package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A translated text and the id of the item it belongs to.
 */
public class Translation implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("text")
    private String text;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
