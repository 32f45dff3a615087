/*
 * Adds a source to the shared discovery entry and sets type 6 in its constructor.
 */
package com.garridex.content;

/**
 * Video entry in discovery, type 6.
 */
public class DiscoveryVideoItem extends DiscoveryItem {
    private String source;

    public DiscoveryVideoItem() {
        super();
        setDiscoveryType(6);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
