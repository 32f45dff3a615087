/*
 * Pairs a partner name with its badge URL and records the badge size once a caller sets it. Its
 * static members build badge URLs from a base and hold one web site icon URL that the whole
 * process shares.
 */
package com.garridex.content;

import android.net.Uri;

/**
 * A discovery partner and its badge. The badge size is known only once the badge has loaded.
 */
public class Partner {

    /**
     * The icon shown for web site items whose own icon is an .ico, until the settings response
     * replaces it.
     */
    private static final String DEFAULT_WEBSITE_ICON_URL = "https://media-store.example/medias/icons/website.png";

    /**
     * A single static value shared by every caller in the process; the setter replaces it for all
     * later readers.
     */
    private static String websiteIconDefaultUrl = DEFAULT_WEBSITE_ICON_URL;

    private String partner;
    private String partnerThumbnailUrl;
    /**
     * Both stay 0 until a caller sets them, so 0 means the size has not been recorded yet.
     */
    private int imageHeight;
    private int imageWidth;

    public Partner(String partner, String partnerThumbnailUrl) {
        this.partner = partner;
        this.partnerThumbnailUrl = partnerThumbnailUrl;
    }

    /**
     * The badge of a partner is its encoded name with ".png" under the icons base URL, which ends
     * with "/".
     */
    public static String buildPartnerThumbnailUrl(String partnerName, String baseUrl) {
        // Uri.encode escapes reserved characters, so with base b the name "Rock & Roll" gives b +
        // "Rock%20%26%20Roll.png"; if the base lacks its trailing slash, the name is joined onto
        // the last path segment.
        return baseUrl + Uri.encode(partnerName) + ".png";
    }

    public static String getWebsiteIconDefaultUrl() {
        return websiteIconDefaultUrl;
    }

    public static void setWebsiteIconDefaultUrl(String url) {
        websiteIconDefaultUrl = url;
    }

    public String getPartner() {
        return partner;
    }

    public String getPartnerThumbnailUrl() {
        return partnerThumbnailUrl;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }
}
