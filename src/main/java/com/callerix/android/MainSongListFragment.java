/*
 * Shows one titled song list in a swipe-to-refresh RecyclerView and fills it from a server
 * endpoint chosen by matching the title against string resources. newInstance stores the title and
 * a starting song list in the arguments, onCreate copies them into fields, and onCreateView wires
 * the views and then calls loadContents. loadContents shows a progress spinner and calls
 * loadSongs, which builds a GET request whose listeners refill `songs` and rebuild the adapter;
 * loadContents then queues that request. Pull-to-refresh reruns loadContents, and a scroll
 * listener lets the refresh gesture start only while the list is scrolled to its top.
 */
package com.callerix.android;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSongListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys under which newInstance stores the title and song list and onCreate reads them
     * back.
     */
    public static final String TITLE_TAG = "singbro list title";
    public static final String SONG_LIST_TAG = "singbro list songs";

    /**
     * Endpoint paths appended to the server base address in loadContents; the list title decides
     * which one is used.
     */
    public static final String RECENT_URL = "/api/home/recent_songs";
    public static final String TOP_URL = "/api/home/top_songs";
    public static final String FOLLOWING_UPLOAD_URL = "/api/home/following_artists_uploaded_songs";
    public static final String FOLLOWING_LIKE_URL = "/api/home/following_artists_liked_songs";

    View view;
    /**
     * Set in onCreateView, so it refers to the fragment whose view was created most recently.
     */
    public static MainSongListFragment instance;
    SwipeRefreshLayout songListRefreshLayout;
    RelativeLayout songListLayout;
    TextView songListTitle;
    RecyclerView songList;
    SongListAdapterRecycler songListAdapter;
    /**
     * Replaced in onCreate, then cleared and refilled on each successful response; every adapter
     * is built over this same list object.
     */
    ArrayList<SongInfo> songs = new ArrayList<>();
    String title;
    RequestQueue requestQueue;
    /**
     * Built by loadSongs and queued by loadContents, so loadSongs has to run before the queue
     * call.
     */
    CustomStringRequest stringRequest;
    ProgressBar spinner;

    /**
     * Passing the data through the arguments Bundle lets the system restore the title and list
     * when it recreates the fragment.
     */
    public static MainSongListFragment newInstance(String listTitle, ArrayList<SongInfo> songs) {
        MainSongListFragment mainSongListFragment = new MainSongListFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_TAG, listTitle);
        args.putSerializable(SONG_LIST_TAG, songs);
        mainSongListFragment.setArguments(args);
        return mainSongListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        title = getArguments().getString(TITLE_TAG);
        // Copying into a new ArrayList means songs.clear() in the response handler does not empty
        // the list object held in the arguments; a missing list argument throws
        // NullPointerException here.
        songs = new ArrayList<>((ArrayList<SongInfo>) getArguments().getSerializable(SONG_LIST_TAG));
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated, so none of the view fields are set for this
        // instance.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_song_list, container, false);
        instance = this;

        songListRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.songListRefreshLayout);
        songListLayout = (RelativeLayout) view.findViewById(R.id.songListLayout);
        songListTitle = (TextView) view.findViewById(R.id.songListTitle);
        songList = (RecyclerView) view.findViewById(R.id.songList);

        songList.setLayoutManager(new LinearLayoutManager(getContext()));

        songListTitle.setText(title);
        songListRefreshLayout.setOnRefreshListener(this);

        // Runs before the refresh setup below; setSpinner inside it disables the refresh layout,
        // and for non-top lists the scroll listener enables it again.
        loadContents();

        // The top-100 list never gets pull-to-refresh; every other list gets the scroll listener
        // instead.
        if (this.title.equals(this.getResources().getString(R.string.home_top100))) {
            songListRefreshLayout.setEnabled(false);
        }
        else{
            songList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
            }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                /* Check this condition whether the first item of the list is visible or not */
                    int topRowVerticalPosition =
                            (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                    // An empty list yields 0, so refresh stays allowed; once the first row has
                    // scrolled partly off screen its top is negative and the swipe gesture is
                    // turned off so it does not compete with list scrolling.
                    songListRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
                }
            });
        }

        return view;
    }

    public void loadContents() {
        // A child count of one is taken to mean no spinner is present, so repeated loads do not
        // stack spinners; the response handlers remove it again when the count is above one.
        if (songListLayout.getChildCount() == 1) {
            setSpinner();
        }

        // The endpoint is chosen by exact string equality between the title and each localized
        // resource string.
        if (this.title.equals(this.getResources().getString(R.string.home_top100))) {
            loadSongs("https://songshare.example" + TOP_URL);
        }
        else if (this.title.equals(this.getResources().getString(R.string.recent_uploads))) {
            loadSongs("https://songshare.example" + RECENT_URL);
        }
        else if (this.title.equals(this.getResources().getString(R.string.home_following_uploads))) {
            loadSongs("https://songshare.example" + FOLLOWING_UPLOAD_URL);
        }
        else if (this.title.equals(this.getResources().getString(R.string.home_following_likes))) {
            loadSongs("https://songshare.example" + FOLLOWING_LIKE_URL);
        }

        requestQueue.add(stringRequest);
    }

    public void loadSongs(String URL) {
        // The queue comes from Violet for this context and is kept in a field so loadContents can
        // queue the request right after this returns.
        requestQueue = Violet.getRequestQueue(getContext());

        stringRequest = new CustomStringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // A response that arrives after the fragment was removed is dropped,
                        // because its context and views can no longer be used.
                        if (!isAdded()) return;
                        try {
                            // Cleared before parsing, so if parsing fails part-way the error path
                            // shows only the songs read before the failure.
                            songs.clear();
                            JSONObject jsonData = new JSONObject(s);
                            // Expects a body shaped like {"data": {"songs": [...]}}; any missing
                            // key or wrong type throws JSONException.
                            JSONArray homeArray = jsonData.getJSONObject("data").getJSONArray("songs");
                            for (int i = 0; i < homeArray.length(); i++) {
                                JSONObject song = homeArray.getJSONObject(i);
                                SongInfo new_song = JSONParser.getSong(song);
                                songs.add(new_song);
                            }
                            if (songListLayout.getChildCount() > 1)     songListLayout.removeView(spinner);
                            // A fresh adapter is made on every load rather than notifying the
                            // previous one.
                            songListAdapter = new SongListAdapterRecycler(getContext(), songs, title);
                            songList.setAdapter(songListAdapter);

                            // Undoes the INVISIBLE that setSpinner applied.
                            songList.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // an answer that cannot be read is shown as a failed load
                            stringRequest.getErrorListener().onErrorResponse(new ParseError(e));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!isAdded()) return;
                        // The list keeps whatever `songs` holds, so after a failed refresh the
                        // previous entries stay on screen.
                        Toast.makeText(getContext(), "Failed to load contents", Toast.LENGTH_SHORT).show();
                        if (songListLayout.getChildCount() > 1)     songListLayout.removeView(spinner);
                        songListAdapter = new SongListAdapterRecycler(getContext(), songs, title);
                        songList.setAdapter(songListAdapter);
                        songList.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Adds an indeterminate ProgressBar to songListLayout, hides the list and disables
     * pull-to-refresh until scrolling enables it again.
     */
    public void setSpinner() {
        spinner = new ProgressBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        spinner.setLayoutParams(params);
        spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
        // Tints the indeterminate animation by multiplying its colors with the given ARGB value.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);
        // Top padding is the padding value from MainFragment1.mInstance1 divided by 1.1 and
        // truncated, e.g. 110 gives 100 and 50 gives 45.
        int padding = (int) (MainFragment1.mInstance1.padding / 1.1F);
        spinner.setPadding(0, padding, 0, 0);
        songList.setVisibility(View.INVISIBLE);
        songListLayout.addView(spinner);
        songListRefreshLayout.setEnabled(false);
    }

    @Override
    public void onRefresh() {

        // With zero delay the Runnable still runs on a later pass of the handler's looper, after
        // this callback has returned.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Release the refresh icon
                songListRefreshLayout.setRefreshing(false);

                // Refresh the list
                loadContents();
            }
        }, 0);
    }
}
