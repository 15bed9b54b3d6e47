/*
 * Runs the app's main screen: a pager of four fragment pages under a five-button bottom tab bar, a
 * mini player strip tied to PlayerService, and push-registration setup. onCreate finds the views,
 * builds the pager, shows or hides the player strip, wires the click handlers, then registers for
 * the "registrationComplete" local broadcast and starts RegistrationIntentService if the Play
 * services check passes. Tab taps, back presses and player results read and change the fragments'
 * static instances (their usernameStack lists and overlay layouts) directly. Page changes call
 * updateButton and updateActionBar, and PlayerActivity results are parked in three fields until
 * onPostResume uses them.
 */
package com.callerix.android;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to the newest activity in onCreate; updateActionBar also reaches the action bar through
     * it.
     */
    public static MainActivity mInstance;
    /**
     * Delay in milliseconds between progress-bar refreshes: 100 ms gives about ten updates a
     * second. It is also the delay of the first refresh, posted by updateMainTabPlayer.
     */
    private static final int HANDLER_UPDATE = 100;

    /**
     * Intent extra key that onCreate reads into username.
     */
    public static final String USERNAME_TAG = "username";

    /**
     * The pager holds four fragments, and button 2 opens UploadSelectActivity instead of a page.
     */
    private static final int MAIN_TABS = 5;
    /**
     * Request code used when the player strip opens PlayerActivity; onActivityResult acts only on
     * results carrying it.
     */
    public static final int PLAYER_REQUEST_CODE = 1;

    /**
     * The three arrays are parallel and indexed by tab, not by page. Tabs 0 and 1 show pages 0 and
     * 1, tab 2 launches UploadSelectActivity, tab 3 shows page 2 and tab 4 shows page 3.
     */
    Button[] mainTabBtns = new Button[MAIN_TABS];
    TextView[] mainTabTexts = new TextView[MAIN_TABS];
    LinearLayout[] mainTabBtnLayout = new LinearLayout[MAIN_TABS];
    /**
     * Stays null until updateActionBar(1) installs the search custom view. It is replaced each
     * time that branch runs again.
     */
    EditText mainTabSearch;
    public String username = "";
    /**
     * Kept in sync with the search box's focus by its focus listener; onBackPressed reads it to
     * decide how to leave the search page.
     */
    boolean searchMode = false;

    //to access layouts
    RelativeLayout mainLayout;
    NonSwipeViewPager mainPager;
    CustomPagerAdapter mainAdapter; // adapter for mainPager


    /**
     * Title and artist labels of the player strip, filled from playerService.curSong once a bound
     * service has a song.
     */
    TextView playerMainActivityTitle;
    TextView playerMainActivityArtist;
    Button playerMainActivityBtn;
    /**
     * Its width is rewritten on every progress tick to show how far the current song has played.
     */
    View playerMainActivityLength;
    LinearLayout playerMainActivityTab;

    LinearLayout mainPagerLayout;

    /**
     * True only after onServiceConnected found a current song. A service that is connected but has
     * no song leaves this false.
     */
    public boolean mBound = false;
    /**
     * Set in onServiceConnected and read by the player click handlers and the progress runnable.
     */
    PlayerService playerService;
    /**
     * Non-null once updateMainTabPlayer has asked to bind; onDestroy checks it before unbinding.
     */
    Intent playerIntent;
    /**
     * Shown as the action-bar title with a "#" prefix while the tag results list is visible.
     */
    public String lastSearchedTag = "";

    //player
    LinearLayout playerMainActivityBtnLayout;
    /**
     * Screen width in pixels, read by curLength to scale the progress bar.
     */
    int screenWidth;

    int padding;
    /**
     * Extra child that is added to mainPagerLayout while the player strip is shown and removed
     * when it is hidden. The child-count checks (exactly 1 before adding, more than 1 before
     * removing) keep it from being added twice.
     */
    View playerPadding;

    public static final String TAG = "Singbro";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String CONTACT_EMAIL = "contacts@songshare.example";

    public static final String MAIN_URL = "http://songshare.example";

    public static final String EXTRA_MESSAGE = "message";
    GoogleCloudMessaging gcm;
    String regid;

    //handler for player
    Handler handler;
    /**
     * Rebuilt on every progress tick rather than reused.
     */
    LinearLayout.LayoutParams lengthParams;


    /**
     * These three fields hand a "load this artist" request from onActivityResult to onPostResume.
     * A pagerPosition of -1 means nothing is pending, and onPostResume resets all three after use.
     */
    public boolean hasThingsToLoad = false;
    public int pagerPosition = -1;
    public String usernameToLoad = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // With ADJUST_NOTHING the soft keyboard is drawn over the window without resizing or
        // panning it. It is set before the content view is created.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mInstance = this;
        // getStringExtra returns null when the extra is absent, which replaces the empty-string
        // default.
        username = getIntent().getStringExtra(USERNAME_TAG);

        //set layouts
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mainPager = (NonSwipeViewPager) findViewById(R.id.mainPager);

        //set buttons and texts
        for(int i=0; i<MAIN_TABS; i++){
            // Views are looked up by resource name, so the layout must define mainTabBtn1 through
            // mainTabBtn5, mainTabText1 through mainTabText5 and mainTabBtnLayout1 through
            // mainTabBtnLayout5. Loop index i maps to suffix i+1.
            int id = getResources().getIdentifier("mainTabBtn" + (i + 1), "id", getPackageName());
            mainTabBtns[i] = (Button) findViewById(id);
            int id_text = getResources().getIdentifier("mainTabText" + (i + 1), "id", getPackageName());
            mainTabTexts[i] = (TextView) findViewById(id_text);
            int id_layout = getResources().getIdentifier("mainTabBtnLayout" + (i + 1), "id", getPackageName());
            mainTabBtnLayout[i] = (LinearLayout) findViewById(id_layout);
            // Makes the wrapping layout take taps itself; setButtons gives each wrapper the same
            // handler as its button.
            mainTabBtnLayout[i].setClickable(true);

        }


        playerMainActivityTab = (LinearLayout) findViewById(R.id.playerMainActivityTab);
        playerMainActivityTitle = (TextView) findViewById(R.id.playerMainActivityTitle);
        playerMainActivityArtist = (TextView) findViewById(R.id.playerMainActivityArtist);
        playerMainActivityBtn = (Button) findViewById(R.id.playerMainActivityBtn);
        playerMainActivityLength = (View) findViewById(R.id.playerMainActivityLength);
        playerMainActivityBtnLayout = (LinearLayout) findViewById(R.id.playerMainActivityBtnLayout);
        mainPagerLayout = (LinearLayout) findViewById(R.id.mainPagerLayout);

        // Created in code, not inflated. Its params are full width, 56 dp high and weight 0.01.
        playerPadding = new View(getApplicationContext());
        // dpToPx(56) at density 3.0 gives 168 px.
        LinearLayout.LayoutParams paddingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(56), 0.01f);
        playerPadding.setLayoutParams(paddingParams);

        //get screensize
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills size with the display's usable width and height in pixels.
        display.getSize(size);

        screenWidth = size.x;
        // For example, a usable height of 1920 px gives 1920 / 2.5 = 768.
        padding = (int) ((float)size.y/2.5);

        // Created on the main thread, so UpdateSongTime runs there and can change views.
        handler = new Handler();



        // setMainPager calls updateButton, which needs the tab arrays filled by the loop above.
        // setButtons needs both the pager and the player views to exist.
        setMainPager();
        updateMainTabPlayer();
        setButtons();

        /******** GCM ********/
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only logs whether "sentTokenToServer" in the default shared preferences is true
                // when the completion broadcast arrives.
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.d("GCM Token", "Sent successfully");
                } else {
                    Log.e("GCM Token", "Error while sending");
                }
            }
        };

        // The receiver is registered before the service is started, so it is in place when
        // registration completes.
        registerReceiver();

        // checkPlayServices may show a dialog or finish this activity. The service is started only
        // when it returns true.
        if (checkPlayServices()) {
            Log.d("HA", "HAHA1");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);


        }


    }

    /**
     * The flag keeps the receiver from being registered twice, since both onCreate and onResume
     * call this. onPause unregisters it and clears the flag.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * True from registerReceiver until onPause.
     */
    private boolean isReceiverRegistered;

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable error shows the
     * resolution dialog and returns false. Any other error finishes the activity and also returns
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.d("HA", "HAHA2");
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.d("HA", "HAHA3");
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d("HA", "HAHA4");
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the four pages and keeps all of them alive. Page-change events update the tab
     * highlight and the action bar, and the starting page is highlighted here because no
     * page-selected event fires for it.
     */
    private void setMainPager(){
        // List order fixes the page indexes: MainFragment1 through MainFragment4 become pages 0 to
        // 3.
        List<Fragment> fragmentList = new Vector<Fragment>();
        fragmentList.add(Fragment.instantiate(getApplicationContext(), MainFragment1.class.getName()));
        fragmentList.add(Fragment.instantiate(getApplicationContext(), MainFragment2.class.getName()));
        fragmentList.add(Fragment.instantiate(getApplicationContext(), MainFragment3.class.getName()));
        fragmentList.add(Fragment.instantiate(getApplicationContext(), MainFragment4.class.getName()));
        mainAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragmentList);
        mainPager.setAdapter(mainAdapter);
        // A limit of 4 keeps every page's fragment in memory whichever page is shown, so the tab
        // and back handlers can reach every fragment's views.
        mainPager.setOffscreenPageLimit(fragmentList.size());
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fired for each page change, including the setCurrentItem(2) then
                // setCurrentItem(1) flips used elsewhere. Those flips exist to rerun
                // updateActionBar(1).
                updateButton(position);
                updateActionBar(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only the tab highlight is set for the first page; updateActionBar first runs on a page
        // change.
        updateButton(mainPager.getCurrentItem());

    }

    /**
     * Turns the page index into a tab index: page 2 is tab 3, page 3 is tab 4, and pages 0 and 1
     * keep their own index. The active tab gets alpha 1 and the other four get 0.4. Tab 2 has no
     * page, so it is always dimmed.
     */
    private void updateButton(int curPage){
        if(curPage == 2){
            mainTabBtns[3].setAlpha(1f);
            mainTabTexts[3].setAlpha(1f);

            for(int i=0; i<MAIN_TABS; i++){
                if(i != 3){
                    mainTabBtns[i].setAlpha(0.4F);
                    mainTabTexts[i].setAlpha(0.4F);

                }
            }
        }else if(curPage == 3) {
            mainTabBtns[4].setAlpha(1f);
            mainTabTexts[4].setAlpha(1f);

            for (int i = 0; i < MAIN_TABS; i++) {
                if (i != 4) {
                    mainTabBtns[i].setAlpha(0.4F);
                    mainTabTexts[i].setAlpha(0.4F);
                }
            }
        }else{
            // With four pages only pages 0 and 1 reach this branch.
            mainTabBtns[curPage].setAlpha(1f);
            mainTabTexts[curPage].setAlpha(1f);

            for(int i=0; i<MAIN_TABS; i++){
                if(i != curPage){
                    mainTabBtns[i].setAlpha(0.4F);
                    mainTabTexts[i].setAlpha(0.4F);
                }
            }

        }

    }

    /**
     * Sets the action bar for the page just selected. Page 0 shows the app-name title while its
     * stack is empty and otherwise hides the bar. Page 1 shows the "#tag" title, the search box,
     * or nothing. Page 2 hides the bar, and page 3 shows the settings title.
     */
    private void updateActionBar(int curPage){
        if(curPage == 0){
            // if stack is empty(artist info is loaded)
            if(MainFragment1.mInstance1.usernameStack.size() == 0){
                // Turns off the custom view that page 1 may have installed and brings the plain
                // title back.
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                mInstance.getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

                setActionBarVisible(true);
            }else{
                setActionBarVisible(false);

            }
        }else if (curPage == 1){

            if(MainFragment2.mInstance2.usernameStack.size() == 0){
                // A visible tag results list takes precedence over the search box.
                if(MainFragment2.mInstance2.tagSongListLayout.getVisibility() == View.VISIBLE){
                    mInstance.getSupportActionBar().setDisplayShowCustomEnabled(false);
                    mInstance.getSupportActionBar().setDisplayShowTitleEnabled(true);
                    // For example, lastSearchedTag "rock" gives the title "#rock".
                    mInstance.getSupportActionBar().setTitle("#" + lastSearchedTag);
                    setActionBarVisible(true);

                }else{
                    // Each time this branch runs, a fresh search view is inflated.
                    // setDisplayOptions(DISPLAY_SHOW_CUSTOM) replaces every display option, so the
                    // title is hidden.
                    getSupportActionBar().setCustomView(R.layout.fragment_search_tab);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    setActionBarVisible(true);

                    // Re-fetched from the new custom view, so the listeners below attach to the
                    // new box each time.
                    mainTabSearch = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.mainTabSearch);
                    // SRC_ATOP with white tints the box's background drawable white.
                    mainTabSearch.getBackground().setColorFilter(
                            Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    mainTabSearch.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each change to non-empty text starts a search; clearing the box does
                            // nothing, so old results stay. The search type follows the sub-page
                            // (0 all, 1 song, 2 artist, 3 tag), and the query is stored in
                            // searchWord at the same index. Typing "ab" on sub-page 1 calls
                            // searchSong("a") and then searchSong("ab").
                            if(!s.toString().equals("")){
                                if(!checkInternet()){
                                    Toast.makeText(getApplicationContext(), "No Internet connection. Try again.", Toast.LENGTH_SHORT).show();

                                }else{
                                    if(MainFragment2.mInstance2.searchPager.getCurrentItem() == 0){ //all
                                        MainFragment2.mInstance2.searchAll(s.toString());
                                        MainFragment2.mInstance2.searchWord[0] = s.toString();
                                    }else if (MainFragment2.mInstance2.searchPager.getCurrentItem() == 1){
                                        MainFragment2.mInstance2.searchSong(s.toString());
                                        MainFragment2.mInstance2.searchWord[1] = s.toString();
                                    }else if(MainFragment2.mInstance2.searchPager.getCurrentItem() == 2){
                                        MainFragment2.mInstance2.searchArtist(s.toString());
                                        MainFragment2.mInstance2.searchWord[2] = s.toString();
                                    }else if(MainFragment2.mInstance2.searchPager.getCurrentItem() == 3){
                                        MainFragment2.mInstance2.searchTag(s.toString());
                                        MainFragment2.mInstance2.searchWord[3] = s.toString();
                                    }
                                }
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Focus switches the fragment into search mode and clears back to normal mode
                    // when focus is lost. searchMode mirrors that state for onBackPressed.
                    mainTabSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                //If viewpager is in normal mode if edit text is getting focused, we need searchMode
                                MainFragment2.mInstance2.searchMode();
                                searchMode = true;
                            } else {
                                //If viewpager is in search mode if edit text has focus out udpate it for users who want to go to normal mode
                                MainFragment2.mInstance2.normalMode();
                                searchMode = false;
                            }
                        }
                    });

                }

            } else {
             /* ! stack is not-empty (including username display) */
                setActionBarVisible(false);
            }

        }else if (curPage == 2){
            // The title is turned back on, but the bar is hidden on this page.
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            setActionBarVisible(false);

        }else if (curPage == 3){
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            mInstance.getSupportActionBar().setTitle(getResources().getString(R.string.setting));

            setActionBarVisible(true);

        }
    }

    /**
     * Shows or hides the action bar by one of two routes. From API 11 up to but not including API
     * 21, it turns off the show/hide animation through reflection and then calls show or hide. On
     * other API levels it sets the view with id "action_bar_container" to VISIBLE or GONE. When
     * that id is not found, getIdentifier returns 0 and nothing changes.
     */
    public void setActionBarVisible(boolean isVisible) {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            //hide / show action bar
            try {
                // The method is looked up on the runtime class of the support action bar. If it is
                // missing, the exception is printed and show or hide still runs below.
                Method method = getSupportActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
                method.invoke(getSupportActionBar(), false);
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }catch(InvocationTargetException e){
                e.printStackTrace();
            }catch(NoSuchMethodException e){
                e.printStackTrace();
            }
            if (isVisible)
                getSupportActionBar().show();
            else
                getSupportActionBar().hide();

        }else{
            // The id is looked up by name in this app's package, not in the framework's.
            int android_action_bar_id = getResources().getIdentifier("action_bar_container", "id", getPackageName());
            if (android_action_bar_id != 0) {
                View ActionBarContainer = (View) decorView.findViewById(android_action_bar_id);
                ActionBarContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }


    }


    /**
     * Every tab gets the same handler twice, once on the button and once on its wrapping layout,
     * so the copies must be changed together. The player strip's button, its layout and the strip
     * itself get their own handlers.
     */
    private void setButtons(){
        // Tab 0 on page 0: with nothing over the list, scroll to the top; otherwise remove the
        // overlays. Tab 0 from another page: when page 0 has artists in its stack but its overlay
        // is gone, remove overlays from pages 1 and 2, reload page 0's top artist, then switch
        // pages.
        mainTabBtns[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if main menu is loaded
                if(mainPager.getCurrentItem() == 0){
                    // if nothing is opened over the list, scroll to the top
                    if((MainFragment1.mInstance1.tab1EntireLayout.getChildCount() == 1) &&
                            (MainFragment1.mInstance1.tab1ListLayout.getChildCount() == 1 )){
                        // FOCUS_UP makes fullScroll jump to the top of the scroll view.
                        MainFragment1.mInstance1.tab1ScrollView.fullScroll(View.FOCUS_UP);

                    }else{
                        /* scrollview up, list layout up, stack remove */
                        if(MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1){
                            // Only the view at index 1 is removed, and clearing the stack drops
                            // every artist entry at once.
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                            MainFragment1.mInstance1.usernameStack.clear();
                        }
                        if(MainFragment1.mInstance1.tab1ListLayout.getChildCount() > 1){
                            MainFragment1.mInstance1.tab1ListLayout.removeViewAt(1);
                        }

                    }

                }else{
                    // other pages
                    //reload and go to the page 0
                    //stack should be reset like artist1 - artist2 - artist1 ~
                    if((MainFragment1.mInstance1.usernameStack.size() > 0) &&(MainFragment1.mInstance1.tab1EntireLayout.getChildCount() == 1)){

                        if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)){
                            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment3.mInstance3.usernameStack.size() > 0) &&(MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1)){
                            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        }

                        // The last element is the most recent artist. For example, a stack of [a,
                        // b] reloads b.
                        String username = MainFragment1.mInstance1.usernameStack.get(MainFragment1.mInstance1.usernameStack.size() - 1);
                        MainFragment1.mInstance1.loadArtistNoStack(username);
                    }

                    // animate=false switches pages without the slide. The switch fires
                    // onPageSelected only when the page actually changes.
                    mainPager.setCurrentItem(0, false);
                }
            }
        });
        // Tab 1 on page 1 either closes the artist overlay and rebuilds the action bar, or hides
        // the tag results through onBackPressed. With neither shown, it does nothing. From another
        // page it follows the same reload rules as tab 0, this time for page 1's stack.
        mainTabBtns[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainPager.getCurrentItem() == 1) {
                    //followings close & stack clear & viewpager should be forced to reload for getting back to BasicMenu (Follow or Search)
                    if (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1) {
                        MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        MainFragment2.mInstance2.usernameStack.clear();
                        // Each page switch fires onPageSelected. Ending on 1 reruns
                        // updateActionBar(1) with an empty stack, so the action bar is rebuilt for
                        // the basic menu.
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);

                    }else if (MainFragment2.mInstance2.tagSongListLayout.getVisibility() == View.VISIBLE){
                        Log.d("haha", "haha");
                        // On page 1, onBackPressed with an empty stack hides a visible tag list
                        // and rebuilds the action bar.
                        onBackPressed();

                    } /*-- First(Search(Following) page) So, do nothing --*/

                }else{
                    // The top artist is reloaded only when page 1 has stack entries but no overlay
                    // is showing.
                    if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() == 1)){

                        if((MainFragment1.mInstance1.usernameStack.size() > 0) && (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)){
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment3.mInstance3.usernameStack.size() > 0) && (MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1)){
                            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        }

                        String username = MainFragment2.mInstance2.usernameStack.get(MainFragment2.mInstance2.usernameStack.size() - 1);
                        MainFragment2.mInstance2.loadArtistNoStack(username);
                    }
                    mainPager.setCurrentItem(1, false);
                }

            }
        });
        // Tab 2 shows no page: it opens UploadSelectActivity, but only when a network is active,
        // with no feedback otherwise. overridePendingTransition(0, 0) turns off the transition
        // animation.
        mainTabBtns[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet()) {
                    Intent goUploadSelect = new Intent(getApplicationContext(), UploadSelectActivity.class);
                    startActivity(goUploadSelect);
                    overridePendingTransition(0, 0);
                }

            }
        });

        // Tab 3 ↔ page 2. On that page it only closes the overlay and clears the stack; it does
        // not scroll. From another page it applies the same reload rules to page 2's stack.
        mainTabBtns[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainPager.getCurrentItem() == 2){
                    if(MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
                        MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        MainFragment3.mInstance3.usernameStack.clear();
                    }
                }else{
                    if((MainFragment3.mInstance3.usernameStack.size() > 0) && (MainFragment3.mInstance3.tab3EntireLayout.getChildCount() == 1)){
                        if((MainFragment1.mInstance1.usernameStack.size() > 0) && (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)){
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)){
                            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        }
                        String username = MainFragment3.mInstance3.usernameStack.get(MainFragment3.mInstance3.usernameStack.size() - 1);
                        MainFragment3.mInstance3.loadArtistNoStack(username);
                    }
                    mainPager.setCurrentItem(2, false);
                }


            }
        });

        // Tab 4 goes straight to page 3 and touches no fragment state.
        mainTabBtns[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(3, false);
            }
        });

        // Same logic as the mainTabBtns[0] handler.
        mainTabBtnLayout[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if main menu is loaded
                if(mainPager.getCurrentItem() == 0){
                    // if nothing is opened over the list, scroll to the top
                    if((MainFragment1.mInstance1.tab1EntireLayout.getChildCount() == 1) &&
                            (MainFragment1.mInstance1.tab1ListLayout.getChildCount() == 1 )){
                        MainFragment1.mInstance1.tab1ScrollView.fullScroll(View.FOCUS_UP);

                    }else{
                        /* scrollview up, list layout up, stack remove */
                        if(MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1){
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                            MainFragment1.mInstance1.usernameStack.clear();
                        }
                        if(MainFragment1.mInstance1.tab1ListLayout.getChildCount() > 1){
                            MainFragment1.mInstance1.tab1ListLayout.removeViewAt(1);
                        }

                    }

                }else{
                    // other pages
                    //reload and go to the page 0
                    //stack should be reset like artist1 - artist2 - artist1 ~
                    if((MainFragment1.mInstance1.usernameStack.size() > 0) &&(MainFragment1.mInstance1.tab1EntireLayout.getChildCount() == 1)){

                        if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)){
                            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment3.mInstance3.usernameStack.size() > 0) &&(MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1)){
                            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        }

                        String username = MainFragment1.mInstance1.usernameStack.get(MainFragment1.mInstance1.usernameStack.size() - 1);
                        MainFragment1.mInstance1.loadArtistNoStack(username);
                    }

                    mainPager.setCurrentItem(0, false);
                }

            }
        });
        // Same logic as the mainTabBtns[1] handler, including the four page flips that rerun
        // updateActionBar(1).
        mainTabBtnLayout[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainPager.getCurrentItem() == 1) {
                    //followings close & stack clear & viewpager should be forced to reload for getting back to BasicMenu (Follow or Search)
                    if (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1) {
                        MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        MainFragment2.mInstance2.usernameStack.clear();
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);

                    }else if (MainFragment2.mInstance2.tagSongListLayout.getVisibility() == View.VISIBLE){
                        Log.d("haha", "haha");
                        onBackPressed();

                    } /*-- First(Search(Following) page) So, do nothing --*/

                }else{
                    if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() == 1)){

                        if((MainFragment1.mInstance1.usernameStack.size() > 0) && (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)){
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment3.mInstance3.usernameStack.size() > 0) && (MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1)){
                            MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        }

                        String username = MainFragment2.mInstance2.usernameStack.get(MainFragment2.mInstance2.usernameStack.size() - 1);
                        MainFragment2.mInstance2.loadArtistNoStack(username);
                    }
                    mainPager.setCurrentItem(1, false);
                }

            }
        });
        // Same logic as the mainTabBtns[2] handler.
        mainTabBtnLayout[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet()) {
                    Intent goUploadSelect = new Intent(getApplicationContext(), UploadSelectActivity.class);
                    startActivity(goUploadSelect);
                    overridePendingTransition(0, 0);
                }

            }
        });

        // Same logic as the mainTabBtns[3] handler.
        mainTabBtnLayout[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainPager.getCurrentItem() == 2){
                    if(MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
                        MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                        MainFragment3.mInstance3.usernameStack.clear();
                    }
                }else{
                    if((MainFragment3.mInstance3.usernameStack.size() > 0) && (MainFragment3.mInstance3.tab3EntireLayout.getChildCount() == 1)){
                        if((MainFragment1.mInstance1.usernameStack.size() > 0) && (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1)){
                            MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);
                        }
                        if((MainFragment2.mInstance2.usernameStack.size() > 0) && (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1)){
                            MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        }
                        String username = MainFragment3.mInstance3.usernameStack.get(MainFragment3.mInstance3.usernameStack.size() - 1);
                        MainFragment3.mInstance3.loadArtistNoStack(username);
                    }
                    mainPager.setCurrentItem(2, false);
                }


            }
        });

        // Same logic as the mainTabBtns[4] handler.
        mainTabBtnLayout[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(3, false);
            }
        });

        /* player button */
        playerMainActivityBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play/pause
                if(playerService != null) {
                    // This handler needs only a non-null playerService, not mBound, and sets the
                    // icon directly: pause while playing, play while paused.
                    playerService.togglePlayPause();
                    if (playerService.playing) {
                        playerMainActivityBtn.setBackgroundResource(R.drawable.main_tab_pause);
                    } else {
                        playerMainActivityBtn.setBackgroundResource(R.drawable.main_tab_play);
                    }
                }
            }
        });
        playerMainActivityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the layout around it, the button acts only when the service is also
                // bound.
                if ((playerService != null) && (mBound)) {
                    playerService.togglePlayPause();
                    updatePlayerBtn();
                }
            }
        });

        // Tapping the strip opens PlayerActivity with "new song" false. Its result comes back
        // through onActivityResult with PLAYER_REQUEST_CODE.
        playerMainActivityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resumeIntent = new Intent(getApplicationContext(), PlayerActivity.class);
                resumeIntent.putExtra("new song", false);
                startActivityForResult(resumeIntent, PLAYER_REQUEST_CODE);
            }
        });

    }

    /**
     * Does nothing unless a service with a song is bound.
     */
    public void updatePlayerBtn(){
        if ((playerService != null) && (mBound)) {
            if (playerService.playing) {
                playerMainActivityBtn.setBackgroundResource(R.drawable.main_tab_pause);
            } else {
                playerMainActivityBtn.setBackgroundResource(R.drawable.main_tab_play);
            }
        }

    }

    /**
     * Sets the progress bar to the played fraction of the screen width, then schedules itself
     * again in HANDLER_UPDATE ms. It stops scheduling itself once the service is unbound, missing
     * or not prepared, and runs again only after updateMainTabPlayer posts it.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {
            if(mBound && (playerService != null) && (playerService.mediaPlayer != null) && (playerService.prepared)) {
                // The bar height is a raw 6 px, not dp. For example, 30000 ms into a 120000 ms
                // song on a 1080 px wide screen gives a width of 270 px.
                lengthParams = new LinearLayout.LayoutParams(curLength(playerService.mediaPlayer.getCurrentPosition(), playerService.mediaPlayer.getDuration()), 6);
                playerMainActivityLength.setLayoutParams(lengthParams);

                handler.postDelayed(this, HANDLER_UPDATE);
            }
        }
    };

    // update tab player manually
    public void updateMainTabPlayer(){
        // Uses ActivityManager to check whether PlayerService is running; if not, the strip is
        // hidden. If it is, the strip is shown, a bind is requested and progress ticks are
        // scheduled. Binding completes asynchronously, so on the first call mBound is still false
        // and onServiceConnected fills the labels. On later calls with a prepared service already
        // bound, this fills them itself. Each call requests a new bind.
        if(isMyServiceRunning(PlayerService.class)){
            playerMainActivityTab.setVisibility(View.VISIBLE);
            playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            handler.postDelayed(UpdateSongTime, HANDLER_UPDATE);

            if (mBound && (playerService != null) && (playerService.mediaPlayer != null) && (playerService.prepared)) {
                if(playerService.curSong == null) {
                    // A bound, prepared service with no current song is told to finishFromIntent.
                    playerService.finishFromIntent();
                } else {
                    playerMainActivityTitle.setText(playerService.curSong.title);
                    playerMainActivityArtist.setText(playerService.curSong.artist.username);
                    updatePlayerBtn();
                }

            }

            // A single child means the padding view is not yet in the pager layout.
            if(mainPagerLayout.getChildCount() == 1) {
                mainPagerLayout.addView(playerPadding);
            }
        }else{
            removeMainTabPlayer();
        }
    }

    // remove player tab
    public void removeMainTabPlayer(){
        // INVISIBLE hides the strip but keeps its space in the layout. The padding view is removed
        // only if it was added.
        playerMainActivityTab.setVisibility(View.INVISIBLE);

        if(mainPagerLayout.getChildCount() > 1)
            mainPagerLayout.removeView(playerPadding);
    }

    /****** service connection *******/
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the PlayerService instance
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            // The cast works only when PlayerService's onBind returns a
            // PlayerService.PlayerBinder.
            playerService = binder.getService();
            // A service with no song leaves mBound false and hides the strip, so UpdateSongTime
            // stops at its next tick.
            if(playerService.curSong == null) {
                mBound = false;
                removeMainTabPlayer();
            }else{

                mBound = true;

                playerMainActivityTitle.setText(playerService.curSong.title);
                playerMainActivityArtist.setText(playerService.curSong.artist.username);
                //service has a song, set button
                updatePlayerBtn();
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The framework calls this when the service's hosting process is lost, not on
            // unbindService.
            mBound = false;

            playerMainActivityTitle.setText("");
            playerMainActivityArtist.setText("");
            playerMainActivityTab.setVisibility(View.INVISIBLE);


        }
    };

    /* if service is running */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares class names against every running service; Integer.MAX_VALUE sets no limit on
        // the list size.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /******** menu scripts ********/
    @Override
    protected void onResume() {
        // Paired with Violet.mainPaused in onDestroy, not in onPause.
        Violet.mainResumed();

        // activateApp here and deactivateApp in onPause bracket the time in the foreground for
        // app-event logging.
        AppEventsLogger.activateApp(this);
        super.onResume();
        // Registers again because onPause unregistered the receiver.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // Clears the flag so the registerReceiver call in onResume actually registers again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the bar's progress updates, and unbinds whenever updateMainTabPlayer asked for a
        // bind (playerIntent is set there), also when the service had no song.
        Violet.mainPaused();
        handler.removeCallbacks(UpdateSongTime);
        if(playerIntent != null && playerConnection != null)
            unbindService(playerConnection);

        // Resets the "singbro from player notification" entry to an empty string. commit writes it
        // synchronously before the activity is torn down.
        SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("singbro from player notification", "");
        editor.commit();

        super.onDestroy();
    }

    /**
     * Back is handled per page. On an artist page it pops the stack and shows the previous artist.
     * On page 0 with an empty stack it closes a list overlay, or leaves through the default
     * behaviour. On page 1 it hides tag results or leaves search mode. On pages 2 and 3 it returns
     * to page 0. Each page branch returns, so super.onBackPressed runs only in the cases shown.
     */
    @Override
    public void onBackPressed(){
        if(mainPager.getCurrentItem() == 0){
            // For example, a stack of [a, b, c] becomes [a, b] and artist b is loaded into the
            // fragment tagged "singbro tab 1 artist layout".
            if (MainFragment1.mInstance1.usernameStack.size() > 1) {/*-- If user moved to another artist page --*/
                MainFragment1.mInstance1.usernameStack.remove(MainFragment1.mInstance1.usernameStack.size() - 1);

                String username = MainFragment1.mInstance1.usernameStack.get(MainFragment1.mInstance1.usernameStack.size() - 1);
                // When Violet.isMainTop() is false, the stack is still popped but the artist view
                // is not reloaded.
                if(Violet.isMainTop()){
                    final ArtistPageFragment artistPageFragment = (ArtistPageFragment) getSupportFragmentManager().findFragmentByTag("singbro tab 1 artist layout");
                    artistPageFragment.loadNewUser(username);
                }
            } else if (MainFragment1.mInstance1.usernameStack.size() == 1) {/*-- If user moved to first artist page after close the all layout --*/
                //success || loading sound status, when opening it again, just remove it

                if (MainFragment1.mInstance1.tab1EntireLayout.getChildCount() > 1) {
                    MainFragment1.mInstance1.tab1EntireLayout.removeViewAt(1);

                }
                MainFragment1.mInstance1.usernameStack.remove(MainFragment1.mInstance1.usernameStack.size() - 1);
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(true);

                // After the last artist is popped, the plain title is restored and the bar is
                // shown again.
                setActionBarVisible(true);

            } else {/*-- If user is in first page --*/

                if (MainFragment1.mInstance1.tab1ListLayout.getChildCount() > 1) {
                    // Removes only the last child of the list layout. When the list layout has one
                    // child, the default back behaviour runs.
                    View childView = MainFragment1.mInstance1.tab1ListLayout.getChildAt(MainFragment1.mInstance1.tab1ListLayout.getChildCount() - 1);
                    MainFragment1.mInstance1.tab1ListLayout.removeView(childView);
                } else {
                    super.onBackPressed();
                }
            }
            return;

        }else if(mainPager.getCurrentItem() == 1){
            if(MainFragment2.mInstance2.usernameStack.size() > 1) {/*-- moved to another artist page --*/
                MainFragment2.mInstance2.usernameStack.remove(MainFragment2.mInstance2.usernameStack.size() - 1);

                String username = MainFragment2.mInstance2.usernameStack.get(MainFragment2.mInstance2.usernameStack.size() - 1);

                if(Violet.isMainTop()){
                    final ArtistPageFragment artistPageFragment = (ArtistPageFragment) getSupportFragmentManager().findFragmentByTag("singbro tab 2 artist layout");
                    artistPageFragment.loadNewUser(username);
                }

            }else if(MainFragment2.mInstance2.usernameStack.size() == 1){/*-- If user moved to first following artist page after close the all layout --*/
                //success || loading sound status, when opening it again, just remove it

                if(MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1){
                    MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);

                }
                MainFragment2.mInstance2.usernameStack.remove(MainFragment2.mInstance2.usernameStack.size() - 1);

                // The 2-then-1 flips make onPageSelected rerun updateActionBar(1), so the action bar
                // matches the now-empty stack.
                mainPager.setCurrentItem(2, false);
                mainPager.setCurrentItem(1, false);
                mainPager.setCurrentItem(2, false);
                mainPager.setCurrentItem(1, false);


            }else{/*-- Just in first page (following page, search result) --*/
                if(MainFragment2.mInstance2.tagSongListLayout.getVisibility() == View.VISIBLE) {

                    // The tag list is hidden before the flips, so updateActionBar(1) installs the
                    // search box instead of the "#tag" title.
                    MainFragment2.mInstance2.tagSongListLayout.setVisibility(View.INVISIBLE);
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

                    mainPager.setCurrentItem(2, false);
                    mainPager.setCurrentItem(1, false);
                    mainPager.setCurrentItem(2, false);
                    mainPager.setCurrentItem(1, false);

                } else {
                    //If search was for search engine
                    if (searchMode) {
                        // Clearing focus fires the box's focus listener with hasFocus false, which
                        // calls normalMode and sets searchMode to false.
                        if (mainTabSearch.hasFocus()) {
                            //if focused then escape focus
                            mainTabSearch.clearFocus();
                        }

                        // A single 2-then-1 flip reruns updateActionBar(1) so the search view is
                        // rebuilt.
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);


                    } else {
                        //if just normal way
                        mainPager.setCurrentItem(0, false);

                    }
                }

            }

            return;
        }else if(mainPager.getCurrentItem() == 2){
                // Works like page 0's stack handling. Popping the last entry here leaves the
                // action bar as it is, and an empty stack returns to page 0.
                if (MainFragment3.mInstance3.usernameStack.size() > 1) {/*-- moved to another artist page --*/
                    MainFragment3.mInstance3.usernameStack.remove(MainFragment3.mInstance3.usernameStack.size() - 1);

                    String username = MainFragment3.mInstance3.usernameStack.get(MainFragment3.mInstance3.usernameStack.size() - 1);

                    if (Violet.isMainTop()) {
                        final ArtistPageFragment artistPageFragment = (ArtistPageFragment) getSupportFragmentManager().findFragmentByTag("singbro tab 3 artist layout");
                        artistPageFragment.loadNewUser(username);
                    }
                } else if (MainFragment3.mInstance3.usernameStack.size() == 1) { /*-- If user moved to first Upload artist page after close the all layout --*/
                    //success || loading sound status, when opening it again, just remove it

                    if (MainFragment3.mInstance3.tab3EntireLayout.getChildCount() > 1) {
                        MainFragment3.mInstance3.tab3EntireLayout.removeViewAt(1);
                    }
                    MainFragment3.mInstance3.usernameStack.remove(MainFragment3.mInstance3.usernameStack.size() - 1);
                } else {/*-- Just in first page (Upload page) --*/
                    mainPager.setCurrentItem(0, false);
                }
            return;
        }else if(mainPager.getCurrentItem() == 3){
            // The settings page always goes back to page 0.
            mainPager.setCurrentItem(0, false);
            return;
        }

        // Reached only when the current page is not 0 to 3.
        super.onBackPressed();

    }


    /**
     * Uses float division and truncates the result. For example, cur 45000, tot 180000 and
     * screenWidth 720 give 0.25 × 720 = 180. When tot is 0, the division gives NaN (cur 0) or
     * infinity, which casts to 0 or Integer.MAX_VALUE.
     */
    public int curLength(int cur, int tot){
        return (int) ((float) cur / tot * screenWidth);
    }

    /**
     * Uses the system display's density, not the activity's, and truncates. For example, 56 dp at
     * density 2.625 gives 147.0, so 147 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    //to load the artist you clicked when you go home from player
    @Override
    protected void onPostResume(){
        // onActivityResult fills these fields and this method uses them after the activity has
        // resumed. Pages 0 to 2 load the artist into their own fragment. Page 3 switches to page 0
        // first and loads there. Resetting the fields afterwards makes each request run only once.
        if(hasThingsToLoad){
            if(pagerPosition == 0) {
                MainFragment1.mInstance1.loadArtist(usernameToLoad);
            }else if(pagerPosition == 1){
                MainFragment2.mInstance2.loadArtist(usernameToLoad);

            }else if(pagerPosition == 2) {
                MainFragment3.mInstance3.loadArtist(usernameToLoad);
            }else if(pagerPosition == 3){
                mainPager.setCurrentItem(0, false);
                MainFragment1.mInstance1.loadArtist(usernameToLoad);

            }

            hasThingsToLoad = false;
            pagerPosition = -1;
            usernameToLoad = "";
        }

        super.onPostResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for PLAYER_REQUEST_CODE are handled. LOAD_USER stores the artist
        // and the current page for onPostResume. SEARCH_TAG opens the tag sub-page of page 1,
        // closes any artist overlay, and starts a tag search at once.
        if(requestCode == PLAYER_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                // The default of -1 applies when the extra is missing and matches neither type.
                final int type = data.getIntExtra(PlayerActivity.ON_RESULT_TYPE, -1);

                if(type == PlayerActivity.LOAD_USER){
                    // The page is recorded when the result arrives, so the artist opens on the
                    // page the user left from.
                    final int pos = mainPager.getCurrentItem();
                    final String username = data.getStringExtra("singbro from player load artist");
                    hasThingsToLoad = true;
                    usernameToLoad = username;
                    pagerPosition = pos;

                }else if(type == PlayerActivity.SEARCH_TAG){
                    mainPager.setCurrentItem(1, false);
                    // Sub-page 3 is the tag search, the same index updateActionBar uses for
                    // searchTag.
                    MainFragment2.mInstance2.searchPager.setCurrentItem(3, false);

                    //closes infos in search engine
                    if (MainFragment2.mInstance2.tab2EntireLayout.getChildCount() > 1) {
                        MainFragment2.mInstance2.tab2EntireLayout.removeViewAt(1);
                        MainFragment2.mInstance2.usernameStack.clear();
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);
                        mainPager.setCurrentItem(2, false);
                        mainPager.setCurrentItem(1, false);
                    }

                    //new tag search
                    String tag = data.getStringExtra("singbro from player tag search");
                    String tagUTF = null;
                    try {
                        // URLEncoder uses form encoding, so "hip hop" becomes "hip+hop". The
                        // encoded and raw tag are both passed on. Every Java platform supports
                        // UTF-8, so the catch is not expected to run.
                        tagUTF = URLEncoder.encode(tag, "UTF-8");
                        MainFragment2.mInstance2.tagSearch(tagUTF, tag);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Affects only direct children. INVISIBLE keeps each child's space in the layout.
     */
    public void hideAllChilds(LinearLayout parent){
        for(int i=0; i<parent.getChildCount(); i++){
            parent.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets every direct child back to VISIBLE; grandchildren keep their own visibility.
     */
    public void showAllChilds(LinearLayout parent){
        for(int i=0; i<parent.getChildCount(); i++){
            parent.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true exactly when getActiveNetworkInfo returns a network, whatever that network's
     * connection state.
     */
    public boolean checkInternet(){
        ConnectivityManager cm =
                (ConnectivityManager)getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

}
