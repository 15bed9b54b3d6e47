/*
 * Shows search results in a RecyclerView through SearchListAdapterRecycler and covers the list
 * with a progress spinner while loading. Creating the view stores the fragment in the static
 * sInstance3 and fills the layout, list and adapter fields. setSpinner and removeSpinner use the
 * same child-count test, so each one acts only when the other's state holds, and all public
 * methods need onCreateView to have run first.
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

public class SearchFragment3 extends Fragment{
    View view;
    RelativeLayout searchListLayout;
    RecyclerView searchResultList;
    SearchListAdapterRecycler searchListAdapter;
    ProgressBar spinner;
    public static SearchFragment3 sInstance3;
    ArrayList<SearchResult> results;

    public SearchFragment3(){
        // Starts empty so the adapter made in onCreateView is never given null.
        results = new ArrayList<>();
    }

    /**
     * Initializes the components of the layout and set up the search result list
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            // No container to show the view in
            return null;
        }
        view = inflater.inflate(R.layout.fragment_search_page,container,false);
        // Reached only when a container exists; otherwise the method returns null and sInstance3
        // keeps its earlier value.
        sInstance3 = this;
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
        // A child count above one means the spinner is already attached, so repeat calls leave the
        // layout alone.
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
            // The list is only hidden, so removeSpinner can bring it back as it was.
            searchResultList.setVisibility(View.INVISIBLE);
            searchListLayout.addView(spinner);
        }
    }

    /**
     * Removes the ProgressBar spinner from the fragment layout
     */
    public void removeSpinner(){
        // Acts only when the spinner added by setSpinner makes the child count exceed one;
        // otherwise nothing changes.
        if(searchListLayout.getChildCount() > 1) {
            searchListLayout.removeView(spinner);
            searchResultList.setVisibility(View.VISIBLE);
        }
    }


    /** Updates the result list in the RecyclerView Adapter
     */
    public void updateResults(ArrayList<SearchResult> results){
        // Replaces the field's list and has the adapter's updateList redraw with the new results.
        this.results = results;
        searchListAdapter.updateList(results);
    }

    /**
     * Clears the result list for the RecyclerView Adapter
     */
    public void noResult(){
        // Clears the adapter's list in place and notifies it so the list redraws empty.
        searchListAdapter.results.clear();
        searchListAdapter.notifyDataSetChanged();
    }
}
