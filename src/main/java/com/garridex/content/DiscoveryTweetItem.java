/*
 * Adds an author to the shared discovery entry and sets type 8 in its constructor.
 */
package com.garridex.content;

/**
 * Tweet entry in discovery, type 8.
 */
public class DiscoveryTweetItem extends DiscoveryItem {
    private String author;

    public DiscoveryTweetItem() {
        super();
        setDiscoveryType(8);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
