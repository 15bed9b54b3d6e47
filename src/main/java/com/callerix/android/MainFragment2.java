/*
 * Runs the second main tab, which has a discover screen filled by one network request and a
 * four-page search pager filled by keyword searches. onCreateView binds views through ids built
 * from numbered names, sizes the artist grid from the screen width and builds the search pager. It
 * then either calls loadContents, whose loadDiscover reply feeds loadLayouts, or shows a
 * tap-to-retry message. Each search method sends a Volley GET, keeps the reply only if the encoded
 * search-box text still equals the encoded query, and passes a result list to the static instance
 * of the matching search fragment. tagSearch and loadArtist show tag songs or an artist page over
 * the tab, and all of them reach this fragment through mInstance2.
 */
package com.callerix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that pulling homeRefreshLayout2 reloads the discover content.
 * setSpinner turns refresh off during a load, loadLayouts turns it back on, and dragging the
 * keyword pager also turns it off until the pager is idle.
 */
public class MainFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in onCreateView to the newest instance. Other screens reach this fragment through
     * it, and tagSearch reads its views through it instead of through this.
     */
    public static MainFragment2 mInstance2;

    RelativeLayout tab2EntireLayout;
    SwipeRefreshLayout homeRefreshLayout2;
    LinearLayout trendingArtistLayoutLarge;
    ViewPager searchPager;
    TabLayout searchPagerTab;
    RecyclerView tagSongList;
    RelativeLayout tagSongListLayout;

    CustomPagerAdapter searchPagerAdapter;

    /**
     * The keyword is appended right after "query=", so each search method URL-encodes it first.
     * searchAll, searchSong, searchArtist and searchTag each use one of these four prefixes.
     */
    public static final String SEARCH_URL = "https://songshare.example/api/search.json?query=";
    public static final String SEARCH_SONG_URL = "https://songshare.example/api/search/songs.json?query=";
    public static final String SEARCH_ARTIST_URL = "https://songshare.example/api/search/artists.json?query=";
    public static final String SEARCH_TAG_URL = "https://songshare.example/api/search/tags.json?query=";
    /**
     * Matches the four search fragments and the length of searchWord. It is also the search
     * pager's off-screen limit, which keeps every page alive.
     */
    public static final int SEARCH_TABS = 4;
    public static final String DISCOVER_URL = "https://songshare.example/api/discover";

    /**
     * Sets the size of the indicator array and the keyword pager's off-screen limit.
     * updateIndicator walks exactly this many dots.
     */
    public static final int TRENDING_KEYWORD_PAGE = 4; //4 keywords
    /**
     * Number of artist slots. loadLayouts fills at most this many, even if discover returns more
     * artists.
     */
    public static final int ARTIST_COUNT = 8; //8 artists
    /**
     * Tag under which the artist page fragment is added into tab2EntireLayout. loadArtist uses it
     * to find that page again and reuse it.
     */
    public static final String MAIN_TAB2_ARTIST_TAG = "singbro tab 2 artist layout";

    /**
     * Each row holds two artist slots, so 4 rows times 2 equals ARTIST_COUNT. The row-hiding
     * thresholds in loadLayouts depend on this pairing.
     */
    public static final int LAYOUT_COUNT = 4;

    RelativeLayout discoverTabLayout;
    LinearLayout discoverScrollLayout;
    ViewPager trendingKeywordPager;
    /**
     * Filled in onCreateView by looking up ids whose numbers start at 1. Index i maps to the id
     * ending in i + 1, so index 0 is trendingArtistLayoutFragment1.
     */
    LinearLayout[] trendingArtistLayoutFragment = new LinearLayout[LAYOUT_COUNT]; //4
    LinearLayout[] trendingArtistLayout = new LinearLayout[ARTIST_COUNT]; //8
    ImageView[] trendingArtistPhoto = new ImageView[ARTIST_COUNT]; //8
    TextView[] trendingArtistName = new TextView[ARTIST_COUNT]; //8
    TextView[] trendingArtistInfo = new TextView[ARTIST_COUNT]; //8

    CustomPagerAdapter trendingAdapter;

    View view;
    ProgressBar spinner;
    ProgressBar tagSpinner;

    /**
     * Width of the default display in pixels. It must be set before setLayoutParams, which derives
     * the photo and row sizes from it.
     */
    int screenWidth;

    /**
     * One page dot per keyword page, found by the ids trendingIndicator1 to trendingIndicator4.
     */
    View[] indicator = new View[TRENDING_KEYWORD_PAGE];

    /**
     * Marks the dot at curPage as selected and resets every other dot. curPage must be from 0 to
     * TRENDING_KEYWORD_PAGE - 1, or the array access throws. For example, curPage 2 selects
     * indicator[2] and resets dots 0, 1 and 3.
     */
    private void updateIndicator(int curPage) {
        indicator[curPage].setBackgroundResource(R.drawable.select_indicator);
        for (int i = 0; i < TRENDING_KEYWORD_PAGE; i++) {
            if (i != curPage) {
                indicator[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }

    /**
     * Space in dp kept for the name and follower text of each artist card. setLayoutParams
     * subtracts it from the photo width and adds it to the row height.
     */
    public static final int TEXT_SPACE = 50;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment has no UI to show. Nothing is inflated or bound,
        // and the loads below do not start.
        if (container == null) {
            return null;
        }

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main2, container, false);

        tab2EntireLayout = (RelativeLayout) view.findViewById(R.id.tab2EntireLayout);
        homeRefreshLayout2 = (SwipeRefreshLayout) view.findViewById(R.id.homeRefreshLayout2);
        trendingArtistLayoutLarge = (LinearLayout) view.findViewById(R.id.trendingArtistLayout);
        searchPager = (ViewPager) view.findViewById(R.id.searchPager);
        searchPagerTab = (TabLayout) view.findViewById(R.id.searchPagerTab);
        tagSongList = (RecyclerView) view.findViewById(R.id.tagSongList);
        tagSongListLayout = (RelativeLayout) view.findViewById(R.id.tagSongListLayout);
        discoverTabLayout = (RelativeLayout) view.findViewById(R.id.discoverTabLayout);
        discoverScrollLayout = (LinearLayout) view.findViewById(R.id.discoverScrollLayout);
        trendingKeywordPager = (ViewPager) view.findViewById(R.id.trendingKeywordPager);

        // Same pink as the 0xffe91e63 tint used on every spinner in this class.
        searchPagerTab.setSelectedTabIndicatorColor(Color.parseColor("#E91E63"));

        homeRefreshLayout2.setOnRefreshListener(this);

        // The tag-search results are shown as a vertical list.
        tagSongList.setLayoutManager(new LinearLayoutManager(getContext()));

        int id;
        // Builds each id from a name plus a 1-based number, for example
        // "trendingArtistLayoutFragment1" for i = 0. getIdentifier returns 0 when no resource has
        // that name, and findViewById then yields null.
        for (int i = 0; i < LAYOUT_COUNT; i++) {
            id = getResources().getIdentifier("trendingArtistLayoutFragment" + (i + 1), "id", getContext().getPackageName());
            trendingArtistLayoutFragment[i] = (LinearLayout) view.findViewById(id);
        }
        // Four views per artist slot: the clickable card, the photo, the name and the follower
        // text, each ending in the same number.
        for (int i = 0; i < ARTIST_COUNT; i++) {
            id = getResources().getIdentifier("trendingArtistLayout" + (i + 1), "id", getContext().getPackageName());
            trendingArtistLayout[i] = (LinearLayout) view.findViewById(id);
            id = getResources().getIdentifier("trendingArtistPhoto" + (i + 1), "id", getContext().getPackageName());
            trendingArtistPhoto[i] = (ImageView) view.findViewById(id);
            id = getResources().getIdentifier("trendingArtistName" + (i + 1), "id", getContext().getPackageName());
            trendingArtistName[i] = (TextView) view.findViewById(id);
            id = getResources().getIdentifier("trendingArtistInfo" + (i + 1), "id", getContext().getPackageName());
            trendingArtistInfo[i] = (TextView) view.findViewById(id);
        }

        // Page dots for the keyword pager, looked up the same way.
        for (int i = 0; i < TRENDING_KEYWORD_PAGE; i++) {
            id = getResources().getIdentifier("trendingIndicator" + (i + 1), "id", getContext().getPackageName());
            indicator[i] = (View) view.findViewById(id);
        }

        // Set before setSearchPager and the loads, because their callbacks and tagSearch reach the
        // views through mInstance2.
        mInstance2 = this;



        setSearchPager();

        // The width is measured before setLayoutParams, since photo and row sizes depend on it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        setLayoutParams();
        // Loads only when MainActivity reports a connection. Otherwise noConnectionMode shows a
        // message the user can tap to retry.
        if (MainActivity.mInstance.checkInternet()) {
            loadContents();
        }
        else {
            noConnectionMode();
        }

        //pending tag search requested from the player notification
        SharedPreferences prefs = MainActivity.mInstance.getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);
        // The empty default means no search is pending, and the block below is skipped.
        String tagSearchTarget = prefs.getString("singbro from player notification tag search", "");
        if (!tagSearchTarget.equals("")) {
            // Switches MainActivity's main pager to index 1 without animation, so the tag results
            // open on this tab.
            MainActivity.mInstance.mainPager.setCurrentItem(1, false);
            String encoded = "";
            try {
                // tagSearch gets the encoded form for the request path and the raw form for the
                // title and lastSearchedTag. If encoding throws, tagSearch is skipped, but the key
                // is still cleared below.
                encoded = URLEncoder.encode(tagSearchTarget, "UTF-8");
                tagSearch(encoded, tagSearchTarget);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Clearing the key makes the pending search run only once. commit writes the change
            // synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("singbro from player notification tag search", "");
            editor.commit();
        }

        return view;
    }

    /**
     * loadArtist appends each opened username and loadArtistNoStack leaves it unchanged.
     * loadArtist checks the same-named list on MainFragment1 and MainFragment3 before removing
     * their overlays.
     */
    ArrayList<String> usernameStack = new ArrayList<>();
    /**
     * Hides the discover content and adds a tappable message to discoverTabLayout. It does nothing
     * when the fragment is not attached, because getContext and getString need a host.
     */
    public void noConnectionMode() {
        if (isAdded()) {
            MainActivity.mInstance.hideAllChilds(discoverScrollLayout);
            final TextView noConnection = new TextView(getContext());
            noConnection.setText(getString(R.string.no_internet));
            noConnection.setTextColor(Color.WHITE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noConnection.setPadding(0, MainActivity.mInstance.padding, 0, MainActivity.mInstance.padding);
            noConnection.setLayoutParams(params);
            noConnection.setGravity(Gravity.CENTER_HORIZONTAL);
            noConnection.setClickable(true);
            noConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap checks the connection again. While still offline it shows a toast
                    // and keeps the message in place.
                    if (!MainActivity.mInstance.checkInternet()) {
                        Toast.makeText(getContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The message is replaced by a temporary spinner while the reload is
                        // started.
                        discoverTabLayout.removeView(noConnection);
                        final ProgressBar spinner = new ProgressBar(getContext());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        spinner.setLayoutParams(params);
                        spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
                        spinner.getIndeterminateDrawable().setColorFilter(0xffe91e63, PorterDuff.Mode.MULTIPLY);
                        spinner.setPadding(0, MainActivity.mInstance.padding, 0, MainActivity.mInstance.padding);
                        discoverTabLayout.addView(spinner);
                        // Posted with no delay, so the run happens on a later message-loop turn
                        // after the spinner is added. It restores the children hidden earlier,
                        // removes this spinner and calls loadContents, which adds its own spinner.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.mInstance.showAllChilds(discoverScrollLayout);
                                discoverTabLayout.removeView(spinner);
                                loadContents();
                            }
                        }, 0);
                    }
                }
            });
            // Added to discoverTabLayout rather than discoverScrollLayout, whose children were
            // just hidden, so the message stays visible.
            discoverTabLayout.addView(noConnection);
        }
    }

    //artist cards are laid out in two columns
    public void setLayoutParams() {
        // Each photo is square, sized to half of the width left after the text space. Example:
        // screenWidth 1080 at density 3 makes TEXT_SPACE 150 px, so each photo is (1080 - 150) / 2
        // = 465 px. One params object is shared by all eight photos.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((screenWidth - dpToPx(TEXT_SPACE)) / 2, (screenWidth - dpToPx(TEXT_SPACE)) / 2);
        for (int i = 0; i < ARTIST_COUNT; i++) {
            trendingArtistPhoto[i].setLayoutParams(imageParams);
        }
        // Each row fills the width and is half the screen plus the text space tall. With the same
        // numbers that is 540 + 150 = 690 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth / 2 + dpToPx(TEXT_SPACE));
        for (int i = 0; i < LAYOUT_COUNT; i++) {
            trendingArtistLayoutFragment[i].setLayoutParams(params);
        }
    }

    /**
     * Builds the four search pages with titles in the same order as the searchWord indexes: Top,
     * Songs, Artists, Tags. The adapter, tabs and listener are set up only when Violet.isMainTop()
     * returns true; otherwise the pager is left without an adapter.
     */
    public void setSearchPager() {
        if (isAdded()) {
            List<Fragment> searchFragments = new Vector<>();
            List<String> tabTitles = new Vector<>();
            searchFragments.add(Fragment.instantiate(getContext(), SearchFragment1.class.getName()));
            searchFragments.add(Fragment.instantiate(getContext(), SearchFragment2.class.getName()));
            searchFragments.add(Fragment.instantiate(getContext(), SearchFragment3.class.getName()));
            searchFragments.add(Fragment.instantiate(getContext(), SearchFragment4.class.getName()));
            tabTitles.add("Top");
            tabTitles.add("Songs");
            tabTitles.add("Artists");
            tabTitles.add("Tags");
            if (Violet.isMainTop()) {
                // Uses the activity's fragment manager for these pages.
                searchPagerAdapter = new CustomPagerAdapter(getActivity().getSupportFragmentManager(), searchFragments);
                searchPagerAdapter.tabTitles = tabTitles;
                searchPagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
                searchPager.setAdapter(searchPagerAdapter);
                // The limit of four keeps every search page in memory, so each page's static
                // instance remains available to the search methods.
                searchPager.setOffscreenPageLimit(SEARCH_TABS);
                searchPagerTab.setupWithViewPager(searchPager);

                // A search runs for the selected page only when the search box is not empty and
                // its text differs from the word last searched on that page. Returning to a page
                // whose text has not changed reuses its shown results.
                searchPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                    @Override
                    public void onPageSelected(int position) {
                        if (!MainActivity.mInstance.mainTabSearch.getText().toString().equals("")) {
                            if (position == 0) {
                                // Example: the box holds "rock" and page 0 last searched "roc", so
                                // searchAll("rock") runs and searchWord[0] becomes "rock". A
                                // second visit with "rock" sends no request.
                                if (!searchWord[0].equals(MainActivity.mInstance.mainTabSearch.getText().toString())) {
                                    searchAll(MainActivity.mInstance.mainTabSearch.getText().toString());
                                    searchWord[0] = MainActivity.mInstance.mainTabSearch.getText().toString();
                                }
                            }
                            else if (position == 1) {
                                if (!searchWord[1].equals(MainActivity.mInstance.mainTabSearch.getText().toString())) {
                                    searchSong(MainActivity.mInstance.mainTabSearch.getText().toString());
                                    searchWord[1] = MainActivity.mInstance.mainTabSearch.getText().toString();
                                }
                            }
                            else if (position == 2) {
                                if (!searchWord[2].equals(MainActivity.mInstance.mainTabSearch.getText().toString())) {
                                    searchArtist(MainActivity.mInstance.mainTabSearch.getText().toString());
                                    searchWord[2] = MainActivity.mInstance.mainTabSearch.getText().toString();
                                }
                            }
                            else if (position == 3) {
                                if (!searchWord[3].equals(MainActivity.mInstance.mainTabSearch.getText().toString())) {
                                    searchTag(MainActivity.mInstance.mainTabSearch.getText().toString());
                                    searchWord[3] = MainActivity.mInstance.mainTabSearch.getText().toString();
                                }
                            }
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) { }
                });
            }
        }
    }

    /**
     * Shows the search pager and tabs over the discover and tag views. INVISIBLE hides views but
     * keeps their place in the layout.
     */
    public void searchMode() {
        homeRefreshLayout2.setVisibility(View.INVISIBLE);
        tagSongListLayout.setVisibility(View.INVISIBLE);
        searchPager.setVisibility(View.VISIBLE);
        searchPagerTab.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the discover view. Clearing every searchWord entry makes each search page fetch
     * again the next time it is selected.
     */
    public void normalMode() {
        homeRefreshLayout2.setVisibility(View.VISIBLE);
        tagSongListLayout.setVisibility(View.INVISIBLE);
        searchPager.setVisibility(View.INVISIBLE);
        searchPagerTab.setVisibility(View.INVISIBLE);
        for (int i = 0; i < SEARCH_TABS; i++) {
            searchWord[i] = "";
        }
    }

    /**
     * Holds the raw body of the last search reply that passed the stale check, from whichever of
     * the four searches accepted it.
     */
    String searchResult = "";
    /**
     * Last text searched on each page, indexed like the tabs: 0 Top, 1 Songs, 2 Artists, 3 Tags.
     */
    String[] searchWord = {"", "", "", ""};

    /**
     * Searches all types and fills the Top page. An empty keyword clears the list and shows empty
     * results without any request. Otherwise it encodes the keyword, shows the page's spinner and
     * queues a GET.
     */
    public void searchAll(String keyword) {
        if (keyword.equals("")) {
            searchTop.clear();
            SearchFragment1.sInstance1.removeSpinner();
            SearchFragment1.sInstance1.updateResults(searchTop);
        }
        else {
            // Starts as the raw keyword, so the raw text is used if encoding throws.
            String encoded = keyword;
            try {
                encoded = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SearchFragment1.sInstance1.setSpinner();

            RequestQueue requestQueue = Violet.getRequestQueue(getContext());
            // Keeps the encoded form so the reply can be compared with the search box encoded the
            // same way.
            final String finalKeyword = encoded;
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, SEARCH_URL + encoded,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            // Stale-reply check: the current box text is encoded again and
                            // compared with the query. If the user typed "rock" and then "rocks",
                            // the reply for "rock" is dropped, and the spinner stays until the
                            // newer reply arrives.
                            String tmp = MainActivity.mInstance.mainTabSearch.getText().toString();
                            try {
                                tmp = URLEncoder.encode(tmp, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (finalKeyword.equals(tmp)) {
                                searchResult = s;
                                searchTop.clear();
                                JSONObject searchObject;
                                JSONArray searchArray;
                                JSONObject search;
                                JSONObject dataObject;
                                String type;
                                try {
                                    // optJSONObject and optJSONArray return null instead of
                                    // throwing when "data" or "search_results" is missing.
                                    dataObject = new JSONObject(s).optJSONObject("data");
                                    searchArray = dataObject.optJSONArray("search_results");
                                    for (int i = 0; i < searchArray.length(); i++) {
                                        searchObject = searchArray.getJSONObject(i);
                                        type = searchObject.getString("type");
                                        search = searchObject.getJSONObject("object");
                                        // For any type other than SONG, ARTIST or TAG, newResult
                                        // stays null, and that null is still added to the list.
                                        SearchResult newResult = null;
                                        if (type.equals("SONG")) {
                                            SongInfo song = JSONParser.getSong(search);
                                            newResult = new SearchResult(type, song);
                                        }
                                        else if (type.equals("ARTIST")) {
                                            ArtistInfo artist = JSONParser.getArtist(search);
                                            newResult = new SearchResult(type, artist);
                                        }
                                        else if (type.equals("TAG")) {
                                            TagInfo tag = JSONParser.getTag(search);
                                            newResult = new SearchResult(type, tag);
                                        }
                                        searchTop.add(newResult);
                                    }
                                    SearchFragment1.sInstance1.removeSpinner();
                                    SearchFragment1.sInstance1.updateResults(searchTop);
                                } catch (JSONException e) {
                                    // On malformed JSON the partly filled list is cleared, so the
                                    // page shows no results instead of a partial set.
                                    searchTop.clear();
                                    SearchFragment1.sInstance1.removeSpinner();
                                    SearchFragment1.sInstance1.updateResults(searchTop);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network error skips the stale check and always leaves the Top page empty
                    // with its spinner removed.
                    searchTop.clear();
                    SearchFragment1.sInstance1.removeSpinner();
                    SearchFragment1.sInstance1.updateResults(searchTop);
                }
            });
            requestQueue.add(stringRequest);
        }
    }

    /**
     * The same list object is refilled in place for every Top search and passed to SearchFragment1
     * through updateResults.
     */
    ArrayList<SearchResult> searchTop = new ArrayList<>();

    /**
     * Same flow as searchAll, but it uses the song endpoint, fills the Songs page through
     * SearchFragment2, and parses every object as a song whatever its type field says.
     */
    public void searchSong(String keyword) {
        if (keyword.equals("")) {
            searchSong.clear();
            SearchFragment2.sInstance2.removeSpinner();
            SearchFragment2.sInstance2.updateResults(searchSong);
        }
        else {
            String encoded = keyword;
            try {
                encoded = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SearchFragment2.sInstance2.setSpinner();
            RequestQueue requestQueue = Violet.getRequestQueue(getContext());
            final String finalKeyword = encoded;
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, SEARCH_SONG_URL + encoded,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            String tmp = MainActivity.mInstance.mainTabSearch.getText().toString();
                            try {
                                tmp = URLEncoder.encode(tmp, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Applies the same stale-reply check, so only the reply for the
                            // current box text changes the Songs page.
                            if (finalKeyword.equals(tmp)) {
                                searchResult = s;
                                searchSong.clear();
                                JSONObject searchObject;
                                JSONArray searchArray;
                                JSONObject search;
                                JSONObject dataObject;
                                String type;
                                try {
                                    dataObject = new JSONObject(s).optJSONObject("data");
                                    searchArray = dataObject.optJSONArray("search_results");
                                    for (int i = 0; i < searchArray.length(); i++) {
                                        searchObject = searchArray.getJSONObject(i);
                                        type = searchObject.getString("type");
                                        search = searchObject.getJSONObject("object");
                                        SongInfo song = JSONParser.getSong(search);
                                        // The type string from the reply is still stored with each
                                        // song.
                                        SearchResult newResult = new SearchResult(type, song);
                                        searchSong.add(newResult);
                                    }
                                    SearchFragment2.sInstance2.removeSpinner();
                                    SearchFragment2.sInstance2.updateResults(searchSong);
                                } catch (JSONException e) {
                                    searchSong.clear();
                                    SearchFragment2.sInstance2.removeSpinner();
                                    SearchFragment2.sInstance2.updateResults(searchSong);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    searchSong.clear();
                    SearchFragment2.sInstance2.removeSpinner();
                    SearchFragment2.sInstance2.updateResults(searchSong);
                }
            });
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Result list for the Songs page, refilled in place on each search.
     */
    ArrayList<SearchResult> searchSong = new ArrayList<>();

    /**
     * Same flow for the artist endpoint. Every object is parsed as an artist, and the results go
     * to SearchFragment3.
     */
    public void searchArtist(String keyword) {
        if (keyword.equals("")) {
            searchArtist.clear();
            SearchFragment3.sInstance3.removeSpinner();
            SearchFragment3.sInstance3.updateResults(searchArtist);
        }
        else {
            String encoded = keyword;
            try {
                encoded = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SearchFragment3.sInstance3.setSpinner();
            RequestQueue requestQueue = Violet.getRequestQueue(getContext());
            final String finalKeyword = encoded;
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, SEARCH_ARTIST_URL + encoded,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            String tmp = MainActivity.mInstance.mainTabSearch.getText().toString();
                            try {
                                tmp = URLEncoder.encode(tmp, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // A reply for text no longer in the search box is dropped.
                            if (finalKeyword.equals(tmp)) {
                                searchResult = s;
                                searchArtist.clear();
                                JSONObject searchObject;
                                JSONArray searchArray;
                                JSONObject search;
                                JSONObject dataObject;
                                String type;
                                try {
                                    dataObject = new JSONObject(s).optJSONObject("data");
                                    searchArray = dataObject.optJSONArray("search_results");
                                    for (int i = 0; i < searchArray.length(); i++) {
                                        searchObject = searchArray.getJSONObject(i);
                                        type = searchObject.getString("type");
                                        search = searchObject.getJSONObject("object");
                                        ArtistInfo artist = JSONParser.getArtist(search);
                                        SearchResult newResult = new SearchResult(type, artist);
                                        searchArtist.add(newResult);
                                    }
                                    SearchFragment3.sInstance3.removeSpinner();
                                    SearchFragment3.sInstance3.updateResults(searchArtist);
                                } catch (JSONException e) {
                                    searchArtist.clear();
                                    SearchFragment3.sInstance3.removeSpinner();
                                    SearchFragment3.sInstance3.updateResults(searchArtist);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    searchArtist.clear();
                    SearchFragment3.sInstance3.removeSpinner();
                    SearchFragment3.sInstance3.updateResults(searchArtist);
                }
            });
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Result list for the Artists page, refilled in place on each search.
     */
    ArrayList<SearchResult> searchArtist = new ArrayList<>();

    /**
     * Same flow for the tag endpoint. Every object is parsed as a tag, and the results go to
     * SearchFragment4.
     */
    public void searchTag(String keyword) {
        if (keyword.equals("")) {
            searchTag.clear();
            SearchFragment4.sInstance4.removeSpinner();
            SearchFragment4.sInstance4.updateResults(searchTag);
        }
        else {
            String encoded = keyword;
            try {
                encoded = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SearchFragment4.sInstance4.setSpinner();
            RequestQueue requestQueue = Violet.getRequestQueue(getContext());
            final String finalKeyword = encoded;
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, SEARCH_TAG_URL + encoded,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            String tmp = MainActivity.mInstance.mainTabSearch.getText().toString();
                            try {
                                tmp = URLEncoder.encode(tmp, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // A reply for text no longer in the search box is dropped.
                            if (finalKeyword.equals(tmp)) {
                                searchResult = s;
                                searchTag.clear();
                                JSONObject searchObject;
                                JSONArray searchArray;
                                JSONObject search;
                                JSONObject dataObject;
                                String type;
                                try {
                                    dataObject = new JSONObject(s).optJSONObject("data");
                                    searchArray = dataObject.optJSONArray("search_results");
                                    for (int i = 0; i < searchArray.length(); i++) {
                                        searchObject = searchArray.getJSONObject(i);
                                        type = searchObject.getString("type");
                                        search = searchObject.getJSONObject("object");
                                        TagInfo tag = JSONParser.getTag(search);
                                        SearchResult newResult = new SearchResult(type, tag);
                                        searchTag.add(newResult);
                                    }
                                    SearchFragment4.sInstance4.removeSpinner();
                                    SearchFragment4.sInstance4.updateResults(searchTag);
                                } catch (JSONException e) {
                                    searchTag.clear();
                                    SearchFragment4.sInstance4.removeSpinner();
                                    SearchFragment4.sInstance4.updateResults(searchTag);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    searchTag.clear();
                    SearchFragment4.sInstance4.removeSpinner();
                    SearchFragment4.sInstance4.updateResults(searchTag);
                }
            });
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Result list for the Tags page, refilled in place on each search.
     */
    ArrayList<SearchResult> searchTag = new ArrayList<>();

    /**
     * The spinner must be created first, because loadDiscover's success and error paths remove
     * whatever view the spinner field refers to.
     */
    public void loadContents() {
        setSpinner();
        loadDiscover();
    }

    /**
     * Creates a new spinner on each call and stores it in the spinner field. It also hides the
     * discover content and turns off pull-to-refresh until loadLayouts or a failure path changes
     * them again.
     */
    public void setSpinner() {
        spinner = new ProgressBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        spinner.setLayoutParams(params);
        spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
        spinner.getIndeterminateDrawable().setColorFilter(0xffe91e63, PorterDuff.Mode.MULTIPLY);
        spinner.setPadding(0, MainActivity.mInstance.padding, 0, MainActivity.mInstance.padding);
        discoverScrollLayout.setVisibility(View.INVISIBLE);
        discoverTabLayout.addView(spinner);
        homeRefreshLayout2.setEnabled(false);
    }

    /**
     * keywordFragments become the keyword pager's pages in reply order, keywords is cleared on
     * each load, and trendingArtists fills the artist slots.
     */
    List<Fragment> keywordFragments = new Vector<>();
    ArrayList<Keyword> keywords = new ArrayList<>();
    ArrayList<ArtistInfo> trendingArtists = new ArrayList<>(); //8

    /**
     * Clears all three lists before the request, so a refresh replaces the previous results
     * instead of adding to them.
     */
    public void loadDiscover() {
        keywords.clear();
        trendingArtists.clear();
        keywordFragments.clear();
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, DISCOVER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("Singbro DISCOVER", s);
                        JSONObject homeObject;
                        JSONObject homeData;
                        JSONArray homeArray;
                        try {
                            homeObject = new JSONObject(s);
                            homeData = homeObject.getJSONObject("data");
                            // The sections are read by position: index 0 holds keywords and index
                            // 1 holds artists. A missing section or key throws JSONException and
                            // takes the catch path.
                            homeArray = homeData.getJSONArray("sections");

                            /** Keyword Parse */
                            JSONObject keywordObject = homeArray.getJSONObject(0);
                            JSONArray keywordArray = keywordObject.getJSONArray("keywords");
                            for (int i = 0; i < keywordArray.length(); i++) {
                                JSONObject trendingObject = keywordArray.getJSONObject(i);
                                String type = trendingObject.getString("type");
                                String imageUrl = trendingObject.getString("image_url");
                                // Only TAG and ARTIST keyword entries become pages. Other types
                                // are skipped, so keywordFragments can be shorter than
                                // keywordArray.
                                if (type.equals("TAG")) {
                                    ArrayList<TagInfo> tags = new ArrayList<>();
                                    JSONArray tagArray = trendingObject.getJSONArray("tags");
                                    JSONObject tagObject;
                                    for (int j = 0; j < tagArray.length(); j++) {
                                        tagObject = tagArray.getJSONObject(j);
                                        TagInfo new_tag = JSONParser.getTag(tagObject);
                                        tags.add(new_tag);
                                    }
                                    keywordFragments.add(TrendingKeywordFragment.newTagInstance(tags, type, imageUrl));
                                }
                                else if (type.equals("ARTIST")) {
                                    ArrayList<ArtistInfo> artists = new ArrayList<>();
                                    JSONArray artistArray = trendingObject.getJSONArray("artists");
                                    JSONObject artistObject;
                                    for (int j = 0; j < artistArray.length(); j++) {
                                        artistObject = artistArray.getJSONObject(j);
                                        ArtistInfo new_artist = JSONParser.getArtist(artistObject);
                                        artists.add(new_artist);
                                    }
                                    keywordFragments.add(TrendingKeywordFragment.newArtistInstance(artists, type, imageUrl));
                                }
                            }
                            /** Parse End */

                            /** Artist Parse */
                            JSONObject artistObject = homeArray.getJSONObject(1);
                            // Every artist in the second section is parsed, even past
                            // ARTIST_COUNT; loadLayouts shows only the first eight.
                            JSONArray artistArray = artistObject.getJSONArray("artists");
                            for (int i = 0; i < artistArray.length(); i++) {
                                JSONObject artist = artistArray.getJSONObject(i);
                                ArtistInfo new_artist = JSONParser.getArtist(artist);
                                trendingArtists.add(new_artist);
                            }
                            /** Parse End */

                            loadLayouts();
                        } catch (JSONException e) {
                            // A parse failure is treated like a network error: the spinner is
                            // removed and the retry message is shown.
                            e.printStackTrace();
                            discoverTabLayout.removeView(spinner);
                            noConnectionMode();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                discoverTabLayout.removeView(spinner);
                noConnectionMode();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Checks isAdded because this runs from a network callback, which may arrive after the
     * fragment has been detached.
     */
    public void loadLayouts() {
        if (isAdded()) {
            discoverTabLayout.removeView(spinner);
            discoverScrollLayout.setVisibility(View.VISIBLE);

            if (Violet.isMainTop()) {
                // A new adapter is built on each load, so the pager shows the freshly parsed
                // keywordFragments.
                trendingAdapter = new CustomPagerAdapter(getFragmentManager(), keywordFragments);

                if (Violet.isMainTop()) {
                    trendingKeywordPager.setAdapter(trendingAdapter);
                    trendingKeywordPager.setOffscreenPageLimit(TRENDING_KEYWORD_PAGE);

                    trendingKeywordPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                        @Override
                        public void onPageSelected(int position) {
                            updateIndicator(position);
                        }
                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // Turns off pull-to-refresh during any drag or settle, so a sideways
                            // swipe is not taken as a refresh. It turns back on once the pager is
                            // idle.
                            if (state == ViewPager.SCROLL_STATE_IDLE) {
                                homeRefreshLayout2.setEnabled(true);
                            }
                            else {
                                homeRefreshLayout2.setEnabled(false);
                            }
                        }
                    });

                    // Shows the right dot at once for the current page, without waiting for a page
                    // change.
                    updateIndicator(trendingKeywordPager.getCurrentItem());

                    /** Artist Setting */
                    for (int i = 0; i < ARTIST_COUNT; i++) {
                        // Fills only the slots that have an artist. With three artists, slots 0 to
                        // 2 get data and click handlers.
                        if (trendingArtists.size() > i) {
                            final int finalI = i;
                            trendingArtistLayout[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click reads the username from the slot's name text, so
                                    // it opens whatever name that slot is showing.
                                    String username = trendingArtistName[finalI].getText().toString();
                                    loadArtist(username);
                                }
                            });

                            Picasso.with(getContext())
                                    .load(trendingArtists.get(i).standardImageUrl)
                                    .into(trendingArtistPhoto[i]);
                            trendingArtistName[i].setText(trendingArtists.get(i).username);
                            // Exactly 1 gets "follower"; 0 or 12 get "followers".
                            if (trendingArtists.get(i).follower == 1) {
                                trendingArtistInfo[i].setText(trendingArtists.get(i).follower + " follower");
                            }
                            else {
                                trendingArtistInfo[i].setText(trendingArtists.get(i).follower + " followers");
                            }
                        }
                    }
                    // Unused slots become INVISIBLE rather than GONE, so a half-filled row keeps
                    // its two-column shape.
                    if (trendingArtists.size() < ARTIST_COUNT) {
                        for (int i = trendingArtists.size(); i < ARTIST_COUNT; i++) {
                            trendingArtistLayout[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    // Rows hold slots (0,1), (2,3), (4,5) and (6,7). A row is removed when there
                    // are fewer artists than its first slot number plus one. With 5 artists, row 3
                    // is removed (5 < 7), and row 2 stays with slot 4 filled and slot 5 invisible.
                    if (trendingArtists.size() < 7) {
                        trendingArtistLayoutFragment[3].setVisibility(View.GONE);
                    }
                    if (trendingArtists.size() < 5) {
                        trendingArtistLayoutFragment[2].setVisibility(View.GONE);
                    }
                    if (trendingArtists.size() < 3) {
                        trendingArtistLayoutFragment[1].setVisibility(View.GONE);
                    }
                    if (trendingArtists.size() < 1) {
                        trendingArtistLayoutFragment[0].setVisibility(View.GONE);
                    }

                    // Content is in place, so pull-to-refresh is turned back on.
                    homeRefreshLayout2.setEnabled(true);
                }
            }
        }
    }

    /**
     * Opens an artist page over this tab and records the username. First it removes the overlay at
     * child index 1 from tabs 1 and 3 when their username stacks are not empty. It then either
     * reloads the existing page or adds a new one. Nothing happens unless Violet.isMainTop()
     * returns true.
     */
    public void loadArtist(String username) {
        if (Violet.isMainTop()) {
            if (MainFragment1.mInstance1.usernameStack.size() > 0 && MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1) {
                MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
            }
            if (MainFragment3.mInstance3.usernameStack.size() > 0 && MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
                MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
            }

            usernameStack.add(username); //add new username to stack

            // More than one child means the artist page sits at index 1 above the tab content, so
            // the existing fragment is found by tag and given the new user.
            if (tab2EntireLayout.getChildCount() > 1) { //If artist layout added
                ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB2_ARTIST_TAG);
                artistPageFragment.loadNewUser(username);
            }
            else {
                // Hides the action bar before adding the full-tab artist page.
                MainActivity.mInstance.setActionBarVisible(false);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);
                fragmentTransaction.add(tab2EntireLayout.getId(), artistPageFragment, MAIN_TAB2_ARTIST_TAG);
                // commit is asynchronous, so the page appears once the fragment manager runs the
                // transaction.
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Same as loadArtist, except that usernameStack is left unchanged.
     */
    public void loadArtistNoStack(String username) {
        if (Violet.isMainTop()) {
            if (MainFragment1.mInstance1.usernameStack.size() > 0 && MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1) {
                MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
            }
            if (MainFragment3.mInstance3.usernameStack.size() > 0 && MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
                MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
            }

            if (tab2EntireLayout.getChildCount() > 1) { //If artist layout added
                ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB2_ARTIST_TAG);
                artistPageFragment.loadNewUser(username);
            }
            else {
                MainActivity.mInstance.setActionBarVisible(false);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);
                fragmentTransaction.add(tab2EntireLayout.getId(), artistPageFragment, MAIN_TAB2_ARTIST_TAG);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Uses the system display density and truncates the result. For example, 50 dp at density
     * 2.625 is 131.25, which becomes 131 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    @Override
    public void onRefresh() {
        // Posted with no delay. It stops the pull animation, and loadContents then shows its own
        // spinner in the tab.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeRefreshLayout2.setRefreshing(false);
                loadContents();
            }
        }, 0);
    }

    /**
     * The same list object backs the adapter built in tagSearch and is cleared at the start of
     * each tag search.
     */
    ArrayList<SearchResult> tagSongs = new ArrayList<>();
    /**
     * tag is the URL-encoded form appended to the tags path, and tagString is the raw text used
     * for the "#" title and lastSearchedTag. Setting an empty adapter first hides the previous
     * results at once, before the reply arrives.
     */
    public void tagSearch(String tag, String tagString) {
        MainActivity.mInstance.getSupportActionBar().setDisplayShowCustomEnabled(false);
        MainActivity.mInstance.getSupportActionBar().setDisplayShowTitleEnabled(true);
        MainActivity.mInstance.getSupportActionBar().setTitle("#" + tagString);

        mInstance2.tagSongListLayout.setVisibility(View.VISIBLE);
        String URL_front = "https://songshare.example/api/tags/";
        tagSongs.clear();
        final SearchListAdapterRecycler searchListAdapter = new SearchListAdapterRecycler(getContext(), tagSongs);
        mInstance2.tagSongList.setAdapter(searchListAdapter);

        // A child count of 1 means only the list is in the layout. The spinner is added only then,
        // so repeated searches do not stack spinners.
        if (mInstance2.tagSongListLayout.getChildCount() == 1) {
            tagSpinner = new ProgressBar(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            tagSpinner.setLayoutParams(params);
            tagSpinner.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.circular_progress));
            tagSpinner.getIndeterminateDrawable().setColorFilter(0xffe91e63, PorterDuff.Mode.MULTIPLY);
            // This spinner uses a fixed 100 px padding instead of MainActivity's padding value.
            tagSpinner.setPadding(0, 100, 0, 100);
            mInstance2.tagSongListLayout.addView(tagSpinner);
        }
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, URL_front + tag,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            jsonObject = jsonObject.optJSONObject("data");
                            // "songs" is required, and a missing key throws JSONException. Then
                            // only the stack trace is printed, and the spinner and empty list
                            // stay.
                            JSONArray songArray = jsonObject.getJSONArray("songs");
                            for (int i = 0; i < songArray.length(); i++) {
                                JSONObject item = songArray.getJSONObject(i);
                                SongInfo new_song = JSONParser.getSong(item);
                                tagSongs.add(new SearchResult("SONG", new_song));
                            }
                            // A new adapter is built over the filled list and shown after the
                            // spinner is removed.
                            final SearchListAdapterRecycler searchListAdapter = new SearchListAdapterRecycler(getContext(), tagSongs);
                            // lastSearchedTag receives the tag as typed, and only after a
                            // successful parse.
                            MainActivity.mInstance.lastSearchedTag = tagString;
                            // Removes the spinner only when the layout holds more than the list
                            // alone.
                            if (mInstance2.tagSongListLayout.getChildCount() > 1) {
                                mInstance2.tagSongListLayout.removeView(tagSpinner);
                            }
                            mInstance2.tagSongList.setAdapter(searchListAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) { }
        });
        requestQueue.add(stringRequest);
    }
}
