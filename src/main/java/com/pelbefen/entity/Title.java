package com.pelbefen.entity;

/**
 * Object with informations about title of page
 */
public class Title {
    public String id;
    public String value;

    /**
     * Pairs a title id with its display value.
     */
    public Title(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
