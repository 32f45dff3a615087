/*
 * Serializable holder of a user's id, display name and avatar URI; there are no accessors, so only
 * the three-argument constructor fills the fields.
 */
package com.garridex.content;

import java.io.Serializable;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 3634280555479182351L;
    private String userId = null;
    private String displayName = null;
    private String avatarURI = null;
    
    public UserProfile(){}
    
    public UserProfile(String userId, String displayName, String profileURI) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarURI = profileURI;
    }

}
