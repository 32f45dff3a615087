/*
 * Location flavour of a discovery item, set apart only by discovery type code 4.
 */
package com.garridex.content;

public class DiscoveryLocationItem extends DiscoveryItem {

    public DiscoveryLocationItem() {
        super();
        setDiscoveryType(4);
    }
}
