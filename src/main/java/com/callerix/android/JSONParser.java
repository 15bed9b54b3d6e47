/*
 * Static helpers that turn the server's JSON into SongInfo, ArtistInfo and TagInfo, and format
 * timestamps, counts and error bodies for display. Each getter reads all its fields with the
 * throwing get methods inside one try block. A single missing or mistyped key therefore logs the
 * exception and returns null instead of a partial object. getSong calls getArtist for its nested
 * user, and dateConvert normalises the server time before handing it to getTimeAgo, which picks a
 * localised phrase by thresholds.
 */
package com.callerix.android;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    /**
     * These are int constants; the largest, WEEK_MILLIS, is 604,800,000 and fits in an int.
     */
    private final static int SECOND_MILLIS = 1000;
    private final static int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private final static int DAY_MILLIS = 24 * HOUR_MILLIS;
    private final static int WEEK_MILLIS = 7*DAY_MILLIS;

    public static SongInfo getSong(JSONObject song) {
        SongInfo new_song = null;

        try {

            String code = song.getString("code");
            String title = song.getString("title");
            JSONObject video = song.getJSONObject("video");
            String videoOriginalUrl = video.getString("original");
            String videoHDUrl = video.getString("hd");
            String videoSDUrl = video.getString("sd");
            String audioUrl = song.getString("audio");
            String imageUrl = song.getJSONObject("image_variation").getString("hd");
            String smallImageUrl = song.getJSONObject("image_variation").getString("medium");
            int likes = song.getInt("likes_count");
            int plays = song.getInt("plays_count");
            int comments = song.getInt("comments_count");
            String date = song.getString("updated_at");
            JSONObject artist = song.getJSONObject("user");
            JSONObject user_actions = song.getJSONObject("user_actions");
            String liked = user_actions.getString("liked_at");
            String description = song.getString("description");
            ArrayList<String> tags = new ArrayList<String>();
            JSONArray tagArray = song.getJSONArray("tags");

            // Each tag entry must be an object with a "tag" key; one bad entry makes the whole
            // song null.
            for (int i = 0; i < tagArray.length(); i++) {
                JSONObject tagObject = tagArray.getJSONObject(i);
                String tag = tagObject.getString("tag");

                tags.add(tag);
            }

            // If the nested user fails to parse, getArtist returns null and the song is still
            // built with a null artist.
            ArtistInfo new_artist = getArtist(artist);

            // The constructor's parameter order differs from the read order; for example
            // videoOriginalUrl is the thirteenth argument and smallImageUrl the sixteenth.
            new_song = new SongInfo(code, title, videoHDUrl, videoSDUrl, audioUrl, imageUrl, likes, date, liked, new_artist, description, tags, videoOriginalUrl, plays, comments, smallImageUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new_song;
    }

    public static ArtistInfo getArtist(JSONObject artist) {
        ArtistInfo new_artist = null;

        try {
            String artist_code = artist.getString("code");
            String artist_username = artist.getString("username");
            String artist_description = artist.getString("description");
            String artist_email = artist.getString("email");
            String artist_imageUrl = artist.getJSONObject("profile_image_variation").getString("hd");
            String artist_smallImageUrl = artist.getJSONObject("profile_image_variation").getString("medium");
            String artist_standardImageUrl = artist.getJSONObject("profile_image_variation").getString("sd");
            int artist_likes = artist.getInt("likes_count");
            int artist_follower = artist.getInt("followers_count");
            int artist_following = artist.getInt("followings_count");
            boolean artist_is_me = artist.getBoolean("is_me");
            int artist_songs_count = artist.getInt("songs_count");
            boolean artist_is_followed_by_me = artist.getBoolean("is_followed_by_me");
            int artist_received_likes = artist.getInt("received_likes_count");
            JSONObject imageObject = artist.getJSONObject("profile_image_variation");
            String artist_blurImageUrl = imageObject.getString("blurred");

            // The username comes first and the code last; the order must match the ArtistInfo
            // constructor.
            new_artist = new ArtistInfo(artist_username, artist_description, artist_email, artist_imageUrl, artist_likes,
                    artist_following, artist_follower, artist_is_me, artist_songs_count, artist_is_followed_by_me,
                    artist_received_likes, artist_blurImageUrl, artist_smallImageUrl, artist_standardImageUrl, artist_code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new_artist;
    }

    public static TagInfo getTag(JSONObject tagObject) {
        TagInfo new_tag = null;

        try {
            String tag = tagObject.getString("tag");
            new_tag  = new TagInfo(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new_tag;
    }

    public static String dateConvert(Context context, String date) {
        String finalDate = "";

        // The current time is formatted and then parsed with the same pattern, so both instants go
        // through identical parsing before they are subtracted.
        Calendar c = Calendar.getInstance();
        Locale current = context.getResources().getConfiguration().locale;

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", current);
        String curTimeString = sdf1.format(c.getTime());

        // Drops the third-to-last character so the offset fits the Z pattern, e.g. "...+09:00"
        // becomes "...+0900". The input must have at least three characters.
        String s = date.substring(0, date.length() - 3) + date.substring(date.length() - 2, date.length());

        try {
            Date curDate = sdf1.parse(curTimeString);
            Date parsedDate = sdf1.parse(s);
            long curLong = curDate.getTime();
            long dateLong = parsedDate.getTime();
            // On a ParseException the empty string set above is returned.
            finalDate = getTimeAgo(dateLong, curLong, context);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return finalDate;
    }

    public static String getTimeAgo(long time, long now, Context ctx) {
        // Values below 10^12 are taken to be seconds, so 1,500,000,000 becomes 1,500,000,000,000
        // ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        // A negative difference, meaning a time in the future, falls into the first branch and
        // reads as "just now".
        long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return ctx.getString(R.string.just_now);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return ctx.getString(R.string.a_minute_ago);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // The number is joined directly to the resource text: a difference of 20 min 30 s
            // gives "20" followed by minutes_ago, so any spacing must come from the resource.
            return diff / MINUTE_MILLIS + ctx.getString(R.string.minutes_ago);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return ctx.getString(R.string.an_hour_ago);
        } else if (diff < 24 * HOUR_MILLIS) {
            // This covers 90 minutes up to 24 hours with integer division, so a difference of 100
            // minutes shows "1" followed by hours_ago.
            return diff / HOUR_MILLIS + ctx.getString(R.string.hours_ago);
        } else if (diff < 48 * HOUR_MILLIS) {
            return ctx.getString(R.string.yesterday);
        } else if (diff < 1 * WEEK_MILLIS) {
            // Covers 48 hours up to one week, so the number shown is 2 to 6.
            return diff / DAY_MILLIS + ctx.getString(R.string.days_ago);
        } else if (diff < 2 * WEEK_MILLIS) {
            return ctx.getString(R.string.a_week_ago);
        } else {
            // Reached at two weeks or more, so the count starts at 2.
            return diff / WEEK_MILLIS + ctx.getString(R.string.weeks_ago);
        }
    }

    public static String intConvert(int count) {
        String finalInt = "";

        // Negative counts also fall here and are shown unchanged.
        if(count < 1000) {
            finalInt = String.valueOf(count);
        }

        else if(count < 1000000) {
            // The decimal is truncated, not rounded: 1234 gives "1.2K", 1999 gives "1.9K" and
            // 999999 gives "999.9K".
            finalInt = count/1000 + "." + (count % 1000) / 100 + "K";
        }

        else {
            // For example, 1,550,000 gives 1 and 550000/100000 = 5, so "1.5M".
            finalInt = count/1000000 + "." + (count % 1000000) / 100000 + "M";
        }

        return finalInt;
    }

    public static String trimError(String errorResult) {
        String errorMsg = "";

        try {
            JSONObject errorObject = new JSONObject(errorResult);
            errorMsg = errorObject.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
            // The fallback is fixed English text, not a string resource, so it is not localised.
            errorMsg = "Sorry, something went wrong...";
        }

        return errorMsg;
    }
}
