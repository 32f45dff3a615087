/*
 * Adds a source to the shared discovery entry and sets type 7 in its constructor, so a new
 * instance already reports that type.
 */
package com.garridex.content;

/**
 * Web site entry in discovery, type 7; DiscoveryResponseHandler also makes it for unknown types.
 */
public class DiscoveryWebSiteItem extends DiscoveryItem {
    private String source;

    public DiscoveryWebSiteItem() {
        super();
        setDiscoveryType(7);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
