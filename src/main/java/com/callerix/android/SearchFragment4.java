/*
 * Lists search results in a RecyclerView through SearchListAdapterRecycler and shows a progress
 * spinner in place of the list during loading. onCreateView exposes the fragment through the
 * static sInstance4 and sets up the layout, list and adapter fields. The spinner and result
 * methods all depend on those fields, so they must be called only after the view has been created.
 */
package com.callerix.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SearchFragment4 extends Fragment{
    View view;
    RelativeLayout searchListLayout;
    RecyclerView searchResultList;
    SearchListAdapterRecycler searchListAdapter;
    ProgressBar spinner;
    public static SearchFragment4 sInstance4;
    ArrayList<SearchResult> results;


    /**
     * Begins with an empty list so the adapter built in onCreateView always gets a non-null list.
     */
    public SearchFragment4(){
        results = new ArrayList<>();
    }

    /**
     * Returns null with no container, in which case sInstance4 and the view fields are not set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            // No container to show the view in
            return null;
        }
        view = inflater.inflate(R.layout.fragment_search_page,container,false);
        sInstance4 = this;
        searchListLayout = (RelativeLayout) view.findViewById(R.id.searchListLayout);
        searchResultList = (RecyclerView) view.findViewById(R.id.searchResultList);
        searchResultList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchListAdapter = new SearchListAdapterRecycler(getContext(),results);
        searchResultList.setAdapter(searchListAdapter);
        return view;
    }

    /**
     * Creates a ProgressBar spinner relative to the fragment
     */
    public void setSpinner(){
        // Treats a second child in the layout as the spinner already showing, so repeated calls
        // add nothing.
        if(searchListLayout.getChildCount() <= 1) {
            spinner = new ProgressBar(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            spinner.getIndeterminateDrawable().setColorFilter(0xffe91e63, android.graphics.PorterDuff.Mode.MULTIPLY);
            spinner.setPadding(0,100,0,100);
            // Hides the list rather than detaching it, so removeSpinner can show it again
            // unchanged.
            searchResultList.setVisibility(View.INVISIBLE);
            searchListLayout.addView(spinner);
        }
    }

    /** Removes the ProgressBar spinner from the fragment layout
     */

    public void removeSpinner(){
        // Matches the test in setSpinner, so this does nothing unless a spinner was added.
        if(searchListLayout.getChildCount() > 1) {
            searchListLayout.removeView(spinner);
            searchResultList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the result list in the RecyclerView Adapter
     */
    public void updateResults(ArrayList<SearchResult> results){
        // Updates the field and hands the new list to the adapter's updateList to redraw the rows.
        this.results = results;
        searchListAdapter.updateList(results);
    }

    /**
     * Clears the result list for the RecyclerView Adapter
     */
    public void noResult(){
        // Empties the adapter's own list in place and notifies it, leaving the RecyclerView with
        // no rows.
        searchListAdapter.results.clear();
        searchListAdapter.notifyDataSetChanged();
    }
}
