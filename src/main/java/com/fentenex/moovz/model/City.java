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
     * Entries are told apart by name: the screens look a stored choice up in a list by its name alone.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof City && (name == null ? ((City) o).name == null : name.equals(((City) o).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Spinners show their items through toString, so this is the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
