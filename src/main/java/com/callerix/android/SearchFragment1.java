/*
 * Shows search results in a RecyclerView backed by SearchListAllAdapterRecycler and puts a
 * progress spinner in place of the list while loading. onCreateView stores the fragment in the
 * static sInstance1 so outside code can reach it. Every other public method uses the layout, list
 * and adapter fields set there, so they work only after the view has been created.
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

public class SearchFragment1 extends Fragment{
    View view;
    RelativeLayout searchListLayout;
    RecyclerView searchResultList;
    SearchListAllAdapterRecycler searchListAdapter;
    ProgressBar spinner;
    public static SearchFragment1 sInstance1;
    ArrayList<SearchResult> results;

    /**
     * Starts with an empty list so the adapter built in onCreateView never receives null.
     */
    public SearchFragment1(){
        results = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /**
         * Initialize Layout components and pass data to the list view
         */
        if (container == null) {
            // No container to show the view in
            return null;
        }
        view = inflater.inflate(R.layout.fragment_search_page,container,false);
        // Set only once a view is inflated; with no container the method returns early and
        // sInstance1 keeps whatever it held before.
        sInstance1 = this;
        searchListLayout = (RelativeLayout) view.findViewById(R.id.searchListLayout);
        searchResultList = (RecyclerView) view.findViewById(R.id.searchResultList);
        searchResultList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchListAdapter = new SearchListAllAdapterRecycler(getContext(),results);
        searchResultList.setAdapter(searchListAdapter);
        return view;
    }

    /**
     * Sets the spinner relative to the Fragment
     */
    public void setSpinner(){
        // A child count above one is taken to mean the spinner is already shown, so repeated calls
        // do not stack spinners.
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
            // The list is hidden rather than removed, so removeSpinner can show it again
            // unchanged.
            searchResultList.setVisibility(View.INVISIBLE);
            searchListLayout.addView(spinner);
        }
    }

    /**
     * Removes the spinner relative to the Fragment
     */
    public void removeSpinner(){
        // Uses the same child-count test as setSpinner, so calling this while no spinner is shown
        // does nothing.
        if(searchListLayout.getChildCount() > 1) {
            searchListLayout.removeView(spinner);
            searchResultList.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Updates the results of the search adapter
     */
    public void updateResults(ArrayList<SearchResult> results){
        // Points the field at the new list and lets the adapter's updateList refresh the rows.
        this.results = results;
        searchListAdapter.updateList(results);
    }

    /**
     * Clears results of search on nothing returned
     */
    public void noResult(){
        // Empties the adapter's own list in place and notifies it, so the RecyclerView redraws
        // with no rows.
        searchListAdapter.results.clear();
        searchListAdapter.notifyDataSetChanged();
    }
}
