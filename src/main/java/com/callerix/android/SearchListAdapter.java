/*
 * An ArrayAdapter that turns a list of SearchResult items into rows, where each item's type string
 * ("SONG", "ARTIST" or "TAG") picks which of three sections in one shared row layout is bound.
 * getView inflates a row, hides the two unused sections, fills the chosen one and attaches click
 * handlers. Song taps open PlayerActivity, artist taps and tag taps are forwarded to the static
 * MainFragment2.mInstance2, and like or follow buttons send POST or DELETE requests through a
 * Volley queue. Success handlers change the SearchResult data in place and call
 * notifyDataSetChanged, so the next getView pass draws the new like or follow state.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<SearchResult> {

    /**
     * Used for the layout inflater; the rest of the class reaches resources, Picasso and the
     * request queue through getContext().
     */
    private final Context context;

    /**
     * Overwritten on every getView call, so after a pass they point at the last row built; the
     * click listeners capture locals such as song and artist instead of reading these fields.
     */
    RelativeLayout searchResultLayout;
    LinearLayout songFragmentLayout;
    ImageView homeSongThumbnail;
    TextView homeSongUsername;
    TextView homeSongTitle;
    TextView homeSongDate;
    Button homeSongLikeButton;
    LinearLayout artistFragmentLayout;
    CircleImageView artistListPhoto;
    TextView artistListId;
    TextView artistListFollow;
    LinearLayout tagFragmentLayout;
    TextView tagText;

    ArrayList<SearchResult> tagSongs = new ArrayList<>();

    /**
     * Same list object that is handed to the ArrayAdapter superclass, so the superclass's count
     * and items and this field always see the same contents.
     */
    public ArrayList<SearchResult> results;

    ProgressBar spinner;

    public SearchListAdapter(Context context, ArrayList<SearchResult> results) {
        // Passing results to super makes it the adapter's backing list, which is why updateList
        // edits it in place rather than replacing the reference.
        super(context, R.layout.fragment_search_reuslt, results);
        this.context = context;
        this.results = results;
    }



    /**
     * Inflates a new row on each call instead of reusing convertView, so each row starts from the
     * layout's defaults and only needs the unused sections hidden; an item whose type matches none
     * of the three strings gets a row with no bindings and no visibility changes.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_search_reuslt, parent, false);

        searchResultLayout = (RelativeLayout) view.findViewById(R.id.searchResultLayout);
        songFragmentLayout = (LinearLayout) view.findViewById(R.id.songFragmentLayout);
        homeSongThumbnail = (ImageView) view.findViewById(R.id.homeSongThumbnail);
        homeSongUsername = (TextView) view.findViewById(R.id.homeSongUsername);
        homeSongTitle = (TextView) view.findViewById(R.id.homeSongTitle);
        homeSongDate = (TextView) view.findViewById(R.id.homeSongDate);
        homeSongLikeButton = (Button) view.findViewById(R.id.homeSongLikeButton);
        artistFragmentLayout = (LinearLayout) view.findViewById(R.id.artistFragmentLayout);
        artistListPhoto = (CircleImageView) view.findViewById(R.id.artistListPhoto);
        artistListId = (TextView) view.findViewById(R.id.artistListId);
        artistListFollow = (TextView) view.findViewById(R.id.artistListFollow);
        tagFragmentLayout = (LinearLayout) view.findViewById(R.id.tagFragmentLayout);
        tagText = (TextView) view.findViewById(R.id.tagText);

        // Setup Song Fragment
        if (results.get(position).type.equals("SONG")) {

            // The layout holds all three sections, so the other two are collapsed to GONE to leave
            // only the song section taking space.
            artistFragmentLayout.setVisibility(View.GONE);
            tagFragmentLayout.setVisibility(View.GONE);

            final SongInfo song = results.get(position).song;

            Picasso.with(getContext()).load(song.smallImageUrl).into(homeSongThumbnail);
            homeSongUsername.setText(song.artist.username);
            homeSongTitle.setText(song.title);
            // Builds one line from the converted play count, the plays string resource, a " | "
            // separator and the converted date.
            homeSongDate.setText(JSONParser.intConvert(song.plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(), song.date));

            // liked is a string, not a boolean: the literal "null" means not liked and any other
            // value shows the filled icon; the success handlers below write "true" or "null".
            if (song.liked.equals("null")) {
                homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
            } else {
                homeSongLikeButton.setBackgroundResource(R.drawable.like);
            }

            final int likePosition = position;
            homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads song.liked when the button is pressed, so once a success handler has
                    // flipped it, the next tap takes the other branch.
                    if (song.liked.equals("null")) {
                        likeSong(likePosition);

                    } else {
                        cancelLike(likePosition);
                    }
                }
            });

            // Wraps the one song in a list and starts at index 0 with the "new song" flag set; it
            // is launched through MainActivity.mInstance so the result goes back to MainActivity
            // under PLAYER_REQUEST_CODE, which requires that static instance to be set.
            songFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SongInfo> songs = new ArrayList<>();
                    songs.add(song);
                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class); // Call PlayerActivity when SongFragment is clicked
                    startPlaying.putExtra("Singbro player playlist title", getContext().getString(R.string.search_result_tag));
                    startPlaying.putExtra("song infos", songs);
                    startPlaying.putExtra("song position", 0);
                    startPlaying.putExtra("new song", true);
                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                }
            });

        }



        // Setup Artist Fragment
        else if (results.get(position).type.equals("ARTIST")) {
            songFragmentLayout.setVisibility(View.GONE);
            tagFragmentLayout.setVisibility(View.GONE);

            final ArtistInfo artist = results.get(position).artist;

            Picasso.with(getContext()).load(artist.smallImageUrl).into(artistListPhoto);

            artistListId.setText(artist.username);

            // Checked in this order, so an artist flagged both followed and is_me shows FOLLOWING;
            // for the user's own entry the label is emptied and its background made transparent.
            if (artist.is_followed_by_me) {
                artistListFollow.setText("FOLLOWING");
            } else if (artist.is_me) {
                artistListFollow.setText("");
                artistListFollow.setBackgroundColor(Color.TRANSPARENT);
            } else {
                artistListFollow.setText("FOLLOW");
            }

            // Tapping anywhere in the artist section asks MainFragment2.mInstance2 to load that
            // artist by username.
            artistFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainFragment2.mInstance2.loadArtist(artist.username);
                }
            });

            final int followPosition = position;
            artistListFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses between follow and unfollow from the flag at tap time, which the
                    // success handlers keep up to date.
                    if (!artist.is_followed_by_me) {
                        followArtist(artist.username, followPosition);
                    }
                    else {
                        unFollowArtist(artist.username, followPosition);
                    }
                }
            });

        }

        // Setup Tag Fragment
        else if (results.get(position).type.equals("TAG")) {

            songFragmentLayout.setVisibility(View.GONE);
            artistFragmentLayout.setVisibility(View.GONE);

            final TagInfo tag = results.get(position).tag;

            tagText.setText("#" + tag.tag);

            // Raw tag text, kept for display and for the second argument of tagSearch.
            final String tagString = tag.tag;

            // Percent-encodes the tag as UTF-8 (for example "k pop" becomes "k+pop") and passes
            // both the encoded and the raw form; UTF-8 is always supported, so the catch only
            // satisfies the checked exception.
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = URLEncoder.encode(tagString, "UTF-8");
                        MainFragment2.mInstance2.tagSearch(tag, tagString);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Same action as the tag text, so a tap on the text or on the surrounding section
            // starts the same search.
            tagFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = URLEncoder.encode(tagString, "UTF-8");
                        MainFragment2.mInstance2.tagSearch(tag, tagString);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            });

        }




        return view;
    }


    /**
     * Replaces the contents of the shared list in place and redraws; passing this adapter's own
     * list would leave it empty, because clear runs before addAll.
     */
    public void updateList(ArrayList<SearchResult> results) {
        this.results.clear();
        this.results.addAll(results);
        notifyDataSetChanged();
    }


    /**
     * Sends a POST to the follow endpoint with the username placed directly in the path. On
     * success it sets is_followed_by_me, redraws and shows a toast. results.get(position) is
     * evaluated when the response arrives, so the flag is set on whatever item sits at that index
     * then.
     */
    public void followArtist(String username, final int position) {
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                results.get(position).artist.is_followed_by_me = true;
                notifyDataSetChanged();
                Toast.makeText(getContext(), getContext().getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A toast with the HTTP status is shown only when the error carries a network
                // response; errors with no response show nothing and leave the follow state
                // unchanged.
                if (volleyError != null && volleyError.networkResponse != null)
                    Toast.makeText(getContext(), "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Mirror of followArtist using DELETE on the same URL; on success it clears is_followed_by_me,
     * redraws and shows the unfollow toast.
     */
    public void unFollowArtist(String username, final int position) {
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                results.get(position).artist.is_followed_by_me = false;
                notifyDataSetChanged();
                Toast.makeText(getContext(), getContext().getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null)
                    Toast.makeText(getContext(), "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }




    /**
     * Builds the URL from the song code at call time and POSTs it. On success it logs the body,
     * shows a toast and sets liked to "true", which getView then draws as the filled icon.
     */
    public void likeSong(final int position) {
        final String URL_front = "https://songshare.example/api/songs/";
        final String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        // Request a string response from the provided URL.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + results.get(position).song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(getContext(), "Added to favorites!", Toast.LENGTH_SHORT).show();
                        results.get(position).song.liked = "true";
                        notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            // Failures are ignored, and because liked is not touched the icon stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * DELETE counterpart of likeSong; on success it writes "null", the marker getView treats as
     * not liked.
     */
    public void cancelLike(final int position) {
        final String URL_front = "https://songshare.example/api/songs/";
        final String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        // Request a string response from the provided URL.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + results.get(position).song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(getContext(), "Removed from favorites!", Toast.LENGTH_SHORT).show();
                        results.get(position).song.liked = "null";
                        notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }



}
