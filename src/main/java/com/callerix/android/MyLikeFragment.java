/*
 * Renders one song card from a SongInfo and a list position passed in through newInstance's
 * arguments: a Picasso-loaded thumbnail, title, artist name, formatted date and a like button.
 * Tapping the card opens PlayerActivity with the liked-song list held by MainFragment3.mInstance3
 * and this card's position. Tapping the button sends a POST or a DELETE to the song's like
 * endpoint, depending on `liked`, and the flag and button image change only when the server
 * answers successfully. onDetach clears the support Fragment's private child fragment manager by
 * reflection.
 */
package com.callerix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyLikeFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    public static final String POS_TAG = "position tag";
    public static final String SONG_TAG = "song tag";
    SongInfo song;
    View view;
    int position;
    LinearLayout songFragmentLayout;
    ImageView homeSongThumbnail;
    TextView homeSongUsername, homeSongTitle, homeSongDate;
    Button homeSongLikeButton;
    /**
     * Mirrors the button image and decides whether the next tap likes or unlikes the song.
     */
    boolean liked = false;

    public static MyLikeFragment newInstance(SongInfo song, int position) {
        MyLikeFragment fragment = new MyLikeFragment();
        Bundle args = new Bundle();
        args.putInt(POS_TAG, position);
        args.putSerializable(SONG_TAG, song);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // -1 stands for a missing position argument.
        position = getArguments().getInt(POS_TAG, -1);
        song = (SongInfo) getArguments().getSerializable(SONG_TAG);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated, and the view fields stay unset.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_song, container, false);

        songFragmentLayout = (LinearLayout) view.findViewById(R.id.songFragmentLayout);
        homeSongThumbnail = (ImageView) view.findViewById(R.id.homeSongThumbnail);
        homeSongUsername = (TextView) view.findViewById(R.id.homeSongUsername);
        homeSongTitle = (TextView) view.findViewById(R.id.homeSongTitle);
        homeSongDate = (TextView) view.findViewById(R.id.homeSongDate);
        homeSongLikeButton = (Button) view.findViewById(R.id.homeSongLikeButton);

        Picasso.with(getContext()).load(song.imageUrl).into(homeSongThumbnail);
        homeSongTitle.setText(song.title);
        homeSongUsername.setText(song.artist.username);

        homeSongDate.setText(dateConvert(song.date));
        // The server's like value arrives as text, and only the literal "null" counts as not
        // liked; any other string counts as liked, and a Java null throws NullPointerException.
        if (song.liked.equals("null")) {
            homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
            liked = false;
        }
        else {
            homeSongLikeButton.setBackgroundResource(R.drawable.like);
            liked = true;
        }

        setClickListeners();

        return view;
    }

    private void setClickListeners() {
        songFragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                // The player gets the whole liked list plus this card's index, so `position` has
                // to index into that list.
                startPlaying.putExtra("song infos", MainFragment3.mInstance3.myLikedSongs);
                startPlaying.putExtra("song position", position);
                startPlaying.putExtra("new song", true);
                startActivity(startPlaying);
            }
        });



        homeSongLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `liked` flips only in the success callbacks, so until a response arrives each
                // tap sends the same request again.
                if (liked)  cancelLike();
                else    likeSong();
            }
        });
    }

    /**
     * Reads the date as year-month-day, a "T", then hour:minute; seconds and anything after them
     * are ignored. A string without "T" throws ArrayIndexOutOfBoundsException, and non-numeric
     * fields throw NumberFormatException.
     */
    String dateConvert(String date) {
        String tmp = date.split("T", 2)[0];
        String time = date.split("T", 2)[1];

        int year = Integer.parseInt(tmp.split("-", 3)[0]);
        int month = Integer.parseInt(tmp.split("-", 3)[1]);
        int day = Integer.parseInt(tmp.split("-", 3)[2]);
        int hour = Integer.parseInt(time.split(":", 3)[0]);
        int min = Integer.parseInt(time.split(":", 3)[1]);

        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so a month field of 3 is passed as 2; the fields are read in
        // the device's default time zone.
        c.set(year, month - 1, day, hour, min);
        // Output is the abbreviated month name, a two-digit day and a four-digit year in the
        // default locale; the hour and minute parsed above do not appear.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
        return sdf.format(c.getTime());
    }

    public void likeSong() {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        // The song's code sits between the two URL halves, and POST adds the like.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Callbacks that arrive after the fragment has lost its context are
                        // ignored.
                        if (getContext() == null) return;
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), "Added to Favorites!", Toast.LENGTH_SHORT).show();

                        liked = true;
                        homeSongLikeButton.setBackgroundResource(R.drawable.like);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getContext() == null) return;
                        Log.d("Singbro Like result", volleyError.toString());
                        Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });

        requestQueue.add(stringRequest);
    }

    public void cancelLike() {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        // Same endpoint as likeSong, but DELETE removes the like.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + song.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (getContext() == null) return;
                        Log.d("Singbro Like result", s);
                        Toast.makeText(getContext(), "Removed from favorites!", Toast.LENGTH_SHORT).show();

                        liked = false;
                        homeSongLikeButton.setBackgroundResource(R.drawable.like_empty);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getContext() == null) return;
                        Log.d("Singbro Like result", volleyError.toString());
                        Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
        requestQueue.add(stringRequest);
    }


    /**
     * Nulling mChildFragmentManager makes the support Fragment create a new child manager if it is
     * attached again, instead of reusing one bound to the old host. If the field is absent or
     * inaccessible, the reflection error is rethrown as RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
