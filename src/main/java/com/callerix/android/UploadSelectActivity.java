/*
 * Lets the user browse videos on the device, preview one, and pass the chosen path and type on to
 * the upload edit screen. onCreate sizes a square preview area and the sliding panel. Once storage
 * permission is held, either at startup or through onRequestPermissionsResult, loadContents fills
 * videoPaths from MediaStore and setPager hands that list to a single pager fragment.
 * prepareMediaPlayer records the chosen path and type and builds a preview player.
 * onOptionsItemSelected later requires both values to be non-empty before it saves them and opens
 * the next screen.
 */
package com.callerix.android;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UploadSelectActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Assigned only when Next is chosen in onOptionsItemSelected, and null until then.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Keys under which the chosen path and type are stored in the private preferences file.
     */
    public static final String PATH_SAVE = "singbro upload path saver";
    public static final String TYPE_SAVE = "singbro upload type save";

    public static final int PERMISSION_REQUEST = 1;
    /**
     * Extra keys attached to the intent that starts UploadEditVideoActivity.
     */
    public static final String UPLOAD_PATH = "singbro file path";
    public static final String UPLOAD_TYPE = "singbro upload type";
    /**
     * Set in onCreate, so it holds the most recently created instance of this activity.
     */
    public static UploadSelectActivity instance;

    SlidingUpPanelLayout pickingSlidingLayout;
    LinearLayout pickingSurfaceLayout;
    SurfaceView pickingMediaSurface;
    ImageView songImage;
    ViewPager pickingPager;
    MediaPlayer mediaPlayer;
    SurfaceHolder surfaceHolder;

    /**
     * Empty strings mean nothing is selected yet, and onOptionsItemSelected refuses to continue
     * while either one is empty.
     */
    String type = "";
    String path = "";
    /**
     * File paths from the MediaStore DATA column, rebuilt by loadContents and handed to the pager
     * fragment.
     */
    ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * Display size in pixels; the width is the side of the square preview and the reference for
     * scaling video into it.
     */
    int screenWidth;
    int screenHeight;
    CustomPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_select);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;

        pickingSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.pickingSlidingLayout);
        pickingSurfaceLayout = (LinearLayout) findViewById(R.id.pickingSurfaceLayout);
        pickingMediaSurface = (SurfaceView) findViewById(R.id.pickingMediaSurface);
        pickingPager = (ViewPager) findViewById(R.id.pickingPager);
        songImage = (ImageView) findViewById(R.id.songImage);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // 미디어 창을 클릭하면 재생/일시정지를 전환함
        pickingSurfaceLayout.setClickable(true);
        pickingSurfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });


        // 슬라이딩 업 패널이 얼마나 삐져나오는지 결정함
        int actionBarHeight = getSupportActionBar().getHeight();
        // When the theme's actionBarSize attribute resolves, it replaces the height read from the
        // action bar itself.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // The panel peeks by the height left below the square preview and the action bar, e.g.
        // 1920 - 1080 - 168 = 672 px on a 1080x1920 display with a 168 px bar.
        pickingSlidingLayout.setPanelHeight(screenHeight - screenWidth - actionBarHeight);


        // 맨 위 미디어 시청창의 크기를 설정
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        // The preview area is a centred square whose side equals the screen width.
        mediaParams.gravity = Gravity.CENTER;
        pickingSurfaceLayout.setLayoutParams(mediaParams);


        // Android 6.0 버전 이후는 장치 접근 권한을 별도로 설정해야만 함
        if (Build.VERSION.SDK_INT >= 23) {
            int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Both read and write must already be granted for content to load immediately.
            if (readStoragePermission == PackageManager.PERMISSION_GRANTED && writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                loadContents();
                setPager();
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If either permission is missing, both are requested unless a rationale should be
                // shown for either one, in which case only a toast appears and nothing loads.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);

                else {
                    Toast.makeText(getApplicationContext(), "Need permission to continue...", Toast.LENGTH_SHORT).show();
                }
            }

        }


        // Android 6.0 아래 버전에서는 별도의 권한 설정이 필요 없음
        else {
            // 비디오를 읽어와 어댑터에게 넘겨줌
            loadContents();
            setPager();
        }
    }


    // Code will run when the permission request result return
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // Only grantResults[0], which matches READ_EXTERNAL_STORAGE as the first requested
                // permission, decides the outcome; an empty result array counts as denial and
                // closes the screen.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    loadContents();
                    setPager();
                }

                else {
                    Toast.makeText(getApplicationContext(), "Failed to gain permission. Please try again", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 재생중이면 멈추고, 멈춤 상태에서는 재생을 함
    public void togglePlayPause() {
        // Does nothing until a player has been prepared.
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();

            else
                mediaPlayer.start();
        }
    }

    // 선택한 미디어 파일을 재생할 수 있도록 준비함
    public void prepareMediaPlayer(final String path, final String type) {
        // Path and type are recorded before preparing, so they stay set even if preparation
        // throws.
        this.path = path;
        this.type = type;

        // The previous player and surface callback are dropped first, so at most one preview
        // player and one registration exist at a time.
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (surfaceHolder != null)
            surfaceHolder.removeCallback(this);

        // If PlayerService is running, it is sent the pause action so its playback does not
        // overlap the preview.
        if (isMyServiceRunning(PlayerService.class)) {
            Intent playerIntent = new Intent(getApplicationContext(), PlayerService.class);
            playerIntent.setAction("com.humming.android.PAUSE");
            startService(playerIntent);
        }


        // 재생할 미디어 파일을 준비함
        try {
            mediaPlayer = new MediaPlayer();

            // Types are compared case-sensitively; any type other than "Video" or "Audio" leaves a
            // player with no data source.
            if (type.equals("Video")) {
                pickingMediaSurface.setVisibility(View.VISIBLE);
                songImage.setVisibility(View.INVISIBLE);
                surfaceHolder = pickingMediaSurface.getHolder();
                surfaceHolder.addCallback(this);
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setDataSource(path);

                // prepare is synchronous, so the video dimensions are available on the next lines.
                mediaPlayer.prepare();
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();

                // Fits the video inside the square while keeping its aspect ratio: on a 1080 px
                // wide screen, 1920x1080 becomes 1080x607 and 720x1280 becomes 607x1080.
                if (videoWidth >= videoHeight)
                    pickingMediaSurface.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) ((float) screenWidth * (float) videoHeight / (float) videoWidth)));

                else
                    pickingMediaSurface.setLayoutParams(new LinearLayout.LayoutParams((int) ((float) screenWidth * (float) videoWidth / (float) videoHeight), screenWidth));
            }

            else if (type.equals("Audio")) {
                pickingMediaSurface.setVisibility(View.INVISIBLE);
                songImage.setVisibility(View.VISIBLE);
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            }

            // onPrepared starts playback, and onCompletion rewinds to the beginning without
            // replaying.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        catch (IOException e) {
            // Only IOException from setDataSource or prepare is caught; it is logged and the new
            // unprepared player is kept.
            e.printStackTrace();
        }
    }

    public void setPager(){
        // Builds one "Video" tab from the current videoPaths, so it must run after loadContents.
        List<Fragment> fragments = new Vector<>();
        List<String> titles = new Vector<>();
        fragments.add(PickingContentsFragment.newInstance(videoPaths, "Video"));
        titles.add("Video");

        pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragments);
        pickingPager.setAdapter(pagerAdapter);
    }

    // playerService가 돌아가고 있는지 확인함
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Load media contents from storage
    public void loadContents(){
        // Clearing first keeps a repeated load from duplicating entries.
        videoPaths.clear();

        String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA};
        // Calling loadInBackground directly runs the query synchronously on the calling thread,
        // with no filter and the provider's default order.
        Cursor cursor = new CursorLoader(UploadSelectActivity.this.getApplicationContext(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null).loadInBackground();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                // Only the file path is kept from each row.
                String temp = cursor.getString(pathColumn);
                videoPaths.add(temp);
            } while (cursor.moveToNext());
        }
        // Closed only after all paths have been copied out.
        if (cursor != null) cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.uploadSelectNext) {
            // Next is blocked with a toast until prepareMediaPlayer has recorded both a path and a
            // type.
            if (path.equals("") || type.equals("")) {
                Toast.makeText(getApplicationContext(), "Select the content first!", Toast.LENGTH_SHORT).show();
                return false;
            }

            // Save media file path locally
            sharedPreferences = getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString(PATH_SAVE, path);
            editor.putString(TYPE_SAVE, type);
            editor.commit();

            Intent goUploadEdit = new Intent(getApplicationContext(), UploadEditVideoActivity.class);
            goUploadEdit.putExtra(UPLOAD_PATH, path);
            goUploadEdit.putExtra(UPLOAD_TYPE, type);
            startActivity(goUploadEdit);
        }

        else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Reports every other item as handled too.
        return true;
    }

    @Override
    protected void onPause(){
        // Turns off the transition animation, and the preview is paused while the screen is not in
        // the foreground; nothing resumes it automatically.
        overridePendingTransition(0, 0);

        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The preview player's decoder is freed with the screen.
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel and only then falls through to the default
        // behaviour; the up button also comes here.
        if (pickingSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            pickingSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else
            super.onBackPressed();
    }
    /**
     * The surface callbacks are empty; the preview is attached to the surface through setDisplay
     * in prepareMediaPlayer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the field rather than the mp argument; both refer to the same player when it
        // belongs to this activity.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds without replaying; tapping the preview area starts playback again through
        // togglePlayPause.
        mediaPlayer.seekTo(0);
    }
}
