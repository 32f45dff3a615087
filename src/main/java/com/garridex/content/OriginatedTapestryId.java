/*
 * Pairs a discovery id with the id of the tapestry it originated from; both are plain mutable
 * strings.
 */
package com.garridex.content;

public class OriginatedTapestryId {

    private String discoveryId;
    private String originatedTapestryId;

    /**
     * The no-arg form leaves both ids null until the setters run.
     */
    public OriginatedTapestryId() {}

    /**
     * Either argument may be null; nothing is checked.
     */
    public OriginatedTapestryId(String discoveryId, String originatedTapestryID) {
        setDiscoveryId(discoveryId);
        setOriginatedTapestryId(originatedTapestryID);
    }

    public String getDiscoveryId() {
        return discoveryId;
    }

    public void setDiscoveryId(String discoveryId) {
        this.discoveryId = discoveryId;
    }

    public String getOriginatedTapestryId() {
        return originatedTapestryId;
    }

    public void setOriginatedTapestryId(String originatedTapestryId) {
        this.originatedTapestryId = originatedTapestryId;
    }
}
