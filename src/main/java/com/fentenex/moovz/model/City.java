package com.fentenex.moovz.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A city of the registration city list. An id of "-1" marks the "no city" entry of a spinner.
 */
public class City implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;

    public City(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Spinners show their items through toString, so this is the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
