/*
 * Shows a titled list of songs in a vertical RecyclerView and reports whether that list is resting
 * at its top. newInstance packs the songs and title into the arguments, onCreate unpacks them, and
 * onCreateView builds the adapter from them and starts tracking scroll state in stoppedScrolling.
 * isTop combines that flag with the first child's position. The static instance points at
 * whichever fragment most recently created its view.
 */
package com.callerix.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SongListFragment extends Fragment{

    public static final String SONGS_TAG = "singbro song tag";
    public static final String TITLE_TAG = "singbro song playlist title tag";

    /**
     * Built in onCreateView from songs and title, so it is null until the view exists.
     */
    public SongListAdapterRecycler songListAdapter;
    public ArrayList<SongInfo> songs = new ArrayList<>();

    public static SongListFragment instance;
    public boolean stoppedScrolling = true;
    public String title;

    RecyclerView listView;
    RelativeLayout listLayout;
    View view;

    public static SongListFragment newInstance(ArrayList<SongInfo> songs, String title) {
        SongListFragment songListFragment = new SongListFragment();

        Bundle args = new Bundle();
        args.putSerializable(SONGS_TAG, songs);
        args.putString(TITLE_TAG, title);
        songListFragment.setArguments(args);

        return songListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs arguments set by newInstance; without them getArguments returns null and this line
        // throws.
        songs = (ArrayList<SongInfo>) getArguments().getSerializable(SONGS_TAG);
        title = getArguments().getString(TITLE_TAG);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_list_page, container, false);

        // Overwritten by each view creation, so with several lists alive it names only the latest
        // one.
        instance = this;

        listView = (RecyclerView)view.findViewById(R.id.listView);
        listLayout = (RelativeLayout)view.findViewById(R.id.listLayout);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        songListAdapter = new SongListAdapterRecycler(getContext(), songs, title);
        listView.setAdapter(songListAdapter);


        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any dragging or settling counts as scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    stoppedScrolling = true;
                else
                    stoppedScrolling = false;
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        return view;
    }


    /**
     * True before any view exists, when the list has no children and is idle, or when the first
     * attached child sits flush at the top edge while idle; a first child with top -40 gives false
     * even when idle.
     */
    public boolean isTop() {
        if (listView != null) {
            if (listView.getChildCount() == 0) return stoppedScrolling;
            return listView.getChildAt(0).getTop() == 0 && stoppedScrolling;
        }
        return true;
    }

}
