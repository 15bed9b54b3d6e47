/*
 * First step of the video upload flow: it plays the chosen video in a square area above a two-page
 * pager for picking a cover and a trim range, then passes the choices to UploadActivity. Setup
 * waits for the SurfaceView: surfaceCreated calls setDisplay, which reads the path and type from
 * shared preferences, prepares the player, fits the view to the video's aspect ratio, takes the
 * duration as the initial trim end and builds the pager. onPrepared marks the player ready and
 * fills five preview images with evenly spaced frames. Page changes seek the player to the cover
 * or to the trim start, and the Next menu item checks the choices before starting UploadActivity.
 */
package com.callerix.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class UploadEditVideoActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

    //An int value, key for the selected cover position
    public static final String COVER_TAG = "singbro upload cover tag";

    //A boolean value, key for need trim
    public static final String TRIM_BOOLEAN_TAG = "singbro upload trim boolean tag";

    //An int value, key for trim start duration in milliseconds
    public static final String TRIM_START_TAG = "singbro upload trim start tag";

    //An int value, key for trim end duration in milliseconds
    public static final String TRIM_END_TAG = "singbro upload trim end tag";

    /**
     * Number of preview frames; it must match the five ImageViews placed in surfaces.
     */
    public static final int COVER_COUNT = 5;

    /**
     * Set in onCreate so UploadActivity can finish this screen once an upload has started.
     */
    public static UploadEditVideoActivity instance;

    NonSwipeViewPager editViewPager;
    TabLayout editPagerTab;
    CustomPagerAdapter editAdapter;

    LinearLayout uploadEditSurfaceLayout;
    SurfaceView uploadEditSurface;
    MediaPlayer mediaPlayer;
    SurfaceHolder uploadEditHolder;

    ImageView surfaces[]= new ImageView[COVER_COUNT];

    String path = "";
    String type = "";
    /**
     * Video length in milliseconds from the player; it stays 0 until setDisplay has run.
     */
    int duration = 0;

    /**
     * Cover time in milliseconds; -1 means none was chosen, and Next refuses to continue.
     */
    int thumbnailPosition = -1;
    int trimStartDuration = 0;
    /**
     * Trim end in milliseconds; setDisplay sets it to the full duration.
     */
    int trimEndDuration = 0;

    int screenWidth;
    int screenHeight;

    /**
     * Page-change seeks run only while this is true.
     */
    public boolean prepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_edit_video);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;

        getSupportActionBar().setTitle(getString(R.string.cover));

        // These Intent values are replaced in setDisplay by the ones stored in shared preferences.
        path = getIntent().getStringExtra("singbro file path");
        type = getIntent().getStringExtra("singbro upload type");

        editViewPager = (NonSwipeViewPager) findViewById(R.id.editViewPager);
        editPagerTab = (TabLayout) findViewById(R.id.editPagerTab);

        uploadEditSurfaceLayout = (LinearLayout) findViewById(R.id.uploadEditSurfaceLayout);
        uploadEditSurface = (SurfaceView) findViewById(R.id.uploadEditSurface);
        uploadEditHolder = uploadEditSurface.getHolder();
        // Registering the callback lets surfaceCreated start the player setup once the surface
        // exists.
        uploadEditHolder.addCallback(this);

        editPagerTab.setSelectedTabIndicatorColor(Color.parseColor("#E91E63"));

        mediaPlayer = new MediaPlayer();

        surfaces[0] = (ImageView) findViewById(R.id.surface1);
        surfaces[1] = (ImageView) findViewById(R.id.surface2);
        surfaces[2] = (ImageView) findViewById(R.id.surface3);
        surfaces[3] = (ImageView) findViewById(R.id.surface4);
        surfaces[4] = (ImageView) findViewById(R.id.surface5);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        uploadEditSurfaceLayout.setLayoutParams(params);

        uploadEditSurfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video plays or pauses only on the trim page, index 1.
                if(editViewPager.getCurrentItem()==1) togglePlayPause();
            }
        });

        editViewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // On the cover page the player seeks to the chosen cover, or to 0 when
                        // there is none, then a start followed by a pause shows that frame without
                        // playing.
                        if(position == 0) {
                            if(prepared) {
                                if(thumbnailPosition == -1){
                                    mediaPlayer.seekTo(0);
                                }
                                else{
                                    mediaPlayer.seekTo(thumbnailPosition);
                                }
                                mediaPlayer.start();
                                mediaPlayer.pause();
                            }
                            getSupportActionBar().setTitle(getString(R.string.cover));
                        }
                        else if(position == 1){
                            if(prepared){
                                // On the trim page the player seeks to the trim start, in
                                // milliseconds.
                                mediaPlayer.seekTo(trimStartDuration);
                            }
                            getSupportActionBar().setTitle(getString(R.string.trim));
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    /**
     * Called from setDisplay once duration is known, since both fragments are created with it.
     * Page 0 is the cover fragment and page 1 the trim fragment; the page listener and the tap
     * handler rely on these indices.
     */
    public void setPager(){
        List<Fragment> fragmentList = new Vector<Fragment>();
        List<String> tabTitles = new Vector<String>();

        fragmentList.add(ThumbnailFragment.newInstance(path, type, duration));
        fragmentList.add(TrimFragment.newInstance(path, type, duration));

        tabTitles.add("Cover");
        tabTitles.add("Trim");

        editAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragmentList, true);
        editAdapter.tabTitles = tabTitles;
        editPagerTab.setTabTextColors(Color.LTGRAY, Color.WHITE);
        editViewPager.setAdapter(editAdapter);
        editPagerTab.setupWithViewPager(editViewPager);

        editPagerTab.getTabAt(0).setIcon(R.drawable.cover);
        editPagerTab.getTabAt(1).setIcon(R.drawable.trim);

        // A tab tap switches pages at once, without the smooth scroll.
        editPagerTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabId = tab.getPosition();
                editViewPager.setCurrentItem(tabId, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        editViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Does nothing after onDestroy has set the player to null.
     */
    public void togglePlayPause(){
        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            else{
                mediaPlayer.start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload_edit_media, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Assumes trimming until the check below finds that the full length is kept.
        boolean needTrim = true;

        int id = item.getItemId();

        if (id == R.id.uploadEditNext) {
            if(thumbnailPosition == -1){
                Toast.makeText(getApplicationContext(), getString(R.string.select_cover_image), Toast.LENGTH_SHORT).show();
                return false;
            }
            else {
                // The comparison uses m:ss strings, so it works to the second: an end of 59400 ms
                // against a duration of 59900 ms gives "0:59" for both and counts as untrimmed.
                if(msToTime(trimStartDuration).equals("0:00") && msToTime(trimEndDuration).equals(msToTime(duration))){
                    needTrim = false;
                }
                // Ranges longer than 600000 ms (10 minutes) are rejected: 0 to 600000 passes, 0 to
                // 600001 shows the warning and stays here.
                if(trimEndDuration - trimStartDuration > 600000){
                    Toast.makeText(getApplicationContext(), getString(R.string.duration_warning), Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent goUpload = new Intent(getApplicationContext(), UploadActivity.class);
                goUpload.putExtra("singbro file path", path);
                goUpload.putExtra("singbro upload type", type);
                goUpload.putExtra(COVER_TAG, thumbnailPosition);
                goUpload.putExtra(TRIM_BOOLEAN_TAG, needTrim);
                goUpload.putExtra(TRIM_START_TAG, trimStartDuration);
                goUpload.putExtra(TRIM_END_TAG, trimEndDuration);
                startActivity(goUpload);
            }
        }
        else if(item.getItemId()==android.R.id.home){
            onBackPressed();
            return true;
        }

        return true;
    }

    public void setDisplay(){
        try {
            mediaPlayer.setDisplay(uploadEditHolder);

            // Both values come from the app's private shared preferences and fall back to an empty
            // string when the keys are missing.
            path = getSharedPreferences("Singbro preference", MODE_PRIVATE).getString("singbro upload path saver", "");
            type = getSharedPreferences("Singbro preference", MODE_PRIVATE).getString("singbro upload type save", "");
            // reset returns the player to its idle state so setDataSource and a blocking prepare
            // can follow.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();

            LinearLayout.LayoutParams lp;

            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();

            // Fits the video inside a square as wide as the screen: a 1920x1080 video on a
            // 1080-wide screen gets 1080x607, and a 1080x1920 video gets 607x1080.
            if(videoWidth >= videoHeight){
                lp = new LinearLayout.LayoutParams(screenWidth, (int)(screenWidth * (float)videoHeight/ (float)videoWidth));
            }
            else{
                lp = new LinearLayout.LayoutParams((int)(screenWidth * (float)videoWidth/ (float)videoHeight), screenWidth);
            }

            uploadEditSurface.setLayoutParams(lp);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            duration = mediaPlayer.getDuration();
            // With the end at the full duration, leaving the trim untouched keeps the whole video.
            trimEndDuration = duration;
            setPager();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only the first surface sets the player and pager up; a surface made again after the
        // app returns from the background just gets the picture back, keeping the chosen cover
        // and trim.
        if (editAdapter == null) setDisplay();
        else mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Pausing and detaching keep the player from drawing to a surface that no longer exists;
        // surfaceCreated attaches the new one.
        if(mediaPlayer!=null) {
            mediaPlayer.pause();
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is freed with the screen; null keeps surfaceDestroyed from touching it.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After playback ends the player goes back to the trim start, so the next play begins
        // there.
        mediaPlayer.seekTo(trimStartDuration);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        for(int i = 0; i < COVER_COUNT; i ++) {
            // Positions are in microseconds at i fifths of the duration; long math keeps
            // duration*1000 from overflowing an int past about 35.8 minutes. A 10000 ms video
            // gives 0, 2, 4, 6 and 8 s.
            long position = (duration * 1000L)/(COVER_COUNT) * i;
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            video.setDataSource(path);
            surfaces[i].setImageBitmap(video.getFrameAtTime((position) , MediaMetadataRetriever.OPTION_CLOSEST));
            try {
                video.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats milliseconds as m:ss with minutes unbounded: 65000 gives "1:05" and 600000 gives
     * "10:00".
     */
    public String msToTime(int entered_duration){
        int minute = entered_duration/1000/60;
        int second = entered_duration/1000%60;
        if(second < 10){
            return minute+":0"+ second;
        }else{
            return minute+":"+second;
        }
    }
}
