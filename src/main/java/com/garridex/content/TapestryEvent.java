/*
 * Carries one tapestry change as a flat set of fields, with no constructor, validation or
 * behaviour. Every String starts null and every int starts 0 until a setter runs. Callers fill
 * only the fields that their event needs. Code that reads an event must therefore check the type
 * fields before trusting the others. Nothing here ties any two fields together, and setting one
 * never clears or changes another.
 */
package com.garridex.content;

/**
 * Plain holder for one change on the launcher's tapestry, as stored in tapestry_events and pushed
 * to the tapestry service. Which fields matter depends on the event type and the tapestry type.
 */
public class TapestryEvent {

    /**
     * An int cannot be null, so an unset localKey reads as 0, and code that uses 0 as a real key
     * cannot tell it from one that was never assigned.
     */
    private int localKey;
    /**
     * The sequence id is an int here, while the discovery response handlers return sequence ids as
     * strings; the caller has to convert between the two, and an int cannot hold a value above
     * 2147483647.
     */
    private int eventSequenceId;
    /**
     * Both type codes are bare ints with no constants and no range check in this class, so every
     * int is accepted.
     */
    private int eventType;
    private int tapestryType;
    /**
     * id and parentId are strings and are kept apart from the int localKey; nothing here keeps the
     * three consistent.
     */
    private String id;
    private String parentId;
    /**
     * Both dates are opaque strings whose format is never parsed or checked here, so sorting them
     * by text gives a meaningful order only if every producer uses the same format.
     */
    private String createdDate;
    private String modifiedDate;
    private String description;
    private String partner;
    private String title;
    /**
     * Position and size are four independent ints; width and height can stay 0 while x and y are
     * set, so a reader must not take 0 as a real size.
     */
    private int height;
    private int width;
    private int x;
    private int y;
    /**
     * Kept as a plain string and never checked against any discovery entry.
     */
    private String originatedDiscoveryItemId;
    private String osLanguage;
    private String artist;
    private String releasedYear;
    private String albumName;
    private String url;
    private String volumeId;
    private String text;
    private String chapterPath;
    /**
     * Each offset is a string kept beside its path, so the start and end pairs are never compared
     * or ordered here; a caller that needs numbers has to parse them.
     */
    private String startOffset;
    private String startPath;
    private String endOffset;
    private String endPath;
    private String author;
    private String authorUrl;
    /**
     * The markup is held as a raw string and is not parsed or escaped here.
     */
    private String html;
    private String provider;
    private String providerUrl;
    private String thumbnailUrl;
    /**
     * The free-form type string is separate from the int eventType and tapestryType, and nothing
     * checks the three against each other.
     */
    private String type;

    public int getLocalKey() {
        return localKey;
    }

    public void setLocalKey(int localKey) {
        this.localKey = localKey;
    }

    public int getEventSequenceId() {
        return eventSequenceId;
    }

    public void setEventSequenceId(int eventSequenceId) {
        this.eventSequenceId = eventSequenceId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getTapestryType() {
        return tapestryType;
    }

    public void setTapestryType(int tapestryType) {
        this.tapestryType = tapestryType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getOriginatedDiscoveryItemId() {
        return originatedDiscoveryItemId;
    }

    public void setOriginatedDiscoveryItemId(String originatedDiscoveryItemId) {
        this.originatedDiscoveryItemId = originatedDiscoveryItemId;
    }

    public String getOsLanguage() {
        return osLanguage;
    }

    public void setOsLanguage(String osLanguage) {
        this.osLanguage = osLanguage;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getReleasedYear() {
        return releasedYear;
    }

    public void setReleasedYear(String releasedYear) {
        this.releasedYear = releasedYear;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChapterPath() {
        return chapterPath;
    }

    public void setChapterPath(String chapterPath) {
        this.chapterPath = chapterPath;
    }

    public String getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(String startOffset) {
        this.startOffset = startOffset;
    }

    public String getStartPath() {
        return startPath;
    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }

    public String getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(String endOffset) {
        this.endOffset = endOffset;
    }

    public String getEndPath() {
        return endPath;
    }

    public void setEndPath(String endPath) {
        this.endPath = endPath;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
