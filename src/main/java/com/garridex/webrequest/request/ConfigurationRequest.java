/*
 * Collects the three values that WebRequester sends to the configuration service.
 */
package com.garridex.webrequest.request;

/**
 * What the client tells the configuration service about itself.
 */
public class ConfigurationRequest {
    /**
     * WebRequester puts each field into the element named after it in the request body; platformID
     * goes into PlatformId and is the only name that differs.
     */
    private String affiliateName;
    private String platformID;
    private String applicationVersion;

    public String getAffiliateName() {
        return affiliateName;
    }

    public void setAffiliateName(String affiliateName) {
        this.affiliateName = affiliateName;
    }

    public String getPlatformID() {
        return platformID;
    }

    public void setPlatformID(String platformID) {
        this.platformID = platformID;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
}
