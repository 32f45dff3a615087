/*
 * Holds the two service addresses read from a configuration reply; both stay null until the
 * response handler sets them.
 */
package com.garridex.webrequest.config;

/**
 * The service addresses that the configuration service hands out.
 */
public class Configuration {
    /**
     * WebRequester's handler rejects a reply that leaves either of these fields null.
     */
    private String socialDiscoveryUrl;
    private String socialAuthorizationUrl;

    public String getSocialDiscoveryUrl() {
        return socialDiscoveryUrl;
    }

    public void setSocialDiscoveryUrl(String socialDiscoveryUrl) {
        this.socialDiscoveryUrl = socialDiscoveryUrl;
    }

    public String getSocialAuthorizationUrl() {
        return socialAuthorizationUrl;
    }

    public void setSocialAuthorizationUrl(String socialAuthorizationUrl) {
        this.socialAuthorizationUrl = socialAuthorizationUrl;
    }
}
