/*
 * Serializable account holder identified by id and key, with an optional display profile that is
 * built only when both an avatar URL and a display name are given.
 */
package com.garridex.content;

import android.text.TextUtils;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;
    private String userId;
    private String userKey;
    private String emailAddress;
    private UserProfile profile;
    private boolean isAnonymous = true;
    
    public User(String userId, String userKey, String emailAddress, boolean isAnonymous) {
        this.userId = userId;
        this.userKey = userKey;
        this.emailAddress = emailAddress;
        this.isAnonymous = isAnonymous;
        // Passes empty strings, which the guard in setUserProfile rejects, so profile is null
        // after construction.
        initUserProfile();
    }

    private void initUserProfile() {
        setUserProfile("", "");
    }

    public String getUserID() {
        return userId;
    }
    public String getUserKey() {
        return userKey;
    }

    /**
     * If either argument is null or empty, the call does nothing and keeps any earlier profile.
     */
    public void setUserProfile(String url, String displayName) {
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(displayName)) {
            profile = new UserProfile(this.userId, displayName, url );
        }
    }
}
