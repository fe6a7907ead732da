package com.fentenex.moovz.model;

/**
 * A country, state or language entry of a spinner, read from a "code|name" string array.
 */
public class Country {

    private String name;
    private String code;

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Entries are told apart by name: the screens look a stored choice up in a list by its name alone.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Country && (name == null ? ((Country) o).name == null : name.equals(((Country) o).name));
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
