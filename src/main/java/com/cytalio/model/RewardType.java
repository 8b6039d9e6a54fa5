package com.cytalio.model;

/**
 * all of the types of rewards available in the system
 */
public enum RewardType {

    /**
     * typeId gives each type a fixed number that does not depend on declaration order.
     */
    Standard(1), VIP(2), Loyalty(3);

    private final int typeId;

    private RewardType(int typeId) {
        this.typeId = typeId;
    }

    public int typeId() {
        return typeId;
    }

}
