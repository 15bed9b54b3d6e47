/*
 * Builds the first home tab. It inflates a layout and binds its views: the twelve numbered song
 * slots and the five page indicators are looked up by generated resource names. It then either
 * shows an offline placeholder or fetches the home feed. loadHome parses the response into five
 * lists: one featured song, the Top 100 list and three tagged sections. loadLayout then fills the
 * featured card, a five-page pager of Top100Fragment pages and three sections of up to four slots
 * each. Pull-to-refresh and the offline retry both go through loadContents, which shows a spinner
 * before requesting; like buttons send POST or DELETE requests and flip a shared liked array.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the SwipeRefreshLayout listener in setRefresh, so pulls on the home list
 * reach onRefresh below.
 */
public class MainFragment1 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static handle to the instance whose view was most recently created, assigned in
     * onCreateView; other classes reach this tab through it, and it is replaced each time the view
     * is rebuilt.
     */
    public static MainFragment1 mInstance1;

    /**
     * Queue for the home request; assigned in onCreateView and again at the start of every
     * loadHome call.
     */
    private RequestQueue requestQueue;
    /**
     * The most recent home-feed request built by loadHome; each call overwrites it.
     */
    private CustomStringRequest stringRequest;

    /**
     * Page dots under the Top 100 pager, one per page; PAGES is a compile-time constant, so its
     * value is known when this array is sized even though it is declared further down.
     */
    View[] indicator = new View[PAGES];
    View view;

    SwipeRefreshLayout homeRefreshLayout1;
    ScrollView tab1ScrollView;
    ProgressBar spinner;
    /**
     * Vertical padding equal to 40 percent of the display height (height / 2.5), applied above and
     * below the spinner and the offline message so they sit near the middle of the screen.
     */
    int padding;

    /**
     * Placeholders shown when a section has no songs: noSongText3 belongs to the first tagged
     * section, noSongText2 to the second and noSongText to the third. Each stays null until its
     * section is first empty.
     */
    TextView noSongText, noSongText2, noSongText3;

    SharedPreferences sharedPreferences;

    /**
     * Intent extra keys read by PlayerActivity: the playlist, the start index within it and a
     * flag; every launch from this tab sets the flag to true.
     */
    public static final String CREATE_NEW_TAG = "new song";
    public static final String POSITION_TAG = "song position";
    public static final String SONGINFOS_TAG = "song infos";
    /**
     * Fragment tag under which the artist page is added to tab1EntireLayout, so later loadArtist
     * calls can find and reuse it.
     */
    public static final String MAIN_TAB1_ARTIST_TAG = "singbro tab 1 artist layout";

    /**
     * Number of Top 100 pages; also the pager's offscreen limit and the indicator count.
     */
    private static final int PAGES = 5;
    /**
     * Songs per Top 100 page, taken from Top100Fragment so the split done here matches what each
     * page expects.
     */
    private static final int SONGS_PER_PAGE = Top100Fragment.TOT_COUNT;
    /**
     * Twelve song slots: three sections of four, at slot offsets 0, 4 and 8.
     */
    private static final int CONTENTS = 12;
    /**
     * Delay in milliseconds for the posted reload runnables; at zero the runnable still runs
     * later, after the current message on the Handler's looper, not inline.
     */
    private static final int REFRESH_TIME = 0;

    /**
     * Endpoint of the home feed, fetched by loadHome with GET.
     */
    private static final String HOME_URL = "https://songshare.example/api/home";

    // Main components
    RelativeLayout tab1EntireLayout, homeTabLayout, tab1ListLayout;
    LinearLayout homeScrollLayout;
    TextView homeTop100, homeFollowingUploads, homeFollowingLikes;
    LinearLayout top100textLayout, followingUploadTextLayout, followingLikeTextLayout;
    Button top100More, recentMore, followingUploadMore, recommendedMore;
    ViewPager homeTop100Pager;
    LinearLayout homeFollowingUploadsLayout, homeFollowingLikesLayout;

    // Top song
    ImageView homeTopSongImage;
    TextView homeTopSongTitle, homeTopSongArtist, homeTopSongInfo, homeTopSongLike, homeTopSongComment;
    Button homeTopSongPlayBtn, homeTopSongLikeBtn;

    // Song fragment
    LinearLayout[] songFragmentLayout = new LinearLayout[CONTENTS];
    /**
     * Slot view arrays, all indexed 0 to 11 in the same order as songFragmentLayout; section s (0,
     * 1 or 2) uses indices 4*s to 4*s+3.
     */
    ImageView[] homeSongThumbnail = new ImageView[CONTENTS];
    TextView homeRecentSongs;
    LinearLayout homeRecentTextLayout, homeRecentSongsLayout;
    TextView[] homeSongTitle = new TextView[CONTENTS];
    TextView[] homeSongUsername = new TextView[CONTENTS];
    TextView[] homeSongDate = new TextView[CONTENTS];
    Button[] homeSongLikeButton = new Button[CONTENTS];
    /**
     * Like state per slot, kept in step with the drawable on homeSongLikeButton; set in loadLayout
     * and flipped only by a successful likeSong or cancelLike response.
     */
    boolean[] liked = new boolean[CONTENTS];

    // Top100 PagerAdapter
    CustomPagerAdapter top100Adapter;

    //objects for stacks
    ArrayList<String> usernameStack = new ArrayList<>();

    // objects for SongInfos
    ArrayList<SongInfo> firstSong = new ArrayList<>();
    /**
     * Filled by loadHome from one response. firstSong holds the single featured song as a
     * one-element list, so it can be handed to PlayerActivity as a playlist. top100SongInfos feeds
     * the pager.
     */
    ArrayList<SongInfo> top100SongInfos = new ArrayList<>();
    /**
     * songArray1, songArray2 and songArray3 hold sections 2, 3 and 4 of the feed's sections array
     * and are shown in slots 0-3, 4-7 and 8-11; their titles come from songTag1, songTag2 and
     * songTag3.
     */
    ArrayList<SongInfo> songArray1 = new ArrayList<>();
    ArrayList<SongInfo> songArray2 = new ArrayList<>();
    ArrayList<SongInfo> songArray3 = new ArrayList<>();

    // song tags
    String songTag1 = "", songTag2 = "", songTag3 = "";

    // List of fragments
    List<Fragment> top100Fragments = new Vector<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the view would not be shown, so none is built.
        if (container == null) return null;
        view = inflater.inflate(R.layout.fragment_main1, container, false);

        // Set before the listeners and the load below run, so static access through mInstance1
        // already sees this instance.
        mInstance1 = this;

        tab1ScrollView = (ScrollView) view.findViewById(R.id.tab1ScrollView);

        // Main content initialization
        tab1EntireLayout = (RelativeLayout) view.findViewById(R.id.tab1EntireLayout);
        tab1ListLayout = (RelativeLayout) view.findViewById(R.id.tab1ListLayout);
        homeRefreshLayout1 = (SwipeRefreshLayout) view.findViewById(R.id.homeRefreshLayout1);
        homeTabLayout = (RelativeLayout) view.findViewById(R.id.homeTabLayout);
        homeScrollLayout = (LinearLayout) view.findViewById(R.id.homeScrollLayout);
        homeTop100 = (TextView) view.findViewById(R.id.homeTop100);
        homeFollowingUploads = (TextView) view.findViewById(R.id.homeFollowingUploads);
        homeFollowingLikes = (TextView) view.findViewById(R.id.homeFollowingLikes);
        homeTop100Pager = (ViewPager) view.findViewById(R.id.homeTop100Pager);
        homeFollowingUploadsLayout = (LinearLayout) view.findViewById(R.id.homeFollowingUploadsLayout);
        homeFollowingLikesLayout = (LinearLayout) view.findViewById(R.id.homeFollowingLikesLayout);

        // Initialization for Top song
        homeTopSongImage = (ImageView) view.findViewById(R.id.homeTopSongImage);
        homeTopSongTitle = (TextView) view.findViewById(R.id.homeTopSongTitle);
        homeTopSongArtist = (TextView) view.findViewById(R.id.homeTopSongArtist);
        homeTopSongInfo = (TextView) view.findViewById(R.id.homeTopSongInfo);
        homeTopSongLike = (TextView) view.findViewById(R.id.homeTopSongLike);
        homeTopSongComment = (TextView) view.findViewById(R.id.homeTopSongComment);
        homeTopSongPlayBtn = (Button) view.findViewById(R.id.homeTopSongPlayBtn);
        homeTopSongLikeBtn = (Button) view.findViewById(R.id.homeTopSongLikeBtn);

        // layout for each listView
        top100textLayout = (LinearLayout) view.findViewById(R.id.top100textLayout);
        followingUploadTextLayout = (LinearLayout) view.findViewById(R.id.followingUploadTextLayout);
        followingLikeTextLayout = (LinearLayout) view.findViewById(R.id.followingLikeTextLayout);
        homeRecentTextLayout = (LinearLayout) view.findViewById(R.id.homeRecentTextLayout);
        homeRecentSongsLayout = (LinearLayout) view.findViewById(R.id.homeRecentSongsLayout);

        homeRecentSongs = (TextView) view.findViewById(R.id.homeRecentSongs);

        // "more" buttons for each list
        top100More = (Button) view.findViewById(R.id.top100More);
        recentMore = (Button) view.findViewById(R.id.recentMore);
        followingUploadMore = (Button) view.findViewById(R.id.followingUploadMore);
        recommendedMore = (Button) view.findViewById(R.id.recommendedMore);

        // Initialization for songFragmentLayout
        for (int i = 0; i < CONTENTS; i++) {
            // songFragmentLayout
            int songFragmentLayoutId = getResources().getIdentifier("songFragmentLayout" + (i + 1), "id", getContext().getPackageName());
            // Each slot's views are resolved by name, with index i using suffix i+1; for example,
            // i = 4 looks up homeSongTitle5, homeSongThumbnail5 and so on. A name absent from the
            // layout gives id 0 from getIdentifier.
            songFragmentLayout[i] = (LinearLayout) view.findViewById(songFragmentLayoutId);

            // Thumbnail
            int homeSongThumbnailId = getResources().getIdentifier("homeSongThumbnail" + (i + 1), "id", getContext().getPackageName());
            homeSongThumbnail[i] = (ImageView) view.findViewById(homeSongThumbnailId);

            // title
            int homeSongTitleId = getResources().getIdentifier("homeSongTitle" + (i + 1), "id", getContext().getPackageName());
            homeSongTitle[i] = (TextView) view.findViewById(homeSongTitleId);

            // username
            int homeSongUsernameId = getResources().getIdentifier("homeSongUsername" + (i + 1), "id", getContext().getPackageName());
            homeSongUsername[i] = (TextView) view.findViewById(homeSongUsernameId);

            // date
            int homeSongDateId = getResources().getIdentifier("homeSongDate" + (i + 1), "id", getContext().getPackageName());
            homeSongDate[i] = (TextView) view.findViewById(homeSongDateId);

            // like button
            int homeSongLikeButtonId = getResources().getIdentifier("homeSongLikeButton" + (i + 1), "id", getContext().getPackageName());
            homeSongLikeButton[i] = (Button) view.findViewById(homeSongLikeButtonId);
        }

        // Set SharedPreferences
        sharedPreferences = getActivity().getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);

        // Load loading spinner padding
        Display display = MainActivity.mInstance.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a display 1920 pixels tall gives 1920 / 2.5 = 768 pixels of padding above and
        // below. The size is read through MainActivity.mInstance, so that activity must already
        // exist.
        padding = (int) ((float) size.y / 2.5);

        // Load RequestQueue
        requestQueue = Violet.getRequestQueue(getContext());

        // Initialization for indicator
        for (int i = 0; i < PAGES; i++) {
            // Indicator views are found the same way: top100Indicator1 to top100Indicator5 fill
            // indices 0 to 4.
            int indicatorId = getResources().getIdentifier("top100Indicator" + (i + 1), "id", getContext().getPackageName());
            indicator[i] = view.findViewById(indicatorId);
        }

        // set refresh listener
        setRefresh();

        // set Listeners
        setListener();

        // Runs last, after every view, the padding and the request queue are set, because both
        // branches use them. Starting offline shows the tappable retry message instead of sending
        // a request.
        if (!checkInternet())
            noConnectionMode();
        else
            loadContents();

        return view;
    }

    /**
     * Wires twelve click targets, three per list: the header text, its enclosing text layout and
     * its "more" button. When Violet.isMainTop() is true, each adds a MainSongListFragment into
     * tab1ListLayout, using the header's current text as the title and the matching list. The
     * title is read at click time, so it reflects whatever loadLayout last set through
     * getTitleName. Because add is used rather than replace, each click stacks a new fragment over
     * the tab.
     */
    public void setListener() {
        homeTop100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // All three Top 100 targets pass top100SongInfos, titled with the homeTop100
                    // text.
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeTop100.getText().toString(), top100SongInfos);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        top100More.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeTop100.getText().toString(), top100SongInfos);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        top100textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeTop100.getText().toString(), top100SongInfos);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        // The first tagged section's three targets pass songArray1, titled with homeRecentSongs.
        homeRecentTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeRecentSongs.getText().toString(), songArray1);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        recentMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeRecentSongs.getText().toString(), songArray1);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        homeRecentSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeRecentSongs.getText().toString(), songArray1);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        // The second section's three targets pass songArray2, titled with homeFollowingUploads.
        homeFollowingUploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingUploads.getText().toString(), songArray2);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        followingUploadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingUploads.getText().toString(), songArray2);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        followingUploadTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingUploads.getText().toString(), songArray2);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        homeFollowingLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingLikes.getText().toString(), songArray3);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        // recommendedMore belongs to the third section and opens songArray3, like
        // homeFollowingLikes and followingLikeTextLayout.
        recommendedMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingLikes.getText().toString(), songArray3);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        followingLikeTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Violet.isMainTop()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    MainSongListFragment mainSongListFragment = MainSongListFragment.newInstance(homeFollowingLikes.getText().toString(), songArray3);
                    fragmentTransaction.add(tab1ListLayout.getId(), mainSongListFragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Marks only curPage as selected and resets every other dot; curPage must be in 0 to PAGES-1.
     * Example: curPage 2 gives indicator[2] select_indicator and indicators 0, 1, 3 and 4
     * page_indicator.
     */
    private void updateIndicator(int curPage) {
        indicator[curPage].setBackgroundResource(R.drawable.select_indicator);

        for (int i = 0; i < PAGES; i++) {
            if (i != curPage) {
                indicator[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }


    /**
     * Must run after homeRefreshLayout1 is bound in onCreateView.
     */
    public void setRefresh() {
        homeRefreshLayout1.setOnRefreshListener(this);
    }

    /**
     * Creates a new ProgressBar, stores it in the spinner field and adds it to homeTabLayout while
     * the scroll content is hidden. loadLayout and the error handler remove whichever view this
     * field holds, so it must still point at the spinner added here when one of them runs.
     */
    public void setSpinner() {
        spinner = new ProgressBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        spinner.setLayoutParams(params);
        spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
        // Tints the indeterminate animation with a fixed color using MULTIPLY mode.
        spinner.getIndeterminateDrawable().setColorFilter(0xffE91E63, PorterDuff.Mode.MULTIPLY);
        spinner.setPadding(0, padding, 0, padding);

        // The content is made invisible rather than removed, so the layout keeps its size. Refresh
        // stays disabled until loadLayout re-enables it, so a second pull cannot start another
        // load during this one.
        homeScrollLayout.setVisibility(View.INVISIBLE);
        homeTabLayout.addView(spinner);
        homeRefreshLayout1.setEnabled(false);
    }

    /**
     * Offline state: hides every child of homeScrollLayout and adds a tappable message to
     * homeTabLayout. A tap re-checks the network. While still offline it only shows a toast;
     * otherwise it swaps the message for a temporary spinner and then reloads.
     */
    public void noConnectionMode() {
        // Called from onCreateView and from a request error; when the fragment is not attached,
        // getString and getContext cannot be used, so it returns at once.
        if (!isAdded()) return;

        // Hide all views in linear layout
        hideAllChilds(homeScrollLayout);

        // reload button
        final TextView noConnection = new TextView(getContext());
        noConnection.setText(getString(R.string.no_internet));
        noConnection.setTextColor(Color.WHITE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noConnection.setPadding(0, padding, 0, padding);
        noConnection.setLayoutParams(params);
        noConnection.setGravity(Gravity.CENTER_HORIZONTAL);
        noConnection.setClickable(true);
        noConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message stays in place and clickable while offline, so the user can retry as
                // often as needed.
                if (!checkInternet()) {
                    Toast.makeText(getContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                } else {
                    // The spinner created below is a local, separate from the spinner field. The
                    // posted runnable removes it before loadContents adds the field spinner, so
                    // the two are never shown together.
                    homeTabLayout.removeView(noConnection);

                    // Setup for progressBar
                    final ProgressBar spinner = new ProgressBar(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    spinner.setLayoutParams(params);
                    spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
                    spinner.getIndeterminateDrawable().setColorFilter(0xffE91E63, PorterDuff.Mode.MULTIPLY);
                    spinner.setPadding(0, padding, 0, padding);

                    homeTabLayout.addView(spinner);

                    // Reload through the handler
                    Handler handler = new Handler();
                    // Posting the reload lets the temporary spinner appear before the children are
                    // restored and the request starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the children hidden by hideAllChilds. The scroll layout
                            // itself stays invisible until loadLayout, because loadContents calls
                            // setSpinner.
                            showAllChilds(homeScrollLayout);
                            homeTabLayout.removeView(spinner);
                            // Load contents for tab1
                            loadContents();
                        }
                    }, REFRESH_TIME);
                }
            }
        });
        // Added last, so it comes after the other children of homeTabLayout.
        homeTabLayout.addView(noConnection);
    }

    /**
     * The order matters: setSpinner hides the content and disables refresh before the request goes
     * out, and a successful loadLayout undoes both.
     */
    public void loadContents() {
        setSpinner();

        loadHome();
    }

    /**
     * Sets INVISIBLE on direct children only; nested views keep their own visibility. An empty
     * parent is left unchanged.
     */
    public void hideAllChilds(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counterpart of hideAllChilds; it makes every direct child VISIBLE, including any that were
     * GONE before hiding.
     */
    public void showAllChilds(LinearLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true whenever ConnectivityManager reports an active network and false when there is
     * none; the connection state of that network is not examined. getContext must be non-null, so
     * the fragment has to be attached.
     */
    public boolean checkInternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Called by the SwipeRefreshLayout on a pull; the reload is posted to the main thread with a
     * REFRESH_TIME delay.
     */
    @Override
    public void onRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pull indicator is stopped first, so only the spinner added by setSpinner
                // shows while loading.
                homeRefreshLayout1.setRefreshing(false);
                loadContents();
            }
        }, REFRESH_TIME);
    }

    /**
     * Requests the home feed; on success it rebuilds all five lists from the response and calls
     * loadLayout. On a network error, if Violet.isMainTop() is true and a context exists, it shows
     * a toast, removes the spinner and switches to noConnectionMode.
     */
    public void loadHome() {
        requestQueue = Violet.getRequestQueue(getContext());

        stringRequest = new CustomStringRequest(Request.Method.GET, HOME_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Logs the raw response body at debug level.
                Log.d("Singbro JSON", s);

                // On load
                firstSong.clear();
                // Every list is emptied before parsing, so a reload replaces entries rather than
                // appending; top100Fragments is rebuilt again in loadLayout.
                top100SongInfos.clear();
                top100Fragments.clear();
                songArray1.clear();
                songArray2.clear();
                songArray3.clear();

                try {
                    // Expected shape: an object whose data.sections is an array of at least five
                    // objects. Index 0 holds a single song object, index 1 the Top 100 songs, and
                    // indices 2 to 4 each hold songs plus a type string.
                    JSONObject homeObject = new JSONObject(s);
                    JSONObject homeData = homeObject.getJSONObject("data");
                    JSONArray homeArray = homeData.getJSONArray("sections");

                    // A missing key or a short sections array throws JSONException here, before
                    // any list is filled.
                    JSONObject topSong = homeArray.getJSONObject(0).getJSONObject("song");

                    JSONObject top100Songs = homeArray.getJSONObject(1);
                    JSONArray top100SongArray = top100Songs.getJSONArray("songs");

                    // The type strings go into songTag1 to songTag3, which getTitleName later
                    // turns into section titles.
                    JSONObject object1 = homeArray.getJSONObject(2);
                    JSONArray object1JSONArray = object1.getJSONArray("songs");
                    songTag1 = object1.getString("type");

                    JSONObject object2 = homeArray.getJSONObject(3);
                    JSONArray object2JSONArray = object2.getJSONArray("songs");
                    songTag2 = object2.getString("type");

                    JSONObject object3 = homeArray.getJSONObject(4);
                    JSONArray object3JSONArray = object3.getJSONArray("songs");
                    songTag3 = object3.getString("type");

                    // JSONParser.getSong turns one song object into a SongInfo; the same call
                    // builds every entry of the other four lists.
                    SongInfo firstSong_new = JSONParser.getSong(topSong);
                    firstSong.add(firstSong_new);

                    // Entries keep the array order, which sets the rank order the pager pages
                    // show.
                    for (int i = 0; i < top100SongArray.length(); i++) {
                        JSONObject song = top100SongArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(song);
                        top100SongInfos.add(new_song);
                    }

                    for (int i = 0; i < object1JSONArray.length(); i++) {
                        JSONObject song = object1JSONArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(song);
                        songArray1.add(new_song);
                    }

                    for (int i = 0; i < object2JSONArray.length(); i++) {
                        JSONObject song = object2JSONArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(song);
                        songArray2.add(new_song);
                    }

                    for (int i = 0; i < object3JSONArray.length(); i++) {
                        JSONObject song = object3JSONArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(song);
                        songArray3.add(new_song);
                    }

                    // Runs only after all five lists are complete, because loadLayout reads
                    // firstSong.get(0) and every section list.
                    loadLayout();
                } catch (JSONException e) {
                    // A parse failure is only printed: loadLayout does not run, so the view stays
                    // as setSpinner left it, and any lists filled before the error keep their
                    // partial contents.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The response can arrive after the fragment has lost its context; the getContext
                // check stops the Toast and noConnectionMode from running then.
                if (Violet.isMainTop() && getContext() != null) {
                    Toast.makeText(getContext(), "Failed to load contents", Toast.LENGTH_SHORT).show();
                    // Reset layout if not connected
                    homeTabLayout.removeView(spinner);
                    // The spinner is removed first so the offline message is not shown beside it.
                    noConnectionMode();
                }
            }
        });

        // The request runs asynchronously; Volley calls one of the two listeners later, on the
        // main thread.
        requestQueue.add(stringRequest);
    }

    /**
     * Fills the tab from the parsed lists and requires firstSong to hold at least one entry. It
     * reads resources and context, so it runs only while isAdded() is true. The pager, titles,
     * sections and pending-artist check run only when Violet.isMainTop() is true, and the refresh
     * gesture is re-enabled only at the end of that branch.
     */
    public void loadLayout() {
        // Only while attached to the activity
        if (isAdded()) {
            // Remove spinner
            homeTabLayout.removeView(spinner);
            // Undoes setSpinner's hiding of the content.
            homeScrollLayout.setVisibility(View.VISIBLE);

            // Setup for Top song
            Picasso.with(getContext()).load(firstSong.get(0).imageUrl).into(homeTopSongImage);
            // The featured card always shows index 0 of firstSong.
            homeTopSongTitle.setText(firstSong.get(0).title);
            homeTopSongArtist.setText(firstSong.get(0).artist.username);

            // The info line is the converted play count, the plays string, " | ", then the
            // converted date, built by JSONParser.intConvert and dateConvert.
            homeTopSongInfo.setText(JSONParser.intConvert(firstSong.get(0).plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(), firstSong.get(0).date));
            homeTopSongLike.setText(JSONParser.intConvert(firstSong.get(0).likes));
            homeTopSongComment.setText(JSONParser.intConvert(firstSong.get(0).comments));

            // The image and the play button start the same one-song playlist at position 0.
            homeTopSongImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                    startPlaying.putExtra("Singbro player playlist title", getString(R.string.today_song));
                    startPlaying.putExtra(SONGINFOS_TAG, firstSong);
                    startPlaying.putExtra(POSITION_TAG, 0);
                    startPlaying.putExtra(CREATE_NEW_TAG, true);
                    // Started through MainActivity.mInstance, so the result with
                    // PLAYER_REQUEST_CODE returns to that activity, not to this fragment.
                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                }
            });

            homeTopSongPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                    startPlaying.putExtra("Singbro player playlist title", getString(R.string.today_song));
                    startPlaying.putExtra(SONGINFOS_TAG, firstSong);
                    startPlaying.putExtra(POSITION_TAG, 0);
                    startPlaying.putExtra(CREATE_NEW_TAG, true);
                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                }
            });

            // A liked value equal to the text "null" counts as not liked; any other value counts
            // as liked.
            if (firstSong.get(0).liked.equals("null")) {    // not liked
                homeTopSongLikeBtn.setBackgroundResource(R.drawable.home_top_like);
            } else {    // liked
                homeTopSongLikeBtn.setBackgroundResource(R.drawable.like);
            }

            // Pages are rebuilt on every load, always PAGES of them, even when fewer songs
            // arrived.
            top100Fragments.clear();
            for (int j = 0; j < PAGES; j++) {
                ArrayList<SongInfo> songSet = new ArrayList<>();
                // Page j takes indices j*SONGS_PER_PAGE to j*SONGS_PER_PAGE+SONGS_PER_PAGE-1 and
                // skips indices past the end of the list. Example with 20 per page and 45 songs:
                // page 2 gets indices 40 to 44, and pages 3 and 4 get empty lists.
                for (int i = 0; i < SONGS_PER_PAGE; i++) {
                    if (top100SongInfos.size() > j * SONGS_PER_PAGE + i)
                        songSet.add(top100SongInfos.get(j * SONGS_PER_PAGE + i));
                }
                // The page index j is passed along with the songs, so each page knows its own
                // position.
                Top100Fragment top100Fragment = Top100Fragment.newInstance(songSet, j);
                top100Fragments.add(top100Fragment);
            }

            // The adapter uses getFragmentManager, the fragment's own manager. The second
            // isMainTop check, right after the adapter is created, leaves loadLayout early when
            // the condition no longer holds, so the pager is left unchanged.
            if (Violet.isMainTop()) {
                top100Adapter = new CustomPagerAdapter(getFragmentManager(), top100Fragments);
                if (!Violet.isMainTop()) return;
                homeTop100Pager.setAdapter(top100Adapter);
                // With the limit equal to the page count, every Top 100 page stays alive once
                // created.
                homeTop100Pager.setOffscreenPageLimit(PAGES);
                // Selecting a page moves the indicator; dragging the pager turns off the
                // pull-to-refresh gesture.
                homeTop100Pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        updateIndicator(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // disable refresh while the pager is being dragged
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            // Refresh is enabled only when the pager is idle, so a sideways drag
                            // is not taken as a pull; it stays off while the pager is dragging or
                            // settling.
                            homeRefreshLayout1.setEnabled(true);
                        } else {
                            homeRefreshLayout1.setEnabled(false);
                        }
                    }
                });

                // Syncs the dots with the current page, since they otherwise change only on a page
                // selection.
                updateIndicator(homeTop100Pager.getCurrentItem());

                // Set list name with given tag
                homeRecentSongs.setText(getTitleName(songTag1));
                // An unknown type tag gives an empty title.
                homeFollowingUploads.setText(getTitleName(songTag2));
                homeFollowingLikes.setText(getTitleName(songTag3));

                // homeRecentSongs --- start

                // If no song
                if (songArray1.size() == 0) {
                    // Empty first section: all four slots 0 to 3 are hidden and a placeholder is
                    // added.
                    for (int i = 0; i < 4; i++) {
                        songFragmentLayout[i].setVisibility(View.GONE);
                    }

                    // The placeholder is added only when it is not already the last child, so
                    // repeated empty loads do not stack copies. On the first empty load
                    // noSongText3 is null, equals fails and a placeholder is created.
                    if (!homeRecentSongsLayout.getChildAt(homeRecentSongsLayout.getChildCount() - 1).equals(noSongText3)) {
                        noSongText3 = new TextView(getContext());
                        noSongText3.setText(getResources().getString(R.string.no_song_yet));
                        noSongText3.setPadding(0, 160, 0, 160);
                        noSongText3.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        noSongText3.setLayoutParams(params);

                        homeRecentSongsLayout.addView(noSongText3);
                    }
                } else {
                    // A child count above four is treated as meaning a placeholder was added
                    // earlier, so noSongText3 is removed.
                    if (homeRecentSongsLayout.getChildCount() > 4) {
                        homeRecentSongsLayout.removeView(noSongText3);
                    }

                    // Load songs
                    for (int i = 0; i < 4; i++) {
                        // Slot i is filled when the list has an entry i and hidden otherwise.
                        // Example: a list of 2 songs fills slots 0 and 1 and hides slots 2 and 3.
                        if (songArray1.size() > i) {
                            final int finalI = i;
                            // Tapping a slot plays the whole section list, starting at that slot's
                            // index, captured as finalI.
                            songFragmentLayout[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {   // start playerActivity
                                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                                    startPlaying.putExtra("Singbro player playlist title", getString(R.string.recent_uploads));
                                    startPlaying.putExtra(SONGINFOS_TAG, songArray1);
                                    startPlaying.putExtra(POSITION_TAG, finalI);
                                    startPlaying.putExtra(CREATE_NEW_TAG, true);
                                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                                }
                            });

                            // song layout
                            Picasso.with(getContext()).load(songArray1.get(i).smallImageUrl).into(homeSongThumbnail[i]);
                            homeSongTitle[i].setText(songArray1.get(i).title);
                            homeSongUsername[i].setText(songArray1.get(i).artist.username);
                            // The date TextView shows the same plays-and-date line as the featured
                            // card.
                            homeSongDate[i].setText(JSONParser.intConvert(songArray1.get(i).plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(), songArray1.get(i).date));

                            // set like button check
                            if (songArray1.get(i).liked.equals("null")) {
                                // The drawable and liked[i] are set together; the like listener
                                // below reads liked to choose between liking and unliking.
                                homeSongLikeButton[i].setBackgroundResource(R.drawable.like_empty);
                                liked[i] = false;
                            } else {
                                homeSongLikeButton[i].setBackgroundResource(R.drawable.like);
                                liked[i] = true;
                            }
                            // set like button listener
                            homeSongLikeButton[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Offset 0 tells likeSong and cancelLike that this is the
                                    // first section, so their responses update slot finalI + 0.
                                    if (liked[finalI]) {
                                        cancelLike(songArray1.get(finalI).code, finalI, 0);
                                    } else {
                                        likeSong(songArray1.get(finalI).code, finalI, 0);
                                    }
                                }
                            });

                            // Shown explicitly because an earlier empty load may have set the slot
                            // GONE.
                            songFragmentLayout[i].setVisibility(View.VISIBLE);
                        } else {
                            songFragmentLayout[i].setVisibility(View.GONE);
                        }
                    }
                }
                // homeRecentSongs --- end

                // homeFollowingUploads --- start

                // If no song
                if (songArray2.size() == 0) {
                    // Second section: the same handling as the first with slot offset 4, so list
                    // index i maps to slot i + 4, and the placeholder is noSongText2.
                    for (int i = 0; i < 4; i++) {
                        songFragmentLayout[i + 4].setVisibility(View.GONE);
                    }

                    // The same duplicate guard as for noSongText3.
                    if (!homeFollowingUploadsLayout.getChildAt(homeFollowingUploadsLayout.getChildCount() - 1).equals(noSongText2)) {
                        noSongText2 = new TextView(getContext());
                        noSongText2.setText(getResources().getString(R.string.no_song_yet));
                        noSongText2.setPadding(0, 160, 0, 160);
                        noSongText2.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        noSongText2.setLayoutParams(params);

                        homeFollowingUploadsLayout.addView(noSongText2);
                    }
                } else {
                    // Removes noSongText2 when the layout holds more than four children.
                    if (homeFollowingUploadsLayout.getChildCount() > 4) {
                        homeFollowingUploadsLayout.removeView(noSongText2);
                    }

                    // Load songs
                    for (int i = 0; i < 4; i++) {
                        if (songArray2.size() > i) {
                            final int finalI = i;
                            // Example: the second song of songArray2 (i = 1) uses slot 5 and
                            // starts playback at position 1.
                            songFragmentLayout[i + 4].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {   // start playerActivity
                                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                                    startPlaying.putExtra("Singbro player playlist title", getString(R.string.home_following_uploads));
                                    startPlaying.putExtra(SONGINFOS_TAG, songArray2);
                                    startPlaying.putExtra(POSITION_TAG, finalI);
                                    startPlaying.putExtra(CREATE_NEW_TAG, true);
                                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                                }
                            });

                            // song layout
                            Picasso.with(getContext()).load(songArray2.get(i).smallImageUrl).into(homeSongThumbnail[i + 4]);
                            homeSongTitle[i + 4].setText(songArray2.get(i).title);
                            homeSongUsername[i + 4].setText(songArray2.get(i).artist.username);
                            homeSongDate[i + 4].setText(JSONParser.intConvert(songArray2.get(i).plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(), songArray2.get(i).date));

                            // set like button check
                            if (songArray2.get(i).liked.equals("null")) {
                                homeSongLikeButton[i + 4].setBackgroundResource(R.drawable.like_empty);
                                liked[i + 4] = false;
                            } else {
                                homeSongLikeButton[i + 4].setBackgroundResource(R.drawable.like);
                                liked[i + 4] = true;
                            }
                            // set like button listener
                            homeSongLikeButton[i + 4].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The liked lookup uses finalI + 4 while the list index stays
                                    // finalI; offset 4 is passed so the response updates slot
                                    // finalI + 4.
                                    if (liked[finalI + 4]) {
                                        cancelLike(songArray2.get(finalI).code, finalI, 4);
                                    } else {
                                        likeSong(songArray2.get(finalI).code, finalI, 4);
                                    }
                                }
                            });

                            songFragmentLayout[i + 4].setVisibility(View.VISIBLE);
                        } else {
                            songFragmentLayout[i + 4].setVisibility(View.GONE);
                        }
                    }
                }
                // homeFollowingUploads --- end

                // homeFollowingLikes --- start

                // If no song
                if (songArray3.size() == 0) {
                    // Third section: slot offset 8, with noSongText as the placeholder.
                    for (int i = 0; i < 4; i++) {
                        songFragmentLayout[i + 8].setVisibility(View.GONE);
                    }

                    // The same duplicate guard, using noSongText.
                    if (!homeFollowingLikesLayout.getChildAt(homeFollowingLikesLayout.getChildCount() - 1).equals(noSongText)) {
                        noSongText = new TextView(getContext());
                        noSongText.setText(getResources().getString(R.string.no_song_yet));
                        noSongText.setPadding(0, 160, 0, 160);
                        noSongText.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        noSongText.setLayoutParams(params);

                        homeFollowingLikesLayout.addView(noSongText);
                    }
                } else {
                    // Removes noSongText when the layout holds more than four children.
                    if (homeFollowingLikesLayout.getChildCount() > 4) {
                        homeFollowingLikesLayout.removeView(noSongText);
                    }

                    // Load songs
                    for (int i = 0; i < 4; i++) {
                        if (songArray3.size() > i) {
                            final int finalI = i;
                            songFragmentLayout[i + 8].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {   // start playerActivity
                                    Intent startPlaying = new Intent(getContext(), PlayerActivity.class);
                                    startPlaying.putExtra("Singbro player playlist title", getString(R.string.home_following_likes));
                                    startPlaying.putExtra(SONGINFOS_TAG, songArray3);
                                    startPlaying.putExtra(POSITION_TAG, finalI);
                                    startPlaying.putExtra(CREATE_NEW_TAG, true);
                                    MainActivity.mInstance.startActivityForResult(startPlaying, MainActivity.PLAYER_REQUEST_CODE);
                                }
                            });

                            // song layout
                            Picasso.with(getContext()).load(songArray3.get(i).smallImageUrl).into(homeSongThumbnail[i + 8]);
                            homeSongTitle[i + 8].setText(songArray3.get(i).title);
                            homeSongUsername[i + 8].setText(songArray3.get(i).artist.username);
                            homeSongDate[i + 8].setText(JSONParser.intConvert(songArray3.get(i).plays) + getContext().getString(R.string.plays) + " | " + JSONParser.dateConvert(getContext(), songArray3.get(i).date));

                            // set like button check
                            if (songArray3.get(i).liked.equals("null")) {
                                homeSongLikeButton[i + 8].setBackgroundResource(R.drawable.like_empty);
                                liked[i + 8] = false;
                            } else {
                                homeSongLikeButton[i + 8].setBackgroundResource(R.drawable.like);
                                liked[i + 8] = true;
                            }
                            // set like button listener
                            homeSongLikeButton[i + 8].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Example: finalI 3 reads liked[11] and sends songArray3 index
                                    // 3 with offset 8, so the response updates slot 11.
                                    if (liked[finalI + 8]) {
                                        cancelLike(songArray3.get(finalI).code, finalI, 8);
                                    } else {
                                        likeSong(songArray3.get(finalI).code, finalI, 8);
                                    }
                                }
                            });

                            songFragmentLayout[i + 8].setVisibility(View.VISIBLE);
                        } else {
                            songFragmentLayout[i + 8].setVisibility(View.GONE);
                        }
                    }
                }
                // homeFollowingLikes --- end

                // Getting username for artist tab from player notification
                SharedPreferences sharedPreferences = MainActivity.mInstance.getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);
                // Reads a pending artist username from the preferences file; the default of ""
                // means none is pending. This local shadows the sharedPreferences field but opens
                // the same file name.
                String usernameCheck = sharedPreferences.getString("singbro from player notification", "");

                // When a username is pending, the artist page is opened once and the stored value
                // is cleared.
                if (!usernameCheck.equals("")) {
                    loadArtist(usernameCheck);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("singbro from player notification", "");
                    // commit writes synchronously, so the cleared value is stored before
                    // loadLayout returns and a later load does not open the page again.
                    editor.commit();
                }

                // Re-enables the gesture that setSpinner turned off.
                homeRefreshLayout1.setEnabled(true);
            }
        }
    }

    /**
     * Opens an artist page in this tab and records the username in usernameStack. If the tab
     * already has an extra child, the existing fragment is found by MAIN_TAB1_ARTIST_TAG and asked
     * to show the new user. Otherwise the action bar is hidden and a new ArtistPageFragment is
     * added. Does nothing unless Violet.isMainTop() is true.
     */
    public void loadArtist(String username) {
        if (!Violet.isMainTop()) return;
        // First, the view at index 1 of the second and third tabs' layouts is removed when that
        // tab has a non-empty username stack and more than one child. This requires
        // MainFragment2.mInstance2 and MainFragment3.mInstance3 to be set.
        if (MainFragment2.mInstance2.usernameStack.size() > 0 && MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1) {
            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
        }

        if (MainFragment3.mInstance3.usernameStack.size() > 0 && MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
        }

        // Pushed before the page is shown, in both branches below.
        usernameStack.add(username);

        // A child count above one is taken to mean the artist page is present; findFragmentByTag
        // must then return it.
        if (tab1EntireLayout.getChildCount() > 1) {  // if MainArtist is created, not default view
            ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB1_ARTIST_TAG);
            artistPageFragment.loadNewUser(username);
        } else {
            // hide player bar
            MainActivity.mInstance.setActionBarVisible(false);

            // setActionBarVisible(false) runs only when a new page is added, not when an existing
            // one is reused.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);

            // This tag is what lets the branch above find the fragment on later calls.
            fragmentTransaction.add(tab1EntireLayout.getId(), artistPageFragment, MAIN_TAB1_ARTIST_TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Performs the same steps as loadArtist but leaves usernameStack unchanged.
     */
    public void loadArtistNoStack(String username) {
        if (!Violet.isMainTop()) return;
        if (MainFragment2.mInstance2.usernameStack.size() > 0 && MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1) {
            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
        }

        if (MainFragment3.mInstance3.usernameStack.size() > 0 && MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
        }

        if (tab1EntireLayout.getChildCount() > 1) {  // if MainArtist is created, not default view
            ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB1_ARTIST_TAG);
            artistPageFragment.loadNewUser(username);
        } else {
            // hide player bar
            MainActivity.mInstance.setActionBarVisible(false);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);

            fragmentTransaction.add(tab1EntireLayout.getId(), artistPageFragment, MAIN_TAB1_ARTIST_TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Sends POST to the song's like endpoint, built from code. On success it shows a toast and
     * sets liked and the filled drawable for slot position + offset; a failed request changes
     * neither. Example: position 2 with offset 4 updates slot 6.
     */
    public void likeSong(String code, final int position, final int offset) {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        // The URL is the songs base path, then the song code, then "/like"; the code is inserted
        // as given.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, URL_front + code + URL_back, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("Singbro Like result", s);
                Toast.makeText(getContext(), getString(R.string.song_like_success), Toast.LENGTH_SHORT).show();
                // The state changes only after the server responds, not at the moment of the tap.
                liked[position + offset] = true;
                homeSongLikeButton[position + offset].setBackgroundResource(R.drawable.like);
            }
        }, new Response.ErrorListener() {
            // Errors are ignored: liked and the drawable keep their previous values, and no
            // message is shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Like likeSong, but sends DELETE to the same endpoint and, on success, clears liked and sets
     * the empty drawable.
     */
    public void cancelLike(String code, final int position, final int offset) {
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.DELETE, URL_front + code + URL_back, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("Singbro Like result", s);
                Toast.makeText(getContext(), getString(R.string.song_unlike_success), Toast.LENGTH_SHORT).show();
                // Example: position 0 with offset 8 clears liked[8] and resets the button in slot
                // 8.
                liked[position + offset] = false;
                homeSongLikeButton[position + offset].setBackgroundResource(R.drawable.like_empty);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Maps a section type string from the feed to a localized title; the three known tags map to
     * string resources.
     */
    public String getTitleName(String tag) {
        // getString needs the fragment's context, so a detached fragment skips the lookup.
        if (isAdded()) {
            if (tag.equals("HOME_SECTION_TYPE_RECENT")) {
                return getString(R.string.recent_uploads);
            } else if (tag.equals("HOME_SECTION_TYPE_FOLLOWING_ARTIST_UPLOAD")) {
                return getString(R.string.home_following_uploads);
            } else if (tag.equals("HOME_SECTION_TYPE_FOLLOWING_ARTIST_LIKE")) {
                return getString(R.string.home_following_likes);
            } else {
                // Any other tag yields an empty header.
                return "";
            }
        }

        // Reached only when the fragment is not attached.
        return "";
    }
}
