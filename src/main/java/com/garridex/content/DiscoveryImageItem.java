/*
 * Image flavour of a discovery item, set apart only by discovery type code 2.
 */
package com.garridex.content;

public class DiscoveryImageItem extends DiscoveryItem {
    public DiscoveryImageItem() {
        super();
        setDiscoveryType(2);
    }
}
