package com.cytalio.model;

/**
 * Maintains the details of a message.
 */
public class QBOTMessage {

    /**
     * Every field has a setter, so a message can be changed in place after construction.
     */
    private int id;

    private String text;

    /**
     * Meant to match Listing.id(); nothing here checks that such a listing exists.
     */
    private int listingId;

    private boolean read;

    /**
     * Constructor.
     *
     * @param id The message id.
     * @param text The text of the message.
     * @param listingId The id of the listing associated with the message.
     * @param read whether the user has read the message.
     */
    public QBOTMessage(int id, String text, int listingId, boolean read) {
        this.id = id;
        this.text = text;
        this.listingId = listingId;
        this.read = read;
    }

    public int id() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String text() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int listingId() {
        return listingId;
    }

    public void setListingId(int listingId) {
        this.listingId = listingId;
    }

    public boolean read() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
