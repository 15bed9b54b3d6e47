/*
 * Runs a full-screen overlay with a brochure that fades in and, five seconds later, swaps its
 * explanation text for two buttons. One button fades the brochure out and streams a video through
 * a MediaPlayer into a TextureView; the other button, and taps on the brochure or player, open a
 * store listing. The TextureView callbacks set surface and surfaceAvailable, and playVideo creates
 * a player only when that flag is true. showingVideo becomes true in onPrepared and false in
 * releaseVideo, and the hosting activity reads it to decide what back does. Lifecycle and player
 * callbacks all lead back to showBrochure.
 */
package com.callerix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class ElevnFragment extends Fragment implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Streamed straight from the network by playVideo, so playback needs connectivity.
     */
    public static final String VIDEO_LINK = "http://media.example/manual/video_en.mp4";

    public View view;
    public TextureView elevnPlayer;
    public RelativeLayout elevnBrochureLayout;
    public ImageView elevnLogo;
    public TextView elevnTitle;
    public TextView elevnExplain;
    public TextView elevnButton;
    public TextView elevnDownloadButton;
    public ImageView elevnGoogle;
    public View elevnProgress;
    public ImageView elevnPlayStore;


    public Surface surface;
    public MediaPlayer mediaPlayer;
    /**
     * Set by onSurfaceTextureAvailable and cleared by onSurfaceTextureDestroyed; playVideo makes
     * no player while it is false.
     */
    public boolean surfaceAvailable = false;
    /**
     * True only between onPrepared starting playback and the next releaseVideo.
     */
    public boolean showingVideo = false;

    public Animation fadeIn;
    public Animation buttonFadeIn;
    public Animation fadeInFirst;
    public Animation fadeOut;
    public Animation textFadeOut;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent to attach to there is nothing to show, so no view is built.
        if(container == null) return null;

        view = inflater.inflate(R.layout.fragment_elevn, container, false);
        elevnPlayer = (TextureView) view.findViewById(R.id.elevnPlayer);
        elevnBrochureLayout = (RelativeLayout) view.findViewById(R.id.elevnBrochureLayout);
        elevnLogo = (ImageView) view.findViewById(R.id.elevnLogo);
        elevnTitle = (TextView) view.findViewById(R.id.elevnTitle);
        elevnExplain = (TextView) view.findViewById(R.id.elevnExplain);
        elevnButton = (TextView) view.findViewById(R.id.elevnButton);
        elevnDownloadButton = (TextView) view.findViewById(R.id.elevnDownloadButton);
        elevnGoogle = (ImageView) view.findViewById(R.id.elevnGoogle);
        elevnProgress = view.findViewById(R.id.elevnProgress);
        elevnPlayStore = (ImageView) view.findViewById(R.id.elevnPlayStore);

        elevnPlayer.setSurfaceTextureListener(this);
        // Starts hidden so the first fade-in is the first thing seen; the end of fadeInFirst makes
        // it visible.
        elevnBrochureLayout.setVisibility(View.INVISIBLE);

        // Shown every time the view is created, including after recreation.
        Toast.makeText(getContext(), getString(R.string.service_done), Toast.LENGTH_LONG).show();

        // The animations must exist before showBrochureFirst starts fadeInFirst and before the
        // click handlers reference fadeOut.
        setAnimations();
        showBrochureFirst();
        setButtons();

        return view;
    }

    /**
     * Opens the listing through the market: scheme, which a store app handles directly.
     */
    public void goPlayStore(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elevn.android")));
        } catch (ActivityNotFoundException anfe) {
            // Reached only when no activity handles the market: URI; the web page then opens in a
            // browser, and this second call is not guarded.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elevn.android")));
        }
    }

    /**
     * Only elevnButton leads to the video; the other three views all open the store listing.
     */
    public void setButtons(){
        elevnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One fadeOut instance is started on all three views; its end handler hides all
                // seven brochure views, so they stay hidden once the alpha animation ends.
                elevnBrochureLayout.startAnimation(fadeOut);
                elevnButton.startAnimation(fadeOut);
                elevnDownloadButton.startAnimation(fadeOut);
                playVideo();
            }
        });

        elevnDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore();
            }
        });

        elevnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore();
            }
        });

        elevnBrochureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPlayStore();
            }
        });
    }

    /**
     * The alpha animations do not keep their final state, so each end listener sets visibility to
     * match where the fade ended; without that a faded-out view would reappear.
     */
    public void setAnimations(){
        buttonFadeIn = new AlphaAnimation(0, 1);
        buttonFadeIn.setInterpolator(new AccelerateInterpolator());
        // Fades the buttons in over 500 ms; their visibility is set only when it ends.
        buttonFadeIn.setDuration(500);
        buttonFadeIn.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                elevnButton.setVisibility(View.VISIBLE);
                elevnDownloadButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fadeInFirst = new AlphaAnimation(0, 1);
        fadeInFirst.setInterpolator(new AccelerateInterpolator());
        fadeInFirst.setDuration(500);
        fadeInFirst.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                elevnBrochureLayout.setVisibility(View.VISIBLE);
                elevnLogo.setVisibility(View.VISIBLE);
                elevnTitle.setVisibility(View.VISIBLE);
                elevnExplain.setVisibility(View.VISIBLE);
                elevnGoogle.setVisibility(View.VISIBLE);

                // after a while, replace the explanation with the buttons
                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        elevnExplain.startAnimation(textFadeOut);
                        elevnGoogle.startAnimation(textFadeOut);
                        elevnButton.startAnimation(buttonFadeIn);
                        elevnDownloadButton.startAnimation(buttonFadeIn);
                    }
                }, 5000);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Used by showBrochure to bring the brochure back; unlike fadeInFirst it schedules no swap
        // to the buttons.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                elevnBrochureLayout.setVisibility(View.VISIBLE);
                elevnLogo.setVisibility(View.VISIBLE);
                elevnTitle.setVisibility(View.VISIBLE);
                elevnExplain.setVisibility(View.VISIBLE);
                elevnGoogle.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Hides only the explanation and its image, leaving the logo and title in place for the
        // buttons.
        textFadeOut = new AlphaAnimation(1, 0);
        textFadeOut.setInterpolator(new AccelerateInterpolator());
        textFadeOut.setDuration(300);
        textFadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                elevnExplain.setVisibility(View.INVISIBLE);
                elevnGoogle.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                elevnBrochureLayout.setVisibility(View.INVISIBLE);
                elevnLogo.setVisibility(View.INVISIBLE);
                elevnTitle.setVisibility(View.INVISIBLE);
                elevnExplain.setVisibility(View.INVISIBLE);
                elevnGoogle.setVisibility(View.INVISIBLE);
                elevnButton.setVisibility(View.INVISIBLE);
                elevnDownloadButton.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Shows the spinner, player and store image first; without an available surface those views
     * appear but no player is made.
     */
    public void playVideo(){
        elevnProgress.setVisibility(View.VISIBLE);
        elevnPlayer.setVisibility(View.VISIBLE);
        elevnPlayStore.setVisibility(View.VISIBLE);

        if(surfaceAvailable) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(VIDEO_LINK);
                mediaPlayer.setSurface(surface);
                // Preparation is asynchronous, so playback starts later in onPrepared, which also
                // hides the spinner.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Scales the video to fill the TextureView, cropping whatever does not fit.
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } catch (IOException e) {
                e.printStackTrace();
                releaseVideo();
                showBrochure();
            }
        }
    }

    /**
     * Can be called repeatedly: the null check skips the player once it has been released and
     * cleared.
     */
    public void releaseVideo(){
        showingVideo = false;
        elevnProgress.setVisibility(View.INVISIBLE);
        elevnPlayer.setVisibility(View.INVISIBLE);
        elevnPlayStore.setVisibility(View.INVISIBLE);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field makes a late onPrepared do nothing.
            mediaPlayer = null;
        }
    }

    public void showBrochureFirst(){
        elevnBrochureLayout.startAnimation(fadeInFirst);
    }

    /**
     * Fades the brochure back in and hides the video views and both buttons at once; it does not
     * stop or release the player.
     */
    public void showBrochure(){
        elevnBrochureLayout.startAnimation(fadeIn);

        elevnProgress.setVisibility(View.INVISIBLE);
        elevnPlayer.setVisibility(View.INVISIBLE);
        elevnPlayStore.setVisibility(View.INVISIBLE);
        elevnButton.setVisibility(View.INVISIBLE);
        elevnDownloadButton.setVisibility(View.INVISIBLE);
    }

    public void hideBrochure(){
        elevnBrochureLayout.startAnimation(fadeOut);
    }

    @Override
    public void onPause() {
        // The player is released before the fragment pauses, and the brochure is reset so
        // returning shows it instead of a blank player.
        releaseVideo();
        showBrochure();
        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        showBrochure();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false from onError makes MediaPlayer also call onCompletion, so showBrochure
        // runs from both callbacks.
        elevnPlayer.setVisibility(View.INVISIBLE);
        elevnPlayStore.setVisibility(View.INVISIBLE);
        showBrochure();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Skips a callback that arrives after releaseVideo has cleared the player.
        if(mediaPlayer != null) {
            elevnProgress.setVisibility(View.INVISIBLE);
            mediaPlayer.start();
            showingVideo = true;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is kept for the next playVideo; a player that already exists is not handed
        // the new one.
        surface = new Surface(surfaceTexture);
        surfaceAvailable = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player's surface is going away, so the player and the Surface are released, true
        // lets the TextureView release the texture, and playVideo is barred until a new one arrives.
        releaseVideo();
        // The field is written with this. because the parameter named surface is the
        // SurfaceTexture.
        this.surface.release();
        surfaceAvailable = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
