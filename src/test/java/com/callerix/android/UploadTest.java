/*
 * Robolectric tests of uploading a video: the gallery picker, its preview, choosing a cover and
 * trim on the editing screen, then the upload to the test backend. Before the class runs, three
 * gallery videos are built from one sample clip with mp4parser; each test points
 * PhoneGallery.folder at them and clears it afterwards. Tests drive the phone from the main screen
 * through the pick and edit screens, then check toasts, notifications and the backend's listing of
 * the demo account's uploads, its cover bytes and the uploaded video's length.
 */
package com.callerix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J72 to J78: picking a video from the gallery, its cover and trim, and the upload. */
public class UploadTest extends JobTest {
    /**
     * Temporary folder shared by every test, made in fillGallery and removed in emptyGallery. The
     * tests expect grid positions 1 to 3 to be a_clip, b_trip and c_long, the order of their
     * names.
     */
    static File gallery;

    /** The phone's gallery: the sample clip (2 s), three of it in a row (6 s) and 300 of it (over 10 minutes). */
    @BeforeClass
    public static void fillGallery() throws Exception {
        gallery = Files.createTempDirectory("gallery").toFile();
        // The first video is the sample clip copied unchanged.
        Files.copy(new File("stubs/server/seed/media/clip.mp4").toPath(), new File(gallery, "a_clip.mp4").toPath());
        joined(3, new File(gallery, "b_trip.mp4"));
        joined(300, new File(gallery, "c_long.mp4"));
    }

    @AfterClass
    public static void emptyGallery() {
        // The folder holds only the three files, so deleting each file and then the folder removes
        // all of it.
        for (File file : gallery.listFiles()) file.delete();
        gallery.delete();
    }

