/*
 * Lets the user pick a trim range for a clip with two draggable thumbs and scrub playback with a
 * seek bar, all driving the media player held by UploadEditVideoActivity.instance. Dragging moves
 * a thumb by changing its left or right margin. After each touch event the margin becomes a
 * fraction of layoutLength, the thumb gap measured once after the first layout, and that fraction
 * of duration is written back to the activity as the start or end in milliseconds. A runnable
 * posted every 100 ms moves the seek bar with playback and, once the position passes the end,
 * pauses and seeks back to the start.
 */
package com.callerix.android;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class TrimFragment extends Fragment {
    public static final String PATH_TAG = "singbro trim path tag";
    public static final String TYPE_TAG = "singbro trim type tag";
    public static final String DURATION_TAG = "singbro trim duration tag";

    View view;
    RelativeLayout trimSpace, trimThumb1, trimThumb2;
    TextView trimStartText, trimEndText;
    /**
     * Offsets between the finger and the thumb margin, set on ACTION_DOWN so a drag keeps the
     * thumb at the same spot under the finger.
     */
    private int x_d1, x_d2;
    int[] coord1 = new int[2], coord2 = new int[2];
    SeekBar uploadSeek;

    String path = "";
    String type = "";
    int duration = 0;
    /**
     * Pixel gap between the left edges of the two thumbs; it stays -1 until the global layout
     * listener measures it.
     */
    int layoutLength = -1;

    /**
     * Thumb positions as fractions of layoutLength: cut1 for the start, cut2 for the end.
     */
    float cut1 = 0f, cut2 = 0f;

    Handler handler;
    private static final int HANDLER_UPDATE = 100;

    public static TrimFragment newInstance(String path, String type, int duration) {
        TrimFragment trimFragment = new TrimFragment();
        Bundle args = new Bundle();
        args.putString(PATH_TAG, path);
        args.putString(TYPE_TAG, type);
        args.putInt(DURATION_TAG, duration);
        trimFragment.setArguments(args);
        return trimFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        path = getArguments().getString(PATH_TAG);
        type = getArguments().getString(TYPE_TAG);
        duration = getArguments().getInt(DURATION_TAG);

        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == container) {
            return null; //doesn't belong to UI
        }

        view = inflater.inflate(R.layout.fragment_trim, container, false);


        trimSpace = (RelativeLayout) view.findViewById(R.id.trimSpace);
        trimThumb1 = (RelativeLayout) view.findViewById(R.id.trimThumb1);
        trimThumb2 = (RelativeLayout) view.findViewById(R.id.trimThumb2);
        trimStartText = (TextView) view.findViewById(R.id.trimStartText);
        trimEndText = (TextView) view.findViewById(R.id.trimEndText);
        uploadSeek = (SeekBar) view.findViewById(R.id.uploadSeek);

        handler = new Handler();

        trimStartText.setText(msToTime(0));
        trimEndText.setText(msToTime(duration));

        trimThumb1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Raw X is in screen coordinates, so it does not shift as the thumb itself moves.
                final int X = (int) motionEvent.getRawX();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) trimThumb1
                                .getLayoutParams();
                        // For example, margin 40 and a touch at X 100 give x_d1 60; a move to X
                        // 130 then sets the margin to 70.
                        x_d1 = X - lParams1.leftMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("Singbro", "THUMB1 end raw X: " + motionEvent.getRawX());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) trimThumb1
                                .getLayoutParams();

                        // A move that would give a margin of zero or less leaves the previous
                        // margin in place rather than setting it to zero.
                        if (X - x_d1 > 0)
                            lParams2.leftMargin = X - x_d1;

                        Log.d("Singbro margin1", "" + lParams2.leftMargin);
                        trimThumb1.setLayoutParams(lParams2);
                        break;
                }
                trimThumb1.invalidate();
                RelativeLayout.LayoutParams paramTmp1 = (RelativeLayout.LayoutParams) trimThumb1.getLayoutParams();
                // This runs for every event, not just moves. For example, margin 150, layoutLength
                // 600 and duration 40000 give cut1 0.25 and startMs 10000, shown as "0:10", and
                // the player seeks there.
                cut1 = (float) paramTmp1.leftMargin / (float) layoutLength;
                int startMs = (int) (duration * cut1);
                UploadEditVideoActivity.instance.trimStartDuration = startMs;
                UploadEditVideoActivity.instance.mediaPlayer.seekTo(startMs);
                trimStartText.setText(msToTime(startMs));
                // Returning true consumes the event, which keeps the later move and up events of
                // the gesture coming to this listener.
                return true;
            }
        });

        trimThumb2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int X = (int) motionEvent.getRawX();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams) trimThumb2
                                .getLayoutParams();
                        // Measured from the right edge of the screen: screenWidth 1080, margin 50
                        // and a touch at X 900 give x_d2 130. A move to X 850 then sets the margin
                        // to 100, so dragging left grows the margin.
                        x_d2 = UploadEditVideoActivity.instance.screenWidth - X - lParams1.rightMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("Singbro", "THUMB2 end raw X: " + motionEvent.getRawX());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) trimThumb2
                                .getLayoutParams();

                        if (UploadEditVideoActivity.instance.screenWidth - X - x_d2 > 0)
                            lParams2.rightMargin = UploadEditVideoActivity.instance.screenWidth - X - x_d2;

                        trimThumb2.setLayoutParams(lParams2);
                        Log.d("Singbro margin2", "" + lParams2.rightMargin);

                        break;

                }

                trimThumb2.invalidate();

                RelativeLayout.LayoutParams paramTmp2 = (RelativeLayout.LayoutParams) trimThumb2.getLayoutParams();
                // The end fraction counts from the left. Margin 120 with layoutLength 600 gives
                // (600 - 120) / 600 = 0.8, so a 40000 ms clip ends at 32000 ms. Unlike the start
                // thumb, this does not seek the player.
                cut2 = (float) (layoutLength - paramTmp2.rightMargin) / (float) layoutLength;
                int endMs = (int) (duration * cut2);
                UploadEditVideoActivity.instance.trimEndDuration = endMs;
                trimEndText.setText(msToTime(endMs));
                return true;
            }
        });

        trimSpace.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the gap is measured only on the first layout; the
                // older method name is used below API 16, where removeOnGlobalLayoutListener does
                // not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    trimSpace.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    trimSpace.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                trimThumb1.getLocationInWindow(coord1);
                trimThumb2.getLocationInWindow(coord2);
                // Both locations are in window coordinates, so their difference is the thumb gap
                // wherever the trim bar sits.
                layoutLength = coord2[0] - coord1[0];
            }
        });

        // The seek bar works in milliseconds, so progress maps straight to a player position.
        uploadSeek.setMax(duration);
        uploadSeek.setProgress(0);
        uploadSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (UploadEditVideoActivity.instance.mediaPlayer != null && UploadEditVideoActivity.instance.prepared) {
                    // Only user drags seek. Progress set by the polling runnable also fires this
                    // callback, but with fromUser false, so it is ignored.
                    if (fromUser) {
                        UploadEditVideoActivity.instance.mediaPlayer.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        handler.postDelayed(UpdateSongTimeUpload, HANDLER_UPDATE);

        return view;
    }

    private Runnable UpdateSongTimeUpload = new Runnable() {
        public void run() {
            // The loop reposts itself only while the player exists and is prepared; one tick
            // without that ends polling, and nothing here restarts it.
            if (UploadEditVideoActivity.instance.mediaPlayer != null && UploadEditVideoActivity.instance.prepared) {
                uploadSeek.setProgress(UploadEditVideoActivity.instance.mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, HANDLER_UPDATE);
                if (UploadEditVideoActivity.instance.mediaPlayer.getCurrentPosition() > UploadEditVideoActivity.instance.trimEndDuration) {
                    UploadEditVideoActivity.instance.mediaPlayer.pause();
                    UploadEditVideoActivity.instance.mediaPlayer.seekTo(UploadEditVideoActivity.instance.trimStartDuration);
                }
            }
        }
    };

    /**
     * Minutes are not padded and seconds are padded to two digits, with leftover milliseconds
     * dropped: 75500 ms gives 1 min and 15 s, "1:15", and 5000 ms gives "0:05".
     */
    public String msToTime(int ms) {
        int min = ms / (60 * 1000);
        int sec = (ms % (60 * 1000)) / 1000;
        String res = "";
        if (sec < 10) {
            res = min + ":0" + sec;
        } else {
            res = min + ":" + sec;
        }
        return res;
    }
}
