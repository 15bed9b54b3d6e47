/*
 * Shows one user's profile page. At the top is a header with the user's name, description, photo
 * and a follow/edit button; below it are four swipeable tabs listing the user's uploaded songs,
 * liked songs, followers and followings. The username comes in through the fragment arguments.
 * loadContents sends five independent Volley GET requests, and each success handler fills a shared
 * list and then calls loadLayout, which rebuilds the pager from those lists. Until the first list
 * response arrives, a progress spinner replaces the content and pull-to-refresh is off; any failed
 * request switches the page to a not-found state. Follow and unfollow go as POST and DELETE to the
 * same endpoint, and on success they flip the button text and the cached artist's flag.
 */
package com.callerix.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.noties.scrollable.CanScrollVerticallyDelegate;
import ru.noties.scrollable.OnScrollChangedListener;
import ru.noties.scrollable.ScrollableLayout;

/**
 * Implements the refresh listener itself, so a pull-down gesture calls onRefresh, which reloads
 * every section. The view-touching methods assume onCreateView has already bound the view fields.
 */
public class ArtistPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Number of tabs. It is also passed as the pager's offscreen limit, which keeps all four pages
     * alive, since any page has at most three others.
     */
    public static final int PAGE_COUNT = 4;
    public static final String USER_PAGE_URL_FRONT = "http://songshare.example/users/";
    /**
     * Bundle key under which newInstance stores the username and onCreate reads it back.
     */
    public static final String ARTIST_USERNAME_TAG = "singbro artist username tag";

    RelativeLayout artistTabLayout;
    RelativeLayout artistBackBtnLayout;
    RelativeLayout artistMoreBtnLayout;
    SwipeRefreshLayout artistRefreshLayout;
    ScrollableLayout artistCustomScroll;
    LinearLayout artistLinearLayout;
    ImageView artistProfileBlur;
    TextView artistProfileUsername;
    TextView artistProfileDescription;
    TextView artistPageTopBtn;
    CircleImageView artistPageProfilePhoto;
    TabLayout artistPagePagerTab;
    ViewPager artistPageViewPager;

    Button artistBackBtn;
    Button artistMoreBtn;

    /**
     * Replaced by a new adapter on each successful list load and in the not-found state. It stays
     * null until the first setup under Violet.isMainTop(), which is why loadUser checks it before
     * notifying.
     */
    CustomPagerAdapter pagerAdapter;

    /**
     * Created by setSpinner and added to artistTabLayout; loadLayout and userNotFoundMode remove
     * it when the layout holds more than one child.
     */
    ProgressBar spinner;

    View view;

    /**
     * Name of the user shown, set from the arguments in onCreate and replaced by loadNewUser.
     * Every request URL and both song-list tags are built from it.
     */
    String username = "";
    /**
     * Page fragments in fixed order: uploads, likes, followers, followings. The scroll delegate in
     * loadLayout casts by this position, so order and types must stay in step with it.
     */
    List<Fragment> artistPageFragments = new Vector<Fragment>();
    /**
     * Tab labels, one per page in the same order. Each holds its name and a newline, and loadUser
     * appends the count after the newline. The index-based set calls elsewhere need all four
     * entries present, which onCreateView provides.
     */
    List<String> tabTitles  = new Vector<String>();

    /**
     * Backing lists that the response handlers clear and refill. The same list objects are handed
     * to newly created page fragments each time the pager is rebuilt.
     */
    ArrayList<SongInfo> artistUploadedSongs = new ArrayList<SongInfo>();
    ArrayList<SongInfo> artistLikedSongs = new ArrayList<SongInfo>();
    ArrayList<ArtistInfo> followerArtists = new ArrayList<ArtistInfo>();
    ArrayList<ArtistInfo> followingArtists = new ArrayList<ArtistInfo>();

    /**
     * Set by each list handler just before it calls loadLayout, and reset by loadLayout or
     * userNotFoundMode. Because they are cleared after every call, the pager is rebuilt once per
     * successful list response.
     */
    boolean uploadUpdated = false;
    boolean likeUpdated = false;
    boolean followingUpdated = false;
    boolean followerUpdated = false;

    /**
     * Static reference to the fragment whose view was created last; the response handlers check
     * that it is non-null before touching views.
     */
    public static ArtistPageFragment instance;
    /**
     * Artist parsed by loadUser. It is the same object the top button's listener captured, so when
     * follow or unfollow updates its is_followed_by_me flag, the next button press takes the other
     * action.
     */
    ArtistInfo shownArtist;

    //-------------------------------------------------------------M-E-T-H-O-D-S-----------------------------------------------------------------

    public static ArtistPageFragment newInstance(String username) {
        // Carries the username in the fragment arguments, which the fragment manager keeps when it
        // re-creates the fragment.
        ArtistPageFragment artistPageFragment = new ArtistPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARTIST_USERNAME_TAG, username);
        artistPageFragment.setArguments(args);
        return artistPageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the value stored by newInstance. getArguments() must be non-null here, so the
        // fragment has to be created through newInstance.
        username = getArguments().getString(ARTIST_USERNAME_TAG);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a parent container there is nowhere to show the layout, so no view is built and
        // none of the view fields are bound.
        if (container == null) {
            return null;
        }

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_artist_layout, container, false);
        // Set before any request is sent, so handlers that check instance find it non-null.
        instance = this;

        artistRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.artistRefreshLayout);
        artistCustomScroll = (ScrollableLayout) view.findViewById(R.id.artistCustomScroll);
        artistTabLayout = (RelativeLayout) view.findViewById(R.id.artistTabLayout);
        artistLinearLayout = (LinearLayout) view.findViewById(R.id.artistLinearLayout);
        artistProfileBlur = (ImageView) view.findViewById(R.id.artistProfileBlur);
        artistProfileUsername = (TextView) view.findViewById(R.id.artistProfileUsername);
        artistProfileDescription = (TextView) view.findViewById(R.id.artistProfileDescription);
        artistPageTopBtn = (TextView) view.findViewById(R.id.artistPageTopBtn);
        artistPageProfilePhoto = (CircleImageView) view.findViewById(R.id.artistPageProfilePhoto);
        artistPagePagerTab = (TabLayout) view.findViewById(R.id.artistPagePagerTab);
        artistPageViewPager = (ViewPager) view.findViewById(R.id.artistPageViewPager);
        artistBackBtnLayout = (RelativeLayout) view.findViewById(R.id.artistBackBtnLayout);
        artistBackBtn = (Button) view.findViewById(R.id.artistBackBtn);
        artistMoreBtnLayout = (RelativeLayout) view.findViewById(R.id.artistMoreBtnLayout);
        artistMoreBtn = (Button) view.findViewById(R.id.artistMoreBtn);

        // Pink tab indicator; the same colour tints the spinner in setSpinner.
        artistPagePagerTab.setSelectedTabIndicatorColor(Color.parseColor("#E91E63"));

        // The back button and its surrounding layout both close the page the same way, so a tap
        // anywhere in the larger area works.
        artistBackBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        artistBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Opens a title-less dialog whose share row sends a plain-text message linking to the
        // user's public page; the button below wires an identical handler.
        artistMoreBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_artist_page_more);
                LinearLayout artistPageMoreShare = (LinearLayout) dialog.findViewById(R.id.artistPageMoreShare);

                artistPageMoreShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.artist_page_share_message1) + username + getString(R.string.artist_page_share_message2) + USER_PAGE_URL_FRONT + username);
                        sendIntent.setType("text/plain");
                        // A chooser lets the user pick the receiving app each time rather than
                        // using a remembered default.
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));

                        // Closed once the chooser has started, so coming back from the sharing app
                        // shows the profile, not the dialog.
                        dialog.dismiss();
                    }
                });

                // Copies the dialog window's current attributes and overrides only the width, so
                // the dialog spans the screen but keeps its other settings; the copy is applied
                // after show().
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });
        artistMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_artist_page_more);
                LinearLayout artistPageMoreShare = (LinearLayout) dialog.findViewById(R.id.artistPageMoreShare);

                artistPageMoreShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.artist_page_share_message1) + username + getString(R.string.artist_page_share_message2) + USER_PAGE_URL_FRONT + username);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));

                        dialog.dismiss();
                    }
                });

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });

        // A pull-down gesture on the refresh layout now calls onRefresh below.
        artistRefreshLayout.setOnRefreshListener(this);

        // Pages are built only while attached, because getString and getFragmentManager need a
        // host.
        if(isAdded()) {
            // The first pages are made from the still-empty lists, so the pager has four tabs
            // before any response arrives; loadLayout replaces them later.
            artistPageFragments.add(SongListFragment.newInstance(artistUploadedSongs, username + getString(R.string.uploaded_song_tag)));
            artistPageFragments.add(SongListFragment.newInstance(artistLikedSongs, username + getString(R.string.liked_song_tag)));
            artistPageFragments.add(ArtistListFragment.newInstance(followerArtists));
            artistPageFragments.add(ArtistListFragment.newInstance(followingArtists));

            // Plain labels until loadUser appends the counts after the newline.
            tabTitles.add("Upload\n");
            tabTitles.add("Liked\n");
            tabTitles.add("Follower\n");
            tabTitles.add("Following\n");

            // The pager is set up only when Violet.isMainTop() returns true. Otherwise the pages
            // exist but no adapter is attached until a later load passes the same check.
            if (Violet.isMainTop()) {
                pagerAdapter = new CustomPagerAdapter(getFragmentManager(), artistPageFragments);
                pagerAdapter.tabTitles = tabTitles;
                artistPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
                artistPageViewPager.setAdapter(pagerAdapter);
                // Keeps every page in memory, so switching tabs does not rebuild their lists.
                artistPageViewPager.setOffscreenPageLimit(PAGE_COUNT);

                artistPagePagerTab.setupWithViewPager(artistPageViewPager);
                // Pull-to-refresh is on only while the pager is idle, so a horizontal swipe that
                // drifts downward does not start a refresh.
                artistPageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            artistRefreshLayout.setEnabled(true);
                        } else {
                            artistRefreshLayout.setEnabled(false);
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                    }
                });
            }

            // Shows the spinner and starts the five requests; the header and tabs fill in as the
            // responses arrive.
            loadContents();
        }

        return view;
    }

    public String userURL(String username){
        return "https://songshare.example/api/users/" + username;
    }
    public String uploadURL(String username){
        return "https://songshare.example/api/users/" + username + "/uploaded";
    }
    public String likeURL(String username){
        return "https://songshare.example/api/users/" + username + "/liked";
    }
    public String followerURL(String username){
        return "https://songshare.example/api/users/" + username + "/followers";
    }
    public String followingURL(String username){
        return "https://songshare.example/api/users/" + username + "/followings";
    }

    /**
     * Switches the page to another user without recreating the fragment. The name is replaced
     * first, so every URL the loaders below build uses the new user.
     */
    public void loadNewUser(String username) {
        this.username = username;
        setSpinner();
        loadUser();
        loadUploads();
        loadLikes();
        loadFollowers();
        loadFollowings();
    }

    /**
     * Reloads the current user's five sections in parallel. Responses can arrive in any order, and
     * each list response rebuilds the pager by itself.
     */
    public void loadContents() {
        setSpinner();
        loadUser();
        loadUploads();
        loadLikes();
        loadFollowers();
        loadFollowings();
    }

    public void setSpinner(){
        // The spinner is the extra child, so this check stops repeated calls, such as a refresh
        // during loading, from adding a second spinner.
        if(artistTabLayout.getChildCount() <= 1){
            spinner = new ProgressBar(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);
            // The top padding is MainFragment1's padding divided by 0.87; a padding of 87 gives
            // 100 pixels. MainFragment1.mInstance1 must already exist.
            spinner.setPadding(0, (int) (MainFragment1.mInstance1.padding / 0.87f), 0, 0);

            // The content is made invisible rather than gone, so it keeps its space while the
            // spinner shows; loadLayout makes it visible again.
            artistLinearLayout.setVisibility(View.INVISIBLE);
            artistPageViewPager.setVisibility(View.INVISIBLE);

            artistTabLayout.addView(spinner);

            // Pull-to-refresh stays off until loadLayout or userNotFoundMode turns it back on.
            artistRefreshLayout.setEnabled(false);
        }
    }

    public void loadUser(){
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, userURL(username), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray jsonArray = jsonObject.names();

                    // Continues only when the first key name reported for the response object is
                    // "data"; any other response leaves the header as it was and raises no error.
                    if (jsonArray.get(0).equals("data")) {
                        JSONObject userObject = jsonObject.optJSONObject("data").optJSONObject("user");

                        final ArtistInfo artist = JSONParser.getArtist(userObject);
                        shownArtist = artist;

                        // The response can arrive after the view is gone, so views are touched
                        // only while the fragment is still attached.
                        if (instance != null && isAdded()) {
                            artistProfileUsername.setText(artist.username);
                            // A description sent as the literal text "null" is shown as empty.
                            if (artist.description.equals("null"))
                                artistProfileDescription.setText("");
                            else artistProfileDescription.setText(artist.description);
                            Picasso.with(getContext()).load(artist.imageUrl).into(artistPageProfilePhoto);
                            Picasso.with(getContext()).load(artist.blurImageUrl).into(artistProfileBlur);
                            // Each count goes after its label's newline, giving a two-line tab
                            // with the count under the name. notifyDataSetChanged makes the
                            // existing pager show the new titles.
                            tabTitles.set(0, "Upload\n" + JSONParser.intConvert(artist.songs_count));
                            tabTitles.set(1, "Liked\n" + JSONParser.intConvert(artist.likes));
                            tabTitles.set(2, "Follower\n" + JSONParser.intConvert(artist.follower));
                            tabTitles.set(3, "Following\n" + JSONParser.intConvert(artist.following));
                            if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();

                            // Following takes precedence over being the user themself; anyone else
                            // gets the follow label.
                            if(artist.is_followed_by_me) {
                                artistPageTopBtn.setText(getString(R.string.following));
                            }
                            else if(artist.is_me) {
                                artistPageTopBtn.setText(getString(R.string.edit));
                            }
                            else {
                                artistPageTopBtn.setText(getString(R.string.follow));
                            }

                            // The listener reads the captured artist's flags when clicked, not
                            // when bound, so a successful follow or unfollow changes what the next
                            // click does.
                            artistPageTopBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(artist.is_followed_by_me) {
                                        unFollowArtist(artist.username);
                                    }
                                    else if(artist.is_me){
                                        Intent editProfile = new Intent(getContext(), EditProfileActivity.class);
                                        startActivity(editProfile);
                                    }
                                    else {
                                        followArtist(artist.username);
                                    }
                                }
                            });

                            // Only the user's own photo responds to a tap, opening the profile
                            // editor.
                            artistPageProfilePhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(artist.is_me) {
                                        Intent editProfile = new Intent(getContext(), EditProfileActivity.class);
                                        startActivity(editProfile);
                                    }
                                }
                            });
                        }
                    }
                }catch(JSONException e) {
                    // A malformed body is only logged, and the header keeps its earlier contents.
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any failure of the profile request, including an HTTP error status,
                        // shows the not-found state.
                        userNotFoundMode();
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    public void followArtist(String username){

        // Follow and unfollow share this endpoint and differ only in the HTTP method: POST here,
        // DELETE in unFollowArtist.
        String URL = "https://songshare.example/api/users/"+ username +"/follow";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The button text and the shared artist's flag change together on success,
                        // so the next tap on the button sends an unfollow.
                        artistPageTopBtn.setText("FOLLOWING");
                        shownArtist.is_followed_by_me = true;
                        Toast.makeText(getContext(), getContext().getString(R.string.follow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only failures that carry an HTTP response show a toast; status 403 gives
                        // "Error (code: 403)". Failures without a response, such as no network,
                        // show nothing.
                        if (volleyError != null && volleyError.networkResponse != null){
                            Toast.makeText(getContext(), "Error (code: "+volleyError.networkResponse.statusCode+")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        requestQueue.add(stringRequest);
    }
    public void unFollowArtist(String username){
        String URL = "https://songshare.example/api/users/"+ username +"/follow";

        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Mirrors followArtist: the flag is cleared, so the next tap sends a
                        // follow again.
                        artistPageTopBtn.setText("FOLLOW");
                        shownArtist.is_followed_by_me = false;
                        Toast.makeText(getContext(), getContext().getString(R.string.unfollow_success), Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (volleyError != null && volleyError.networkResponse != null){
                            Toast.makeText(getContext(), "Error (code: "+volleyError.networkResponse.statusCode+")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        requestQueue.add(stringRequest);
    }

    public void loadUploads(){
        RequestQueue  requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, uploadURL(username), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Emptied before parsing, so a refresh replaces the earlier songs instead of
                // adding to them.
                artistUploadedSongs.clear();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // Expects the shape {"data":{"songs":[...]}}. A missing key throws
                    // JSONException, which skips both the flag and the rebuild, so the spinner
                    // stays.
                    JSONArray songArray = dataObject.getJSONArray("songs");
                    for (int i = 0; i < songArray.length(); i++) {
                        JSONObject item = songArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(item);
                        artistUploadedSongs.add(new_song);
                    }
                    // Set before loadLayout so that its check passes; loadLayout clears it again.
                    uploadUpdated = true;
                    loadLayout();
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure of any list request switches the whole page to not-found, even when
                // other sections have loaded.
                userNotFoundMode();
            }
        });
        requestQueue.add(stringRequest);
    }
    public void loadLikes(){
        RequestQueue  requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, likeURL(username), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Same flow as loadUploads, for the songs the user liked.
                artistLikedSongs.clear();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray songArray = dataObject.getJSONArray("songs");
                    for (int i = 0; i < songArray.length(); i++) {
                        JSONObject item = songArray.getJSONObject(i);
                        SongInfo new_song = JSONParser.getSong(item);
                        artistLikedSongs.add(new_song);
                    }
                    likeUpdated = true;
                    loadLayout();
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                userNotFoundMode();
            }
        });
        requestQueue.add(stringRequest);
    }
    public void loadFollowers(){
        RequestQueue  requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, followerURL(username), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                followerArtists.clear();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // Follower and following responses carry their entries under "users" instead
                    // of "songs" and are parsed as artists.
                    JSONArray artistArray = dataObject.getJSONArray("users");
                    for (int i = 0; i < artistArray.length(); i++) {
                        JSONObject item = artistArray.getJSONObject(i);
                        ArtistInfo new_artist = JSONParser.getArtist(item);
                        followerArtists.add(new_artist);
                    }
                    followerUpdated = true;
                    loadLayout();
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                userNotFoundMode();
            }
        });
        requestQueue.add(stringRequest);
    }
    public void loadFollowings(){
        RequestQueue  requestQueue = Violet.getRequestQueue(getContext());
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, followingURL(username), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Same flow as loadFollowers, against the followings endpoint.
                followingArtists.clear();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray artistArray = dataObject.getJSONArray("users");
                    for (int i = 0; i < artistArray.length(); i++) {
                        JSONObject item = artistArray.getJSONObject(i);
                        ArtistInfo new_artist = JSONParser.getArtist(item);
                        followingArtists.add(new_artist);
                    }
                    followingUpdated = true;
                    loadLayout();
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                userNotFoundMode();
            }
        });
        requestQueue.add(stringRequest);
    }

    public void loadLayout(){
        // Responses can arrive after the fragment is detached, and then nothing is touched.
        if(isAdded()) {
            // Every list handler sets its flag just before calling, so this holds on each
            // successful response, and the pager is rebuilt each time rather than once after all
            // four.
            if ((uploadUpdated || likeUpdated || followerUpdated || followingUpdated) && instance != null) {
                // Removes the spinner only if it is present, seen as the layout holding more than
                // its one base child.
                if(artistTabLayout.getChildCount() > 1){
                    artistTabLayout.removeView(spinner);
                }

                // New page fragments are created from the filled lists on each rebuild instead of
                // reusing the old ones.
                artistPageFragments.clear();
                artistPageFragments.add(SongListFragment.newInstance(artistUploadedSongs, username + getString(R.string.uploaded_song_tag)));
                artistPageFragments.add(SongListFragment.newInstance(artistLikedSongs, username + getString(R.string.liked_song_tag)));
                artistPageFragments.add(ArtistListFragment.newInstance(followerArtists));
                artistPageFragments.add(ArtistListFragment.newInstance(followingArtists));

                // Returning here skips the pager setup and also the flag reset and refresh
                // re-enable at the end of this method.
                if (!Violet.isMainTop()) {
                    return;
                }

                pagerAdapter = new CustomPagerAdapter(getFragmentManager(), artistPageFragments);
                pagerAdapter.tabTitles = tabTitles;
                artistPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
                artistPageViewPager.setAdapter(pagerAdapter);
                artistPageViewPager.setOffscreenPageLimit(PAGE_COUNT);

                artistPagePagerTab.setupWithViewPager(artistPageViewPager);

                // The header scrolls only while the current page's list is at its top
                artistCustomScroll.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
                    @Override
                    public boolean canScrollVertically(int direction) {
                        boolean ret = false;
                        // With no pages, as after userNotFoundMode clears them, the switch gets -1
                        // and the delegate returns false instead of reading an empty list. Each
                        // case casts by position, relying on the order in which the pages were
                        // added.
                        switch (artistPageFragments.isEmpty() ? -1 : artistPageViewPager.getCurrentItem()) {
                            case 0:
                                ret = !((SongListFragment) artistPageFragments.get(0)).isTop();
                                break;
                            case 1:
                                ret = !((SongListFragment) artistPageFragments.get(1)).isTop();
                                break;
                            case 2:
                                ret = !((ArtistListFragment) artistPageFragments.get(2)).isTop();
                                break;
                            case 3:
                                ret = !((ArtistListFragment) artistPageFragments.get(3)).isTop();
                                break;
                        }
                        return ret;
                    }
                });

                // The scroll listener has an empty body, so header scroll changes trigger nothing
                // here.
                artistCustomScroll.setOnScrollChangedListener(new OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(int y, int oldY, int maxY) {
                    }
                });

                // Shows the content hidden by setSpinner, and the top button that userNotFoundMode
                // may have hidden.
                artistLinearLayout.setVisibility(View.VISIBLE);
                artistPageViewPager.setVisibility(View.VISIBLE);
                artistPageTopBtn.setVisibility(View.VISIBLE);

                // Returns the header to its top position after each rebuild.
                artistCustomScroll.scrollTo(0, 0);
            }

            // The flags are reset whether or not a rebuild happened, so the next rebuild needs a
            // new successful response.
            uploadUpdated = false;
            likeUpdated = false;
            followerUpdated = false;
            followingUpdated = false;

            // Turns back on the pull-to-refresh that setSpinner turned off.
            artistRefreshLayout.setEnabled(true);
        }
    }
    /**
     * Any of the five error handlers can call this, so it may run several times during one load,
     * and each run gives the same result. It replaces the header text, drops the counts from the
     * labels and gives the pager an adapter with no pages.
     */
    public void userNotFoundMode(){
        if(isAdded()) {
            if (instance != null) {
                if (artistTabLayout.getChildCount() > 1) {
                    artistTabLayout.removeView(spinner);
                }

                artistProfileUsername.setText("NOT FOUND");
                artistProfileDescription.setText("Cannot find the user.");
                // Replaces any photo loaded earlier with the empty drawable.
                artistPageProfilePhoto.setImageResource(R.drawable.empty);
                tabTitles.set(0, "Upload\n");
                tabTitles.set(1, "Liked\n");
                tabTitles.set(2, "Follower\n");
                tabTitles.set(3, "Following\n");

                // Leaves the new adapter with zero pages; the scroll delegate set in loadLayout
                // handles this through its empty check.
                artistPageFragments.clear();

                if (!Violet.isMainTop()) {
                    return;
                }

                pagerAdapter = new CustomPagerAdapter(getFragmentManager(), artistPageFragments);
                pagerAdapter.tabTitles = tabTitles;
                artistPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
                artistPageViewPager.setAdapter(pagerAdapter);
                artistPagePagerTab.setupWithViewPager(artistPageViewPager);

                artistLinearLayout.setVisibility(View.VISIBLE);
                artistPageViewPager.setVisibility(View.VISIBLE);
                // Hidden so that no follow or edit action can start for a user who was not found.
                artistPageTopBtn.setVisibility(View.INVISIBLE);

                artistCustomScroll.scrollTo(0, 0);
            }

            uploadUpdated = false;
            likeUpdated = false;
            followerUpdated = false;
            followingUpdated = false;

            artistRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // A zero delay still runs the reload on a later pass of the main looper, not inside the
        // refresh callback. The refresh indicator stops at once because setSpinner shows its own
        // progress while loadContents runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                artistRefreshLayout.setRefreshing(false);


                loadContents();

            }
        }, 0);
    }
}
