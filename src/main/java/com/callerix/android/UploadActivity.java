/*
 * Collects a title and description for a video chosen on earlier screens, shows the chosen cover
 * frame, optionally trims the video to a new MP4 copy, and queues a multipart upload. onCreate
 * reads the file path, type, cover time and trim bounds from the launching Intent and turns the
 * trim bounds into seconds. The upload button either calls uploadVideo on the original path, or
 * first runs trimVideo on a worker thread and uploads the path it returns. trimVideo moves the cut
 * points onto sync samples with correctTimeToSyncSample, crops every track and writes the result
 * to a folder in external storage. uploadVideo attaches the cover, written to the cache by
 * bitmapToFile, then closes this screen and two earlier ones.
 */
package com.callerix.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

public class UploadActivity extends AppCompatActivity {
    public static final String UPLOAD_PATH_TAG = "singbro upload service";
    public static final String UPLOAD_IMG_PATH_TAG = "singbro upload image service";
    public static final String UPLOAD_IMG_TIME_TAG = "singbro upload image time service";
    public static final String UPLOAD_TITLE_TAG = "singbro upload title tag service";
    public static final String UPLOAD_DESCRIPTION_TAG = "sinbro upload description tag service";
    public static final String UPLOAD_TYPE_TAG = "singbro upload type service";
    public static final String UPLOAD_TRIM_START_TAG = "singbro upload trim start service";
    public static final String UPLOAD_TRIM_END_TAG = "singbro upload trim end service";
    public static final String UPLOAD_TRIM_BOOL_TAG = "singbro upload trim boolean service";
    /**
     * Endpoint that every request built in uploadVideo is posted to.
     */
    public static final String UPLOAD_URL = "https://songshare.example/api/songs.json";

    /**
     * Folder name appended to the external storage directory; trimVideo creates it if needed and
     * writes trimmed copies there.
     */
    public static final String DIR_NAME = "/Violet";
    public static final String DIR = "/storage/emulated/0/Download/";

    String path = "";
    String type = "";
    /**
     * Cover time in milliseconds from the Intent; -1 means no cover was chosen, and onCreate
     * closes the screen in that case.
     */
    int thumbnailPosition = -1;
    /**
     * Trim bounds in milliseconds as received from the Intent.
     */
    int trimStartDuration = 0;
    int trimEndDuration = 0;
    /**
     * The same trim bounds in seconds, because trimVideo compares them with sample times counted
     * in seconds; 90500 ms becomes 90.5.
     */
    double trimStartD = 0;
    double trimEndD = 0;
    boolean needTrim = false;

    LinearLayout thumbnailLayout;
    Button uploadButton;

    ImageView uploadImageView;
    EditText uploadTitle;
    EditText uploadDescription;

    /**
     * Frame shown as the cover; it is set only for the Video type, and uploadVideo adds an image
     * part only when it is non-null.
     */
    Bitmap cover;

    int screenWidth;
    LinearLayout.LayoutParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra keys must match the ones the edit screen puts: the cover, trim flag, trim
        // start and trim end keys read here equal the values of its COVER_TAG, TRIM_BOOLEAN_TAG,
        // TRIM_START_TAG and TRIM_END_TAG.
        path = getIntent().getStringExtra("singbro file path");
        type = getIntent().getStringExtra("singbro upload type");
        thumbnailPosition = getIntent().getIntExtra("singbro upload cover tag", -1);
        needTrim = getIntent().getBooleanExtra("singbro upload trim boolean tag", false);
        trimStartDuration = getIntent().getIntExtra("singbro upload trim start tag", 0);
        trimEndDuration = getIntent().getIntExtra("singbro upload trim end tag", 0);
        trimStartD = (double) trimStartDuration / 1000;
        trimEndD = (double) trimEndDuration / 1000;
        // A trim request with an end of 0 has no range to keep, so it also closes the screen.
        if(thumbnailPosition == -1) finish();
        if(needTrim && trimEndDuration == 0) finish();

        thumbnailLayout = (LinearLayout) findViewById(R.id.thumbnailLayout);
        uploadButton = (Button) findViewById(R.id.uploadButton);

        uploadImageView = (ImageView) findViewById(R.id.uploadImageView);
        uploadTitle = (EditText) findViewById(R.id.uploadTitle);
        uploadDescription = (EditText) findViewById(R.id.uploadDescription);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Width is used for both sides, so the thumbnail area is a square as wide as the screen.
        params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        thumbnailLayout.setLayoutParams(params);

        char[] additionalSymbol = new char[1];
        additionalSymbol[0] = '_';

