/*
 * Album flavour of a discovery item: the constructor stamps discovery type code 1, and the class
 * adds artist, release year and artist and album ids as plain mutable strings.
 */
package com.garridex.content;

public class DiscoveryAlbumItem extends DiscoveryItem {
    private String artist;
    private String releasedYear;
    private String artistId;
    private String albumId;

    public DiscoveryAlbumItem() {
        super();
        setDiscoveryType(1);
    }

    @Override
    public String toString() {
        // Only artist and release year are appended to the parent's text; the two ids are left
        // out, and unset fields print as null.
        return super.toString() + " ARTIST:" + artist + " RELEASED_YEAR:" + releasedYear;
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
}
