/*
 * Shows the player's current song queue in a RecyclerView, together with the queue title and a
 * "(current/total)" position label, all read from PlayerActivity.playerInstance and its bound
 * playerService. onCreateView stores the fragment in the static instance so the adapters can reach
 * listView, and registers the list as the sliding layout's scrollable view. updateAdapter
 * re-attaches whatever adapter the service holds at that moment.
 */
package com.callerix.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class PlayerListFragment extends Fragment{

    public static PlayerListFragment instance;

    View view;
    String title = "";
    RecyclerView listView;
    TextView listFragmentTitle, listFragmentPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_player_list_page , container, false);
        instance = this;

        listView = (RecyclerView) view.findViewById(R.id.listView);
        listFragmentTitle = (TextView) view.findViewById(R.id.listFragmentTitle);
        listFragmentPosition = (TextView) view.findViewById(R.id.listFragmentPosition);

        listView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext()));

        PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(listView);


        // The service is read only when the activity reports it bound; otherwise the list stays
        // empty and the labels keep their layout text. Whatever the added and updated flags say,
        // the title, label, adapter and scroll position are all set again below.
        if(PlayerActivity.playerInstance.mBound) {

            if(!PlayerActivity.playerInstance.addedInPlayerListFragment) {
                listView.setAdapter(PlayerActivity.playerInstance.playerService.playerSongListAdapter);
                listView.scrollToPosition(PlayerActivity.playerInstance.playerService.position);
                PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(listView);
            }

            if(!PlayerActivity.playerInstance.updatedTextInPlayerListFragment) {
                listFragmentTitle.setText(PlayerActivity.playerInstance.playerService.title + " ");
                listFragmentPosition.setText("(" + (PlayerActivity.playerInstance.playerService.position + 1) + "/" + PlayerActivity.playerInstance.playerService.songs.size() + ")");
            }

            title = PlayerActivity.playerInstance.playerService.title;
            listFragmentTitle.setText(title + " ");

            // The service position is zero-based, so position 2 in a 10-song queue shows "(3/10)".
            int curPos = PlayerActivity.playerInstance.playerService.position + 1;
            listFragmentPosition.setText("(" + curPos + "/" + PlayerActivity.playerInstance.playerService.songs.size() + ")");

            listView.setAdapter(PlayerActivity.playerInstance.playerService.playerSongListAdapter);
            listView.scrollToPosition(PlayerActivity.playerInstance.playerService.position);
        }

        // Repeated outside the bound check so the sliding layout gets the list even when the
        // service is not bound.
        PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(listView);

        return view;
    }

    /**
     * Returns the on-screen child for pos when it is visible; otherwise it asks the adapter for a
     * new, unattached row view. With first visible item 5 and 4 children, items 5 to 8 are
     * visible: pos 7 gives child index 2, while pos 10 goes to getView with no view to reuse.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void updateAdapter() {
        listView.setAdapter(PlayerActivity.playerInstance.playerService.playerSongListAdapter);
    }
}
