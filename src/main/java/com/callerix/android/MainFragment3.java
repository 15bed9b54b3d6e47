/*
 * Shows the logged-in user's own profile: a header with name, description, round photo and blurred
 * backdrop, above a four-tab pager of uploaded songs, liked songs, followers and followings.
 * onCreateView binds the views, reads the stored username, builds the pager, then either starts
 * the five GET requests in loadContents or shows the not-found state when offline. Each response
 * fills one shared list (or the header and tab titles) and calls loadLayout, which drops the
 * spinner, rebuilds the tab fragments and adapter and clears the update flags; any request error
 * switches to userNotFoundMode. Pull-to-refresh and the retry text rerun loadContents, and
 * loadArtist places an artist page over this tab after removing artist overlays from the other two
 * main tabs.
 */
package com.callerix.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.text.method.ScrollingMovementMethod;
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

public class MainFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Delay in milliseconds for the postDelayed calls; at zero the runnable still runs on a later
     * pass of the main looper, after the current touch or refresh callback has returned.
     */
    public static final int REFRESH_TIME = 0;

    /**
     * Assigned in onCreateView each time a view is inflated, so it points at the instance that
     * most recently built its view.
     */
    public static MainFragment3 mInstance3;

    String username;
    View view;

    /**
     * Used as the offscreen page limit; with four tabs, a limit of four keeps every tab's fragment
     * alive while the user swipes.
     */
    public static final int PAGE_COUNT = 4;
    /**
     * Index order matters: 0 uploads, 1 likes, 2 followers, 3 followings, matching tabTitles and
     * the casts in the scroll delegate built by loadLayout.
     */
    List<Fragment> myPageFragments = new Vector<>();
    /**
     * Gets its four entries in setPager; loadUser and userNotFoundMode then replace them by index
     * 0 to 3, so setPager must have run first.
     */
    List<String> tabTitles = new Vector<>();
    /**
     * loadArtist appends each artist it opens here; loadArtistNoStack leaves it untouched.
     */
    ArrayList<String> usernameStack = new ArrayList<>();

    /**
     * Holds the login username under the key "Singbro login username"; the URL builders read it
     * again on every request, so a change through updateUsername reaches the next load.
     */
    SharedPreferences sharedPreferences;

    public static final String MAIN_TAB3_ARTIST_TAG = "singbro tab 3 artist layout";
    /**
     * Prefix of the public profile link placed in the share text, with the username appended.
     */
    public static final String USER_PAGE_URL_FRONT = "http://songshare.example/users/";

    RelativeLayout tab3EntireLayout;
    SwipeRefreshLayout homeRefreshLayout3;
    RelativeLayout myPageTabLayout;
    LinearLayout myPageScrollLayout;
    TextView myPageProfileUsername;
    TextView myPageProfileDescription;
    ImageView myPageProfileBlur;
    CircleImageView myPageProfilePhoto;
    TextView myPageTopBtn;
    ScrollableLayout myPageCustomScroll;
    TabLayout myPagePagerTab;
    ViewPager myPageViewPager;
    RelativeLayout myPageMoreBtnLayout;
    Button myPageMoreBtn;
    ProgressBar spinner;

    /**
     * These four lists are the data behind the tabs; each loader clears and refills the same list
     * object, and loadLayout then builds new tab fragments from it.
     */
    public ArrayList<SongInfo> myUploadedSongs = new ArrayList<>();
    public ArrayList<SongInfo> myLikedSongs = new ArrayList<>();
    public ArrayList<ArtistInfo> followerArtists = new ArrayList<>();
    public ArrayList<ArtistInfo> followingArtists = new ArrayList<>();

    CustomPagerAdapter myPagePagerAdapter;

    /**
     * Each flag is set by its list loader after a successful parse; loadLayout rebuilds the pager
     * when any one is set and then clears all four.
     */
    boolean uploadUpdated = false;
    boolean likeUpdated = false;
    boolean followingUpdated = false;
    boolean followerUpdated = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated, so no view field or listener is set up by this
        // call.
        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_main3, container, false);
        // Published before the loads start, so the instance is already reachable while the
        // requests are still running.
        mInstance3 = this;

        tab3EntireLayout = view.findViewById(R.id.tab3EntireLayout);
        homeRefreshLayout3 = view.findViewById(R.id.homeRefreshLayout3);
        myPageTabLayout = view.findViewById(R.id.myPageTabLayout);

        myPageScrollLayout = view.findViewById(R.id.myPageScrollLayout);
        myPageProfileUsername = view.findViewById(R.id.myPageProfileUsername);
        myPageProfileDescription = view.findViewById(R.id.myPageProfileDescription);
        myPageProfileBlur = view.findViewById(R.id.myPageProfileBlur);
        myPageProfilePhoto = view.findViewById(R.id.myPageProfilePhoto);
        myPageTopBtn = view.findViewById(R.id.myPageTopBtn);
        myPageCustomScroll = view.findViewById(R.id.myPageCustomScroll);
        myPagePagerTab = view.findViewById(R.id.myPagePagerTab);
        myPageViewPager = view.findViewById(R.id.myPageViewPager);
        myPageMoreBtnLayout = view.findViewById(R.id.myPageMoreBtnLayout);
        myPageMoreBtn = view.findViewById(R.id.myPageMoreBtn);

        // Same pink as the colour filter put on the loading spinners.
        myPagePagerTab.setSelectedTabIndicatorColor(Color.parseColor("#E91E63"));

        homeRefreshLayout3.setOnRefreshListener(this);

        // Mode 0 is private mode; an empty username is used when none is stored.
        sharedPreferences = getActivity().getSharedPreferences("Singbro preference", 0);
        username = sharedPreferences.getString("Singbro login username", "");

        // The more layout and the more button below open the same dialog, whose one action shares
        // a link to this user's public page.
        myPageMoreBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_artist_page_more);

                LinearLayout artistPageMoreShare = dialog.findViewById(R.id.artistPageMoreShare);

                artistPageMoreShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.artist_page_share_message1) + username + getString(R.string.artist_page_share_message2) + USER_PAGE_URL_FRONT + username);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
                        dialog.dismiss();
                    }
                });

                // Copies the dialog window's attributes, widens them to full screen width, and
                // applies them after show(), once the dialog's window has been shown.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());

                lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });

        myPageMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_artist_page_more);

                LinearLayout artistPageMoreShare = dialog.findViewById(R.id.artistPageMoreShare);

                artistPageMoreShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

        // Lets a description longer than the view's height be scrolled inside the TextView.
        myPageProfileDescription.setMovementMethod(new ScrollingMovementMethod());

        // Runs before any request is queued, so the four tab titles exist by the time loadUser or
        // userNotFoundMode overwrites them.
        setPager();
        // Offline start shows the not-found state rather than noConnectionMode.
        if (MainActivity.mInstance.checkInternet())
            loadContents();
        else
            userNotFoundMode();

        // Tapping either the profile photo or the top button opens EditProfileActivity.
        myPageProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editProfile = new Intent(getContext(), EditProfileActivity.class);
                startActivity(editProfile);
            }
        });

        myPageTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editProfile = new Intent(getContext(), EditProfileActivity.class);
                startActivity(editProfile);
            }
        });

        return view;
    }

    /**
     * commit() writes the new name synchronously, so the URL builders read it on the next load;
     * the field is also updated because share text and tab fragment labels use it directly.
     */
    public void updateUsername(String newUsername) {
        sharedPreferences = getActivity().getSharedPreferences("Singbro preference", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Singbro login username", newUsername);
        editor.commit();
        username = newUsername;
    }

    /**
     * Does nothing unless the fragment is attached. Builds the four tab fragments from the lists,
     * which are still empty on the first call, and the four bare titles; the adapter, tab colours
     * and pager hookup happen only when Violet.isMainTop() returns true, otherwise the pager is
     * left without an adapter until loadLayout installs one.
     */
    public void setPager() {
        if (isAdded()) {
            myPageFragments.add(SongListFragment.newInstance(myUploadedSongs, username + getString(R.string.uploaded_song_tag)));
            myPageFragments.add(SongListFragment.newInstance(myLikedSongs, username + getString(R.string.liked_song_tag)));
            myPageFragments.add(ArtistListFragment.newInstance(followerArtists));
            myPageFragments.add(ArtistListFragment.newInstance(followingArtists));

            tabTitles.add("Upload\n");
            tabTitles.add("Liked\n");
            tabTitles.add("Follower\n");
            tabTitles.add("Following\n");

            if (Violet.isMainTop()) {
                myPagePagerAdapter = new CustomPagerAdapter(getFragmentManager(), myPageFragments);
                myPagePagerAdapter.tabTitles = tabTitles;

                myPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);

                myPageViewPager.setAdapter(myPagePagerAdapter);
                // All four pages stay in memory, so the tab fragments read by the scroll delegate
                // remain alive.
                myPageViewPager.setOffscreenPageLimit(PAGE_COUNT);

                myPagePagerTab.setupWithViewPager(myPageViewPager);

                // Pull-to-refresh only while the pager is idle
                myPageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                    @Override
                    public void onPageSelected(int position) {}
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        if (state == ViewPager.SCROLL_STATE_IDLE)
                            homeRefreshLayout3.setEnabled(true);
                        else
                            homeRefreshLayout3.setEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Hides the header's children and adds a clickable notice to the refresh layout. A tap while
     * still offline only shows a toast; once online the notice is swapped for a spinner, and on
     * the next looper pass the children are shown again, the spinner removed and all content
     * reloaded.
     */
    public void noConnectionMode() {
        hideAllChildren(myPageCustomScroll);

        final TextView noConnection = new TextView(getContext());
        noConnection.setText(getString(R.string.no_internet));
        noConnection.setTextColor(Color.WHITE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        noConnection.setPadding(0, MainActivity.mInstance.padding, 0, MainActivity.mInstance.padding);
        noConnection.setLayoutParams(params);
        noConnection.setGravity(Gravity.CENTER_HORIZONTAL);
        noConnection.setClickable(true);

        noConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainActivity.mInstance.checkInternet()) {
                    Toast.makeText(getContext(), getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                } else {
                    // The notice is removed before the spinner is added, so a second tap cannot
                    // start another reload.
                    homeRefreshLayout3.removeView(noConnection);

                    final ProgressBar spinner = new ProgressBar(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    spinner.setLayoutParams(params);
                    spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
                    // Colours the spinner pink with a multiply filter on its indeterminate
                    // drawable.
                    spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);
                    spinner.setPadding(0, MainActivity.mInstance.padding, 0, MainActivity.mInstance.padding);
                    homeRefreshLayout3.addView(spinner);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showAllChildren(myPageCustomScroll);
                            homeRefreshLayout3.removeView(spinner);
                            loadContents();
                        }
                    }, REFRESH_TIME);
                }
            }
        });

        // Added to the refresh layout after the header's children are hidden, so it shows in their
        // place.
        homeRefreshLayout3.addView(noConnection);
    }

    /**
     * INVISIBLE keeps each child's layout space, so showAllChildren brings back the same
     * positions.
     */
    public void hideAllChildren(ScrollableLayout layout) {
        for (int i=0; i<layout.getChildCount(); i++)
            layout.getChildAt(i).setVisibility(View.INVISIBLE);
    }

    public void showAllChildren(ScrollableLayout layout) {
        for (int i=0; i<layout.getChildCount(); i++)
            layout.getChildAt(i).setVisibility(View.VISIBLE);
    }

    /**
     * Deletes the saved cookie through CookieSaver, opens SplashActivity, and finishes the host
     * activity so Back does not return to this profile.
     */
    public void logoutSession() {
        CookieSaver cookieSaver = new CookieSaver(sharedPreferences);
        cookieSaver.deleteCookie();

        Intent logoutIntent = new Intent(getContext(), SplashActivity.class);
        startActivity(logoutIntent);
        getActivity().finish();
    }

    /**
     * The spinner goes up first; the five requests then run concurrently and their responses may
     * arrive in any order, each one calling loadLayout or userNotFoundMode on its own.
     */
    public void loadContents() {
        setSpinner();
        loadUser();
        loadUploads();
        loadLikes();
        loadFollowers();
        loadFollowings();
    }

    public void setSpinner() {
        // A child count above one is taken to mean the spinner is already showing; loadLayout and
        // userNotFoundMode use the same test before removing it, and a refresh while loading adds
        // no second spinner.
        if (myPageTabLayout.getChildCount() <= 1) {
            spinner = new ProgressBar(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.MULTIPLY);
            // Top padding is the shared padding divided by 0.87, so a padding of 87 px becomes 100
            // px.
            spinner.setPadding(0, (int)(MainActivity.mInstance.padding / 0.87f), 0, 0);

            // Header and pager stay hidden, and pull-to-refresh off, until loadLayout or
            // userNotFoundMode shows them again.
            myPageScrollLayout.setVisibility(View.INVISIBLE);
            myPageViewPager.setVisibility(View.INVISIBLE);
            myPageTabLayout.addView(spinner);

            homeRefreshLayout3.setEnabled(false);
        }
    }

    /**
     * Fetches the profile named by the username field, fills the header and puts the counts in the
     * tab titles. It sets no update flag, so its call to loadLayout rebuilds the pager only if a
     * list response has already set a flag; otherwise that call just re-enables refresh.
     */
    public void loadUser() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, userURL(username),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a response whose first key is "data" is used; for any other,
                            // the header is left as it was and loadLayout is not called from here.
                            if (jsonObject.names().get(0).equals("data")) {
                                JSONObject 	object = jsonObject.optJSONObject("data").optJSONObject("user");
                                ArtistInfo artist = JSONParser.getArtist(object);
                                myPageProfileUsername.setText(artist.username);

                                // A description equal to the text "null" is shown as empty.
                                if (artist.description.equals("null"))
                                    myPageProfileDescription.setText("");
                                else
                                    myPageProfileDescription.setText(artist.description);

                                // getContext() is null once the fragment is detached; images,
                                // titles and layout are then skipped.
                                if (getContext() != null) {
                                    Picasso.with(getContext()).load(artist.smallImageUrl).into(myPageProfilePhoto);
                                    Picasso.with(getContext()).load(artist.blurImageUrl).into(myPageProfileBlur);

                                    // The newline puts each count on a second line under the tab
                                    // label, as in "Upload\n" plus the converted songs count.
                                    tabTitles.set(0, "Upload\n" + JSONParser.intConvert(artist.songs_count));
                                    tabTitles.set(1, "Liked\n" + JSONParser.intConvert(artist.likes));
                                    tabTitles.set(2, "Follower\n" + JSONParser.intConvert(artist.follower));
                                    tabTitles.set(3, "Following\n" + JSONParser.intConvert(artist.following));
                                    // The adapter reads the titles from the same list, so
                                    // notifying it is enough to refresh the tab labels.
                                    if (myPagePagerAdapter != null) myPagePagerAdapter.notifyDataSetChanged();

                                    loadLayout();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or server error for the profile switches the whole page to
                        // the not-found state.
                        userNotFoundMode();
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Fills myUploadedSongs from the uploaded endpoint and triggers a pager rebuild.
     */
    public void loadUploads() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, myUploadURL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing; if parsing then throws, the list stays empty or
                        // partly filled, the flag is not set and loadLayout is not called.
                        myUploadedSongs.clear();
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject jsonObject = new JSONObject(response);
                            // Expects a body shaped as {"data":{"songs":[...]}}; each element goes
                            // through JSONParser.getSong.
                            JSONArray songArray = jsonObject.getJSONObject("data").getJSONArray("songs");

                            for (int i = 0; i < songArray.length(); i++) {
                                JSONObject object = songArray.getJSONObject(i);
                                SongInfo new_song = JSONParser.getSong(object);
                                myUploadedSongs.add(new_song);
                            }

                            // The flag must be set before loadLayout, which rebuilds only when a
                            // flag is set.
                            uploadUpdated = true;
                            loadLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        userNotFoundMode();
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as loadUploads, but fills myLikedSongs from the liked endpoint.
     */
    public void loadLikes() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, myLikeURL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so a refresh replaces the previous likes rather
                        // than appending to them.
                        myLikedSongs.clear();
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray songArray = jsonObject.getJSONObject("data").getJSONArray("songs");

                            for (int i = 0; i < songArray.length(); i++) {
                                JSONObject object = songArray.getJSONObject(i);
                                SongInfo new_song = JSONParser.getSong(object);
                                myLikedSongs.add(new_song);
                            }
                            // Marks likes as new so the following loadLayout rebuilds the tabs.
                            likeUpdated = true;
                            loadLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        userNotFoundMode();
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Fills followerArtists from the followers endpoint; the body is expected as
     * {"data":{"users":[...]}}, each element parsed with JSONParser.getArtist.
     */
    public void loadFollowers() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, followerURL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        followerArtists.clear();
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray artistArray = jsonObject.getJSONObject("data").getJSONArray("users");

                            for (int i = 0; i < artistArray.length(); i++) {
                                JSONObject object = artistArray.getJSONObject(i);
                                ArtistInfo new_artist = JSONParser.getArtist(object);
                                followerArtists.add(new_artist);
                            }
                            // Marks followers as new so the following loadLayout rebuilds the
                            // tabs.
                            followerUpdated = true;
                            loadLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        userNotFoundMode();
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as loadFollowers, filling followingArtists from the followings endpoint.
     */
    public void loadFollowings() {
        RequestQueue requestQueue = Violet.getRequestQueue(getContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, followingURL(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        followingArtists.clear();
                        try {
                            // Parsing json object response
                            // response will be a json object
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray artistArray = jsonObject.getJSONObject("data").getJSONArray("users");

                            for (int i = 0; i < artistArray.length(); i++) {
                                JSONObject object = artistArray.getJSONObject(i);
                                ArtistInfo new_artist = JSONParser.getArtist(object);
                                followingArtists.add(new_artist);
                            }
                            // Marks followings as new so the following loadLayout rebuilds the
                            // tabs.
                            followingUpdated = true;
                            loadLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        userNotFoundMode();
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Called after every response, so one refresh can rebuild the pager up to four times, once for
     * each list response that arrives; since the flags are cleared after each rebuild, a call that
     * follows no new list data skips the rebuild and only re-enables refresh.
     */
    public void loadLayout() {
        if (isAdded()) {
            if (uploadUpdated || likeUpdated || followerUpdated || followingUpdated) {
                // Removes the spinner that setSpinner added, using the same more-than-one-child
                // test.
                if (myPageTabLayout.getChildCount() > 1)
                    myPageTabLayout.removeView(spinner);

                myPageScrollLayout.setVisibility(View.VISIBLE);
                myPageViewPager.setVisibility(View.VISIBLE);
                // The top button (edit profile) is shown only here; userNotFoundMode hides it.
                myPageTopBtn.setVisibility(View.VISIBLE);

                // New fragments are built from the current lists on each rebuild, so tabs whose
                // data has not arrived yet show empty lists until their own response comes in.
                myPageFragments.clear();
                myPageFragments.add(SongListFragment.newInstance(myUploadedSongs, username + getString(R.string.uploaded_song_tag)));
                myPageFragments.add(SongListFragment.newInstance(myLikedSongs, username + getString(R.string.liked_song_tag)));
                myPageFragments.add(ArtistListFragment.newInstance(followerArtists));
                myPageFragments.add(ArtistListFragment.newInstance(followingArtists));

                if (Violet.isMainTop()) {
                    // A new adapter is made because the fragment list was rebuilt; it shares
                    // tabTitles, so the counts set by loadUser are kept.
                    myPagePagerAdapter = new CustomPagerAdapter(getFragmentManager(), myPageFragments);
                    myPagePagerAdapter.tabTitles = tabTitles;

                    myPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);

                    myPageViewPager.setAdapter(myPagePagerAdapter);
                    myPageViewPager.setOffscreenPageLimit(PAGE_COUNT);

                    myPagePagerTab.setupWithViewPager(myPageViewPager);

                    // The header may scroll only while the current tab's list is not at its top
                    myPageCustomScroll.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
                        @Override
                        public boolean canScrollVertically(int i) {
                            boolean temp;
                            // An empty fragment list maps to -1 and the default case, so the
                            // header never scrolls then. Otherwise the current page index picks
                            // the fragment; if the followers list on tab 2 is scrolled down,
                            // isTop() is false and the header is allowed to scroll.
                            switch (myPageFragments.isEmpty() ? -1 : myPageViewPager.getCurrentItem()) {
                                case 0:
                                    SongListFragment uploadFragment = (SongListFragment) myPageFragments.get(0);
                                    temp = !(uploadFragment.isTop());
                                    break;
                                case 1:
                                    SongListFragment likeFragment = (SongListFragment) myPageFragments.get(1);
                                    temp = !(likeFragment.isTop());
                                    break;
                                case 2:
                                    ArtistListFragment followerFragment = (ArtistListFragment) myPageFragments.get(2);
                                    temp = !(followerFragment.isTop());
                                    break;
                                case 3:
                                    ArtistListFragment followingFragment = (ArtistListFragment) myPageFragments.get(3);
                                    temp = !(followingFragment.isTop());
                                    break;
                                default:
                                    temp = false;
                            }
                            return temp;
                        }
                    });

                    // Replaces any earlier scroll listener with one that does nothing.
                    myPageCustomScroll.setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged(int yPosition, int old, int max) {}
                    });
                } else {
                    // When Violet.isMainTop() is false this returns before the flags are cleared
                    // and refresh is re-enabled, so the flags stay set for the next call.
                    return;
                }
            }
            uploadUpdated = false;
            likeUpdated = false;
            followerUpdated = false;
            followingUpdated = false;

            // Reached after a rebuild or when nothing new arrived, ending the pull-to-refresh
            // lockout that setSpinner began.
            homeRefreshLayout3.setEnabled(true);
        }
    }

    /**
     * Can run once for each failing request, so up to five times per load; each run gives the same
     * result. Skipped once the fragment is detached.
     */
    public void userNotFoundMode() {
        if (isAdded() && getContext() != null) {
            myPageProfileUsername.setText("NOT FOUND");
            myPageProfileDescription.setText("Cannot find the user.");

            myPageProfilePhoto.setImageResource(R.drawable.empty);

            // Counts are dropped from the tab labels, but the four entries are kept so the adapter
            // titles stay aligned.
            tabTitles.set(0, "Upload\n");
            tabTitles.set(1, "Liked\n");
            tabTitles.set(2, "Follower\n");
            tabTitles.set(3, "Following\n");

            if (myPageTabLayout.getChildCount() > 1)
                myPageTabLayout.removeView(spinner);

            myPageScrollLayout.setVisibility(View.VISIBLE);
            myPageViewPager.setVisibility(View.VISIBLE);
            // Hidden so a missing profile cannot be opened for editing.
            myPageTopBtn.setVisibility(View.INVISIBLE);

            // Also makes the scroll delegate from loadLayout return false, since it reads this
            // same list and now finds it empty.
            myPageFragments.clear();

            // The adapter, flag reset and refresh re-enable all happen only inside this branch.
            if (Violet.isMainTop()) {
                myPagePagerAdapter = new CustomPagerAdapter(getFragmentManager(), myPageFragments);
                myPagePagerAdapter.tabTitles = tabTitles;

                myPagePagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);

                myPageViewPager.setAdapter(myPagePagerAdapter);

                myPagePagerTab.setupWithViewPager(myPageViewPager);

                myPageCustomScroll.setOnScrollChangedListener(new OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged(int yPosition, int old, int max) {}
                });

                uploadUpdated = false;
                likeUpdated = false;
                followerUpdated = false;
                followingUpdated = false;

                homeRefreshLayout3.setEnabled(true);
            }
        }
    }

    public String myUploadURL() {
        return "https://songshare.example/api/users/" + sharedPreferences.getString("Singbro login username", "") + "/uploaded";
    }

    public String myLikeURL() {
        return "https://songshare.example/api/users/" + sharedPreferences.getString("Singbro login username", "") + "/liked";
    }

    /**
     * Unlike the other builders, takes the username as an argument; loadUser passes the username
     * field.
     */
    public String userURL(String username) {
        return "https://songshare.example/api/users/" + username;
    }

    public String followerURL() {
        return "https://songshare.example/api/users/" + sharedPreferences.getString("Singbro login username", "") + "/followers";
    }

    public String followingURL() {
        return "https://songshare.example/api/users/" + sharedPreferences.getString("Singbro login username", "") + "/followings";
    }

    /**
     * When Violet.isMainTop() is true, removes the overlay at child index 1 from tab 1 and tab 2
     * if their stacks are non-empty, records the username, then either reuses the artist fragment
     * already over this tab (found by tag) via loadNewUser or adds a new one to tab3EntireLayout.
     * Needs MainFragment1.mInstance1 and MainFragment2.mInstance2 to be set.
     */
    public void loadArtist(String username) {
        if (Violet.isMainTop()) {
            if (MainFragment1.mInstance1.usernameStack.size() > 0)
                if (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)
                    MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
            if (MainFragment2.mInstance2.usernameStack.size() > 0)
                if (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)
                    MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);

            usernameStack.add(username);

            // More than one child means an artist page is already laid over this tab, so its
            // fragment is looked up by tag instead of adding a second one.
            if (tab3EntireLayout.getChildCount() > 1) {
                ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB3_ARTIST_TAG);
                artistPageFragment.loadNewUser(username);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);
                // Added under MAIN_TAB3_ARTIST_TAG so a later call can find and reuse it.
                fragmentTransaction.add(tab3EntireLayout.getId(), artistPageFragment, MAIN_TAB3_ARTIST_TAG);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Same as loadArtist but leaves usernameStack unchanged.
     */
    public void loadArtistNoStack(String username) {
        if (Violet.isMainTop()) {
            if (MainFragment1.mInstance1.usernameStack.size() > 0)
                if (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)
                    MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
            if (MainFragment2.mInstance2.usernameStack.size() > 0)
                if (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)
                    MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);

            if (tab3EntireLayout.getChildCount() > 1) {
                ArtistPageFragment artistPageFragment = (ArtistPageFragment) getFragmentManager().findFragmentByTag(MAIN_TAB3_ARTIST_TAG);
                artistPageFragment.loadNewUser(username);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ArtistPageFragment artistPageFragment = ArtistPageFragment.newInstance(username);
                fragmentTransaction.add(tab3EntireLayout.getId(), artistPageFragment, MAIN_TAB3_ARTIST_TAG);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Stops the refresh indicator, then reloads on the next looper pass; setSpinner in
     * loadContents then disables pull-to-refresh until the loads finish.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                homeRefreshLayout3.setRefreshing(false);
                loadContents();
            }
        }, REFRESH_TIME);
    }
}
