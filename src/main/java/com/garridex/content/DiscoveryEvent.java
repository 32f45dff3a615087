/*
 * Plain mutable record for an event tied to a discovery item by its id. It holds a numeric type, a
 * sequence id, a timestamp and a rating, plus a free-form state string, a typed user state and a
 * string key. Every field is a bare getter/setter pair with no validation, so unset ints and the
 * long read as 0 and the other fields as null.
 */
package com.garridex.content;

public class DiscoveryEvent {

    private int localKey;
    private int eventType;
    private int eventSequenceId;
    private long timestamp;
    private int rating;
    private String discoveryItemId;
    private String state;
    /**
     * Kept separately from the string state field; nothing here keeps the two in step.
     */
    private DiscoveryItemUserState userState;
    private String key;

    public int getLocalKey() {
        return localKey;
    }

    public void setLocalKey(int localKey) {
        this.localKey = localKey;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventSequenceId() {
        return eventSequenceId;
    }

    public void setEventSequenceId(int eventSequenceId) {
        this.eventSequenceId = eventSequenceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getDiscoveryItemId() {
        return discoveryItemId;
    }

    public void setDiscoveryItemId(String discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public DiscoveryItemUserState getUserState() { return userState; }

    /**
     * The parameter is named state, but it writes userState, not the string state field.
     */
    public void setUserState(DiscoveryItemUserState state) { userState = state; }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
