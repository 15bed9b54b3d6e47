/*
 * A RecyclerView adapter that shows SearchResult items as cards, where each item's type string
 * ("SONG", "ARTIST" or "TAG") picks which of three sections in one card layout is bound.
 * onCreateViewHolder inflates a card and the ViewHolder looks up its views once. onBindViewHolder
 * then makes one section visible, hides the other two, fills it and replaces the click listeners,
 * since holders are reused across items of any type. Like and follow taps send POST or DELETE
 * requests through a Volley queue, and their success handlers change the captured SearchResult in
 * place and call notifyDataSetChanged so every visible card is bound again with the new state.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SearchListAdapterRecycler extends RecyclerView.Adapter< SearchListAdapterRecycler.ViewHolder> {

    /**
     * Used for strings, toasts, Picasso loads and the request queue; onCreateViewHolder takes its
     * inflater from the parent's context instead.
     */
    Context context;

    ArrayList<SearchResult> tagSongs = new ArrayList<>();

    /**
     * The caller's list itself, not a copy; updateList and the network handlers change it and the
     * objects it holds.
     */
    public ArrayList<SearchResult> results;

    public SearchListAdapterRecycler(Context context, ArrayList<SearchResult> results) {

        this.context = context;
        this.results = results;
    }



        /**
         * viewType is not used, so every item gets the same card layout and the bind step decides
         * which section shows; attachToRoot is false because the RecyclerView adds the view
         * itself.
         */
        @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_search_reuslt, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    /**
     * A holder may have shown a different type before, so each branch sets all three visibilities
     * and replaces every listener it uses. An item whose type matches none of the three strings
     * leaves the holder exactly as its last bind left it.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Index at bind time, captured by the like listener; a tap acts on whatever item is at
        // this index when the request is built.
        final int positionFinal = position;
        // Setup Song Fragment
        if (results.get(position).type.equals("SONG")) {

            holder.songFragmentLayout.setVisibility(View.VISIBLE);
            holder.artistFragmentLayout.setVisibility(View.GONE);
            holder.tagFragmentLayout.setVisibility(View.GONE);

            final SongInfo song = results.get(position).song;

            Picasso.with(context).load(song.smallImageUrl).into(holder.homeSongThumbnail);

            holder.homeSongUsername.setText(song.artist.username);
            holder.homeSongTitle.setText(song.title);
            holder.homeSongDate.setText(JSONParser.intConvert(song.plays) + context.getString(R.string.plays) + " | " + JSONParser.dateConvert(context, song.date));

            // The literal string "null" means not liked and any other value draws the filled icon;
            // the success handlers below write "true" or "null".
            if (song.liked.equals("null")) {
                holder.homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
            } else {
                holder.homeSongLikeButton.setBackgroundResource(R.drawable.like);
            }


            // song.liked is read at tap time, so after a success handler flips it the next tap
            // takes the opposite request.
            holder.homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (song.liked.equals("null")) {
                        likeSong(positionFinal);

                    } else {
                        cancelLike(positionFinal);
                    }
                }
            });

            // Starts the player with a one-song list at index 0 through MainActivity.mInstance, so
            // the result is delivered to MainActivity under PLAYER_REQUEST_CODE; that static
            // instance must be set before a tap.
            holder.songFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<SongInfo> songs = new ArrayList<>();
                    songs.add(song);
                    Intent startPlaying = new Intent(context, PlayerActivity.class); // Call PlayerActivity when SongFragment is clicked
                    startPlaying.putExtra("Singbro player playlist title", context.getString(R.string.search_result_tag));
                    startPlaying.putExtra("song infos", songs);
                    startPlaying.putExtra("song position", 0);
                    startPlaying.putExtra("new song", true);
                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                }
            });

        }



        // Setup Artist Fragment
        else if (results.get(position).type.equals("ARTIST")) {
            holder.artistFragmentLayout.setVisibility(View.VISIBLE);
            holder.songFragmentLayout.setVisibility(View.GONE);
            holder.tagFragmentLayout.setVisibility(View.GONE);

            final ArtistInfo artist = results.get(position).artist;

            Picasso.with(context).load(artist.smallImageUrl).into(holder.artistListPhoto);


            holder.artistListId.setText(artist.username);

            // set on every bind, since the is_me branch clears it on a holder that may be reused
            holder.artistListFollow.setBackgroundColor(0xFFE91E63);
            // Followed is checked before is_me, so an entry flagged as both shows FOLLOWING; only
            // the user's own entry gets an empty label and a transparent background.
            if (artist.is_followed_by_me) {
                holder.artistListFollow.setText("FOLLOWING");
            } else if (artist.is_me) {
                holder.artistListFollow.setText("");
                holder.artistListFollow.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.artistListFollow.setText("FOLLOW");
            }

            // Forwards the username to MainFragment2.mInstance2 to open the artist.
            holder.artistFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainFragment2.mInstance2.loadArtist(artist.username);
                }
            });

            final int followPosition = position;
            holder.artistListFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag read at tap time selects follow or unfollow, and the success
                    // handlers keep it current.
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

            // Makes the tag section visible explicitly, because a reused holder may have hidden it
            // while showing a song or an artist.
            holder.tagFragmentLayout.setVisibility(View.VISIBLE);
            holder.songFragmentLayout.setVisibility(View.GONE);
            holder.artistFragmentLayout.setVisibility(View.GONE);

            final TagInfo tag = results.get(position).tag;

            holder.tagText.setText("#" + tag.tag);

            final String tagString = tag.tag;

            // URL-encodes the tag as UTF-8 (for example "k pop" becomes "k+pop") and passes the
            // encoded and raw forms; the catch exists only because encode declares a checked
            // exception that UTF-8 never triggers.
            holder.tagText.setOnClickListener(new View.OnClickListener() {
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

            // Repeats the tag-text action so a tap anywhere on the section runs the same search.
            holder.tagFragmentLayout.setOnClickListener(new View.OnClickListener() {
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

    }



    /**
     * Reads the shared list directly, so changes made through updateList or by the caller only
     * appear after a notify call.
     */
    @Override
    public int getItemCount() {
        // Return the size of your dataset (invoked by the layout manager)
        return results.size();
    }

    /**
     * Looks up every sub-view once when the card is created, so binding only reads these fields
     * instead of searching the view tree on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  {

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


        ProgressBar spinner;


        public ViewHolder(View view) {
            super(view);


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


        }


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Clears and refills the shared list in place, then rebinds everything; passing this adapter's
     * own list would leave it empty, since clear runs before addAll.
     */
    public void updateList(ArrayList<SearchResult> results) {
        this.results.clear();
        this.results.addAll(results);
        notifyDataSetChanged();
    }

    /**
     * Captures the SearchResult before sending, so the success handler updates that object even if
     * the list is refilled while the request is in flight. POST to the follow path with the raw
     * username in it; on success it sets the flag, rebinds all cards and shows a toast.
     */
    public void followArtist(String username, final int position) {
        final SearchResult result = results.get(position);
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                result.artist.is_followed_by_me = true;
                notifyDataSetChanged();
                Toast.makeText(context, context.getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Shows the HTTP status only when the error includes a network response; otherwise
                // nothing is shown and the follow state stays unchanged.
                if (volleyError != null && volleyError.networkResponse != null)
                    Toast.makeText(context, "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * DELETE mirror of followArtist that clears is_followed_by_me on the captured item on success.
     */
    public void unFollowArtist(String username, final int position) {
        final SearchResult result = results.get(position);
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                result.artist.is_followed_by_me = false;
                notifyDataSetChanged();
                Toast.makeText(context, context.getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null)
                    Toast.makeText(context, "Error (code: " + volleyError.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }




    /**
     * The URL uses the song code of the item at this index when the call is made, and success
     * writes "true" into the captured item so every later bind shows it as liked.
     */
    public void likeSong(final int position) {
        final SearchResult result = results.get(position);
        final String URL_front = "https://songshare.example/api/songs/";
        final String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        // Request a string response from the provided URL.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + results.get(position).song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(context, "Added to favorites!", Toast.LENGTH_SHORT).show();
                        result.song.liked = "true";
                        notifyDataSetChanged();



                    }
                }, new Response.ErrorListener() {
            // Errors are ignored, and since liked is unchanged the icon keeps its previous state.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * DELETE counterpart of likeSong; success writes "null", the value onBindViewHolder reads as
     * not liked.
     */
    public void cancelLike(final int position) {
        final SearchResult result = results.get(position);
        final String URL_front = "https://songshare.example/api/songs/";
        final String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        // Request a string response from the provided URL.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + results.get(position).song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(context, "Removed from favorites!", Toast.LENGTH_SHORT).show();
                        result.song.liked = "null";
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
