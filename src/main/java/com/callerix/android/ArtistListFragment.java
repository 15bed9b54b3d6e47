/*
 * Hosts a RecyclerView of artists whose list arrives through the fragment's arguments. newInstance
 * stores the list in a Bundle as a Serializable, which is why ArtistInfo implements Serializable.
 * onCreate reads the list back and builds the adapter before onCreateView attaches it.
 * onCreateView also publishes the fragment in a static field and tracks whether scrolling has
 * stopped, and isTop combines that state with the first visible child's position.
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

import java.util.ArrayList;

/**
 * Class of ArtistListFragment. Basically just a container of the list for artists.
 */

public class ArtistListFragment extends Fragment {
    View view;
    /**
     * Set in onCreateView, so it points at the fragment whose view was created last.
     */
    public static ArtistListFragment instance;

    /**
     * True only while the RecyclerView's scroll state is idle, as updated by the listener in
     * onCreateView.
     */
    public boolean stoppedScrolling = true;
    /**
     * Replaced in onCreate by the list read from the arguments.
     */
    public ArrayList<ArtistInfo> artists = new ArrayList<ArtistInfo>();
    public ArtistListAdapterRecycler artistListAdapter;

    public static final String ARTIST_TAG = "singbro artists";
    /**
     * The fragment has to be created here: onCreate reads the arguments, and getArguments() is
     * null without them.
     */
    public static ArtistListFragment newInstance(ArrayList<ArtistInfo> artists){
        ArtistListFragment artistListFragment = new ArtistListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARTIST_TAG, artists);
        artistListFragment.setArguments(args);

        return artistListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Unchecked cast; the Bundle holds whatever list newInstance was given.
        artists = (ArrayList<ArtistInfo>) getArguments().getSerializable(ARTIST_TAG);

        artistListAdapter = new ArtistListAdapterRecycler(getContext(), artists);
        // The adapter is built before super.onCreate, so it already exists when onCreateView runs.
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null){
            // With no container, no view is made and listView stays null, so isTop then returns
            // true.
            return null;
        }

        view = inflater.inflate(R.layout.fragment_list_page, container, false);
        instance = this;
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setAdapter(artistListAdapter);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    stoppedScrolling = true;
                } else {
                    stoppedScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return view;
    }
    RecyclerView listView;
    public boolean isTop(){
        // For example, with no view it returns true; with no children it returns the scroll state;
        // a first child at top -12 gives false. getChildAt(0) is the first laid-out child, which
        // is not necessarily item 0.
        return listView==null ? true
                : listView.getChildCount() == 0 ? stoppedScrolling :
                (listView.getChildAt(0).getTop()==0 && stoppedScrolling);
    }
}
