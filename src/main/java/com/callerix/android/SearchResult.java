/*
 * Holds one search result whose type string tells which payload is set. Each constructor fills
 * type plus one group (song, artist, tag, or title with image URL) and leaves the others null.
 */
package com.callerix.android;

public class SearchResult {

    /**
     * The adapter compares this against "SONG", "ARTIST" and "TAG" to choose which payload to
     * read.
     */
    String type;
    SongInfo song;
    ArtistInfo artist;
    TagInfo tag;

    String title;
    String imageUrl;

    //title and image constructor
    public SearchResult(String type, String title, String imageUrl){

        this.type = type;
        this.title = title;
        this.imageUrl = imageUrl;

    }

    //song constructor
    public SearchResult(String type, SongInfo song){

        this.type = type;
        this.song = song;
    }

    //artist constructor
    public SearchResult(String type, ArtistInfo artist){

        this.type = type;
        this.artist = artist;

    }

    //tag constructor
    public SearchResult(String type, TagInfo tag){

        this.type = type;
        this.tag = tag;

    }
}
