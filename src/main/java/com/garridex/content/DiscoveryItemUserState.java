/*
 * Two-way mapping between a user's interest choice and its server string.
 */
package com.garridex.content;

public enum DiscoveryItemUserState {

    INTERESTED,
    NOT_INTERESTED;

    /**
     * Returns the exact spelling that parse() accepts back.
     */
    public String format() {
        String s = null;
        switch (this) {
            case INTERESTED:
                s = "Interesting";
                break;
            case NOT_INTERESTED:
                s = "NotInteresting";
                break;
        }
        return s;
    }

    /**
     * Matches each format() string ignoring case, so "interesting" yields INTERESTED; unknown text
     * or null yields null.
     */
    public static DiscoveryItemUserState parse(String serverFormat) {

        DiscoveryItemUserState ret = null;
        for (DiscoveryItemUserState state : values()) {
            if (state.format().equalsIgnoreCase(serverFormat)) {
                ret = state;
                break;
            }
        }
        return ret;
    }
}
