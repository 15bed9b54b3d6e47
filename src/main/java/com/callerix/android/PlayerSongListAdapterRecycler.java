/*
 * RecyclerView adapter for the song queue: each card_song card shows thumbnail, title, artist
 * username, play count and date, plus a like toggle. ViewHolder looks up the card's views once, so
 * onBindViewHolder only fills them in. A card tap asks playerService to play that index, hands
 * PlayerListFragment.instance.listView to the sliding layout when Violet.isPlayerTop() is true,
 * and smooth-scrolls to the card. Likes go through the shared Volley queue as POST or DELETE. On
 * success they update the service's song list, the player's like controls when the card matches
 * position, and every bound card.
 */
package com.callerix.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PlayerSongListAdapterRecycler extends RecyclerView.Adapter<PlayerSongListAdapterRecycler.ViewHolder> {

    Context context;
    /**
     * Index this adapter treats as current; a like result updates the player screen only for this
     * index, and changePosition sets it.
     */
    public int position;
    public ArrayList<SongInfo> songs;
    public static final int SCROLL_TIME = 200;

    public PlayerSongListAdapterRecycler(Context context, ArrayList<SongInfo> songs, int position) {
        this.context = context;
        this.songs = songs;
        this.position = position;
    }

    /**
     * Caches the card's child views so that binding a recycled card needs no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView songCard;
        LinearLayout songFragmentLayout;
        ImageView homeSongThumbnail;
        TextView homeSongTitle;
        TextView homeSongUsername;
        TextView homeSongDate;
        Button homeSongLikeButton;

        public ViewHolder(View view) {
            super(view);
            songCard = (CardView) view.findViewById(R.id.songCard);
            songFragmentLayout = (LinearLayout) view.findViewById(R.id.songFragmentLayout);
            homeSongThumbnail = (ImageView) view.findViewById(R.id.homeSongThumbnail);
            homeSongUsername = (TextView) view.findViewById(R.id.homeSongUsername);
            homeSongTitle = (TextView) view.findViewById(R.id.homeSongTitle);
            homeSongDate = (TextView) view.findViewById(R.id.homeSongDate);
            homeSongLikeButton = (Button) view.findViewById(R.id.homeSongLikeButton);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_song, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Copy captured by the click listeners. It holds the index at bind time, so a card must be
        // bound again after items move for its clicks to reach the right song.
        final int positionFinal = position;

        // The highlight follows the service's current index, so after the service moves on, cards
        // change background only once they are bound again.
        if (PlayerActivity.playerInstance.playerService.position == position) {
            holder.songFragmentLayout.setBackgroundColor(Color.parseColor("#141414"));
        }
        else {
            holder.songFragmentLayout.setBackgroundColor(Color.parseColor("#1F1F1F"));
        }

        Picasso.with(context).load(songs.get(position).smallImageUrl).into(holder.homeSongThumbnail);
        holder.homeSongTitle.setText(songs.get(position).title);
        holder.homeSongUsername.setText(songs.get(position).artist.username);
        holder.homeSongDate.setText(JSONParser.intConvert(songs.get(position).plays) + context.getString(R.string.plays) + " | " +  JSONParser.dateConvert(context,songs.get(position).date));

        holder.songFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.playerInstance.playerService.setPositionFromAdapter(positionFinal);
                // The list is handed to the sliding layout before scrolling only while the player
                // screen is on top.
                if(Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
                }
                PlayerListFragment.instance.listView.smoothScrollToPosition(positionFinal);
            }
        });

        // The string "null" means not liked; liked must be non-null for this check.
        if (songs.get(position).liked.equals("null")) {
            holder.homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
        }
        else {
            holder.homeSongLikeButton.setBackgroundResource(R.drawable.like);
        }

        holder.homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songs.get(positionFinal).liked.equals("null")) {
                    likeSong(positionFinal);
                }
                else {
                    cancelLike(positionFinal);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Sends a POST to the song's like endpoint. The error listener is empty, so a failure changes
     * nothing on screen.
     */
    public void likeSong(final int positionClick) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + songs.get(positionClick).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(context, context.getString(R.string.song_like_success), Toast.LENGTH_SHORT).show();
                        // Written to the service's list at positionClick; the count shown on the
                        // player comes from this adapter's list at position, formatted by
                        // JSONParser.intConvert.
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).liked = "true";
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes += 1;
                        if(positionClick == position) {
                            PlayerActivity.playerInstance.playerLikeBtn.setBackgroundResource(R.drawable.like);
                            PlayerActivity.playerInstance.playerLikeCount.setText(JSONParser.intConvert(songs.get(position).likes));
                        }

                        // Rebinds every card so its like icon reflects the new state.
                        // LikedUserFragment.instance must exist here, because its loaded flag is
                        // cleared.
                        notifyDataSetChanged();
                        LikedUserFragment.instance.loaded = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });

        requestQueue.add(stringRequest);
    }

    /**
     * Sends DELETE to the same URL; success resets liked to "null" and switches the player button
     * to home_top_like.
     */
    public void cancelLike(final int positionClick) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(context);

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + songs.get(positionClick).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(context, context.getString(R.string.song_unlike_success), Toast.LENGTH_SHORT).show();
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).liked = "null";
                        // Decrements only above zero, so a song showing 0 likes stays at 0.
                        if(PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes > 0) {
                            PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes -= 1;
                        }

                        if(positionClick == position) {
                            PlayerActivity.playerInstance.playerLikeBtn.setBackgroundResource(R.drawable.home_top_like);
                            PlayerActivity.playerInstance.playerLikeCount.setText(JSONParser.intConvert(songs.get(position).likes));
                        }

                        notifyDataSetChanged();
                        LikedUserFragment.instance.loaded = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });

        requestQueue.add(stringRequest);
    }

    /**
     * Must be called whenever the current song changes, or like results update the player screen
     * for the wrong index.
     */
    public void changePosition(int position) {
        this.position = position;
    }
}
