/*
 * Holds one artist's profile and counters as a Serializable value, which lets ArtistListFragment
 * put a whole ArrayList of them into a Bundle. The fields have package access, and the list
 * adapters read them directly. The only field the shown code changes after construction is
 * is_followed_by_me, which the follow and unfollow callbacks flip in place. The constructors form
 * a chain of ever longer parameter lists, each adding fields to the one before, and any field a
 * constructor does not take keeps its declared default.
 */
package com.callerix.android;

import java.io.Serializable;

public class ArtistInfo implements Serializable {
    /**
     * Set only by the widest constructor; every other constructor leaves it as the empty string.
     */
    String code = "";
    String username = "";
    String description = "";
    String email = "";
    String imageUrl = "";
    String blurImageUrl = "";
    /**
     * Both adapters load each artist's photo from this field, so an artist built by a constructor
     * that lacks it reaches Picasso with the empty default.
     */
    String smallImageUrl = "";
    String standardImageUrl = "";
    /**
     * Counts start at -1, and that value stays whenever a constructor does not take the count.
     */
    int likes = -1;
    int following = -1;
    int follower = -1;
    /**
     * When this is true and is_followed_by_me is false, the adapters show an empty, transparent
     * follow label.
     */
    boolean is_me = false;
    int songs_count = -1;
    /**
     * Decides the label text (FOLLOWING or FOLLOW). It also decides whether a tap on the label
     * sends a follow POST or an unfollow DELETE.
     */
    boolean is_followed_by_me = false;
    int received_likes = -1;
    /**
     * Leaves songs_count and received_likes at -1, is_followed_by_me false, and every image URL
     * except imageUrl empty. The adapters therefore show such an artist as not followed, unless
     * is_me is set.
     */
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
    }
    /**
     * Adds songs_count, is_followed_by_me and received_likes; all four extra image and code
     * strings stay empty.
     */
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me, int songs_count,
                      boolean is_followed_by_me, int received_likes) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.songs_count = songs_count;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
        this.is_followed_by_me = is_followed_by_me;
        this.received_likes = received_likes;
    }
    /**
     * The eleven-argument form plus blurImageUrl; smallImageUrl, standardImageUrl and code stay
     * empty.
     */
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me, int songs_count,
                      boolean is_followed_by_me, int received_likes, String blurImageUrl) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.songs_count = songs_count;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
        this.is_followed_by_me = is_followed_by_me;
        this.received_likes = received_likes;

        this.blurImageUrl = blurImageUrl;
    }
    /**
     * Adds smallImageUrl, the first constructor that supplies the photo the adapters load.
     */
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me, int songs_count,
                      boolean is_followed_by_me, int received_likes, String blurImageUrl, String smallImageUrl) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.songs_count = songs_count;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
        this.is_followed_by_me = is_followed_by_me;
        this.received_likes = received_likes;

        this.blurImageUrl = blurImageUrl;
        this.smallImageUrl = smallImageUrl;
    }
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me, int songs_count,
                      boolean is_followed_by_me, int received_likes, String blurImageUrl, String smallImageUrl, String standardImageUrl) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.songs_count = songs_count;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
        this.is_followed_by_me = is_followed_by_me;
        this.received_likes = received_likes;

        this.blurImageUrl = blurImageUrl;
        this.smallImageUrl = smallImageUrl;
        this.standardImageUrl = standardImageUrl;
    }
    /**
     * The only constructor that sets every field, including code.
     */
    public ArtistInfo(String username, String description, String email, String imageUrl, int likes, int following, int follower, boolean is_me, int songs_count,
                      boolean is_followed_by_me, int received_likes, String blurImageUrl, String smallImageUrl, String standardImageUrl, String code) {
        this.username = username;
        this.description = description;
        this.email = email;
        this.imageUrl = imageUrl;
        this.songs_count = songs_count;
        this.likes = likes;
        this.following = following;
        this.follower = follower;
        this.is_me = is_me;
        this.is_followed_by_me = is_followed_by_me;
        this.received_likes = received_likes;

        this.blurImageUrl = blurImageUrl;
        this.smallImageUrl = smallImageUrl;
        this.standardImageUrl = standardImageUrl;
        this.code = code;
    }
}
