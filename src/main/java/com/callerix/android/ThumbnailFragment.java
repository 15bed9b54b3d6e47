/*
 * Lets the user pick a video position with a seek bar that runs from zero to the duration passed
 * to newInstance. Each drag seeks the media player held by the static
 * UploadEditVideoActivity.instance and stores the chosen position there as thumbnailPosition, so
 * that activity owns both the playback and the result. onCreate reads the path, type and duration
 * arguments, and onCreateView uses duration as the bar's maximum.
 */
package com.callerix.android;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class ThumbnailFragment extends Fragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    SeekBar thumbnailSeek;
    View view;

    String path = "";
    String type = "";
    int duration = 0;

    public static final String PATH_TAG = "singbro trim path tag";
    public static final String TYPE_TAG = "singbro trim type tag";
    public static final String DURATION_TAG = "singbro trim duration tag";

    public static ThumbnailFragment newInstance(String spath, String stype, int sduration) {
        ThumbnailFragment thumbnailFragment = new ThumbnailFragment();

        Bundle args = new Bundle();
        args.putString(PATH_TAG, spath);
        args.putString(TYPE_TAG, stype);
        args.putInt(DURATION_TAG, sduration);
        thumbnailFragment.setArguments(args);

        return thumbnailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Requires arguments from newInstance; a fragment created another way has none and fails
        // here.
        path = getArguments().getString(PATH_TAG);
        type = getArguments().getString(TYPE_TAG);
        duration = getArguments().getInt(DURATION_TAG);

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        view = inflater.inflate(R.layout.fragment_thumbnail, container, false);

        thumbnailSeek = (SeekBar)view.findViewById(R.id.thumbnailSeek);
        // Progress shares units with MediaPlayer.seekTo, which takes milliseconds, so duration
        // must be in milliseconds; 30000 gives a bar from 0 to 30000.
        thumbnailSeek.setMax(duration);
        thumbnailSeek.setProgress(0);

        thumbnailSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // fromUser filters out the programmatic setProgress(0) above, so only drags seek;
                // UploadEditVideoActivity.instance must already be set or this throws.
                if(UploadEditVideoActivity.instance.mediaPlayer != null && fromUser) {
                    UploadEditVideoActivity.instance.mediaPlayer.seekTo(progress);
                    UploadEditVideoActivity.instance.thumbnailPosition = progress;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
