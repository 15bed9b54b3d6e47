/*
 * Runs the playback screen for a song list that PlayerService owns: the service holds the
 * MediaPlayer, the songs, the current position and the play modes, and this activity mirrors that
 * state into its views. onCreate reads the launch intent, builds the three-page bottom pager and
 * sizes a square video container, then startMediaPlayer binds to the service, starting it first if
 * it is not running. onServiceConnected gives any new song list to the service, attaches the
 * surface, and calls setTextDisplay and setDisplay. setDisplay then starts UpdateSongTime, which
 * polls the playback position every 100 ms. Like and follow taps send Volley requests and update
 * the shared song objects when they succeed, and tag or artist taps close the screen and pass the
 * choice back to the caller.
 */
package com.callerix.android;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements SurfaceHolder.Callback so that surface creation and destruction can attach the video
 * surface to the bound service or detach it.
 */
public class PlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Count of bottom pager pages and indicator images. setPager adds exactly three fragments and
     * onCreate fills exactly three indicators, so all three must change together.
     */
    public static final int BOTTOM_ITEMS = 3;

    // Coming intent
    public static final String LOAD_ARTIST = "singbro from player load artist";
    public static final String TAG_SEARCHING = "singbro from player tag search";
    /**
     * Preference keys. When Violet.isMainTop() returns false, the username or tag is written under
     * these keys instead of being returned as an activity result.
     */
    public static final String LOAD_ARTIST_SHARED_PREF = "singbro from player notification";
    public static final String TAG_SEARCHING_SHARED_PREF = "singbro from player notification tag search";
    /**
     * Result extra that holds LOAD_USER or SEARCH_TAG, which tells the caller whether to read
     * LOAD_ARTIST or TAG_SEARCHING from the same intent.
     */
    public static final String ON_RESULT_TYPE = "singbro from player type";
    public static final String PLAYING_LIST_TITLE_TAG = "Singbro player playlist title";
    /**
     * Preference flag that is read with a default of true. Ticking the checkbox in showWarning
     * sets it to false, and after that onCreate stops showing the dialog.
     */
    public static final String WARNING_SHOW = "Singbro android 6.0 warning";
    /**
     * Values stored under ON_RESULT_TYPE.
     */
    public static final int LOAD_USER = 0;
    public static final int SEARCH_TAG = 1;

    /**
     * Static reference set in onCreate. The connection callback uses it to register the surface
     * callback and to read the service position.
     */
    public static PlayerActivity playerInstance;

    SharedPreferences sharedPreferences;

    /**
     * True when the launch intent carries a list to play. In that case the service receives
     * passedSongs, title and position and starts preparing. Otherwise the activity only shows what
     * the service already has.
     */
    boolean is_new = false;
    /**
     * Index into passedSongs. -1 is the default when the "song position" extra is missing, and
     * onCreate treats that as an error.
     */
    int position;
    ArrayList<SongInfo> passedSongs = new ArrayList<>();
    String title = "";

    CustomPagerAdapter playerBottomAdapter;
    NonSwipeViewPager playerBottomPager;
    ImageView[] bottomIndicators = new ImageView[BOTTOM_ITEMS];
    // Service connection
    boolean mBound = false;
    PlayerService playerService;
    Intent playerIntent;

    // UI
    int screenWidth, screenHeight;
    RelativeLayout.LayoutParams playerParams;
    LinearLayout.LayoutParams playerContainerParams;
    /**
     * defaultSystemUI is captured in onCreate before any change, so leaving full screen can
     * restore it exactly.
     */
    int defaultSystemUI, fullScreenSystemUI;
    // SurfaceHolder
    SurfaceView playerSurface;
    SurfaceHolder mediaHolder;
    /**
     * Tracks whether the surface exists, because the surface and the service connection can arrive
     * in either order. Whichever arrives second hands the holder to the service.
     */
    boolean surfaceCreated = false;
    // Back button
    Button playerBackBtn;
    RelativeLayout playerBackBtnLayout;

    // Album cover and progress
    LinearLayout playerContainer;
    ProgressBar spinner;
    ImageView playerAlbumCover;
    // RelativeLayout
    RelativeLayout playerContainerRelativeLayout;

    // Views
    LinearLayout playerLayout, playerControlLayout, playerBelowLayout;
    RelativeLayout playerTabLayout, playerBelowLayout1, playerBelowLayout2;
    SlidingUpPanelLayout playerSlidingLayout;
    TextView playerCurrentLength, playerTotalLength, playerTitle, playerAdditionalText,
        playerLikeCount, playerCommentCount;
    SeekBar playerSeekbar;

    Button playerListBtn, playerLikeBtn, playerShuffleBtn, playerRepeatBtn, playerPrevBtn,
        playerPlayBtn, playerNextBtn, playerFullScreenBtn, playerCommentBtn, playerInfoBtn,
        hdConvertBtn, audioVideoConvertBtn;

    LinearLayout tagScrollLayout;

    /**
     * Record whether the list fragment was wired to the service adapter and given its title text.
     */
    boolean addedInPlayerListFragment = false;
    boolean updatedTextInPlayerListFragment = false;
    boolean isFullScreen = false;

    /**
     * Delay in milliseconds between seekbar refreshes, and also before the first refresh after
     * setDisplay.
     */
    private static final int HANDLER_UPDATE = 100;
    Handler handler;

    // Song info dialog
    Dialog dialog;
    /**
     * Kept as a field so that the follow and unfollow responses can relabel the button while the
     * info dialog is open.
     */
    TextView curSongFollowBtn;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because PlayerService returns its own PlayerBinder for this
            // in-process bind.
            PlayerService.PlayerBinder playerBinder = (PlayerService.PlayerBinder) service;

            playerService = playerBinder.getService();

            // The service can outlive this activity. An existing MediaPlayer is reused, and a new
            // one is created only when none exists.
            if (playerService.mediaPlayer == null)
                playerService.initPlayer();

            // Only a fresh launch replaces the service's list. Position and playing option are set
            // before prepareMediaPlayer, and the option defaults to OPTION_SWITCH_MUSIC when no
            // preference is saved.
            if (is_new) {
                // Set songs to PlayerService
                playerService.setSongs(passedSongs);
                playerService.setTitle(title);
                playerService.setPosition(position);
                playerService.setPlayingOption(sharedPreferences.getInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_SWITCH_MUSIC));
                playerService.prepareMediaPlayer();
            }

            // Attach the service's song list to the list fragment
            if (PlayerListFragment.instance != null) {
                PlayerListFragment.instance.listView.setAdapter(playerService.playerSongListAdapter);
                // Scrolls the list so that the song at the service position is in view.
                PlayerListFragment.instance.listView.scrollToPosition(playerInstance.playerService.position);
                playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
                addedInPlayerListFragment = true;
            }

            // Registers this activity (through playerInstance) as the callback on the surface
            // holder.
            mediaHolder = playerSurface.getHolder();
            mediaHolder.addCallback(playerInstance);

            // If the surface already exists, surfaceCreated fired while mBound was still false and
            // could not attach it, so the holder is attached here.
            if (surfaceCreated)
                playerService.setDisplay(mediaHolder);

            // The spinner is shown only for a new list, because only that path starts a fresh
            // preparation. setDisplay removes it once the service reports prepared.
            if (is_new) {
                setSpinner();
            }

            // setTextDisplay fills the title and counters at once. setDisplay returns early until
            // the player is prepared.
            setTextDisplay();
            setDisplay();

            // Set last. UpdateSongTime, posted by setDisplay, runs later on the same main thread
            // and so already sees true.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only an unexpected loss of the connection lands here, and the poller stops on its
            // next tick once the flag is false.
            mBound = false;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Hides the action bar and keeps the screen on from the start. updatePlayBtn later clears
        // the flag while playback is paused.
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerInstance = this;

        // Reads the launch extras. title may be null when the launcher sends none.
        is_new = getIntent().getBooleanExtra("new song", false);
        position = getIntent().getIntExtra("song position", -1);
        title = getIntent().getStringExtra(PLAYING_LIST_TITLE_TAG);

        if (is_new) {
            if (position == -1) {
                Toast.makeText(getApplicationContext(), "Something went wrong...", Toast.LENGTH_SHORT).show();
                Log.e("Singbro", "Intent information error");

                finish();
            }

            // The song list arrives as a Serializable extra and is cast to a list of SongInfo
            // without a check.
            passedSongs = (ArrayList<SongInfo>) getIntent().getSerializableExtra("song infos");
        }

        // Get view reference
        playerContainerRelativeLayout = (RelativeLayout) findViewById(R.id.playerContainerRelativeLayout);
        playerSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.playerSlidingLayout);
        playerLayout = (LinearLayout) findViewById(R.id.playerLayout);
        playerTabLayout = (RelativeLayout) findViewById(R.id.playerTabLayout);
        playerControlLayout = (LinearLayout) findViewById(R.id.playerControlLayout);
        playerBackBtn = (Button) findViewById(R.id.playerBackBtn);
        playerContainer = (LinearLayout) findViewById(R.id.playerContainer);
        playerSurface = (SurfaceView) findViewById(R.id.playerSurface);
        playerAlbumCover = (ImageView) findViewById(R.id.playerAlbumCover);
        playerCurrentLength = (TextView) findViewById(R.id.playerCurrentLength);
        playerTotalLength = (TextView) findViewById(R.id.playerTotalLength);
        playerSeekbar = (SeekBar) findViewById(R.id.playerSeekbar);
        playerTitle = (TextView) findViewById(R.id.playerTitle);
        playerAdditionalText = (TextView) findViewById(R.id.playerAdditionalText);
        playerListBtn = (Button) findViewById(R.id.playerListBtn);
        playerLikeBtn = (Button) findViewById(R.id.playerLikeBtn);
        playerShuffleBtn = (Button) findViewById(R.id.playerShuffleBtn);
        playerRepeatBtn = (Button) findViewById(R.id.playerRepeatBtn);
        playerPrevBtn = (Button) findViewById(R.id.playerPrevBtn);
        playerPlayBtn = (Button) findViewById(R.id.playerPlayBtn);
        playerNextBtn = (Button) findViewById(R.id.playerNextBtn);
        playerFullScreenBtn = (Button) findViewById(R.id.playerFullScreenBtn);
        playerCommentBtn = (Button) findViewById(R.id.playerCommentBtn);
        playerBelowLayout = (LinearLayout) findViewById(R.id.playerBelowLayout);
        playerBelowLayout1 = (RelativeLayout) findViewById(R.id.playerBelowLayout1);
        playerBelowLayout2 = (RelativeLayout) findViewById(R.id.playerBelowLayout2);
        playerLikeCount = (TextView) findViewById(R.id.playerLikeCount);
        playerCommentCount = (TextView) findViewById(R.id.playerCommentCount);

        playerBottomPager = (NonSwipeViewPager) findViewById(R.id.playerBottomPager);
        tagScrollLayout = (LinearLayout) findViewById(R.id.tagScrollLayout);
        playerInfoBtn = (Button) findViewById(R.id.playerInfoBtn);
        hdConvertBtn = (Button) findViewById(R.id.hdConvertBtn);
        audioVideoConvertBtn = (Button) findViewById(R.id.audioVideoConvertBtn);
        playerBackBtnLayout = (RelativeLayout) findViewById(R.id.playerBackBtnLayout);

        bottomIndicators[0] = (ImageView) findViewById(R.id.bottomIndicator1);
        bottomIndicators[1] = (ImageView) findViewById(R.id.bottomIndicator2);
        bottomIndicators[2] = (ImageView) findViewById(R.id.bottomIndicator3);

        // Clears the seekbar's default padding so that its track spans the full width.
        playerSeekbar.setPadding(0, 0, 0, 0);

        // The same preferences file name is used for every read and write in this class.
        sharedPreferences = getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);

        defaultSystemUI = playerLayout.getSystemUiVisibility();
        // Full-screen flags let the layout extend under the system bars while keeping its insets
        // stable.
        fullScreenSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // The pager is built before binding so the list fragment can exist by the time the
        // connection callback arrives. The callback still checks for null.
        setPager();

        // SurfaceHolder initialize
        mediaHolder = playerSurface.getHolder();
        mediaHolder.addCallback(this);

        // Handler on the main thread, used only for the UpdateSongTime polling chain.
        handler = new Handler();

        // Screen size in pixels, measured once in the current portrait orientation.
        // toggleFullScreen later reuses these values as the height and width of the landscape
        // screen.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Square container with screenWidth on each side, for example 1080 x 1080 on a 1080 px
        // wide screen. Video sizes in setDisplay are fitted into this box.
        playerContainerParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        playerContainer.setLayoutParams(playerContainerParams);

        // Binding is asynchronous. The service fields are filled only when onServiceConnected
        // runs, after onCreate returns.
        startMediaPlayer();
        setListeners();

        // The warning is shown only on API 23 or later, and only until the user opts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getSharedPreferences("Singbro preference", Context.MODE_PRIVATE).getBoolean(WARNING_SHOW, true))
                showWarning();
        }
    }

    /**
     * Page order is fixed: 0 is liked users, 1 is comments, 2 is the playlist. The listeners below
     * switch pages by these indices.
     */
    public void setPager() {
        List<Fragment> fragmentList = new Vector<>();

        fragmentList.add(Fragment.instantiate(getApplicationContext(), LikedUserFragment.class.getName()));
        fragmentList.add(Fragment.instantiate(getApplicationContext(), CommentFragment.class.getName()));
        fragmentList.add(Fragment.instantiate(getApplicationContext(), PlayerListFragment.class.getName()));

        playerBottomAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragmentList);
        playerBottomPager.setAdapter(playerBottomAdapter);
        // A limit equal to the page count keeps all three fragments attached instead of recreating
        // them as the user pages.
        playerBottomPager.setOffscreenPageLimit(fragmentList.size());
        playerBottomPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateBottomButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the playlist page and syncs the indicators directly, so the starting page is
        // marked without depending on the page-change callback.
        playerBottomPager.setCurrentItem(2);
        updateBottomButton(playerBottomPager.getCurrentItem());
    }

    /**
     * Hides every indicator and then shows the one for the page. position must be between 0 and
     * BOTTOM_ITEMS - 1, or the array access throws.
     */
    public void updateBottomButton(int position) {
        for (int i = 0; i < BOTTOM_ITEMS; i++)
            bottomIndicators[i].setVisibility(View.INVISIBLE);
        bottomIndicators[position].setVisibility(View.VISIBLE);
    }

    /**
     * When the service is not running, it is bound with auto-create and also started, so it stays
     * alive after this activity unbinds. Only that start intent carries the action string. When
     * the service is already running, it is only bound.
     */
    public void startMediaPlayer() {
        if (!this.isMyServiceRunning(PlayerService.class)) {
            playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            playerIntent.setAction("com.humming.android.START");
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            startService(playerIntent);
        }
        else {
            playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Finds a match by comparing the class name with each running service's component class name.
     * Integer.MAX_VALUE asks for the list without a practical limit.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public void setTextDisplay() {
        // Returns early when there is no current song or player, which leaves the views as they
        // were.
        if (playerService.curSong == null || playerService.mediaPlayer == null)
            return;

        playerTitle.setText(playerService.curSong.title);
        playerAdditionalText.setText(playerService.curSong.artist.username);
        playerLikeCount.setText(JSONParser.intConvert(playerService.curSong.likes));
        playerCommentCount.setText(JSONParser.intConvert(playerService.curSong.comments));

        // Tag chips are cleared here and rebuilt only in setDisplay, so they stay empty until the
        // song is prepared.
        tagScrollLayout.removeAllViews();

        // The like state is a string, and the literal "null" means not liked. Any other value
        // shows the filled icon.
        if (playerService.curSong.liked.equals("null"))
            playerLikeBtn.setBackgroundResource(R.drawable.home_top_like);
        else
            playerLikeBtn.setBackgroundResource(R.drawable.like);

        // Setting seekbar
        playerSeekbar.setProgress(0);
        playerCurrentLength.setText(msToTime(0));
        playerTotalLength.setText(msToTime(0));

        // Shown as a 1-based position. For example, service position 4 in a list of 10 songs reads
        // "(5/10)".
        int curSongPos = playerService.position + 1;

        if (PlayerListFragment.instance != null) {
            PlayerListFragment.instance.listFragmentTitle.setText(playerService.title + " ");
            PlayerListFragment.instance.listFragmentPosition.setText("(" + curSongPos + "/" + playerService.songs.size() + ")");
            updatedTextInPlayerListFragment = true;
        }
    }

    public void setDisplay() {
        // Does nothing until the service reports prepared and has a player, because duration and
        // video size are only reliable then.
        if (!(playerService.prepared) || playerService.mediaPlayer == null)
            return;

        // setSpinner adds a view only when the container has at most two children, so more than
        // two is taken here as the spinner being present. It is removed and both media views are
        // shown again.
        if (playerContainerRelativeLayout.getChildCount() > 2) {
            playerContainerRelativeLayout.removeView(spinner);
            playerSurface.setVisibility(View.VISIBLE);
            playerAlbumCover.setVisibility(View.VISIBLE);
        }

        final MediaPlayer mediaPlayer = playerService.mediaPlayer;

        // The surface is shown only when the song has video and the service is currently playing
        // that video. Otherwise the album cover is shown.
        if (playerService.curSong.isVideo && playerService.isCurSongVideo) {
            playerSurface.setVisibility(View.VISIBLE);
            playerAlbumCover.setImageResource(android.R.color.transparent);

            int vidWidth = mediaPlayer.getVideoWidth();
            int vidHeight = mediaPlayer.getVideoHeight();

            // Fits the video inside the square container. For a 1920x1080 video on a 1080 px wide
            // screen, the width is 1080 and the height is 1080 × 0.5625 = 607. A 720x1280 video
            // gets width 607 and height 1080.
            if (vidWidth >= vidHeight) {
                int height = (int) (screenWidth * ((float) mediaPlayer.getVideoHeight() / (float) mediaPlayer.getVideoWidth()));
                playerParams = new RelativeLayout.LayoutParams(screenWidth, height);
            }
            else {
                int width = (int) (screenWidth * ((float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight()));
                playerParams = new RelativeLayout.LayoutParams(width, screenWidth);
            }

            playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            playerSurface.setLayoutParams(playerParams);

            // The mode buttons reflect the service state. The HD button is fully opaque only while
            // HD video plays, and it is dimmed to 0.2 for SD or audio.
            audioVideoConvertBtn.setBackgroundResource(R.drawable.video);

            if (playerService.isHD)
                hdConvertBtn.setAlpha(1f);
            else
                hdConvertBtn.setAlpha(0.2f);
        }
        else {
            // Set album cover
            Picasso.with(getApplicationContext()).load(playerService.curSong.imageUrl).into(playerAlbumCover);

            playerSurface.setVisibility(View.INVISIBLE);
            audioVideoConvertBtn.setBackgroundResource(R.drawable.song);
            hdConvertBtn.setAlpha(0.2f);
        }

        // Setting text and buttons
        playerTitle.setText(playerService.curSong.title);
        playerAdditionalText.setText(playerService.curSong.artist.username);
        playerLikeCount.setText(JSONParser.intConvert(playerService.curSong.likes));
        playerCommentCount.setText(JSONParser.intConvert(playerService.curSong.comments));

        tagScrollLayout.removeAllViews();

        // Each tag becomes a clickable chip. Its text carries a leading "#", so a tag "rock" shows
        // as "#rock".
        for (int i = 0; i < playerService.curSong.tags.size(); i++) {
            TextView tagText = new TextView(getApplicationContext());
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagParams.rightMargin = 40;
            tagText.setLayoutParams(tagParams);
            tagText.setTextColor(Color.WHITE);
            tagText.setText("#" + playerService.curSong.tags.get(i).toString());
            tagText.setBackground(getResources().getDrawable(R.drawable.hashtag_border));
            tagText.setPadding(20, 0, 20, 0);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = tagText.getText().toString();
                    // Strips the "#" added above, so "#rock" becomes "rock". An empty tag leaves
                    // the screen open.
                    name = name.substring(1);

                    if (!name.equals("")) {
                        // The tag goes into preferences with a synchronous commit when
                        // Violet.isMainTop() is false. Otherwise it is set as the result on the
                        // launch intent. The activity finishes in both cases.
                        if (!Violet.isMainTop()) {
                            SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putString(TAG_SEARCHING_SHARED_PREF, name);
                            editor.commit();
                        }
                        else {
                            Intent tagSearchIntent = getIntent();
                            tagSearchIntent.putExtra(ON_RESULT_TYPE, SEARCH_TAG);
                            tagSearchIntent.putExtra(TAG_SEARCHING, name);

                            setResult(RESULT_OK, tagSearchIntent);
                        }

                        finish();
                    }
                }
            });

            tagScrollLayout.addView(tagText);
        }

        // Re - set loaded
        LikedUserFragment.instance.loaded = false;
        CommentFragment.instance.loaded = false;

        if (playerService.curSong.liked.equals("null"))
            playerLikeBtn.setBackgroundResource(R.drawable.home_top_like);
        else
            playerLikeBtn.setBackgroundResource(R.drawable.like);

        // Setting seekbar
        playerSeekbar.setMax(mediaPlayer.getDuration());
        playerSeekbar.setProgress(0);
        playerTotalLength.setText(msToTime(mediaPlayer.getDuration()));

        int curSongPos = playerService.position + 1;

        // Updates the list page header in the same "(n/total)" form as setTextDisplay.
        PlayerListFragment.instance.listFragmentTitle.setText(playerService.title + " ");
        PlayerListFragment.instance.listFragmentPosition.setText("(" + curSongPos + "/" + playerService.songs.size() + ")");

        // Starts the polling chain that moves the seekbar. The buttons are then synced with the
        // service state.
        handler.postDelayed(UpdateSongTime, HANDLER_UPDATE);

        updatePlayBtn();
        updateRepeatBtn();
        updateShuffleBtn();
    }

    /**
     * Reads the service position and reposts itself every HANDLER_UPDATE ms. The chain stops on
     * the first tick when the activity is unbound or the player is not prepared, and setDisplay
     * restarts it. onDestroy removes any pending tick.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {
            if (mBound) {
                if (playerService.mediaPlayer != null && playerService.prepared) {
                    playerSeekbar.setProgress(playerService.mediaPlayer.getCurrentPosition());
                    playerCurrentLength.setText(msToTime(playerService.mediaPlayer.getCurrentPosition()));

                    handler.postDelayed(this, HANDLER_UPDATE);
                }
            }
        }
    };

    /**
     * Splits milliseconds into whole minutes and seconds and zero-pads single-digit seconds. For
     * example, 125000 becomes "2:05" and 600000 becomes "10:00". Minutes are not capped, so
     * 4500000 gives "75:00".
     */
    public String msToTime(int ms) {
        int minute = ms / 60000;
        int second = (ms % 60000) / 1000;

        if (second < 10)
            return minute + ":0" + second;
        else
            return minute + ":" + second;
    }

    public void setSpinner() {
        // Adds the spinner only if it is not already present, by the same child-count test used in
        // setDisplay.
        if (!(playerContainerRelativeLayout.getChildCount() > 2)) {
            spinner = new ProgressBar(getApplicationContext());
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            spinnerParams.gravity = Gravity.CENTER;
            spinner.setLayoutParams(spinnerParams);
            spinner.setProgressDrawable(getResources().getDrawable(R.drawable.circular_progress));
            spinner.getIndeterminateDrawable().setColorFilter(0xFFE91E63, PorterDuff.Mode.SRC_ATOP);
            // The top padding is a fraction of the container height. If the container has not been
            // laid out yet, its height is 0 and so is the padding.
            int padding = (int) (playerContainerRelativeLayout.getHeight() / 2.35f);
            spinner.setPadding(0, padding, 0, 0);
            playerContainerRelativeLayout.addView(spinner);

            // Both media views stay hidden until setDisplay removes the spinner.
            playerSurface.setVisibility(View.INVISIBLE);
            playerAlbumCover.setVisibility(View.INVISIBLE);
        }
    }

    public void setListeners() {
        // The back button and its surrounding layout both go through onBackPressed, so full screen
        // and an expanded panel are unwound before the screen closes.
        playerBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        playerBackBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        playerPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service flips its play state first, and then the icon and the keep-screen-on
                // flag are redrawn from that new state.
                playerService.togglePlayPause();
                updatePlayBtn();
            }
        });

        playerPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next only call the service, and this listener does not refresh the
                // display.
                playerService.goPrevSong();
            }
        });

        playerNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.goNextSong();
            }
        });

        playerShuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.toggleShuffle();
                updateShuffleBtn();
            }
        });

        playerRepeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.toggleRepeat();
                updateRepeatBtn();
            }
        });

        // Like button
        playerLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService.curSong.liked.equals("null"))
                    likeSong();
                else
                    cancelLike();

                LikedUserFragment.instance.loaded = false;
            }
        });

        hdConvertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only for songs with video. The current position is captured first so the other
                // quality can resume from the same millisecond.
                if (playerService.curSong.isVideo) {
                    int curPosition = playerService.mediaPlayer.getCurrentPosition();

                    if (playerService.isHD)
                        playerService.prepareSDPlayer(curPosition);
                    else
                        playerService.prepareHDPlayer(curPosition);
                }
            }
        });

        audioVideoConvertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the audio and video sources of a video song at the current
                // position. Songs without video ignore the tap.
                if (playerService.curSong.isVideo) {
                    int curPosition = playerService.mediaPlayer.getCurrentPosition();

                    if (playerService.isCurSongVideo)
                        playerService.switchToAudio(curPosition);
                    else
                        playerService.switchToVideo(curPosition);
                }
            }
        });

        playerInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new dialog on each tap, and only when the activity is bound and a
                // current song exists. The dialog is stored in the field that the follow responses
                // check.
                if (mBound && playerService.curSong != null) {
                    // Instantiate a new dialog spanning the screen width
                    dialog = new Dialog(PlayerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.fragment_song_details);

                    TextView curSongTitle = (TextView) dialog.findViewById(R.id.curSongTitle);
                    TextView curSongDetails = (TextView) dialog.findViewById(R.id.curSongDetails);
                    curSongFollowBtn = (TextView) dialog.findViewById(R.id.curSongFollowBtn);
                    Button curSongShare = (Button) dialog.findViewById(R.id.dialogShareButton);
                    CircleImageView curSongProfilePhoto = (CircleImageView) dialog.findViewById(R.id.curSongProfilePhoto);
                    final TextView curSongUsername = (TextView) dialog.findViewById(R.id.curSongUsername);
                    TextView songDescription = (TextView) dialog.findViewById(R.id.songDescription);

                    // Set texts
                    curSongTitle.setText(playerService.curSong.title);
                    // Picks singular or plural labels. For example, 3 plays and 1 like read "3
                    // plays | 1 like".
                    String part1, part2;
                    if (playerService.curSong.plays == 1)
                        part1 = JSONParser.intConvert(playerService.curSong.plays) + " play | ";
                    else
                        part1 = JSONParser.intConvert(playerService.curSong.plays) + " plays | ";

                    if (playerService.curSong.likes == 1)
                        part2 = JSONParser.intConvert(playerService.curSong.likes) + " like";
                    else
                        part2 = JSONParser.intConvert(playerService.curSong.likes) + " likes";

                    curSongDetails.setText(part1 + part2);
                    Picasso.with(getApplicationContext()).load(playerService.curSong.artist.smallImageUrl).into(curSongProfilePhoto);
                    curSongUsername.setText(playerService.curSong.artist.username);

                    String curSongArtistInfo1, curSongArtistInfo2;

                    if (playerService.curSong.artist.songs_count == 1)
                        curSongArtistInfo1 = playerService.curSong.artist.songs_count + " song | ";
                    else
                        curSongArtistInfo1 = playerService.curSong.artist.songs_count + " songs | ";

                    if (playerService.curSong.artist.follower == 1)
                        curSongArtistInfo2 = playerService.curSong.artist.follower + " follower";
                    else
                        curSongArtistInfo2 = playerService.curSong.artist.follower + " followers";

                    songDescription.setText(playerService.curSong.description);

                    // Set text of follow button
                    if (playerService.curSong.artist.is_me) {
                        // Let the btn invisible
                        curSongFollowBtn.setVisibility(View.INVISIBLE);
                    } else {
                        if (playerService.curSong.artist.is_followed_by_me) {
                            curSongFollowBtn.setText("FOLLOWING");
                        } else {
                            curSongFollowBtn.setText("FOLLOW");
                        }
                    }

                    // Sends follow or unfollow based on the flag at tap time. The label changes
                    // only when the response arrives.
                    curSongFollowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!playerService.curSong.artist.is_me) {
                                if (playerService.curSong.artist.is_followed_by_me) {
                                    unFollowArtist(playerService.curSong.artist.username);
                                } else {
                                    followArtist(playerService.curSong.artist.username);
                                }
                            }
                        }
                    });

                    // Acts only while MainActivity.mInstance exists. It reads the username from
                    // the dialog text and then uses the same preference-or-result handoff as the
                    // tag chips before closing both the dialog and the activity.
                    curSongProfilePhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Load artist
                            if (MainActivity.mInstance != null) {
                                String username = curSongUsername.getText().toString();

                                if (!Violet.isMainTop()) {
                                    SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putString(LOAD_ARTIST_SHARED_PREF, username);
                                    editor.commit();
                                }
                                else {
                                    Intent returnIntent = getIntent();
                                    returnIntent.putExtra(ON_RESULT_TYPE, LOAD_USER);
                                    returnIntent.putExtra(LOAD_ARTIST, username);

                                    setResult(RESULT_OK, returnIntent);
                                }

                                dialog.dismiss();
                                finish();
                            }
                        }
                    });

                    // Same handoff as the profile photo, so the name and the photo lead to the
                    // same result.
                    curSongUsername.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Load artist
                            if (MainActivity.mInstance != null) {
                                String username = curSongUsername.getText().toString();

                                if (!Violet.isMainTop()) {
                                    SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putString(LOAD_ARTIST_SHARED_PREF, username);
                                    editor.commit();
                                }
                                else {
                                    Intent returnIntent = getIntent();
                                    returnIntent.putExtra(ON_RESULT_TYPE, LOAD_USER);
                                    returnIntent.putExtra(LOAD_ARTIST, username);

                                    setResult(RESULT_OK, returnIntent);
                                }

                                dialog.dismiss();
                                finish();
                            }
                        }
                    });

                    // Shares a plain-text message made of two string resources, the song title and
                    // a song link built from the song code. The message goes through the system
                    // chooser.
                    curSongShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.song_share_message1) + playerService.curSong.title +
                                            getString(R.string.song_share_message2) +
                                            "http://songshare.example/songs/" + playerService.curSong.code);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
                        }
                    });

                    // Handle hashtags inside the song description
                    char[] additionalSymbol = new char[1];
                    additionalSymbol[0] = '_';
                    // Hashtags in the description are shown in white, and a tap on one follows the
                    // same path as the tag chips, also dismissing the dialog.
                    HashTagHelper hashTagHelper = HashTagHelper.Creator.create(Color.parseColor("#FFFFFFFF"), new HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String name) {
                            if (!name.equals("")) {
                                if (!Violet.isMainTop()) {
                                    SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    editor.putString(TAG_SEARCHING_SHARED_PREF, name);
                                    editor.commit();
                                }
                                else {
                                    Intent tagSearchIntent = getIntent();
                                    tagSearchIntent.putExtra(ON_RESULT_TYPE, SEARCH_TAG);
                                    tagSearchIntent.putExtra(TAG_SEARCHING, name);

                                    setResult(RESULT_OK, tagSearchIntent);
                                }

                                dialog.dismiss();
                                finish();
                            }
                        }
                    }, additionalSymbol);
                    hashTagHelper.handle(songDescription);

                    // Copies the dialog's window attributes and widens them to MATCH_PARENT. They
                    // are applied after show() so the dialog spans the full screen width.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });
        // List button
        playerListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if (playerBottomPager.getCurrentItem() != 2) {
                        playerBottomPager.setCurrentItem(2, false);
                        playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
                    }
                    else {
                        playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
                else if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    if (playerBottomPager.getCurrentItem() != 2) {

                        playerBottomPager.setCurrentItem(2, false);
                    }

                    playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
                }
            }
        });

        // Like Count button
        playerLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if (playerBottomPager.getCurrentItem() != 0) {
                        if (mBound && !LikedUserFragment.instance.loaded)
                            LikedUserFragment.instance.loadContents();

                        playerBottomPager.setCurrentItem(0, false);
                    }
                    else {
                        if (mBound && !LikedUserFragment.instance.loaded)
                            LikedUserFragment.instance.loadContents();
                    }
                }

                else if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {

                    if (mBound && !LikedUserFragment.instance.loaded)
                        LikedUserFragment.instance.loadContents();

                    playerBottomPager.setCurrentItem(0, false);
                    playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        // Loads comments if they are stale and then either switches to the comments page or, when
        // that page is already shown, collapses the panel. When collapsed, it opens the panel on
        // comments.
        playerCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if (playerBottomPager.getCurrentItem() != 1) {
                        if (mBound && !CommentFragment.instance.loaded)
                            CommentFragment.instance.loadContents();

                        playerBottomPager.setCurrentItem(1, false);
                    }

                    else {
                        if (mBound && !CommentFragment.instance.loaded)
                            CommentFragment.instance.loadContents();

                        playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }

                else if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {

                    if (mBound && !CommentFragment.instance.loaded)
                        CommentFragment.instance.loadContents();

                    playerBottomPager.setCurrentItem(1, false);
                    playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        // Comment Count button
        playerCommentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    if (playerBottomPager.getCurrentItem() != 1) {
                        if (mBound && !CommentFragment.instance.loaded)
                            CommentFragment.instance.loadContents();

                        playerBottomPager.setCurrentItem(1, false);
                    }

                    else {
                        if (mBound && !CommentFragment.instance.loaded)
                            CommentFragment.instance.loadContents();

                        playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }

                else if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {

                    if (mBound && !CommentFragment.instance.loaded)
                        CommentFragment.instance.loadContents();

                    playerBottomPager.setCurrentItem(1, false);
                    playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        playerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. The poller's setProgress calls arrive with
                // fromUser false, so they never cause a seek.
                if (playerService.mediaPlayer != null && playerService.prepared && fromUser) {
                    playerService.mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playerFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
    }

    /**
     * Uses a local dialog that hides the field of the same name. Ticking the checkbox stores
     * WARNING_SHOW as false before the dialog closes, and the dialog closes either way.
     */
    public void showWarning() {
        // Instantiate a new dialog spanning the screen width
        Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_android6_warning);

        final CheckBox warningCheckBox = (CheckBox) dialog.findViewById(R.id.warningCheckBox);
        TextView warningButton = (TextView) dialog.findViewById(R.id.warningButton);
        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (warningCheckBox.isChecked()) {
                    SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putBoolean(WARNING_SHOW, false);
                    editor.commit();
                }

                dialog.dismiss();
            }
        });

        // Widens the dialog to the full screen width after it is shown, as the info dialog does.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }


    ///  --------------------------------------------------------------------------------------  ///

    public void logPlayList() {
        // Logs each song title with a 1-based index and no separator, for example "3" followed
        // directly by the title.
        for (int i = 0; i < playerService.songs.size(); i++) {
            Log.d("Singbro List", (i + 1) + playerService.songs.get(i).title);
        }
    }

    /**
     * The screen is kept on only while playing, so a paused player lets the device sleep.
     */
    public void updatePlayBtn() {
        if (playerService.playing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playerPlayBtn.setBackgroundResource(R.drawable.pause);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playerPlayBtn.setBackgroundResource(R.drawable.play);
        }
    }

    public void updateShuffleBtn() {
        if (playerService.shuffle)
            playerShuffleBtn.setBackgroundResource(R.drawable.shuffle_on);
        else
            playerShuffleBtn.setBackgroundResource(R.drawable.shuffle_off);
    }

    public void updateRepeatBtn() {
        // Maps the three repeat states to icons. Any other value leaves the current icon
        // unchanged.
        if (playerService.repeat == PlayerService.REPEAT_OFF)
            playerRepeatBtn.setBackgroundResource(R.drawable.repeat_off);
        else if (playerService.repeat == PlayerService.REPEAT_ALL)
            playerRepeatBtn.setBackgroundResource(R.drawable.repeat_on);
        else if (playerService.repeat == PlayerService.REPEAT_ONE)
            playerRepeatBtn.setBackgroundResource(R.drawable.repeat_one);
    }

    ///  --------------------------------------------------------------------------------------  ///

    public void likeSong() {
        // Builds the endpoint from the current song code and POSTs it. On error nothing changes,
        // so the button keeps its previous state.
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";
        RequestQueue requestQueue = Violet.getRequestQueue(getApplicationContext());
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.POST, URL_front + playerService.curSong.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(getApplicationContext(), "Added to favorites!", Toast.LENGTH_SHORT).show();
                        playerLikeBtn.setBackgroundResource(R.drawable.like);

                        // Updates local state instead of reloading: liked becomes "true", the
                        // count goes up by one and the list adapter redraws. The liked-users page
                        // reloads only while it is the visible expanded page.
                        playerService.curSong.liked = "true";
                        playerService.curSong.likes += 1;
                        playerService.playerSongListAdapter.notifyDataSetChanged();
                        playerLikeCount.setText(JSONParser.intConvert(playerService.curSong.likes));

                        if (playerBottomPager.getCurrentItem() == 0 &&
                                playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED))
                            LikedUserFragment.instance.loadContents();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        requestQueue.add(stringRequest);
    }

    public void cancelLike() {
        // Sends a DELETE to the same endpoint that likeSong uses.
        String URL_front = "https://songshare.example/api/songs/";
        String URL_back = "/like.json";
        RequestQueue requestQueue = Violet.getRequestQueue(getApplicationContext());
        CustomStringRequest stringRequest = new CustomStringRequest(
                Request.Method.DELETE, URL_front + playerService.curSong.code + URL_back,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Singbro Like result", response);
                        Toast.makeText(getApplicationContext(), "Removed from favorites!", Toast.LENGTH_SHORT).show();
                        playerLikeBtn.setBackgroundResource(R.drawable.home_top_like);

                        // Resets liked to the "null" marker. The count is decremented only when
                        // positive, so a count of 0 stays 0.
                        playerService.curSong.liked = "null";
                        if (playerService.curSong.likes > 0) playerService.curSong.likes--;
                        playerService.playerSongListAdapter.notifyDataSetChanged();
                        playerLikeCount.setText(JSONParser.intConvert(playerService.curSong.likes));

                        if (playerBottomPager.getCurrentItem() == 0 &&
                                playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED))
                            LikedUserFragment.instance.loadContents();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        requestQueue.add(stringRequest);
    }

    public void followArtist(final String username) {
        // The username is placed directly into the path.
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getApplicationContext());
        CustomStringRequest request = new CustomStringRequest(
                Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Marks the artist as followed on every song in the service list with the
                        // same username, so other songs by that artist show the new state. The
                        // dialog button is relabeled only if the dialog is still showing.
                        playerService.curSong.artist.is_followed_by_me = true;

                        for (int i = 0; i < playerService.songs.size(); i++) {
                            if (playerService.songs.get(i).artist.username.equals(username)) {
                                playerService.songs.get(i).artist.is_followed_by_me = true;
                            }
                        }

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.follow_success),
                                Toast.LENGTH_SHORT).show();

                        if (dialog.isShowing()) curSongFollowBtn.setText("FOLLOWING");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.sorry_something_went_wrong),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );

        requestQueue.add(request);
    }

    public void unFollowArtist(final String username) {
        // Sends a DELETE to the follow endpoint, the reverse of followArtist.
        String URL = "https://songshare.example/api/users/" + username + "/follow";
        RequestQueue requestQueue = Violet.getRequestQueue(getApplicationContext());
        CustomStringRequest request = new CustomStringRequest(
                Request.Method.DELETE, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Clears the followed flag on every song in the service list with the same
                        // username, mirroring followArtist.
                        playerService.curSong.artist.is_followed_by_me = false;

                        for(int i = 0; i < playerService.songs.size(); i++) {
                            if (playerService.songs.get(i).artist.username.equals(username)) {
                                playerService.songs.get(i).artist.is_followed_by_me = false;
                            }
                        }

                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.unfollow_success),
                                Toast.LENGTH_SHORT).show();

                        if (dialog.isShowing()) curSongFollowBtn.setText("FOLLOW");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.sorry_something_went_wrong),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );

        requestQueue.add(request);
    }

    public void toggleFullScreen() {
        // Only video songs can go full screen. The video size is read once and used by both
        // directions.
        if (playerService.curSong.isVideo) {
            int vidWidth = playerService.mediaPlayer.getVideoWidth();
            int vidHeight = playerService.mediaPlayer.getVideoHeight();

            // Leaving full screen restores the controls, the panel, the background, portrait
            // orientation, the square container, the window flags and the saved system UI.
            if (isFullScreen) {
                isFullScreen = false;
                playerTabLayout.setVisibility(View.VISIBLE);
                playerControlLayout.setVisibility(View.VISIBLE);
                playerSlidingLayout.setOverlayed(false);
                playerSlidingLayout.setEnabled(true);
                playerBelowLayout.setBackgroundColor(Color.parseColor("#FF232323"));
                playerBelowLayout1.setVisibility(View.VISIBLE);
                playerBelowLayout2.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                playerContainerParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);
                playerContainer.setLayoutParams(playerContainerParams);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                playerLayout.setSystemUiVisibility(defaultSystemUI);

                // Refits the video in the square container with the same math as setDisplay.
                if (vidWidth >= vidHeight) {
                    int height = (int) (screenWidth * ((float) vidHeight / (float) vidWidth));
                    playerParams = new RelativeLayout.LayoutParams(screenWidth, height);
                }
                else {
                    int width = (int) (screenWidth * ((float) vidWidth / (float) vidHeight));
                    playerParams = new RelativeLayout.LayoutParams(width, screenWidth);
                }

                playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                playerSurface.setLayoutParams(playerParams);
            }
            else {
                // Entering full screen hides the controls and the panel content, overlays and
                // disables the panel, and makes the lower area transparent.
                isFullScreen = true;
                playerTabLayout.setVisibility(View.GONE);
                playerControlLayout.setVisibility(View.GONE);
                playerSlidingLayout.setOverlayed(true);
                playerSlidingLayout.setEnabled(false);
                playerBelowLayout.setBackgroundColor(Color.parseColor("#00000000"));
                playerBelowLayout1.setVisibility(View.GONE);
                playerBelowLayout2.setVisibility(View.GONE);

                // Wide or square videos force landscape. Taller videos stay in portrait.
                if (vidWidth >= vidHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    playerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    playerContainer.setLayoutParams(playerContainerParams);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    playerLayout.setSystemUiVisibility(fullScreenSystemUI);

                    // The MATCH_PARENT params set here are replaced by the fitted size computed
                    // below.
                    playerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    playerSurface.setLayoutParams(playerParams);

                    // The screen sizes were measured in portrait, so in landscape the screen is
                    // screenHeight wide and screenWidth tall. On a 1080x1920 screen, a 1280x720
                    // video has ratio 1.777, which does not exceed the screen ratio, so it gets
                    // 1920x1080. A 2560x1080 video has ratio 2.370, so it gets width 1920 and
                    // height 1920 / 2.370 = 810.
                    float vidRatio = (float) vidWidth / (float) vidHeight;
                    float screenRatio = (float) screenHeight / (float) screenWidth;

                    if (screenRatio >= vidRatio)
                        playerParams = new RelativeLayout.LayoutParams((int) (screenWidth * vidRatio), screenWidth);

                    else
                        playerParams = new RelativeLayout.LayoutParams(screenHeight, (int) (screenHeight / vidRatio));

                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    playerSurface.setLayoutParams(playerParams);
                }
                else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    playerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    playerContainer.setLayoutParams(playerContainerParams);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    playerLayout.setSystemUiVisibility(fullScreenSystemUI);

                    playerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    playerSurface.setLayoutParams(playerParams);

                    // Uses the portrait version of the same fit. On a 1080x1920 screen, a 720x1280
                    // video has ratio 1.777 and fills 1080x1920. A 1080x2400 video has ratio
                    // 2.222, so it gets height 1920 and width 1920 / 2.222 = 864.
                    float vidRatio = (float) vidHeight / (float) vidWidth;
                    float screenRatio = (float) screenHeight / (float) screenWidth;

                    if (screenRatio >= vidRatio)
                        playerParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth * vidRatio));

                    else
                        playerParams = new RelativeLayout.LayoutParams((int) (screenHeight / vidRatio), screenHeight);

                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    playerSurface.setLayoutParams(playerParams);
                }
            }
        }
    }

    ///  --------------------------------------------------------------------------------------  ///

    @Override
    protected void onResume() {
        // Reports the resume to Violet before the framework's onResume runs. The matching
        // playerPaused call is in onDestroy, not onPause.
        Violet.playerResumed();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Calls modeConvert only when bound and the saved option equals OPTION_SWITCH_MUSIC. With
        // no saved option the default is OPTION_ALWAYS_VIDEO, so nothing happens.
        if ((sharedPreferences.getInt(MainFragment4.MUSIC_OPTION_TAG, MainFragment4.OPTION_ALWAYS_VIDEO) == MainFragment4.OPTION_SWITCH_MUSIC) && mBound)
            playerService.modeConvert();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Violet.playerPaused();
        // Drops any pending poller tick and unbinds. A service started with startService keeps
        // running after the unbind.
        handler.removeCallbacks(UpdateSongTime);

        if (playerConnection != null)
            unbindService(playerConnection);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps out one layer at a time: first full screen, then the expanded panel, and only
        // then the default handling.
        if (isFullScreen)
            toggleFullScreen();
        else if (playerSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED))
            playerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else
            super.onBackPressed();
    }

    /**
     * Converts using the system display density and truncates the result. For example, 16 dp at
     * density 2.0 gives 32 px, and 15 dp at density 1.5 gives 22 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the holder now only if the service is bound. Otherwise onServiceConnected
        // attaches it because this flag is set.
        surfaceCreated = true;

        if (mBound)
            playerService.setDisplay(mediaHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
        // Detaches the display from the player once the surface is gone.
        playerService.setDisplay(null);

        // On devices below API 21, video playback is switched to audio at the current position
        // when the surface goes away.
        if (playerService.isCurSongVideo && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int curPosition = playerService.mediaPlayer.getCurrentPosition();
            playerService.switchToAudio(curPosition);
        }
    }
}