    static void joined(int times, File file) throws Exception {
        // Builds the sample clip once; the new movie starts with no tracks.
        Movie clip = MovieCreator.build("stubs/server/seed/media/clip.mp4"), movie = new Movie();
        for (Track track : clip.getTracks()) {
            // For each track of the clip, an AppendTrack plays the same track times in a row; 3
            // copies of the 2 s clip give the 6 s video and 300 give some ten minutes.
            Track[] copies = new Track[times];
            Arrays.fill(copies, track);
            movie.addTrack(new AppendTrack(copies));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // DefaultMp4Builder lays out the joined movie and writes it through the file's
            // channel; try-with-resources closes the file.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Before
    public void useGallery() {
        // Set before each test, so the app's gallery lists the three videos.
        PhoneGallery.folder = gallery;
    }

    @After
    public void leaveGallery() {
        // Cleared after each test, so other test classes do not see this folder.
        PhoneGallery.folder = null;
    }

    /** From the launcher to the main screen, the intro's toasts read. */
    Phone main() {
        // The start's toasts are read and dropped, so the asserts that follow see only new toasts.
        loggedIn().toasts();
        return phone;
    }

    /** From the launcher to the editing screen of the gallery's n-th video. */
    UploadEditVideoActivity edit(int n) {
        // The upload tab opens the picker, n picks the n-th grid item counting from 1, and the
        // Next menu item opens the editor.
        main().tap("mainTabBtn3").tap("pickingGrid", n).menu("uploadSelectNext");
        return (UploadEditVideoActivity) phone.top();
    }

    String title() {
        // Cast to AppCompatActivity, because any of the upload screens may be on top.
        return String.valueOf(((AppCompatActivity) phone.top()).getSupportActionBar().getTitle());
    }

    List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        for (View view : phone.views(id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    int pixel(ImageView view) {
        // The pixel at (1, 1) serves as a cheap fingerprint for comparing images; the drawable
        // must be a BitmapDrawable or the cast throws.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The demo account's uploaded song with that title, as the backend lists it. */
    static JSONObject uploaded(String title) throws Exception {
        // The backend nests the list under data.songs. null is returned when no song has the
        // title, which j78UploadChecks uses to prove a song was never sent.
        JSONArray songs = new JSONObject(get("http://songshare.example/api/users/demo/uploaded")).getJSONObject("data").getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++)
            if (songs.getJSONObject(i).getString("title").equals(title)) return songs.getJSONObject(i);
        return null;
    }

    @Test
    public void j72OpenPicker() {
        main().tap("mainTabBtn3");
        assertEquals(UploadSelectActivity.class, phone.top().getClass());
        assertEquals(3, ((GridView) phone.view("pickingGrid")).getCount());
        for (int n = 1; n <= 3; n++) assertNotNull(((ImageView) phone.view("pickingGrid", n)).getDrawable());
    }

    @Test
    public void j72PickerOfflineAndWithoutPermission() {
        main();
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved, so it can be restored after the offline tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the upload tab neither opens the picker nor shows a toast.
        phone.tap("mainTabBtn3");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(0, phone.toasts().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With permissions denied, the first tap shows a failure toast and stays on the main
        // screen.
        phone.denyPermissions = true;
        phone.tap("mainTabBtn3");
        assertEquals(Arrays.asList("Failed to gain permission. Please try again"), phone.toasts());
        assertEquals(MainActivity.class, phone.top().getClass());

        // The second tap opens the picker with a toast but no grid, since the videos cannot be
        // read.
        phone.tap("mainTabBtn3");
        assertEquals(Arrays.asList("Need permission to continue..."), phone.toasts());
        assertEquals(UploadSelectActivity.class, phone.top().getClass());
        assertTrue(phone.views("pickingGrid").isEmpty());
    }

    @Test
    public void j73PreviewVideo() {
        // Tapping the preview before any pick creates no media player and no surface.
        main().tap("mainTabBtn3").tap("pickingSurfaceLayout");
        UploadSelectActivity select = (UploadSelectActivity) phone.top();
        assertNull(select.mediaPlayer);
        assertTrue(phone.views("pickingMediaSurface").isEmpty());

        phone.tap("pickingGrid", 2);
        View surface = phone.view("pickingMediaSurface");
        // The preview surface is square and as wide as its layout.
        assertEquals(surface.getWidth(), surface.getHeight());
        assertEquals(phone.view("pickingSurfaceLayout").getWidth(), surface.getWidth());
        assertTrue(select.mediaPlayer.isPlaying());
        phone.tap("pickingSurfaceLayout");
        assertFalse(select.mediaPlayer.isPlaying());
        // Tapping again plays, and 7 s is longer than the 6 s video, so playback ends and goes
        // back to position 0.
        phone.tap("pickingSurfaceLayout").waitMs(7000);
        assertFalse(select.mediaPlayer.isPlaying());
        assertEquals(0, select.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void j74ContinueToEditing() {
        // Next with nothing picked only shows a toast and stays on the picker.
        main().tap("mainTabBtn3").menu("uploadSelectNext");
        assertEquals(Arrays.asList("Select the content first!"), phone.toasts());
        assertEquals(UploadSelectActivity.class, phone.top().getClass());

        phone.tap("pickingGrid", 1).menu("uploadSelectNext");
        assertEquals(UploadEditVideoActivity.class, phone.top().getClass());
        assertEquals("Cover", title());
        // duration is in milliseconds: 2000 for the 2 s clip.
        assertEquals(2000, ((UploadEditVideoActivity) phone.top()).duration);
        phone.up();
        assertEquals(UploadSelectActivity.class, phone.top().getClass());
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void j75ChooseCover() {
        UploadEditVideoActivity edit = edit(1);
        // The first and fifth strip thumbnails differ, so the strip shows frames from different
        // times.
        assertNotEquals(pixel((ImageView) phone.view("surface1")), pixel((ImageView) phone.view("surface5")));
        // The cover seek bar moves the player to 1000 ms; leaving the tab and coming back keeps
        // the player there, paused.
        phone.seek("thumbnailSeek", 1000);
        assertEquals(1000, edit.mediaPlayer.getCurrentPosition());
        phone.tap("editPagerTab", 2).tap("editPagerTab", 1);
        assertEquals("Cover", title());
        assertEquals(1000, edit.mediaPlayer.getCurrentPosition());
        assertFalse(edit.mediaPlayer.isPlaying());
    }

    @Test
    public void j76TrimClip() {
        UploadEditVideoActivity edit = edit(2);
        phone.tap("editPagerTab", 2);
        assertEquals("Trim", title());
        assertEquals("0:00", phone.text("trimStartText"));
        assertEquals("0:06", phone.text("trimEndText"));
        // Dragging the thumbs outward past the ends changes nothing: the cut stays 0:00 to 0:06.
        phone.drag("trimThumb1", -40).drag("trimThumb2", 40);
        assertEquals("0:00", phone.text("trimStartText"));
        assertEquals("0:06", phone.text("trimEndText"));

        // layoutLength is the trim bar's length in pixels, so dragging by half or a quarter of it
        // moves a thumb by that share of the video.
        int length = ((TrimFragment) edit.editAdapter.getItem(1)).layoutLength;
        phone.drag("trimThumb1", length / 2).drag("trimThumb2", -length / 4);
        assertEquals("0:03", phone.text("trimStartText"));
        assertEquals("0:04", phone.text("trimEndText"));
        // The player waits at the cut's start, here half the duration.
        assertEquals(edit.duration / 2, edit.mediaPlayer.getCurrentPosition());
        // away and back: the surface is made again, and the cut stays
        SurfaceHolder holder = ((SurfaceView) phone.view("uploadEditSurface")).getHolder();
        // Calling surfaceDestroyed and then surfaceCreated by hand acts like leaving the screen
        // and coming back.
        edit.surfaceDestroyed(holder);
        edit.surfaceCreated(holder);
        phone.settle();
        assertEquals("0:03", phone.text("trimStartText"));
        assertEquals("0:04", phone.text("trimEndText"));
        phone.tap("uploadEditSurfaceLayout");
        assertTrue(edit.mediaPlayer.isPlaying());
        // 2.5 s is longer than the cut, so playback stops and returns to the cut's start.
        phone.waitMs(2500);
        assertFalse(edit.mediaPlayer.isPlaying());
        assertEquals(edit.duration / 2, edit.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void j77ContinueToDetails() {
        UploadEditVideoActivity edit = edit(3);
        // The third video is over ten minutes long.
        assertTrue(edit.duration > 600000);
        // Next without a cover toasts first; once a cover is set, the length check refuses the
        // whole video.
        phone.menu("uploadEditNext");
        assertEquals(Arrays.asList("Please select a cover image"), phone.toasts());
        phone.seek("thumbnailSeek", 1000).menu("uploadEditNext");
        assertEquals(Arrays.asList("Videos must be 10 minutes or shorter"), phone.toasts());
        assertEquals(UploadEditVideoActivity.class, phone.top().getClass());

        // Pulling the end thumb back by half the bar cuts the video to roughly half its length,
        // which lets Next pass.
        phone.tap("editPagerTab", 2).drag("trimThumb2", -((TrimFragment) edit.editAdapter.getItem(1)).layoutLength / 2);
        phone.menu("uploadEditNext");
        assertEquals(UploadActivity.class, phone.top().getClass());
        MediaMetadataRetriever video = new MediaMetadataRetriever();
        video.setDataSource(new File(gallery, "c_long.mp4").getPath());
        // getFrameAtTime takes microseconds, so 1000 * 1000 is the 1 s frame picked as the cover;
        // its fingerprint pixel must match the cover shown.
        Bitmap frame = video.getFrameAtTime(1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        assertEquals(frame.getPixel(1, 1), pixel((ImageView) phone.view("uploadImageView")));
    }

    @Test
    public void j78UploadTrimmedVideo() throws Exception {
        UploadEditVideoActivity edit = edit(2);
        phone.seek("thumbnailSeek", 1000).tap("editPagerTab", 2);
        int length = ((TrimFragment) edit.editAdapter.getItem(1)).layoutLength;
        phone.drag("trimThumb1", length / 2).drag("trimThumb2", -length / 4).menu("uploadEditNext");
        phone.type("uploadTitle", "Three clips").type("uploadDescription", "A #trip to the #sea_side");
        // The two hashtags in the 24-character description become two ClickableSpans.
        assertEquals(2, ((Spanned) ((TextView) phone.view("uploadDescription")).getText()).getSpans(0, 24, ClickableSpan.class).length);
        phone.tap("uploadButton");
        assertEquals(Arrays.asList("Video trimmed. Upload started"), phone.toasts());
        assertEquals(MainActivity.class, phone.top().getClass());
        // The first posted notification is the upload's progress.
        Notification notification = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Uploading video", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // After a refresh, the new song appears under the fourth tab and first on Home.
        phone.tap("mainTabBtn4").pull("homeRefreshLayout3");
        assertTrue(texts("homeSongTitle").contains("Three clips"));
        phone.tap("mainTabBtn1").pull("homeRefreshLayout1").scroll("homeSongTitle1");
        assertEquals("Three clips", phone.text("homeSongTitle1"));

        JSONObject song = uploaded("Three clips");
        // The tags come from the description's hashtags, in their order.
        assertEquals("[{\"tag\":\"trip\"},{\"tag\":\"sea_side\"}]", song.getJSONArray("tags").toString());
        try (InputStream cover = new URL(song.getJSONObject("image_variation").getString("hd")).openStream()) {
            // The backend's hd cover equals, byte for byte, the thumbnail.png the app wrote to its
            // cache.
            assertArrayEquals(Files.readAllBytes(new File(phone.app.getCacheDir(), "thumbnail.png").toPath()), cover.readAllBytes());
        }
        // the start at 0:03.192 snaps to the key frame before it (0:02); the end at 0:04.788 is past the
        // last key frame (0:04), so the clip runs to its end (0:06)
        assertEquals(4000, PhoneMedia.probe(song.getJSONObject("video").getString("original"))[0], 50);
        // Exactly one file, the trimmed copy, is left in the Violet folder on external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Violet").list().length);
    }

    @Test
    public void j78UploadChecks() throws Exception {
        edit(1);
        // A cover is set at 500 ms, but with no title the upload is refused and the screen stays.
        phone.seek("thumbnailSeek", 500).menu("uploadEditNext").tap("uploadButton");
        assertEquals(Arrays.asList("Please enter a title"), phone.toasts());
        assertEquals(UploadActivity.class, phone.top().getClass());

        phone.type("uploadTitle", "Whole clip").tap("uploadButton");
        assertEquals(Arrays.asList("Upload started"), phone.toasts());
        assertEquals(MainActivity.class, phone.top().getClass());
        // An untrimmed upload keeps the full 2000 ms and never creates the Violet folder.
        assertEquals(2000, PhoneMedia.probe(uploaded("Whole clip").getJSONObject("video").getString("original"))[0]);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Violet").exists());

        // no storage to write the trimmed copy to
        File blocked = new File(Files.createTempFile("storage", "").toFile(), "sdcard");
        ShadowEnvironment.setExternalStorageDirectory(blocked.toPath());
        // From the main screen again: the 6 s video, a cover and a trim, so a trimmed copy must be
        // written.
        phone.tap("mainTabBtn3").tap("pickingGrid", 2).menu("uploadSelectNext");
        phone.seek("thumbnailSeek", 500).tap("editPagerTab", 2).drag("trimThumb1", 100).menu("uploadEditNext");
        phone.type("uploadTitle", "Never sent").tap("uploadButton");
        assertEquals(Arrays.asList("Failed to create folder"), phone.toasts());
        assertEquals(UploadActivity.class, phone.top().getClass());
        // The failed folder step sends nothing to the backend.
        assertNull(uploaded("Never sent"));
    }
}