        // The '_' symbol lets underscores count as part of a hashtag in the description field;
        // taps on hashtags do nothing.
        HashTagHelper hashTagHelper = HashTagHelper.Creator.create(-1, new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {
            }
        }, additionalSymbol);
        hashTagHelper.handle(uploadDescription);

        if(type.equals("Video")){
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            video.setDataSource(path);
            // getFrameAtTime takes microseconds, so the millisecond cover time is multiplied by
            // 1000 (2500 ms becomes 2,500,000 µs); OPTION_CLOSEST picks the frame nearest that
            // time rather than the nearest sync frame.
            cover = video.getFrameAtTime(thumbnailPosition * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            uploadImageView.setImageBitmap(cover);
            try {
                video.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(type.equals("Audio")){

        }

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title blocks the upload with a toast; the description may be empty.
                if(uploadTitle.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.upload_title_warning, Toast.LENGTH_SHORT).show();
                }
                else{
                    // Records an analytics event for the click before either upload path starts.
                    Violet.getInstance().trackEvent(getString(R.string.category_upload),
                            getString(R.string.action_click),
                            getString(R.string.label_upload));
                    if(needTrim){
                        // Trimming reads and writes the whole video, so it runs off the main
                        // thread, with the button off until it is done; the upload starts back on
                        // the main thread.
                        uploadButton.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String outPath = trimVideo(path, trimStartD, trimEndD);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadButton.setEnabled(true);
                                        // An empty path means trimVideo failed; the button comes
                                        // back on and nothing is uploaded.
                                        if(!outPath.equals("")) {
                                            Toast.makeText(getApplicationContext(), R.string.crop_upload_start, Toast.LENGTH_SHORT).show();
                                            uploadVideo(outPath);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), R.string.upload_start, Toast.LENGTH_SHORT).show();
                        uploadVideo(path);
                    }
                }
            }
        });
    }

    /**
     * Returns the path of the trimmed MP4, or "" when the folder, parse or write step fails. It
     * runs on a worker thread, so any toast is posted with runOnUiThread. The output name is the
     * source file name without its last four characters, then "_", a yyyyMMdd_HHmmss stamp and
     * ".mp4", so "clip.mp4" becomes "clip_<stamp>.mp4".
     */
    public String trimVideo(String path, double startD, double endD){
        String outPath = "";
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // Drops the last four characters as the extension: "clip.mp4" becomes "clip".
        fileName = fileName.substring(0, fileName.length() - 4);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Uses the device's default zone, so the stamp in the name is local time.
        sdf.setTimeZone(TimeZone.getDefault());
        String time = sdf.format(new Date());

        boolean dirResult = true;
        File dir = new File(Environment.getExternalStorageDirectory() + DIR_NAME);
        if(!dir.exists()){
            // mkdir creates only the last folder level, under the external storage directory.
            dirResult = dir.mkdir();
        }
        if(!dirResult){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.directory_create_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else{
            Movie movie = null;
            try {
                // Parses the source MP4; a read error returns "" before anything is written.
                movie = MovieCreator.build(path);
            } catch (IOException e) {
                e.printStackTrace();
                return outPath;
            }
            List<Track> tracks = movie.getTracks();
            // The original tracks stay in the list while the movie is emptied; cropped versions
            // are added back one by one below.
            movie.setTracks(new LinkedList<Track>());
            // remove all tracks we will create new tracks from the old

            boolean timeCorrected = false;

            // Move the cut points to sync samples of the track that has them
            for (Track track : tracks) {
                // Only tracks that list sync samples, normally the video track, move the cut
                // points; a second such track throws a RuntimeException.
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    // The start snaps back and the end snaps forward, so the kept range covers at
                    // least the requested one: with sync samples at 0, 2 and 4 s, a start of 3
                    // becomes 2 and an end of 3.5 becomes 4.
                    startD = correctTimeToSyncSample(track, startD, false);
                    endD = correctTimeToSyncSample(track, endD, true);
                    timeCorrected = true;
                }
            }

            // For each track, finds the last sample that starts at or before each cut time. With 1
            // s samples and cuts at 2 and 4, sample start times 0,1,2,3,4 give startSample 2 and
            // endSample 4; CroppedTrack keeps samples from 2 up to but not including 4, which is 2
            // s to 4 s.
            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                double lastTime = -1;
                long startSample = -1;
                long endSample = -1;

                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];


                    // Requiring currentTime > lastTime skips samples of zero duration, so the
                    // index stays on the first sample at a given time.
                    if (currentTime > lastTime && currentTime <= startD) {
                        // current sample is still before the new starttime
                        startSample = currentSample;
                    }
                    if (currentTime > lastTime && currentTime <= endD) {
                        // current sample is still before the new endtime
                        endSample = currentSample;
                    }
                    lastTime = currentTime;
                    // Sample durations are in timescale units; dividing by the timescale gives
                    // seconds, for example 1001 at a timescale of 30000 is about 0.0334 s.
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                movie.addTrack(new CroppedTrack(track, startSample, endSample));
            }
            long start1 = System.currentTimeMillis();
            // Builds the MP4 box structure for the cropped movie; writeContainer below streams it
            // into the file channel.
            Container out = new DefaultMp4Builder().build(movie);
            long start2 = System.currentTimeMillis();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(Environment.getExternalStorageDirectory() + DIR_NAME + "/" + fileName + "_" + time + ".mp4");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return outPath;
            }
            FileChannel fc = fos.getChannel();
            // Stays true only when the whole container was written, and decides below whether
            // outPath is set.
            boolean written = true;
            try {
                out.writeContainer(fc);
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }

            // Close our file output utilities
            try {
                // The channel and the stream are closed whether or not the write succeeded.
                fc.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A copy that could not be written in full is not uploaded.
            if (written) outPath = Environment.getExternalStorageDirectory() + DIR_NAME + "/" + fileName + "_" + time + ".mp4";

            long start3 = System.currentTimeMillis();

            System.err.println("Building IsoFile took : " + (start2 - start1) + "ms");
            System.err.println("Writing IsoFile took  : " + (start3 - start2) + "ms");
            // Bytes per millisecond divided by 1000 gives MB/s, truncated by integer division;
            // these timings only go to the error log.
            System.err.println("Writing IsoFile speed : " + (new File(Environment.getExternalStorageDirectory() + DIR_NAME + "/" + fileName + "_" + time + ".mp4").length() / (start3 - start2) / 1000) + "MB/s");
        }
        return outPath;
    }

    /**
     * Snaps a cut time in seconds to the start time of a sync sample, so the cropped track begins
     * on a sample that can be decoded on its own. With sync samples at 0, 2 and 4 s and cutHere 3,
     * next=false gives 2 and next=true gives 4. A cut past the last sync sample returns that last
     * sync sample's time for a start, and the track's end for an end, so the kept part is never
     * empty.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        // Slot i holds the time of the i-th entry in the sync sample list; binarySearch relies on
        // that list being sorted in ascending order.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        // previous starts at 0, so a start cut before the first sync sample snaps to 0.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return next ? currentTime : timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * Builds a multipart request with the file as the "video" field plus title and description, a
     * notification whose tap opens SplashActivity, and up to 2 retries. startUpload hands it to
     * the upload service, and then this screen and the two earlier flow screens are closed. A bad
     * URL or a missing file is only logged, and all three screens stay open.
     */
    public void uploadVideo(String path){
        Intent clickIntent = new Intent(getApplicationContext(), SplashActivity.class);
        try {
            MultipartUploadRequest request = new MultipartUploadRequest(getApplicationContext(), UPLOAD_URL)
                    .addFileToUpload(path, "video")
                    .addParameter("title", uploadTitle.getText().toString())
                    .addParameter("description", uploadDescription.getText().toString())
                    .setNotificationConfig(new UploadNotificationConfig().setTitleForAllStatuses(getString(R.string.uploading_video)).setClickIntentForAllStatuses(PendingIntent.getActivity(getApplicationContext(), 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT)))
                    .setMaxRetries(2)
                    .setUtf8Charset();
            // Only a video has a cover frame; an upload without one has no image part.
            if (cover != null) request.addFileToUpload(bitmapToFile(cover).getPath(), "image");

            request.startUpload();

            finish();
            // These static instance fields point at the earlier screens of the flow; finishing
            // them means Back will not lead into the finished flow again.
            UploadSelectActivity.instance.finish();
            UploadEditVideoActivity.instance.finish();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("Singbro upload connect", e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("Singbro upload file err", e.getMessage());
        }
    }

    /**
     * Writes the bitmap as a PNG to one fixed cache file, thumbnail.png, overwriting it on every
     * call. PNG is lossless, so the quality of 0 is ignored. On an IOException it still returns a
     * File for the same path, whose content may be old or partial.
     */
    public File bitmapToFile(Bitmap bitmap) {
        File file;

        try {
            file = new File(getCacheDir(), "thumbnail.png");
            file.createNewFile();

            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = new File(getCacheDir(), "thumbnail.png");
        }

        return file;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like Back; every item is reported as handled.
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }

        return true;
    }
}
