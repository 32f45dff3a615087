/*
 * Adds the book fields to the shared discovery entry; the constructor sets the type, so a new
 * instance already reports type 3 before any setter runs.
 */
package com.garridex.content;

/**
 * Book entry in discovery, type 3.
 */
public class DiscoveryBookItem extends DiscoveryItem {
    private String author;
    /**
     * Price, rating and rating count stay the strings they were given; nothing here parses or
     * checks them, so a caller that compares or sorts them must convert them first.
     */
    private String price;
    private String currencyCode;
    private String rating;
    private String ratingCount;
    private String volumeId;

    public DiscoveryBookItem() {
        super();
        setDiscoveryType(3);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(String ratingCount) {
        this.ratingCount = ratingCount;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }
}
