/*
 * ArrayAdapter that draws the player's song queue as rows of thumbnail, title, artist username,
 * play count and date, each with a like toggle. The row matching playerService.position gets its
 * own background. Tapping a row asks the service to play that index and smooth-scrolls
 * PlayerListFragment.instance.listView to it. The like button sends a POST or DELETE for the
 * song's code through the shared Volley queue from Violet. On success it updates the song in the
 * service's list, refreshes the player's like controls when the row is the one held in position,
 * and redraws all rows.
 */
package com.callerix.android;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class PlayerSongListAdapter extends ArrayAdapter<SongInfo> {

    private final Context context;

    /**
     * These fields hold only the views of the row most recently built by getView; each call
     * overwrites them.
     */
    LinearLayout songFragmentLayout;
    ImageView homeSongThumbnail;
    TextView homeSongTitle;
    TextView homeSongUsername;
    TextView homeSongDate;
    Button homeSongLikeButton;

    public ArrayList<SongInfo> songs;

    /**
     * Index of the song this adapter treats as current. It is used only to decide whether a like
     * result also updates the player screen, and changePosition keeps it in step.
     */
    public int position;
    public static final int SCROLL_TIME = 200;

    public PlayerSongListAdapter(Context context, ArrayList<SongInfo> songs, int position) {
        super(context, R.layout.fragment_song, songs);

        this.context = context;
        this.songs = songs;
        this.position = position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.fragment_song, parent, false);

        songFragmentLayout = (LinearLayout)rowView.findViewById(R.id.songFragmentLayout);
        homeSongThumbnail = (ImageView)rowView.findViewById(R.id.homeSongThumbnail);
        homeSongUsername = (TextView)rowView.findViewById(R.id.homeSongUsername);
        homeSongTitle = (TextView)rowView.findViewById(R.id.homeSongTitle);
        homeSongDate = (TextView)rowView.findViewById(R.id.homeSongDate);
        homeSongLikeButton = (Button)rowView.findViewById(R.id.homeSongLikeButton);

        // Highlighting follows the service's position, not this adapter's position field.
        if (PlayerActivity.playerInstance.playerService.position == position) {
            songFragmentLayout.setBackgroundColor(Color.parseColor("#141414"));
        }
        else {
            songFragmentLayout.setBackgroundColor(Color.parseColor("#1F1F1F"));
        }

        Picasso.with(getContext()).load(songs.get(position).smallImageUrl).into(homeSongThumbnail);
        homeSongTitle.setText(songs.get(position).title);
        homeSongUsername.setText(songs.get(position).artist.username);
        // Play count formatted by JSONParser.intConvert, then the plays label, a separator, and
        // the date converted by JSONParser.dateConvert.
        homeSongDate.setText(JSONParser.intConvert(songs.get(position).plays) + getContext().getString(R.string.plays) + " | " +  JSONParser.dateConvert(getContext(),songs.get(position).date));

        songFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.playerInstance.playerService.setPositionFromAdapter(position);
                PlayerListFragment.instance.listView.smoothScrollToPosition(position);
            }
        });

        // liked holds the string "null" when the user has not liked the song, and any other value
        // counts as liked. It must not be null, or equals throws.
        if (songs.get(position).liked.equals("null")) {
            homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
        }
        else {
            homeSongLikeButton.setBackgroundResource(R.drawable.like);
        }

        homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again at click time, so a row drawn before a like finished
                // still sends the matching request.
                if (songs.get(position).liked.equals("null")) {
                    likeSong(position);
                }
                else {
                    cancelLike(position);
                }
            }
        });

        return rowView;
    }

    /**
     * Sends a POST to the song's like endpoint built from its code. Only a success response
     * changes anything: the error listener is empty, so a failed request leaves the icon and the
     * count as they were.
     */
    public void likeSong(final int positionClick) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + songs.get(positionClick).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), getContext().getString(R.string.song_like_success), Toast.LENGTH_SHORT).show();
                        // The change is written to the service's song list at positionClick, while
                        // the player's count below is read from this adapter's list at position.
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).liked = "true";
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes += 1;
                        if(positionClick == position) {
                            PlayerActivity.playerInstance.playerLikeBtn.setBackgroundResource(R.drawable.like);
                            PlayerActivity.playerInstance.playerLikeCount.setText(String.valueOf(songs.get(position).likes));
                        }

                        // Rebinds every row so the like icon shows the new liked value, then
                        // clears LikedUserFragment's loaded flag.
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
     * Counterpart of likeSong that sends DELETE to the same URL; on success liked goes back to
     * "null".
     */
    public void cancelLike(final int positionClick) {

        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + songs.get(positionClick).code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), getContext().getString(R.string.song_unlike_success), Toast.LENGTH_SHORT).show();
                        PlayerActivity.playerInstance.playerService.songs.get(positionClick).liked = "null";
                        // The count drops only while it is above zero, so a song at 0 likes stays
                        // at 0.
                        if(PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes > 0) {
                            PlayerActivity.playerInstance.playerService.songs.get(positionClick).likes -= 1;
                        }

                        if(positionClick == position) {
                            PlayerActivity.playerInstance.playerLikeBtn.setBackgroundResource(R.drawable.home_top_like);
                            PlayerActivity.playerInstance.playerLikeCount.setText(String.valueOf(songs.get(position).likes));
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

    public void changePosition(int position) {
        this.position = position;
    }

    /**
     * Replaces the contents in place rather than swapping the list, because the base ArrayAdapter
     * was given this same list object. The argument must be a different list, since clear runs
     * before addAll.
     */
    public void updateSongs(ArrayList<SongInfo> songs){
        this.songs.clear();
        this.songs.addAll(songs);

        notifyDataSetChanged();
    }
}
