/*
 * Holds one business listing, built whole from its contact, location and rating details plus its
 * rewards and categories. The reward views are built on demand by filtering the single rewards
 * list by type. Standard rewards and VIP rewards (exposed as love rewards) keep list order, while
 * loyalty rewards are sorted by scans required, and maxScans reads that sorted list. Only the
 * loved, group and loyalty-points values can change after construction. Because the class is
 * Serializable, serializing a listing also serializes its reward and category lists.
 */
package com.cytalio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A Model class to hold information about a business listing
 */
public class Listing implements Serializable {

    private final int id;

    private final int marketId;
    private final String name;
    private final String phone;
    private final String address;
    private final String city;
    private final String state;
    private final String zip;
    private final double latitude;
    private final double longitude;
    private final String email;
    private final String website;
    private final String logoUrl;
    private final double rating;
    private final String keywords;

    /**
     * Stored as given without copying, so later changes to the caller's list show up here; the
     * filter methods iterate it, so it must not be null.
     */
    private final List<Reward> rewards;

    private final List<Category> categories;

    /**
     * These three are the only mutable fields, and the constructor does not set them, so they
     * start as false, false and 0 until their setters are called.
     */
    private boolean loved;
    private boolean group;
    private int loyaltyPoints;

    /**
     * Constructor that initializes the model and its properties.
     * @param id
     * @param marketId
     * @param name
     * @param phone
     * @param address
     * @param city
     * @param state
     * @param zip
     * @param latitude
     * @param longitude
     * @param email
     * @param website
     * @param logoUrl
     * @param rating
     * @param keywords
     * @param rewards
     * @param categories
     */
    public Listing (int id, int marketId, String name, String phone, String address, String city, String state, String zip,
                    double latitude, double longitude, String email, String website, String logoUrl, double rating,
                    String keywords, List<Reward> rewards, List<Category> categories) {
        this.id = id;

        this.marketId = marketId;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.latitude = latitude;
        this.longitude = longitude;
        this.email = email;
        this.website = website;
        this.logoUrl = logoUrl;
        this.rating = rating;
        this.keywords = keywords;

        this.rewards = rewards;

        this.categories = categories;
    }

    public int id() {
        return id;
    }

    public int marketId() {
        return marketId;
    }

    public String name() {
        return name;
    }

    public String phone() {
        return phone;
    }

    public String address() {
        return address;
    }

    public String city() {
        return city;
    }

    public String state() {
        return state;
    }

    public String zip() {
        return zip;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public String email() {
        return email;
    }

    public String website() {
        return website;
    }

    public String logoUrl() {
        return logoUrl;
    }

    public double rating() {
        return rating;
    }

    public String keywords() {
        return keywords;
    }

    public List<Reward> rewards() {
        return rewards;
    }

    public List<Reward> standardRewards() {
        return rewardsOfType(RewardType.Standard);
    }

    /**
     * Love rewards are the rewards of the VIP type.
     */
    public List<Reward> loveRewards() {
        return rewardsOfType(RewardType.VIP);
    }

    public List<Reward> loyaltyRewards() {
        List<Reward> loyaltyRewards = rewardsOfType(RewardType.Loyalty);
        // Sorts a freshly built list, so the stored rewards keep their order; rewards with equal
        // scans keep their relative order because Collections.sort is stable.
        Collections.sort(loyaltyRewards, new Comparator<Reward>() {
            @Override
            public int compare(Reward lhs, Reward rhs) {
                // Sorts in ascending order of scans required: rewards needing 10, 3 and 5 scans
                // come back as 3, 5 and 10.
                return lhs.scansRequired() < rhs.scansRequired() ? -1 : (lhs.scansRequired() == rhs.scansRequired() ? 0 : 1);
            }
        });
        return loyaltyRewards;
    }

    /**
     * Returns the last irresistible reward in list order, because each match overwrites the one
     * before, or null when no reward is marked irresistible.
     */
    public Reward irresistibleReward() {
        Reward irresistible = null;
        for (Reward reward : rewards) {
            if (reward.irresistible()) {
                irresistible = reward;
            }
        }
        return irresistible;
    }

    private List<Reward> rewardsOfType(RewardType type) {
        // Each call builds a new list, so callers may change or sort the result without touching
        // this listing's rewards.
        List<Reward> filtered = new ArrayList<Reward>();
        for (Reward r : rewards) {
            if (r.rewardType() == type) {
                filtered.add(r);
            }
        }
        return filtered;
    }

    public List<Category> categories() {
        return categories;
    }

    public boolean loved() {
        return loved;
    }

    public void setLoved(boolean loved) {
        this.loved = loved;
    }

    public boolean group() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public int loyaltyPoints() {
        return loyaltyPoints;
    }

    public void setLoyaltyPoints(int loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
    }

    /**
     * @return the maximum number of scans required by any loyalty reward configured for this listing
     */
    public int maxScans() {
        // Returns 0 when there are no loyalty rewards; with rewards needing 3, 5 and 10 scans it
        // returns 10.
        List<Reward> loyaltyRewards = loyaltyRewards();
        int maxScans = 0;
        for (Reward reward : loyaltyRewards) {
            maxScans = Math.max(maxScans, reward.scansRequired());
        }
        return maxScans;
    }



}
