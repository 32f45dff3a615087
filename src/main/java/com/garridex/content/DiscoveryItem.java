/*
 * Holds the fields that every discovery entry shares, plus two helpers for storage: a validity
 * check on the key and a comma-joined form of the originated id list. Each subclass adds its own
 * fields and sets the type code in its constructor, and nothing else here depends on the type.
 * Every field starts at null, 0 or false until a setter runs.
 */
package com.garridex.content;

import android.text.TextUtils;

import java.util.List;

/**
 * Base of the discovery item types. Each subclass sets its discovery type in its constructor; the
 * fields here are the ones every type stores in the discovery table.
 */
public class DiscoveryItem {
    private String id;
    /**
     * The value stays 0 until a constructor or a setter assigns it, so a bare DiscoveryItem
     * reports type 0.
     */
    private int discoveryType;
    private String createDate;
    private int order;
    private String description;
    /**
     * The setter stores the caller's list reference as given, so later changes to that list show
     * up here and in the joined string.
     */
    private List<String> originatedTapestryIds;
    private String tapestryParentId;
    private String partner;
    private String url;
    private String thumbnailUrl;
    private String title;
    private String userState;
    /**
     * Both sizes are ints, so an item whose sizes were never set reads 0 by 0.
     */
    private int imageHeight;
    private int imageWidth;
    private boolean coldStart;

    /**
     * An item needs an id, the discovery table's primary key, to be stored.
     */
    public boolean isValid() {
        // TextUtils.isEmpty counts both null and a zero-length id as empty, so neither is valid.
        return !TextUtils.isEmpty(id);
    }

    /**
     * The ids joined with commas, the form of the originated_tapestry_ids column; null when there
     * are none.
     */
    public String getOriginatedTapestryIdsAsString() {
        // For example, ["a","b"] gives "a,b" and one element gives just that id, while an empty
        // list gives a zero-length string rather than null.
        return originatedTapestryIds == null ? null : TextUtils.join(",", originatedTapestryIds);
    }

    @Override
    public String toString() {
        return "ID:" + id + " TYPE:" + discoveryType + " TITLE:" + title + " URL:" + url
                + " THUMBNAIL:" + thumbnailUrl + " PARENT:" + tapestryParentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDiscoveryType() {
        return discoveryType;
    }

    public void setDiscoveryType(int discoveryType) {
        this.discoveryType = discoveryType;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getOriginatedTapestryIds() {
        return originatedTapestryIds;
    }

    public void setOriginatedTapestryIds(List<String> originatedTapestryIds) {
        this.originatedTapestryIds = originatedTapestryIds;
    }

    public String getTapestryParentId() {
        return tapestryParentId;
    }

    public void setTapestryParentId(String tapestryParentId) {
        this.tapestryParentId = tapestryParentId;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserState() {
        return userState;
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

    public boolean isColdStart() {
        return coldStart;
    }

    public void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }
}
