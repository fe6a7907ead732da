/*
 * A registration city list entry, filled by Gson from the JSON keys "id" and "name"; both stay
 * null when the reply omits them.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A city of the registration city list.
 */
public class City implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
