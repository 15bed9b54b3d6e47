/*
 * Runs music and video playback as a started, sticky foreground service that also hands itself to
 * bound callers through PlayerBinder. Callers give it a list with setSongs and an index with
 * setPosition or setPositionFromAdapter. prepareMediaPlayer then picks a URL for curSong and
 * prepares it asynchronously, and onPrepared starts playback and refreshes the screens,
 * notification 301 and the home-screen widget. Buttons in the notification and the widget come
 * back as intents to onStartCommand, which maps each action to previous, next, play/pause, pause
 * or close. Shuffle and repeat are stored in shared preferences, and a countdown started on pause
 * closes the service after 15 minutes without playing.
 */
package com.callerix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /**
     * The repeat modes cycle 0, 1, 2 in toggleRepeat and are saved as plain ints under
     * PLAYER_REPEAT_TAG, so changing these values changes what saved preferences mean.
     */
    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    /**
     * Preference keys read by initPlayer and written by savePlayerRepeat and savePlayerShuffle in
     * the "Singbro preference" file.
     */
    public static final String PLAYER_REPEAT_TAG = "Singbro repeat tag";
    public static final String PLAYER_SHUFFLE_TAG = "Singbro shuffle tag";

    /**
     * Tag passed to createWifiLock in initPlayer; it only labels the lock.
     */
    public static final String WIFI_LOCK = "Violet Wifi";

    /**
     * Null until initPlayer runs, and set back to null by finishService and onError after release;
     * most playback paths check it before use.
     */
    public MediaPlayer mediaPlayer = null;

    public String title = "";
    /**
     * songs and original_songs are the same list object after setSongs, so a change through one
     * shows through the other.
     */
    public ArrayList<SongInfo> songs = null;
    public ArrayList<SongInfo> original_songs = null;
    /**
     * -1 until a position is set; updateCurSong reads songs.get(position), so the index must be
     * within the list before that call.
     */
    public int position = -1;
    public SongInfo curSong = null;
    /**
     * Starts true and is flipped only by togglePlayPause and set by onPrepared; the focus listener
     * reads it to decide whether to resume after a short loss.
     */
    public boolean playing = true;
    public boolean shuffle = false;
    public int repeat = REPEAT_OFF;
    /**
     * Stays false from the moment a new source is loaded until onPrepared, and togglePlayPause
     * does nothing while it is false.
     */
    public boolean prepared = false;
    /**
     * Chooses how prepareMediaPlayer picks between the audio and video URL; see the switch there.
     */
    public int playingOption = MainFragment4.OPTION_SWITCH_MUSIC;
    public boolean isCurSongVideo = true;
    /**
     * Once set by modeConvert, OPTION_SWITCH_MUSIC prefers audio for each following song until
     * setSongs resets it.
     */
    public boolean modeConverted = false;
    public boolean isHD = false;
    /**
     * These two flags tell onPrepared that the new source replaces the current song mid-play, so
     * it seeks to convertingPosition instead of starting at zero; convertFromHDBtn is checked
     * first.
     */
    public boolean convertFromAudioVideoBtn = false;
    public boolean convertFromHDBtn = false;
    public int convertingPosition = 0;
    /**
     * Set by onError; setDisplay stops passing surfaces to the player once it is true.
     */
    public boolean error = false;
    /**
     * Set when the focus request in initPlayer is refused; the focus listener then ignores every
     * change.
     */
    public boolean audioFocusError = false;
    public boolean mediaPlayerStateError = false;
    WifiManager.WifiLock wifiLock;

    public PlayerSongListAdapterRecycler playerSongListAdapter;

    public Notification notification;

    /**
     * CountDownTimer values in milliseconds: 900000 ms is 15 minutes until ServiceFinisher closes
     * the service, and 450000 ms is a 7.5 minute tick that onTick ignores.
     */
    public static final int TURN_OFF_TIME = 900000;
    public static final int TURN_OFF_INTERVAL = 450000;

    ServiceFinisher finisher;

    /**
     * mainIntent opens PlayerActivity with its parent stack from the notification; pMainIntent
     * opens SplashActivity from the widget image; the other four send PREV, PLAY, NEXT and CLOSE
     * back to this service.
     */
    PendingIntent mainIntent;
    PendingIntent pMainIntent;
    PendingIntent pPrevIntent;
    PendingIntent pPlayIntent;
    PendingIntent pNextIntent;
    PendingIntent pCloseIntent;

    /**
     * smallNoti is the collapsed notification layout and is rebuilt on every update; remoteViews
     * is the expanded layout, built once in initNoti and reused.
     */
    RemoteViews smallNoti;
    RemoteViews remoteViews;

    NotificationCompat.Builder nBuilder;

    //  Binder
    private final IBinder playerBind = new PlayerBinder();

    /**
     * Reacts to audio focus changes from other apps. A short loss pauses the player but leaves
     * playing true, so a later gain resumes; ducking drops volume to 0.2 and gain restores 1.0. A
     * lasting loss goes through togglePlayPause, which clears playing and starts the 15 minute
     * close countdown.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Does nothing when the focus request failed or the player hit a state error.
            if (!audioFocusError) {
                if (mediaPlayer != null && !mediaPlayerStateError) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (playing) {
                                mediaPlayer.pause();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            mediaPlayer.setVolume(0.2f, 0.2f);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            mediaPlayer.setVolume(1f, 1f);
                            if (playing) {
                                mediaPlayer.start();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (playing) {
                                togglePlayPause();
                            }
                            break;
                    }
                    // The player screen is told to redraw its button only when it is the top
                    // screen, since playerInstance is reached statically.
                    if (Violet.isPlayerTop()) {
                        PlayerActivity.playerInstance.updatePlayBtn();
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches a START_STICKY service when the system restarts it after a kill;
        // there is no song to resume, so the service stops.
        if (intent == null) {
            stopSelf();
        } else {
            String action = intent.getAction();

            // START must arrive before any playback call: it creates the MediaPlayer, locks, focus
            // and PendingIntents that the other methods use.
            if (action.equals("com.humming.android.START")) {
                //  Start the player
                initPlayer();
                initNoti();
            } else if (action.equals("com.humming.android.PREV")) {
                // A PREV, NEXT or PLAY with no current song comes from a widget still wired after
                // the session ended (see clearWidget), so the service closes again instead of
                // playing.
                if (curSong == null) {
                    finishService();
                } else {
                    goPrevSong();
                }
            } else if (action.equals("com.humming.android.NEXT")) {
                if (curSong == null) {
                    finishService();
                } else {
                    goNextSong();
                }
            } else if (action.equals("com.humming.android.PLAY")) {
                if (curSong == null) {
                    finishService();
                } else {
                    togglePlayPause();
                }
            } else if (action.equals("com.humming.android.PAUSE")) {
                // PAUSE only pauses and never resumes; a paused player ignores it.
                if (playing) {
                    togglePlayPause();
                }
            } else if (action.equals("com.humming.android.CLOSE")) {
                finishService();
            }
        }
        //  Service continue to run until killed
        return START_STICKY;
    }

    /**
     * Closes through a CLOSE intent instead of calling finishService directly, so the close runs
     * on the service's normal start path; ServiceFinisher uses it when the countdown ends.
     */
    public void finishFromIntent() {
        Intent finishIntent = new Intent(getApplicationContext(), PlayerService.class);
        finishIntent.setAction("com.humming.android.CLOSE");
        startService(finishIntent);
    }

    /**
     * Pauses first so the playing flag and tracking go through togglePlayPause, then cancels the
     * countdown that pause started, so it cannot close a later session. It then releases the
     * player, Wi-Fi lock and audio focus, closes the player screens, removes notification 301 and
     * blanks the widget before stopping. togglePlayPause only pauses when prepared is true.
     */
    public void finishService() {
        // The pause step only happens while the player is still alive; once onError has cleared
        // mediaPlayer it is skipped.
        if (mediaPlayer != null) {
            if (playing) {
                togglePlayPause();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (finisher != null) {
            finisher.cancel();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(focusChangeListener);
        // Undoes the media button registration made in initPlayer, so headset buttons stop
        // reaching EarphonePlugReceiver.
        am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), EarphonePlugReceiver.class.getName()));

        if (Violet.isPlayerTop()) {
            PlayerActivity.playerInstance.finish();
        }

        if (Violet.isMainTop()) {
            MainActivity.mInstance.removeMainTabPlayer();
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 301 is the id used by startForeground and every notify call in this class.
        mNotificationManager.cancel(301);

        clearWidget();

        stopForeground(true);
        // Both calls are needed: stopForeground removes the foreground status and its
        // notification, and stopService ends the started service.
        stopService(new Intent(getApplicationContext(), PlayerService.class));
    }

    /**
     * Buttons stay wired after playback ends, so the widget keeps sending service intents.
     * onStartCommand then closes the service while curSong is null. It reuses the PendingIntents
     * built in initNoti, which a service started by such a tap has not run yet.
     */
    public void clearWidget() {
        // pMainIntent doubles as the marker that initNoti has run, since all the PendingIntents
        // are built there together.
        if (pMainIntent == null) initNoti();
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(this.getPackageName(), PlayerWidget.class.getName()));

        RemoteViews widget = new RemoteViews(this.getPackageName(), R.layout.widget_player);

        widget.setOnClickPendingIntent(R.id.widgetImage, pMainIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrev, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrevLayout, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlay, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlayLayout, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetNext, pNextIntent);
        widget.setOnClickPendingIntent(R.id.widgetNextLayout, pNextIntent);

        widget.setTextViewText(R.id.widgetTitle, "");
        widget.setTextViewText(R.id.widgetArtist, "");
        widget.setImageViewResource(R.id.widgetPlay, R.drawable.play);
        widget.setImageViewResource(R.id.widgetImage, R.drawable.cd);

        mgr.updateAppWidget(ids, widget);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return playerBind;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets up one playback session. Any earlier player is released first so two players never hold
     * the stream. The partial wake lock and the Wi-Fi lock keep the CPU and the network up while
     * streaming with the screen off. The countdown is created here but only started when playback
     * is paused.
     */
    public void initPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);
        // Each call creates and acquires a new lock; finishService releases only the one held in
        // wifiLock.
        wifiLock.acquire();


        //  Start to acquire audio focus
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Media buttons are registered whether or not focus is granted; a refusal only sets
        // audioFocusError.
        int result = am.requestAudioFocus(focusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        ComponentName mRemoteControlResponder = new ComponentName(getPackageName(),
                EarphonePlugReceiver.class.getName());

        am.registerMediaButtonEventReceiver(mRemoteControlResponder);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //  Failed to gain audio focus
            Log.e("Singbro", "AudioFocus gaining failed");
            audioFocusError = true;
        }

        // Mode 0 is MODE_PRIVATE; repeat defaults to REPEAT_OFF and shuffle to false when nothing
        // was saved.
        SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", 0);
        repeat = sharedPreferences.getInt(PLAYER_REPEAT_TAG, REPEAT_OFF);
        shuffle = sharedPreferences.getBoolean(PLAYER_SHUFFLE_TAG, false);

        finisher = new ServiceFinisher(TURN_OFF_TIME, TURN_OFF_INTERVAL);
    }

    /**
     * Builds the PendingIntents and both notification layouts, then puts the service in the
     * foreground with notification 301. The service PendingIntents all use request code 0 but have
     * different actions, which is enough for the system to keep them apart; FLAG_UPDATE_CURRENT
     * replaces the extras of a matching one instead of creating another.
     */
    public void initNoti() {
        Intent notiIntent = new Intent(this, PlayerActivity.class);

        // Tells PlayerActivity that it is reopening the running song and not starting a new one.
        notiIntent.putExtra("new song", false);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        // The parent stack makes Back from a PlayerActivity opened by the notification lead to its
        // declared parent instead of leaving the app.
        stackBuilder.addParentStack(PlayerActivity.class);

        stackBuilder.addNextIntent(notiIntent);

        mainIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mainIntentTemp = new Intent(getApplicationContext(), SplashActivity.class);

        pMainIntent = PendingIntent.getActivity
                (getApplicationContext(), 0, mainIntentTemp, 0);

        Intent prevIntent = new Intent(this, PlayerService.class);
        prevIntent.setAction("com.humming.android.PREV");
        pPrevIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("com.humming.android.PLAY");
        pPlayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("com.humming.android.NEXT");
        pNextIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(this, PlayerService.class);
        closeIntent.setAction("com.humming.android.CLOSE");
        pCloseIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Click targets are set on both the icon and its surrounding layout so that a tap on
        // either reaches the service.
        smallNoti = new RemoteViews(getPackageName(), R.layout.notification_basic);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrev, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlay, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNext, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiClose, pCloseIntent);

        nBuilder = new NotificationCompat.Builder(this);


        notification = nBuilder.setContent(smallNoti)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo_noti)
                .setContentIntent(mainIntent).build();

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_controller);
        remoteViews.setOnClickPendingIntent(R.id.notiPrevBtn, pPrevIntent);
        remoteViews.setOnClickPendingIntent(R.id.notiPlayBtn, pPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.notiNextBtn, pNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.notiCloseBtn, pCloseIntent);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrevLayout, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlayLayout, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNextLayout, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiCloseLayout, pCloseIntent);

        // The expanded view is attached to the built Notification directly, since the builder here
        // only takes the collapsed content.
        notification.bigContentView = remoteViews;
        startForeground(301, notification);
    }

    /**
     * Shows a newly selected song: it rebuilds the collapsed notification and the widget with
     * curSong's title and artist and starts an image load for each. curSong must be set, since its
     * fields are read without a check. The play button is not changed here; updateNotiPlay and
     * updateWidgetPlay set it once onPrepared runs.
     */
    public void updateNoti() {
        // A new RemoteViews is made each time instead of editing the old one, so actions from
        // earlier updates do not pile up in it.
        smallNoti = new RemoteViews(getPackageName(), R.layout.notification_basic);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrev, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlay, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNext, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiClose, pCloseIntent);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrevLayout, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlayLayout, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNextLayout, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiCloseLayout, pCloseIntent);

        nBuilder = new NotificationCompat.Builder(this);

        notification = nBuilder.setContent(smallNoti)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo_noti)
                .setContentIntent(mainIntent).build();
        notification.bigContentView = remoteViews;

        smallNoti.setTextViewText(R.id.smallNotiTitle, curSong.title);
        smallNoti.setTextViewText(R.id.smallNotiArtist, curSong.artist.username);

        // Picasso loads the cover in the background and, when it arrives, re-posts notification
        // 301 with the image; the notify below shows the text right away.
        Picasso.with(getApplicationContext()).load(curSong.imageUrl).into(smallNoti,
                R.id.smallNotiImage, 301, notification);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(301, notification);


        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(this.getPackageName(), PlayerWidget.class.getName()));

        RemoteViews widget = new RemoteViews(this.getPackageName(), R.layout.widget_player);

        widget.setOnClickPendingIntent(R.id.widgetImage, pMainIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrev, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrevLayout, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlay, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlayLayout, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetNext, pNextIntent);
        widget.setOnClickPendingIntent(R.id.widgetNextLayout, pNextIntent);

        widget.setTextViewText(R.id.widgetTitle, curSong.title);
        widget.setTextViewText(R.id.widgetArtist, curSong.artist.username);

        // The widget image is loaded the same way and pushed to the widget ids found above when it
        // arrives.
        Picasso.with(getApplicationContext()).load(curSong.imageUrl).into(widget,
                R.id.widgetImage, ids);

        mgr.updateAppWidget(ids, widget);
    }

    /**
     * Rebuilds the collapsed notification with the play or pause icon that matches playing;
     * togglePlayPause and onPrepared call it after the state changes.
     */
    public void updateNotiPlay() {
        smallNoti = new RemoteViews(getPackageName(), R.layout.notification_basic);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrev, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlay, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNext, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiClose, pCloseIntent);

        smallNoti.setOnClickPendingIntent(R.id.smallNotiPrevLayout, pPrevIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiPlayLayout, pPlayIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiNextLayout, pNextIntent);
        smallNoti.setOnClickPendingIntent(R.id.smallNotiCloseLayout, pCloseIntent);

        nBuilder = new NotificationCompat.Builder(this);

        notification = nBuilder.setContent(smallNoti)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo_noti)
                .setContentIntent(mainIntent).build();
        notification.bigContentView = remoteViews;

        if (playing) {
            smallNoti.setImageViewResource(R.id.smallNotiPlay, R.drawable.pause);
        } else {
            smallNoti.setImageViewResource(R.id.smallNotiPlay, R.drawable.play);
        }

        smallNoti.setTextViewText(R.id.smallNotiTitle, curSong.title);
        smallNoti.setTextViewText(R.id.smallNotiArtist, curSong.artist.username);

        Picasso.with(getApplicationContext()).load(curSong.imageUrl).into(smallNoti,
                R.id.smallNotiImage, 301, notification);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(301, notification);
    }

    /**
     * Same widget layout as updateNoti plus the play or pause icon; the update goes to the widget
     * provider by ComponentName, which reaches every placed widget.
     */
    public void updateWidgetPlay() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(this.getPackageName(), PlayerWidget.class.getName()));

        RemoteViews widget = new RemoteViews(this.getPackageName(), R.layout.widget_player);

        widget.setOnClickPendingIntent(R.id.widgetImage, pMainIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrev, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPrevLayout, pPrevIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlay, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetPlayLayout, pPlayIntent);
        widget.setOnClickPendingIntent(R.id.widgetNext, pNextIntent);
        widget.setOnClickPendingIntent(R.id.widgetNextLayout, pNextIntent);

        widget.setTextViewText(R.id.widgetTitle, curSong.title);
        widget.setTextViewText(R.id.widgetArtist, curSong.artist.username);

        Picasso.with(getApplicationContext()).load(curSong.imageUrl).into(widget,
                R.id.widgetImage, ids);

        if (playing) {
            widget.setImageViewResource(R.id.widgetPlay, R.drawable.pause);
        } else {
            widget.setImageViewResource(R.id.widgetPlay, R.drawable.play);
        }

        mgr.updateAppWidget(new ComponentName(this, PlayerWidget.class), widget);
    }

    //  prepareMediaPlayer() will prepare mediaPlayer and update UI when everything is ready
    public void prepareMediaPlayer() {
        // Clears the app cache before each new source. The order matters: songCountUp and
        // updateNoti read curSong, so it must be set before this call.
        deleteCache(getApplicationContext());
        try {
            prepared = false;
            // The play count is sent when the song is chosen, before it is prepared.
            songCountUp();
            updateNoti();
            if (mediaPlayer == null) {
                finishService();
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.finish();
                }
            } else {
                // reset returns the player to its idle state, the only state in which
                // setDataSource is allowed.
                mediaPlayer.reset();

                // Source choice by playingOption: OPTION_ALWAYS_MUSIC prefers audio;
                // OPTION_SWITCH_MUSIC prefers audio once modeConverted is set, and otherwise
                // follows curSong.isVideo; any other value acts like OPTION_SWITCH_MUSIC without
                // modeConverted. The literal string "null" marks a missing
                // URL. A missing SD video URL falls back to videoOriginalUrl. A missing audio URL
                // also falls back to videoOriginalUrl, shows a toast and marks the song as video.
                switch (playingOption) {
                    // Example: playingOption OPTION_SWITCH_MUSIC, modeConverted false,
                    // curSong.isVideo true and videoSDUrl "null" loads videoOriginalUrl and sets
                    // isCurSongVideo to true.
                    default:
                        if (curSong.isVideo) {
                            if (curSong.videoSDUrl.equals("null")) {
                                Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                                mediaPlayer.setDataSource(curSong.videoOriginalUrl);
                            } else {
                                Log.d("Singbro SOURCE", curSong.videoSDUrl);
                                mediaPlayer.setDataSource(curSong.videoSDUrl);
                            }
                            isCurSongVideo = true;
                        } else {
                            if (curSong.audioUrl.equals("null")) {
                                Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                                mediaPlayer.setDataSource(curSong.videoOriginalUrl);

                                Toast.makeText(getApplicationContext(), getString(R.string.audio_encoding_toast),
                                        Toast.LENGTH_SHORT).show();

                                isCurSongVideo = true;
                            } else {
                                Log.d("Singbro SOURCE", curSong.audioUrl);
                                mediaPlayer.setDataSource(curSong.audioUrl);
                                isCurSongVideo = false;
                            }
                        }
                        break;
                    case MainFragment4.OPTION_ALWAYS_MUSIC:
                        if (curSong.audioUrl.equals("null")) {
                            Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                            mediaPlayer.setDataSource(curSong.videoOriginalUrl);

                            Toast.makeText(getApplicationContext(), getString(R.string.audio_encoding_toast),
                                    Toast.LENGTH_SHORT).show();

                            isCurSongVideo = true;
                        } else {
                            Log.d("Singbro SOURCE", curSong.audioUrl);
                            mediaPlayer.setDataSource(curSong.audioUrl);
                            isCurSongVideo = false;
                        }
                        break;
                    case MainFragment4.OPTION_SWITCH_MUSIC:
                        if (modeConverted) {
                            if (curSong.audioUrl.equals("null")) {
                                Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                                mediaPlayer.setDataSource(curSong.videoOriginalUrl);

                                Toast.makeText(getApplicationContext(), getString(R.string.audio_encoding_toast),
                                        Toast.LENGTH_SHORT).show();

                                isCurSongVideo = true;
                            } else {
                                Log.d("Singbro SOURCE", curSong.audioUrl);
                                mediaPlayer.setDataSource(curSong.audioUrl);
                                isCurSongVideo = false;
                            }
                        } else {
                            if (curSong.isVideo) {
                                if (curSong.videoSDUrl.equals("null")) {
                                    Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                                    mediaPlayer.setDataSource(curSong.videoOriginalUrl);
                                } else {
                                    Log.d("Singbro SOURCE", curSong.videoSDUrl);
                                    mediaPlayer.setDataSource(curSong.videoSDUrl);
                                }
                                isCurSongVideo = true;
                            } else {
                                if (curSong.audioUrl.equals("null")) {
                                    Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                                    mediaPlayer.setDataSource(curSong.videoOriginalUrl);

                                    Toast.makeText(getApplicationContext(), getString(R.string.audio_encoding_toast),
                                            Toast.LENGTH_SHORT).show();

                                    isCurSongVideo = true;
                                } else {
                                    Log.d("Singbro SOURCE", curSong.audioUrl);
                                    mediaPlayer.setDataSource(curSong.audioUrl);
                                    isCurSongVideo = false;
                                }
                            }
                        }
                        break;
                }

                // Cancels a countdown left from a pause, so it cannot close the service while the
                // new song plays.
                if (finisher != null) {
                    finisher.cancel();
                }
                // Returns at once; onPrepared or onError follows when the source is ready or
                // fails.
                mediaPlayer.prepareAsync();
            }
        } catch (IOException e) {
            e.printStackTrace();

            // A source that cannot be read is handled as a playback error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } catch (IllegalStateException e) {
            e.printStackTrace();

            // The toast text differs by API level below 21; either way the service then closes.
            if (Build.VERSION.SDK_INT < 21) {
                Toast.makeText(getApplicationContext(), getString(R.string.check_version), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.bad_internet_toast), Toast.LENGTH_SHORT).show();
            }

            // The focus listener ignores every change once this is set.
            mediaPlayerStateError = true;

            //  Something went wrong, finish PlayerService
            finishService();
        }
    }

    /**
     * Reloads the current song from its HD video URL and resumes at curPosition, which onPrepared
     * passes to seekTo in milliseconds. With videoHDUrl equal to "null" nothing happens and
     * playback goes on. isHD stays true after preparing because the convertFromHDBtn branch of
     * onPrepared does not reset it.
     */
    public void prepareHDPlayer(int curPosition) {
        if (!(curSong.videoHDUrl.equals("null"))) {
            isHD = true;
            convertFromHDBtn = true;
            convertingPosition = curPosition;

            // Cleared before the reload so play/pause toggles are ignored until onPrepared runs.
            prepared = false;

            if (mediaPlayer == null) {
                finishService();
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.finish();
                }
            } else {
                deleteCache(getApplicationContext());
                try {
                    mediaPlayer.reset();
                    Log.d("Singbro SOURCE", curSong.videoHDUrl);
                    mediaPlayer.setDataSource(curSong.videoHDUrl);
                    isCurSongVideo = true;
                    mediaPlayer.prepareAsync();
                    if (Violet.isPlayerTop()) {
                        PlayerActivity.playerInstance.setSpinner();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                    if (Build.VERSION.SDK_INT < 21) {
                        Toast.makeText(getApplicationContext(), getString(R.string.check_version), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.bad_internet_toast), Toast.LENGTH_SHORT).show();
                    }

                    mediaPlayerStateError = true;

                    //  Something went wrong, finish PlayerService
                    finishService();
                }
            }

        }
    }

    /**
     * Reloads the current song from its SD video URL at curPosition and clears isHD. It uses the
     * same convertFromHDBtn flag as the HD path, so onPrepared resumes at curPosition. Unlike the
     * HD path, it does not check the URL for "null" first.
     */
    public void prepareSDPlayer(int curPosition) {
        isHD = false;
        convertFromHDBtn = true;
        convertingPosition = curPosition;

        prepared = false;

        if (mediaPlayer == null) {
            finishService();
            if (Violet.isPlayerTop()) {
                PlayerActivity.playerInstance.finish();
            }
        } else {
            deleteCache(getApplicationContext());
            try {
                mediaPlayer.reset();
                Log.d("Singbro SOURCE", curSong.videoSDUrl);
                mediaPlayer.setDataSource(curSong.videoSDUrl);
                isCurSongVideo = true;
                mediaPlayer.prepareAsync();
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.setSpinner();
                }
            } catch (IOException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            } catch (IllegalStateException e) {
                e.printStackTrace();

                if (Build.VERSION.SDK_INT < 21) {
                    Toast.makeText(getApplicationContext(), getString(R.string.check_version), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.bad_internet_toast), Toast.LENGTH_SHORT).show();
                }

                mediaPlayerStateError = true;

                //  Something went wrong, finish PlayerService
                finishService();
            }
        }
    }

    /**
     * Moves the current song to its video source at curPosition, using the SD URL or
     * videoOriginalUrl when SD is "null". onPrepared takes the convertFromAudioVideoBtn branch,
     * which seeks to curPosition and clears isHD.
     */
    public void switchToVideo(int curPosition) {
        convertFromAudioVideoBtn = true;
        convertingPosition = curPosition;

        prepared = false;

        if (mediaPlayer == null) {
            finishService();
            if (Violet.isPlayerTop()) {
                PlayerActivity.playerInstance.finish();
            }
        } else {
            deleteCache(getApplicationContext());
            try {
                mediaPlayer.reset();
                if (curSong.videoSDUrl.equals("null")) {
                    Log.d("Singbro SOURCE", curSong.videoOriginalUrl);
                    mediaPlayer.setDataSource(curSong.videoOriginalUrl);
                } else {
                    Log.d("Singbro SOURCE", curSong.videoSDUrl);
                    mediaPlayer.setDataSource(curSong.videoSDUrl);
                }
                isCurSongVideo = true;
                mediaPlayer.prepareAsync();
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.setSpinner();
                }
            } catch (IOException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            } catch (IllegalStateException e) {
                e.printStackTrace();

                if (Build.VERSION.SDK_INT < 21) {
                    Toast.makeText(getApplicationContext(), getString(R.string.check_version), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.bad_internet_toast), Toast.LENGTH_SHORT).show();
                }

                mediaPlayerStateError = true;

                //  Something went wrong, finish PlayerService
                finishService();
            }
        }
    }

    /**
     * Moves the current song to its audio URL at curPosition; with audioUrl equal to "null" the
     * call does nothing and the current source keeps playing.
     */
    public void switchToAudio(int curPosition) {
        if (!(curSong.audioUrl.equals("null"))) {
            convertFromAudioVideoBtn = true;
            convertingPosition = curPosition;

            prepared = false;

            if (mediaPlayer == null) {
                finishService();
            } else {
                deleteCache(getApplicationContext());
                try {
                    mediaPlayer.reset();
                    Log.d("Singbro SOURCE", curSong.audioUrl);
                    mediaPlayer.setDataSource(curSong.audioUrl);
                    isCurSongVideo = false;
                    mediaPlayer.prepareAsync();
                    if (Violet.isPlayerTop()) {
                        PlayerActivity.playerInstance.setSpinner();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                    if (Build.VERSION.SDK_INT < 21) {
                        Toast.makeText(getApplicationContext(), getString(R.string.check_version), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.bad_internet_toast), Toast.LENGTH_SHORT).show();
                    }

                    mediaPlayerStateError = true;

                    //  Something went wrong, finish PlayerService
                    finishService();
                }
            }
        }
    }

    /**
     * Takes effect at the next prepareMediaPlayer call, not on the song that is playing now.
     */
    public void setPlayingOption(int mode) {
        playingOption = mode;
    }

    /**
     * Makes OPTION_SWITCH_MUSIC prefer audio for the following songs until setSongs is called
     * again.
     */
    public void modeConvert() {
        modeConverted = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * original_songs refers to the same list object as songs, not a copy. The adapter takes
     * position when it is created; setPosition updates it. modeConverted is reset for every new list.
     */
    public void setSongs(ArrayList<SongInfo> songs) {
        // Call before setPosition, which uses the adapter created here. The adapter receives
        // whatever position holds now, -1 on a first load.
        this.songs = songs;
        this.original_songs = songs;
        modeConverted = false;
        playerSongListAdapter = new PlayerSongListAdapterRecycler(getApplicationContext(), songs, position);
    }

    /**
     * Moves the selection without loading the song; the caller must prepare it. songs must already
     * be set.
     */
    public void setPosition(int position) {
        this.position = position;
        playerSongListAdapter.changePosition(position);
        updateCurSong();
    }

    /**
     * Called for a tap in the song list: it loads the chosen song at once and shows the spinner
     * until onPrepared.
     */
    public void setPositionFromAdapter(int position) {
        this.position = position;
        updateCurSong();

        playerSongListAdapter.changePosition(position);
        playerSongListAdapter.notifyDataSetChanged();

        prepareMediaPlayer();
        if (Violet.isPlayerTop()) {
            PlayerActivity.playerInstance.setSpinner();
            PlayerActivity.playerInstance.setTextDisplay();
        }
    }

    public void updateCurSong() {
        // Throws IndexOutOfBoundsException when position is outside 0 to songs.size() - 1.
        curSong = songs.get(position);
    }

    public void setDisplay(SurfaceHolder surfaceHolder) {
        // Once error is true the player has been released, so a surface is not passed on.
        if (mediaPlayer != null && !error) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    /**
     * Switches between pause and play on a prepared player and refreshes every view of the player
     * state. Pausing restarts the 15 minute countdown from the full time; playing cancels it.
     * Example: paused for 15 minutes, ServiceFinisher fires and the service closes through
     * finishFromIntent.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null && prepared) {
            if (playing) {
                mediaPlayer.pause();
                Violet.getInstance().trackEvent(getString(R.string.category_player),
                        getString(R.string.action_click), getString(R.string.label_pause));
                playing = false;
                // Not checked for null like the play branch; initPlayer creates finisher, so START
                // must have run.
                finisher.cancel();
                finisher.start();
            } else {
                mediaPlayer.start();
                Violet.getInstance().trackEvent(getString(R.string.category_player),
                        getString(R.string.action_click), getString(R.string.label_play));
                playing = true;
                if (finisher != null) {
                    finisher.cancel();
                }
            }

            if (Violet.isPlayerTop()) {
                PlayerActivity.playerInstance.updatePlayBtn();
            }

            if (Violet.isMainTop()) {
                MainActivity.mInstance.updatePlayerBtn();
            }

            updateNotiPlay();
            updateWidgetPlay();
        }
    }

    /**
     * Picks a random index in the list other than number, drawing again until it differs. Example:
     * with 3 songs and number 1 the result is 0 or 2. With 0 or 1 song there is nothing else to
     * pick, so number comes back unchanged.
     */
    public int randomNumExcept(int number) {
        //  No other song to pick
        if (songs.size() < 2) {
            return number;
        }

        Random r = new Random();
        int res = r.nextInt(songs.size());

        while (res == number) {
            r = new Random();
            res = r.nextInt(songs.size());
        }

        return res;
    }

    public void goPrevSong() {
        // Within the first 5000 ms of a song, Previous goes to the prior song; later it restarts
        // the current one. Example: at 3200 ms it moves back; at 12000 ms it seeks to 0.
        if (mediaPlayer.getCurrentPosition() <= 5000) {
            if (shuffle) {
                position = randomNumExcept(position);
                updateCurSong();
                prepareMediaPlayer();
            } else {
                // At the first song only REPEAT_ALL wraps to the last; otherwise the position
                // stays, although the screen refresh and tracking below still run.
                if (position == 0) {
                    if (repeat == REPEAT_ALL) {
                        position = songs.size() - 1;
                        updateCurSong();
                        prepareMediaPlayer();
                    }
                } else {
                    --position;
                    updateCurSong();
                    prepareMediaPlayer();
                }
            }

            // The list refresh and scroll use PlayerListFragment.instance, which is reached only
            // while the player screen is on top.
            if (Violet.isPlayerTop()) {
                PlayerActivity.playerInstance.setSpinner();
                PlayerActivity.playerInstance.setTextDisplay();
                playerSongListAdapter.changePosition(position);
                playerSongListAdapter.notifyDataSetChanged();
                PlayerListFragment.instance.listView.smoothScrollToPosition(position);
                PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
            }
        } else {
            mediaPlayer.seekTo(0);
        }

        Violet.getInstance().trackEvent(getString(R.string.category_player),
                getString(R.string.action_click), getString(R.string.label_backward));
    }

    /**
     * Moves to the next song, or to a random other one with shuffle on. REPEAT_ONE is treated like
     * REPEAT_OFF here; it only matters in onCompletion. Example: with 5 songs at position 4 and
     * REPEAT_ALL the next index is 0; without it the method returns and playback stays stopped.
     */
    public void goNextSong() {
        if (shuffle) {
            position = randomNumExcept(position);
            updateCurSong();
            prepareMediaPlayer();
        } else {
            if (position == songs.size() - 1) {
                if (repeat == REPEAT_ALL) {
                    position = 0;
                    updateCurSong();
                    prepareMediaPlayer();
                } else {
                    // The early return skips the screen refresh and the tracking event.
                    return;
                }
            } else {
                ++position;
                updateCurSong();
                prepareMediaPlayer();
            }
        }

        if (Violet.isPlayerTop()) {
            PlayerActivity.playerInstance.setSpinner();
            PlayerActivity.playerInstance.setTextDisplay();
            playerSongListAdapter.changePosition(position);
            playerSongListAdapter.notifyDataSetChanged();
            PlayerListFragment.instance.listView.smoothScrollToPosition(position);
            PlayerActivity.playerInstance.playerSlidingLayout.setScrollableView(PlayerListFragment.instance.listView);
        }

        Violet.getInstance().trackEvent(getString(R.string.category_player),
                getString(R.string.action_click), getString(R.string.label_forward));
    }

    /**
     * Flips the setting and saves it at once, so the next initPlayer reads it back.
     */
    public void toggleShuffle() {
        if (shuffle) {
            shuffle = false;
        } else {
            shuffle = true;
        }

        savePlayerShuffle(shuffle);
    }

    /**
     * Cycles OFF to ALL to ONE to OFF; any other value is kept as it is and still saved.
     */
    public void toggleRepeat() {
        if (repeat == REPEAT_OFF) {
            repeat = REPEAT_ALL;
        } else if (repeat == REPEAT_ALL) {
            repeat = REPEAT_ONE;
        } else if (repeat == REPEAT_ONE){
            repeat = REPEAT_OFF;
        }

        savePlayerRepeat(repeat);
    }

    public void savePlayerRepeat(int repeat) {
        SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PLAYER_REPEAT_TAG, repeat);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public void savePlayerShuffle(boolean shuffle) {
        SharedPreferences sharedPreferences = getSharedPreferences("Singbro preference", 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PLAYER_SHUFFLE_TAG, shuffle);
        editor.commit();
    }

    /**
     * Empties the app cache directory; any exception is swallowed and playback goes on. deleteDir
     * also removes the cache directory itself.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    /**
     * Deletes a file, or a directory after everything inside it, depth first. It stops at the
     * first child that cannot be deleted and returns false, leaving the rest in place. A null or
     * missing path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Starts playback once the source is ready. A mid-song conversion seeks to convertingPosition
     * and then clears its flag and the position, so the next normal song starts at zero. Only the
     * HD/SD branch leaves isHD unchanged. Each branch redraws the open screens, and all end by
     * refreshing the notification and widget.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != null) {
            if (convertFromHDBtn) {
                prepared = true;
                mediaPlayer.seekTo(convertingPosition);
                mediaPlayer.start();
                playing = true;
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.setDisplay();
                    PlayerActivity.playerInstance.updatePlayBtn();
                    // Runs only when the player screen is on top, since CommentFragment.instance
                    // is reached statically.
                    CommentFragment.instance.removeComments();
                }

                if (Violet.isMainTop()) {
                    MainActivity.mInstance.updateMainTabPlayer();
                }


                convertFromHDBtn = false;
                convertingPosition = 0;
            } else if (convertFromAudioVideoBtn) {
                prepared = true;
                isHD = false;
                mediaPlayer.seekTo(convertingPosition);
                mediaPlayer.start();
                playing = true;
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.setDisplay();
                    PlayerActivity.playerInstance.updatePlayBtn();
                    CommentFragment.instance.removeComments();
                }

                if (Violet.isMainTop()) {
                    MainActivity.mInstance.updateMainTabPlayer();
                }

                convertFromAudioVideoBtn = false;
                convertingPosition = 0;
            } else {
                prepared = true;
                isHD = false;
                mediaPlayer.start();
                playing = true;
                if (Violet.isPlayerTop()) {
                    PlayerActivity.playerInstance.setDisplay();
                    PlayerActivity.playerInstance.updatePlayBtn();
                    CommentFragment.instance.removeComments();
                }

                if (Violet.isMainTop()) {
                    MainActivity.mInstance.updateMainTabPlayer();
                }
            }

            updateNotiPlay();
            updateWidgetPlay();
        }
    }

    /**
     * Sends a POST for curSong.code through the shared Volley queue; on success it adds one to
     * curSong.plays in memory, and a failure is only logged. The listener reads curSong when the
     * reply arrives, so a song change in between counts the new song.
     */
    public void songCountUp() {
        String CountUpURL = "https://songshare.example/api/songs/" + curSong.code + "/play_count_up.json";

        RequestQueue requestQueue = Violet.getRequestQueue(getApplicationContext());

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, CountUpURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        curSong.plays += 1;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Singbro", "Error in song play count up");
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * REPEAT_ONE restarts the same song and counts another play; any other mode moves on through
     * goNextSong, which stops at the list end unless REPEAT_ALL is set.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeat == REPEAT_ONE) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();

            songCountUp();
        } else {
            goNextSong();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        if (Build.VERSION.SDK_INT < 21) {
            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong_low),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.sorry_something_went_wrong),
                    Toast.LENGTH_SHORT).show();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Set before finishService so setDisplay stops passing surfaces to the released player.
        error = true;

        deleteCache(getApplicationContext());
        finishService();
        return false;
    }

    //  Binder giving access to this service
    public class PlayerBinder extends Binder {
        /**
         * Gives a bound caller this running instance, so it can call the public methods and read
         * the public fields directly.
         */
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Used only for its end: after TURN_OFF_TIME with no cancel, it closes the service. Pausing
     * starts it; playing, a new source and finishService cancel it.
     */
    private class ServiceFinisher extends CountDownTimer {
        public ServiceFinisher(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            finishFromIntent();
        }
    }
}
