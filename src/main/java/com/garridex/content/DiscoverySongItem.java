/*
 * Adds the song fields to the shared discovery entry, and the constructor sets type 5, so callers
 * need not set the type themselves.
 */
package com.garridex.content;

/**
 * Song entry in discovery, type 5.
 */
public class DiscoverySongItem extends DiscoveryItem {
    private String artist;
    /**
     * The year is kept as text, so ordering songs by year compares strings unless the caller
     * converts it first.
     */
    private String releasedYear;
    private String albumName;
    private String artistId;
    private String albumId;
    private String trackId;

    public DiscoverySongItem() {
        super();
        setDiscoveryType(5);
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

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }
}
