/*
 * Holds one song's metadata as package-visible fields: identifiers, text, media URLs, counters,
 * like state and its artist. Three constructors fill more fields in turn, and any field a
 * constructor does not take keeps its declared default, so counters stay at -1 and strings stay
 * empty. Each constructor sets isVideo from whether one chosen URL is empty. The class is
 * Serializable so a list of songs can be put into an Intent as an extra.
 */
package com.callerix.android;

import java.io.Serializable;
import java.util.ArrayList;

public class SongInfo implements Serializable {

    String code = "";
    String title = "";
    String description = "";
    ArrayList<String> tags = new ArrayList<>();

    String videoOriginalUrl = "";
    String videoHDUrl = "";
    String videoSDUrl = "";
    String audioUrl = "";

    String imageUrl = "";
    String smallImageUrl = "";

    /**
     * -1 is left in place when a constructor does not supply the count; the shortest constructor
     * leaves plays and comments at -1.
     */
    int likes = -1;
    int plays = -1;
    int comments = -1;

    String date = "";
    /**
     * Adapters read the exact string "null" as not liked and any other value as liked; a
     * successful like stores "true".
     */
    String liked = "";

    /**
     * Always derived in a constructor, never passed in.
     */
    boolean isVideo = false;

    ArtistInfo artist;

    public SongInfo(String code, String title, String videoHDUrl,
                    String videoSDUrl, String audioUrl, String imageUrl, int likes, String date, String liked, ArtistInfo artist) {

        this.code = code;
        this.title = title;
        this.videoHDUrl = videoHDUrl;
        this.videoSDUrl = videoSDUrl;
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.date = date;
        this.liked = liked;
        this.artist = artist;

        // videoHDUrl must not be null because equals is called on it; an empty string gives
        // isVideo false, any other text gives true.
        if (videoHDUrl.equals("")) {
            isVideo = false;
        }
        else {
            isVideo = true;
        }
    }

    public SongInfo(String code, String title, String videoHDUrl,
                    String videoSDUrl, String audioUrl, String imageUrl, int likes, String date, String liked, ArtistInfo artist, String description, ArrayList<String> tags, String videoOriginalUrl, int plays, int comments) {

        this.code = code;
        this.title = title;
        this.description = description;
        // The caller's list is stored by reference, so later changes to it show up here.
        this.tags = tags;
        this.videoOriginalUrl = videoOriginalUrl;
        this.videoHDUrl = videoHDUrl;
        this.videoSDUrl = videoSDUrl;
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.plays = plays;
        this.comments = comments;
        this.date = date;
        this.liked = liked;
        this.artist = artist;

        // Unlike the short constructor, this one checks videoOriginalUrl, so a song with an HD URL
        // but an empty original URL counts as audio.
        if (videoOriginalUrl.equals("")) {
            isVideo = false;
        }
        else {
            isVideo = true;
        }
    }

    public SongInfo(String code, String title, String videoHDUrl,
                    String videoSDUrl, String audioUrl, String imageUrl, int likes, String date, String liked, ArtistInfo artist, String description, ArrayList<String> tags, String videoOriginalUrl, int plays, int comments, String smallImageUrl) {

        this.code = code;
        this.title = title;
        this.description = description;
        this.tags = tags;
        this.videoOriginalUrl = videoOriginalUrl;
        this.videoHDUrl = videoHDUrl;
        this.videoSDUrl = videoSDUrl;
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.plays = plays;
        this.comments = comments;
        this.date = date;
        this.liked = liked;
        this.artist = artist;
        this.smallImageUrl = smallImageUrl;

        // Same rule as above; videoOriginalUrl must be non-null.
        if (videoOriginalUrl.equals("")) {
            isVideo = false;
        }
        else {
            isVideo = true;
        }
    }
}
