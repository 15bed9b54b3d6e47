/*
 * Shows a mixed list of search results (songs, artists and tags) in a RecyclerView, picking a card
 * layout for each item from its type string. getItemViewType maps that string to one of three
 * view-type codes, onCreateViewHolder inflates the matching card and holder subclass, and
 * onBindViewHolder fills the card and attaches click handlers. The like and follow buttons send
 * POST or DELETE requests through the queue from Violet.getRequestQueue. On success, the callback
 * flips the flag on the same SearchResult object and calls notifyDataSetChanged, so the rebind
 * redraws the button. The results list is the caller's own list, and updateList changes it in
 * place.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class SearchListAllAdapterRecycler extends RecyclerView.Adapter<SearchListAllAdapterRecycler.ViewHolder>{

    /**
     * These are the view-type codes RecyclerView passes from getItemViewType to
     * onCreateViewHolder. Any unrecognized type string falls back to TYPE_SONG.
     */
    public static final int TYPE_SONG = 0;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_TAG = 2;

    /**
     * This is the list object the caller passed in, not a copy, so updateList's clear and addAll
     * are visible to the caller, and the follow and like callbacks mutate its elements directly.
     */
    public ArrayList<SearchResult> results;
    Context context;
    ArrayList<SearchResult> tagSongs = new ArrayList<SearchResult>();

    // Base ViewHolder class for list element views
    public static class ViewHolder extends RecyclerView.ViewHolder{
    ProgressBar spinner;
    RelativeLayout searchResultLayout;

        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up the card_song views once at creation, so binding only has to set their content.
     */
    class ViewHolderSong extends ViewHolder {

        LinearLayout songFragmentLayout;
        ImageView homeSongThumbnail;
        TextView homeSongUsername;
        TextView homeSongTitle;
        TextView homeSongDate;
        Button homeSongLikeButton;

        public ViewHolderSong(View view) {
            super(view);
            songFragmentLayout = (LinearLayout) view.findViewById(R.id.songFragmentLayout);
            homeSongThumbnail = (ImageView) view.findViewById(R.id.homeSongThumbnail);
            homeSongUsername = (TextView) view.findViewById(R.id.homeSongUsername);
            homeSongTitle = (TextView) view.findViewById(R.id.homeSongTitle);
            homeSongDate = (TextView) view.findViewById(R.id.homeSongDate);
            homeSongLikeButton = (Button) view.findViewById(R.id.homeSongLikeButton);

        }
    }

    class ViewHolderArtist extends ViewHolder {

        LinearLayout artistFragmentLayout;
        CircleImageView artistListPhoto;
        TextView artistListId;
        TextView artistListFollow;

        public ViewHolderArtist(View view) {
            super(view);
            artistFragmentLayout = (LinearLayout) view.findViewById(R.id.artistFragmentLayout);
            artistListPhoto = (CircleImageView) view.findViewById(R.id.artistListPhoto);
            artistListId = (TextView) view.findViewById(R.id.artistListId);
            artistListFollow = (TextView) view.findViewById(R.id.artistListFollow);

        }
    }

    class ViewHolderTag extends ViewHolder {

        LinearLayout tagFragmentLayout;
        TextView tagText;

        public ViewHolderTag(View view) {
            super(view);
            tagFragmentLayout = (LinearLayout) view.findViewById(R.id.tagFragmentLayout);
            tagText = (TextView) view.findViewById(R.id.tagText);
            
        }
    }



    public SearchListAllAdapterRecycler(Context context,ArrayList<SearchResult> items) {

        this.context = context;
        results = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps "SONG" to 0, "ARTIST" to 1, "TAG" to 2 and any other string to 0. When the list is
        // empty, the size check returns TYPE_SONG without reading an element.
        return  (results.size() == 0) ? (TYPE_SONG) :
                (results.get(position).type.equals("SONG")) ? (TYPE_SONG) :
                        (results.get(position).type.equals("ARTIST")) ? (TYPE_ARTIST) :
                                (results.get(position).type.equals("TAG")) ? (TYPE_TAG) :
                                        (TYPE_SONG);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        ViewHolder searchHolder;

        // Each branch pairs a layout with the holder subclass that finds that layout's view IDs,
        // which is what lets onBindViewHolder downcast by view type. getItemViewType only returns
        // these three codes, so the final else only keeps searchHolder definitely assigned.
        if (viewType == TYPE_SONG) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_song, parent, false);

            searchHolder = new ViewHolderSong(v);

        } else if (viewType == TYPE_ARTIST) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_artist, parent, false);

            searchHolder = new ViewHolderArtist(v);

        } else if (viewType == TYPE_TAG){

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tag, parent, false);

            searchHolder = new ViewHolderTag(v);

        } else {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_song, parent, false);

            searchHolder = new ViewHolderSong(v);
        }


        return searchHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder searchHolder, int position) {

        // The position is copied into a final local so the anonymous listeners can capture it at
        // bind time. The like calls use it to fetch the SearchResult again.
        final int positionFinal = position;

        // Both the holder's view type and the item's type string must match before the downcast.
        // For a type string outside the three known ones, the holder is a song card but no branch
        // runs, so the card is left as it was.
        if (searchHolder.getItemViewType() == TYPE_SONG && results.get(position).type.equals("SONG")) {

            final ViewHolderSong holder = (ViewHolderSong) searchHolder;

            final SongInfo song = results.get(position).song;

            Picasso.with(context).load(song.smallImageUrl).into(holder.homeSongThumbnail);

            holder.homeSongUsername.setText(song.artist.username);
            holder.homeSongTitle.setText(song.title);

            // The play count and date are formatted by the JSONParser helpers, then joined with
            // the localized plays label and a " | " separator.
            holder.homeSongDate.setText(JSONParser.intConvert(song.plays) + context.getString(R.string.plays) + " | "
                    + JSONParser.dateConvert(context, song.date));

            // liked is a string, and only the literal "null" means not liked. Any other value,
            // including the "true" set by likeSong, shows the filled icon.
            if (song.liked.equals("null")) {

                holder.homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);

            } else {

                holder.homeSongLikeButton.setBackgroundResource(R.drawable.like);

            }

            holder.homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // song.liked is read when the button is clicked, not when the card is bound.
                    // After a successful like sets "true" on the same object, the next click
                    // cancels the like.
                    if (song.liked.equals("null")) {

                        likeSong(positionFinal);

                    } else {

                        cancelLike(positionFinal);

                    }
                }
            });

            holder.songFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The player gets a one-song playlist starting at index 0. It is started
                    // through MainActivity.mInstance, so the result returns to MainActivity under
                    // PLAYER_REQUEST_CODE.
                    ArrayList<SongInfo> songs = new ArrayList<SongInfo>();

                    songs.add(song);

                    Intent startPlaying = new Intent(context, PlayerActivity.class);

                    startPlaying.putExtra("Singbro player playlist title", context.getString(R.string.search_result_tag));
                    startPlaying.putExtra("song infos", songs);
                    startPlaying.putExtra("song position", 0);

                    startPlaying.putExtra("new song", true);

                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                }
            });

        } else if (searchHolder.getItemViewType() == TYPE_ARTIST && results.get(position).type.equals("ARTIST")) {

            final ViewHolderArtist holder = (ViewHolderArtist) searchHolder;

            final ArtistInfo artist = results.get(position).artist;

            Picasso.with(context).load(artist.smallImageUrl).into(holder.artistListPhoto);

            holder.artistListId.setText(artist.username);

            // set on every bind, since the is_me branch clears it on a holder that may be reused
            holder.artistListFollow.setBackgroundColor(0xFFE91E63);
            // is_followed_by_me is checked before is_me, so a result flagged both ways shows
            // FOLLOWING.
            if (artist.is_followed_by_me) {

                holder.artistListFollow.setText("FOLLOWING");

            } else if (artist.is_me) {

                holder.artistListFollow.setText("");
                holder.artistListFollow.setBackgroundColor(0x00000000);

            } else {

                holder.artistListFollow.setText("FOLLOW");

            }

            holder.artistFragmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the card opens the artist by username through the static
                    // MainFragment2 instance.
                    MainFragment2.mInstance2.loadArtist(artist.username);

                }
            });

            holder.artistListFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag is read at click time. followArtist and unFollowArtist set it on
                    // success, so the label toggles after the rebind.
                    if (!artist.is_followed_by_me) {

                        followArtist(artist.username, positionFinal);

                    } else {

                        unFollowArtist(artist.username, positionFinal);

                    }
                }
            });

        } else if (searchHolder.getItemViewType() == TYPE_TAG && results.get(position).type.equals("TAG")) {

            final ViewHolderTag holder = (ViewHolderTag) searchHolder;

            final TagInfo tag = results.get(position).tag;

            holder.tagText.setText("#" + tag.tag);


            final String tagString = tag.tag;


            holder.tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is URL-encoded as UTF-8 for the first argument, and the raw text is
                    // passed as the second. For example, "rock pop" becomes "rock+pop" and "rock
                    // pop". UTF-8 is a charset every Java runtime must support, so the catch is
                    // not expected to run.
                    try {
                        String tag = URLEncoder.encode(tagString, "UTF-8");
                        MainFragment2.mInstance2.tagSearch(tag, tagString);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Performs the same tag search as the tagText listener, so tapping anywhere on the
            // card searches for the tag.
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

    @Override
    public int getItemCount() {
        // The count is read straight from the results list, so any change to that list must be
        // followed by a notify call, as updateList does.
        return results.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);


    }

    public void updateList(ArrayList<SearchResult> items) {


        // Clearing and refilling the same list, rather than reassigning it, keeps the reference
        // shared with the caller. notifyDataSetChanged then rebinds every row.
        results.clear();
        results.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Sends a POST to the user's follow path, with the username escaped by Uri.encode. The result
     * is fetched before the request, so the success callback updates the object captured at call
     * time, not whatever sits at that position when the response arrives.
     */
    public void followArtist(String username, final int position) {

        final SearchResult result = results.get(position);

        String URL = "https://songshare.example/api/users/" + Uri.encode(username) + "/follow";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ser) {

                        result.artist.is_followed_by_me = true;

                        notifyDataSetChanged();

                        Toast.makeText(context, context.getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only failures that carry an HTTP response show a toast with the status code.
                // Errors without a networkResponse, such as a timeout, show nothing.
                if (error != null && error.networkResponse != null) {
                    Toast.makeText(context, "Error (code: " + error.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a DELETE to the same follow path that followArtist posts to. On success it clears
     * is_followed_by_me on the captured result and redraws the list.
     */
    public void unFollowArtist(String username, final int position) {

        final SearchResult result = results.get(position);

        String URL = "https://songshare.example/api/users/" + Uri.encode(username) + "/follow";

        RequestQueue requestQueue = Violet.getRequestQueue(context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ser) {

                        result.artist.is_followed_by_me = false;

                        notifyDataSetChanged();

                        Toast.makeText(context, context.getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Toast.makeText(context, "Error (code: " + error.networkResponse.statusCode + ")", Toast.LENGTH_SHORT).show();
                }
            }
        });
        requestQueue.add(stringRequest);
    }


    /**
     * Sends a POST to the song's like.json path, built from the front, the encoded song code and
     * the back. On success it sets liked to "true", which onBindViewHolder treats as liked.
     */
    public void likeSong(final int position) {

        final SearchResult result = results.get(position);

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);

        // This reads results.get(position) again instead of using result. Both refer to the same
        // element here, since nothing runs between the two reads.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + Uri.encode(results.get(position).song.code) + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ser) {

                        Log.d("Singbro Like result", ser);

                        Toast.makeText(context, "Added to favorites!", Toast.LENGTH_SHORT).show();

                        result.song.liked = "true";

                        notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            // On failure, liked is left unchanged, so the button keeps its current icon.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Sends a DELETE to the same like.json path that likeSong posts to. On success it sets liked
     * back to the "null" string, which marks the song as not liked.
     */
    public void cancelLike(final int position) {

        final SearchResult result = results.get(position);

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + Uri.encode(results.get(position).song.code) + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ser) {

                        Log.d("Singbro Like result", ser);

                        Toast.makeText(context, "Removed from favorites!", Toast.LENGTH_SHORT).show();

                        result.song.liked = "null";

                        notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        requestQueue.add(stringRequest);
    }


}
