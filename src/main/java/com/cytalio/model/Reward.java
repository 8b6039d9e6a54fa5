package com.cytalio.model;

import java.io.Serializable;

/**
 * A Model class to hold information accompanying a business listing
 */
public class Reward implements Serializable {

    private final int id;
    private final RewardType rewardType;
    private final String title;
    private final String titleEmphasis;
    private final String titleDetail;
    private final String description;
    private final String terms;
    private final int scansRequired;
    private final int maxUses;
    /**
     * The only mutable field, so the use count can change through setNumUses without building a
     * new reward.
     */
    private int numUses;
    private final boolean irresistible;

    /**
     * Constructor that initializes the model and its properties.
     * @param id
     * @param rewardType
     * @param title
     * @param titleEmphasis
     * @param titleDetail
     * @param description
     * @param terms
     * @param scansRequired
     */
    public Reward(int id, RewardType rewardType, String title, String titleEmphasis, String titleDetail, String description, String terms,
                  int scansRequired, int maxUses, int numUses, boolean irresistible) {
        this.id = id;
        this.rewardType = rewardType;
        this.title = title;
        this.titleEmphasis = titleEmphasis;
        this.titleDetail = titleDetail;
        this.description = description;
        this.terms = terms;
        this.scansRequired = scansRequired;
        this.maxUses = maxUses;
        this.numUses = numUses;
        this.irresistible = irresistible;
    }

    public int id() {
        return id;
    }

    public RewardType rewardType() {
        return rewardType;
    }

    public String title() {
        return title;
    }

    public String titleEmphasis() {
        return titleEmphasis;
    }

    public String titleDetail() {
        return titleDetail;
    }

    public String description() {
        return description;
    }

    public String terms() {
        return terms;
    }

    public int scansRequired() {
        return scansRequired;
    }

    public int maxUses() {
        return maxUses;
    }

    public int numUses() {
        return numUses;
    }

    public void setNumUses(int uses) {
        this.numUses = uses;
    }

    public boolean irresistible() {
        return irresistible;
    }

    /**
     * @return a reward holding only its id and number of uses
     */
    public static Reward rewardWithUses(int rewardId, int uses) {
        // The result has a null type, null texts, zero scans and zero maxUses, and is not
        // irresistible. It matches no type in Listing's filters, and anything reading its title or
        // terms gets null.
        return new Reward(rewardId, null, null, null, null, null, null, 0, 0, uses, false);
    }
}
