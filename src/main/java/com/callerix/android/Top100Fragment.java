/*
 * Shows one page of six song cards from a top-100 list, each with an image, title and artist, and
 * opens the player when a card is tapped. newInstance stores one page's songs and its page number.
 * onCreate copies that list and pads it to six entries so onCreateView can fill every card and
 * then hide the padded ones. A tap turns the card index into a position in the full list held by
 * MainFragment1.mInstance1 and starts PlayerActivity through MainActivity.mInstance. onDetach
 * clears the support Fragment's child manager by reflection.
 */
package com.callerix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Top100Fragment extends Fragment {

    View view;

    public static final String SONGS_TAG = "top100 songs";
    public static final String PAGE_NUMBER_TAG = "top100 page number";
    /**
     * Must equal the six card views wired in onCreateView.
     */
    public static final int TOT_COUNT = 6;

    /**
     * Indexed by card number 0 to 5; filled in onCreateView and read by the binding loop and the
     * click listeners.
     */
    LinearLayout[] top100Cards = new LinearLayout[TOT_COUNT];
    ImageView[] top100Images = new ImageView[TOT_COUNT];
    TextView[] top100Titles = new TextView[TOT_COUNT];
    TextView[] top100Artists = new TextView[TOT_COUNT];

    ArrayList<SongInfo> songs = new ArrayList<>();
    int pageNumber = -1;
    /**
     * Count of real songs when a page has fewer than six. Otherwise it stays at TOT_COUNT,
     * including for pages with more than six songs, of which only the first six are shown.
     */
    int size = TOT_COUNT;

    public static Top100Fragment newInstance(ArrayList<SongInfo> songs, int pageNumber) {
        Top100Fragment top100Fragment = new Top100Fragment();

        Bundle args = new Bundle();
        args.putSerializable(SONGS_TAG, songs);
        args.putInt(PAGE_NUMBER_TAG, pageNumber);
        top100Fragment.setArguments(args);

        return top100Fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Padding below appends to this list, so getSongs later returns the placeholders too. It is
        // a copy, so the arguments keep the real songs for a page recreated from them.
        songs = new ArrayList<>((ArrayList<SongInfo>) getArguments().getSerializable(SONGS_TAG));
        // Zero-based: page 0 covers global positions 0 to 5.
        pageNumber = getArguments().getInt(PAGE_NUMBER_TAG);

        // pad the page with placeholder songs so every card has data
        if(songs.size() < TOT_COUNT) {
            ArtistInfo tmpArtist = new ArtistInfo("demo_artist", null, null, "https://irs0.4sqi.net/img/user/64x64/blank_boy.png?1453566493", 0, 1, 0, false);
            SongInfo tmpSong = new SongInfo(
                    "sMQC4v4qP",
                    "Drake - 10 Bands - Coachella 2015 - YouTube",
                    "https://cdn.example/uploads/song/video/sMQC4v4qP/video.mp4?1455165967",
                    "https://cdn.example/uploads/song/video/sMQC4v4qP/sd_video.mp4?1455165967",
                    "https://cdn.example/uploads/song/video/sMQC4v4qP/audio.mp3?1455165967",
                    "https://cdn.example/uploads/song/image/sMQC4v4qP/song_image.jpg?1455165967",
                    0,
                    "2016-02-10T22:46:07.000-06:00",
                    null,
                    tmpArtist);

            // For example, 4 real songs give size 4 and two references to the same padding song at
            // indices 4 and 5; an empty page gets six.
            size = songs.size();
            for(int i =0; i < (TOT_COUNT - size) ; i++) {
                songs.add(size + i, tmpSong);
            }

        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no parent container no view is built, and the card arrays stay unfilled.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_top100, container, false);

        top100Cards[0] = (LinearLayout)view.findViewById(R.id.top100Card1);
        top100Cards[1] = (LinearLayout)view.findViewById(R.id.top100Card2);
        top100Cards[2] = (LinearLayout)view.findViewById(R.id.top100Card3);
        top100Cards[3] = (LinearLayout)view.findViewById(R.id.top100Card4);
        top100Cards[4] = (LinearLayout)view.findViewById(R.id.top100Card5);
        top100Cards[5] = (LinearLayout)view.findViewById(R.id.top100Card6);

        top100Images[0] = (ImageView) view.findViewById(R.id.top100Image1);
        top100Images[1] = (ImageView) view.findViewById(R.id.top100Image2);
        top100Images[2] = (ImageView) view.findViewById(R.id.top100Image3);
        top100Images[3] = (ImageView) view.findViewById(R.id.top100Image4);
        top100Images[4] = (ImageView) view.findViewById(R.id.top100Image5);
        top100Images[5] = (ImageView) view.findViewById(R.id.top100Image6);

        top100Titles[0] = (TextView) view.findViewById(R.id.top100Title1);
        top100Titles[1] = (TextView) view.findViewById(R.id.top100Title2);
        top100Titles[2] = (TextView) view.findViewById(R.id.top100Title3);
        top100Titles[3] = (TextView) view.findViewById(R.id.top100Title4);
        top100Titles[4] = (TextView) view.findViewById(R.id.top100Title5);
        top100Titles[5] = (TextView) view.findViewById(R.id.top100Title6);

        top100Artists[0] = (TextView) view.findViewById(R.id.top100Artist1);
        top100Artists[1] = (TextView) view.findViewById(R.id.top100Artist2);
        top100Artists[2] = (TextView) view.findViewById(R.id.top100Artist3);
        top100Artists[3] = (TextView) view.findViewById(R.id.top100Artist4);
        top100Artists[4] = (TextView) view.findViewById(R.id.top100Artist5);
        top100Artists[5] = (TextView) view.findViewById(R.id.top100Artist6);

        // Listeners are attached to all six cards, padded ones included.
        setClickListeners();

        // Reads indices 0 to 5, which exist because onCreate padded the list to at least six.
        for(int i = 0; i < TOT_COUNT; i++) {
            Picasso.with(getContext()).load(songs.get(i).imageUrl).into(top100Images[i]);
            top100Titles[i].setText(songs.get(i).title);
            // Every song, padding included, needs a non-null artist here, and the padding song is
            // built with one.
            top100Artists[i].setText(songs.get(i).artist.username);
        }

        // hide the cards filled with placeholder songs
        if(size < TOT_COUNT) {
            // Uses INVISIBLE rather than GONE, so hidden cards still take up their space in the
            // layout.
            for(int i = 0; i < (TOT_COUNT - size) ; i++)
                top100Cards[size + i].setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Each card passes its own fixed index; the six listeners differ only in that number.
     */
    private void setClickListeners() {
        top100Cards[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(0);
            }
        });
        top100Cards[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(1);
            }
        });
        top100Cards[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(2);
            }
        });
        top100Cards[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(3);
            }
        });
        top100Cards[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(4);
            }
        });
        top100Cards[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayer(5);
            }
        });
    }

    /**
     * The index is global across pages. For example, page 2, card 3 gives 2*6+3 = 15. It indexes
     * MainFragment1's full top100SongInfos, not this page's list. The result goes to MainActivity
     * with PLAYER_REQUEST_CODE.
     */
    private void goPlayer(int position) {
        Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
        startPlaying.putExtra("Singbro player playlist title", getString(R.string.home_top100));
        // Requires MainFragment1.mInstance1 to exist when a card is tapped.
        startPlaying.putExtra("song infos", MainFragment1.mInstance1.top100SongInfos);
        startPlaying.putExtra("song position", pageNumber*TOT_COUNT + position);
        startPlaying.putExtra("new song", true);
        // Launched from MainActivity.mInstance rather than from this fragment, so this fragment's
        // own onActivityResult is not called for it.
        MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // After detach, the private mChildFragmentManager field of the support Fragment is set
            // to null, so the fragment stops holding the child manager it used while attached. A
            // support library without that field makes getDeclaredField throw, and the error is
            // rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the field itself, not a copy; when the page had fewer than six songs, callers get
     * the padded list of exactly six.
     */
    public ArrayList<SongInfo> getSongs() {
        return songs;
    }
}
