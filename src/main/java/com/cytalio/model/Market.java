/*
 * Holds an immutable city with its id, name, state and coordinates. Being Serializable lets
 * ChooseMarketActivity return it as the "com.cytalio.market" extra.
 */
package com.cytalio.model;

import java.io.Serializable;

/**
 * A city the listings belong to, with its position.
 */
public class Market implements Serializable {

    private final int id;
    private final String name;
    private final String state;
    /**
     * Kept as given, for example 43.615 and -116.2023 for the Boise market built in the tests.
     */
    private final double latitude;
    private final double longitude;

    public Market(int id, String name, String state, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String state() {
        return state;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }
}
