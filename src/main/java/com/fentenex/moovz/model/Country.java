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
     * Spinners show their items through toString, so this is the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
