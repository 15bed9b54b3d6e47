/*
 * Shows the users who liked the song now playing, inside the player's sliding panel. loadContents
 * puts a spinner over the list and requests the liked_users endpoint for the current song's code.
 * The response replaces likedUsers, and loadLayout then removes the spinner, attaches a fresh
 * adapter and, when the player is on top, updates the player's like count. The fragment relies on
 * PlayerActivity.playerInstance and its service being live whenever it builds its view or loads.
 */
package com.callerix.android;

import android.graphics.PorterDuff;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikedUserFragment extends Fragment {
    View view;
    ProgressBar spinner;
    RelativeLayout listLayout;
    RecyclerView listView;
    ArtistListAdapterRecycler listAdapter;
    /**
     * The same list object is cleared and refilled on each load and passed to every adapter made
     * here.
     */
    ArrayList<ArtistInfo> likedUsers = new ArrayList<>();
    /**
     * Set to true only by loadLayout after a parsed response.
     */
    boolean loaded = false;

    public static LikedUserFragment instance;

    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if(container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_list_page, container, false);
        instance = this;

        listLayout = (RelativeLayout) view.findViewById(R.id.listLayout);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This adapter is not attached to the list; loadLayout attaches a new one.
        listAdapter = new ArtistListAdapterRecycler(getContext(), likedUsers);

        // Registers the list with the sliding panel so vertical drags scroll the list instead of
        // moving the panel.
        PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(listView);

        return view;
    }

    public void setSpinner() {

        // A child count of one or less is treated as "only the list is present", so a repeated
        // call while loading adds no second spinner.
        if(listLayout.getChildCount() <= 1) {

            spinner = new ProgressBar(getContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            // The top padding is in pixels, not density-independent units.
            spinner.setPadding(0, 100, 0, 0);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);

            listView.setVisibility(View.INVISIBLE);

            listLayout.addView(spinner);

        }

    }

    public void loadLikedUsers(String code) {
        // The song code goes into the path as it is, without URL encoding.
        String URL = "https://songshare.example/api/songs/" + code + "/liked_users.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // The list is cleared before parsing, so a parse failure leaves it
                            // empty while the old adapter stays attached.
                            likedUsers.clear();

                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray likedArray = dataObject.optJSONArray("users");

                            for(int i = 0; i < likedArray.length(); i++) {
                                JSONObject  liker = likedArray.getJSONObject(i);

                                ArtistInfo liked_artist = JSONParser.getArtist(liker);

                                likedUsers.add(liked_artist);
                            }

                            // Only runs on success. After an error the spinner goes and loaded
                            // stays false, so the next tap on the like count retries.
                            loadLayout();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Uses the same child-count test as setSpinner, so the spinner is removed
                        // only if one was added.
                        if(listLayout.getChildCount() > 1)
                            listLayout.removeView(spinner);
                        listView.setVisibility(View.VISIBLE);
                    }
                });

        requestQueue.add(stringRequest);
    }

    public void loadContents() {
        setSpinner();

        // The code is read at call time, so a song change during the request is not reflected in
        // the results.
        loadLikedUsers(PlayerActivity.playerInstance.playerService.curSong.code);
    }

    public void loadLayout() {

        if(listLayout.getChildCount() > 1)
            listLayout.removeView(spinner);

        listView.setVisibility(View.VISIBLE);

        listAdapter = new ArtistListAdapterRecycler(getContext(), likedUsers);
        listView.setAdapter(listAdapter);

        // When the player is not on top, the list still updates but the like count and scroll
        // target are left unchanged.
        if(Violet.isPlayerTop()) {
            // The count shown is the number of users returned, e.g. three entries show "3".
            PlayerActivity.playerInstance.playerLikeCount.setText(String.valueOf(likedUsers.size()));

            PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(listView);
        }

        loaded = true;
    }

}
