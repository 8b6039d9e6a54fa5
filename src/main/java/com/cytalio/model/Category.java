/*
 * Holds a listing category's id and name, and serializes so it can travel in extras and arguments.
 */
package com.cytalio.model;

import java.io.Serializable;

/**
 * A category of business listings. Categories sort by name.
 */
public class Category implements Serializable, Comparable<Category> {

    private final int id;
    private final String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public int compareTo(Category other) {
        // Orders by name only and case-sensitively, so "Zoo" sorts before "art" and equal names
        // compare as 0 whatever their ids.
        return name.compareTo(other.name);
    }
}
