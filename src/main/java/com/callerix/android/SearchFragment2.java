/*
 * Shows search results in a RecyclerView backed by SearchListAdapterRecycler, with a progress
 * spinner in place of the list while loading. onCreateView publishes the fragment through the
 * static sInstance2 and sets the layout, list and adapter fields. The spinner and result methods
 * all rely on those fields, so they must be called only after the view exists.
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

public class SearchFragment2 extends Fragment{
    View view;
    RelativeLayout searchListLayout;
    RecyclerView searchResultList;
    SearchListAdapterRecycler searchListAdapter;
    ProgressBar spinner;
    public static SearchFragment2 sInstance2;
    ArrayList<SearchResult> results;

    public SearchFragment2(){
        // An empty starting list gives the adapter created in onCreateView a non-null list before
        // any search returns.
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
        // Assigned only after inflation; when there is no container the early return leaves
        // sInstance2 unchanged.
        sInstance2 = this;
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
        // More than one child is treated as the spinner already being attached, so a second call
        // adds nothing.
        if(searchListLayout.getChildCount() <= 1) {
            spinner = new ProgressBar(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            // Tints the indeterminate drawable by multiplying it with a fixed opaque colour.
            spinner.getIndeterminateDrawable().setColorFilter(0xffe91e63, android.graphics.PorterDuff.Mode.MULTIPLY);
            spinner.setPadding(0,100,0,100);
            // Hiding instead of removing the list keeps it and its adapter in place for
            // removeSpinner.
            searchResultList.setVisibility(View.INVISIBLE);
            searchListLayout.addView(spinner);
        }
    }

    /**
     * Removes the ProgressBar spinner from the fragment layout
     */
    public void removeSpinner(){
        // Has no child-count test: it removes whatever view the spinner field holds and always
        // makes the list visible.
        searchListLayout.removeView(spinner);
        searchResultList.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the result list in the RecyclerView Adapter
     */
    public void updateResults(ArrayList<SearchResult> results){
        // Keeps the field in step with the newest results and passes them to the adapter's
        // updateList.
        this.results = results;
        searchListAdapter.updateList(results);
    }

    /**
     * Clears the result list for the RecyclerView Adapter
     */
    public void noResult(){
        // Clears the adapter's list in place and notifies it, so the RecyclerView shows no rows.
        searchListAdapter.results.clear();
        searchListAdapter.notifyDataSetChanged();
    }
}
