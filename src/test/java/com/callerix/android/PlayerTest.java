/*
 * Drives the app on the simulated phone through the player screen and checks what it shows:
 * titles, lengths, button images, toasts, the queue, likers and comments. Each test reaches the
 * player through loggedIn() and a tap on a home card or tab, then taps, waits and asserts through
 * the shared phone field. The small helpers read texts, background drawable names and row colors
 * by view id. Waits such as waitMs(700) give panels and playback time to move before the next
 * check. One test stops the backend and restarts it with the sample seed in a finally block, so
 * the steps after it see data again.
 */
package com.callerix.android;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J42 to J61: the player, its queue, likes, details and comments. */
public class PlayerTest extends JobTest {
    /**
     * Base URL of the backend's song files; j42MediaErrorsClosePlayer appends a song id and a file
     * name to give faults to single sources.
     */
    static final String MEDIA = "http://songshare.example/media/songs/";
    /**
     * Opaque background colors of a queue row: CURRENT for the song now playing, OTHER for the
     * rest, compared in j57Queue.
     */
    static final int CURRENT = 0xFF141414, OTHER = 0xFF1F1F1F;

    /** From the launcher to the player: a Top 100 card of the home feed (1 Morning Coffee, 2 Sunset Jam, 3 Night Drive), the warning closed. */
    Phone player(String card) {
        // The first card tap shows the warning screen, and tapping its button goes on to the
        // player, as j43Android6Warning checks.
        return loggedIn().tap(card).tap("warningButton");
    }

    String text(String id) {
        return phone.text(id);
    }

    List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        // Texts come in the order views returns them, so tests that don't depend on order sort the
        // list first; each view must be a TextView or the cast fails.
        for (View view : phone.views(id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    String image(String id) {
        // Buttons show their state through their background, so this drawable name is what the
        // tests compare, e.g. play against pause.
        return phone.drawableName(phone.view(id).getBackground());
    }

    boolean shown(String id) {
        // True when at least one view with that id is found; the tests use its negation to check
        // that a view is gone.
        return !phone.views(id).isEmpty();
    }

    /** The queue's row with that title. */
    View row(String title) {
        // Rows are matched on their exact title text, and the first match wins.
        for (View row : phone.views("songFragmentLayout"))
            if (((TextView) row.findViewById(R.id.homeSongTitle)).getText().toString().equals(title)) return row;
        // The error names the title that was not found.
        throw new AssertionError("no " + title + " in the queue");
    }

    /** Opens the queue (unless open), plays the song with that title from it and closes the queue. */
    Phone playFromQueue(String title) {
        // The queue is opened only when its position label is absent, so a queue that is already
        // open is not tapped again; the 700 ms lets it appear.
        if (!shown("listFragmentPosition")) phone.tap("playerListBtn").waitMs(700);
        row(title).performClick();
        // settle runs the click's work, back closes the queue, and the wait lets the player catch
        // up before the caller asserts.
        return phone.settle().back().waitMs(700);
    }

    int color(View row) {
        // Throws ClassCastException if the row's background is not a plain color.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Taps the #tag in a text (a hashtag of the description). */
    Phone tapTag(String id, String tag) {
        TextView view = (TextView) phone.view(id);
        Spanned text = (Spanned) view.getText();
        // Spans are compared by the exact text they cover, so the tag must include the # sign.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(tag)) {
                // The span is clicked directly rather than through a touch at screen coordinates,
                // and then the phone settles.
                span.onClick(view);
                return phone.settle();
            }
        }
        throw new AssertionError("no " + tag + " in " + text);
    }

    String title() {
        // String.valueOf turns a missing title into the text null, so the assertion reports it
        // instead of throwing.
        return String.valueOf(((AppCompatActivity) phone.top()).getSupportActionBar().getTitle());
    }

    @Test
    public void j42PlayAList() {
        player("top100Card1");
        assertEquals("Morning Coffee", text("playerTitle"));
        assertEquals("alice", text("playerAdditionalText"));
        // This song's counts as the sample data gives them; j58LikeInQueue unlikes it and sees 3.
        assertEquals("4", text("playerLikeCount"));
        assertEquals("2", text("playerCommentCount"));
        assertEquals("0:02", text("playerTotalLength"));
        // The seek bar's max is the length in ms: 2000 ms is the 0:02 shown as the total length.
        assertEquals(2000, ((SeekBar) phone.view("playerSeekbar")).getMax());
        assertTrue(shown("playerSurface"));
        List<String> chips = new ArrayList<>();
        ViewGroup tags = (ViewGroup) phone.view("tagScrollLayout");
        for (int i = 0; i < tags.getChildCount(); i++) chips.add(((TextView) tags.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("#acoustic", "#chill", "#morning"), chips);
        String screen = phone.show();
        // show() is a text dump of the screen, notification and widget; both the small
        // notification and the widget must carry the title.
        assertTrue(screen, screen.contains("smallNotiTitle=\"Morning Coffee\"") && screen.contains("widgetTitle=\"Morning Coffee\""));

        phone.tap("playerListBtn").waitMs(700);
        // (1/8) means the Top 100 queue holds eight songs and the first one is playing.
        assertEquals("(1/8)", text("listFragmentPosition"));
        playFromQueue("Rain Song");
        assertEquals("Rain Song", text("playerTitle"));
        // Rain Song plays without a video surface and shows its album cover as a bitmap; 1:00 is
        // 60000 ms.
        assertEquals("1:00", text("playerTotalLength"));
        assertTrue(!shown("playerSurface"));
        assertTrue(((ImageView) phone.view("playerAlbumCover")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void j42StreamChoiceByPlayingOption() {
        // Tab 5 holds the settings; the music option is chosen before the card is opened.
        loggedIn().tap("mainTabBtn5").tap("settingPlayingOption").tap("playingOptionMusic").tap("mainTabBtn1");
        phone.tap("top100Card1").tap("warningButton");
        assertEquals("Morning Coffee", text("playerTitle"));
        assertEquals("song", image("audioVideoConvertBtn"));
        // With music chosen, Morning Coffee plays its audio, 1:00 long, and no surface is shown.
        assertEquals("1:00", text("playerTotalLength"));
        assertTrue(!shown("playerSurface"));
        // The result of this toasts() call is dropped; the assertion below expects exactly one
        // toast, which tells that Night Drive falls back to video.
        phone.tap("playerNextBtn").toasts();
        phone.tap("playerNextBtn");
        assertEquals("Night Drive", text("playerTitle"));
        assertEquals(Collections.singletonList("The audio version is not ready yet. Playing video."), phone.toasts());
        assertTrue(shown("playerSurface"));
        assertEquals("video", image("audioVideoConvertBtn"));
    }

    @Test
    public void j42MediaErrorsClosePlayer() {
        // MediaInfo(2000, 100) makes a 2-second source, ready after 100 ms, that fails with a
        // server-died error 500 ms into play.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 100);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "sMQC4v4qP/sd_video.mp4"), broken);
        // The other two sources throw when set as the data source: IllegalStateException for one,
        // IOException for the other.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "sNightDr2/sd_video.mp4"), new IllegalStateException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "sSunsetJ5/sd_video.mp4"), new IOException());

        player("top100Card1").toasts();
        // 700 ms passes the 500 ms error point, after which the player must have closed back to
        // MainActivity with no notification left.
        phone.waitMs(700);
        assertEquals(Collections.singletonList("Sorry, something went wrong..."), phone.toasts());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(!shown("playerMainActivityTab") && !phone.show().contains("notification:"));

        // Each failing card must leave MainActivity on top with no mini-player tab.
        phone.tap("top100Card3").waitMs(300);
        assertTrue(phone.toasts().contains("Unstable connection. Please try again."));
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(!shown("playerMainActivityTab"));

        // a source that cannot be read is a playback error too
        phone.tap("top100Card2").waitMs(300);
        assertTrue(phone.toasts().contains("Sorry, something went wrong..."));
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(!shown("playerMainActivityTab"));
    }

    @Test
    public void j43Android6Warning() {
        // The warning shows on every open until its checkbox is ticked; after that the card goes
        // straight to PlayerActivity.
        loggedIn().tap("top100Card1");
        assertTrue(shown("warningButton"));
        phone.tap("warningButton");
        assertTrue(!shown("warningButton"));
        phone.back().tap("top100Card1");
        assertTrue(shown("warningButton"));
        phone.tap("warningCheckBox").tap("warningButton").back().tap("top100Card1");
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertTrue(!shown("warningButton"));
    }

    @Test
    public void j44PlayPause() {
        // The player starts out playing, so the first tap pauses it and the button switches to the
        // play image.
        player("top100Card1").tap("playerPlayBtn");
        assertEquals("play", image("playerPlayBtn"));
        assertTrue(phone.show().contains("smallNotiPlay=play"));
        int at = ((SeekBar) phone.view("playerSeekbar")).getProgress();
        // While paused, the seek bar must not move over 1000 ms; after resuming, 500 ms is enough
        // to see progress.
        phone.waitMs(1000);
        assertEquals(at, ((SeekBar) phone.view("playerSeekbar")).getProgress());
        phone.tap("playerPlayBtn").waitMs(500);
        assertEquals("pause", image("playerPlayBtn"));
        assertTrue(((SeekBar) phone.view("playerSeekbar")).getProgress() > at);
    }

    @Test
    public void j45PreviousNext() {
        player("top100Card1").tap("playerNextBtn");
        assertEquals("Sunset Jam", text("playerTitle"));
        phone.tap("playerPrevBtn");
        assertEquals("Morning Coffee", text("playerTitle"));
    }

    @Test
    public void j45EndsOfTheListAndRestart() {
        // Previous on the first song with repeat off stays on it; one repeat tap turns repeat on,
        // and then previous wraps to the last song and next wraps back to the first.
        player("top100Card1").tap("playerPrevBtn");
        assertEquals("Morning Coffee", text("playerTitle"));
        phone.tap("playerRepeatBtn").tap("playerPrevBtn");
        String last = text("playerTitle");
        assertNotEquals("Morning Coffee", last);
        phone.tap("playerNextBtn");
        assertEquals("Morning Coffee", text("playerTitle"));
        // Back on the last song, two repeat taps go through repeat_one to repeat_off, and next at
        // the end stays put, as (8/8) confirms.
        phone.tap("playerPrevBtn").tap("playerRepeatBtn").tap("playerRepeatBtn").tap("playerNextBtn");
        assertEquals(last, text("playerTitle"));
        phone.tap("playerListBtn").waitMs(700);
        assertEquals("(8/8)", text("listFragmentPosition"));
        // Seeking to 10000 ms shows 0:10; previous then restarts Rain Song at 0:00 instead of
        // changing the song.
        playFromQueue("Rain Song").seek("playerSeekbar", 10000).waitMs(200);
        assertEquals("0:10", text("playerCurrentLength"));
        phone.tap("playerPrevBtn").waitMs(200);
        assertEquals("Rain Song", text("playerTitle"));
        assertEquals("0:00", text("playerCurrentLength"));
    }

    @Test
    public void j46Shuffle() {
        player("top100Card1").tap("playerShuffleBtn");
        assertEquals("shuffle_on", image("playerShuffleBtn"));
        // With shuffle on, previous from the first song lands on another song instead of staying.
        phone.tap("playerPrevBtn");
        String other = text("playerTitle");
        assertNotEquals("Morning Coffee", other);
        phone.tap("playerNextBtn");
        assertNotEquals(other, text("playerTitle"));
        phone.tap("playerShuffleBtn");
        assertEquals("shuffle_off", image("playerShuffleBtn"));
    }

    @Test
    public void j47Repeat() {
        // Successive taps cycle repeat_on, repeat_one, repeat_off.
        player("top100Card1").tap("playerRepeatBtn");
        assertEquals("repeat_on", image("playerRepeatBtn"));
        phone.tap("playerRepeatBtn");
        assertEquals("repeat_one", image("playerRepeatBtn"));
        // 2500 ms is past the 2000 ms length of Morning Coffee, so the song ends: repeat_one
        // replays it and repeat_off moves on.
        phone.waitMs(2500);
        assertEquals("Morning Coffee", text("playerTitle"));
        phone.tap("playerRepeatBtn");
        assertEquals("repeat_off", image("playerRepeatBtn"));
        phone.waitMs(2500);
        assertNotEquals("Morning Coffee", text("playerTitle"));
    }

    @Test
    public void j48Seek() {
        player("top100Card1");
        // 42000 ms into the 60000 ms Rain Song shows 0:42 of 1:00.
        playFromQueue("Rain Song").seek("playerSeekbar", 42000).waitMs(200);
        assertEquals("0:42", text("playerCurrentLength"));
        assertEquals("1:00", text("playerTotalLength"));
    }

    @Test
    public void j49HdSd() {
        player("top100Card1");
        // Alpha 0.2 marks HD off and 1 marks it on; on Night Drive the tap leaves it at 0.2.
        assertEquals(0.2f, phone.view("hdConvertBtn").getAlpha(), 0.01);
        phone.tap("hdConvertBtn").waitMs(200);
        assertEquals(1f, phone.view("hdConvertBtn").getAlpha(), 0.01);
        assertTrue(shown("playerSurface"));
        phone.tap("hdConvertBtn").waitMs(200);
        assertEquals(0.2f, phone.view("hdConvertBtn").getAlpha(), 0.01);
        phone.tap("playerNextBtn").tap("playerNextBtn").tap("hdConvertBtn");
        assertEquals("Night Drive", text("playerTitle"));
        assertEquals(0.2f, phone.view("hdConvertBtn").getAlpha(), 0.01);
    }

    @Test
    public void j50AudioVideo() {
        // Switching to audio drops the surface and shows the 1:00 audio length; switching back
        // restores the 0:02 video.
        player("top100Card1").tap("audioVideoConvertBtn").waitMs(200);
        assertEquals("song", image("audioVideoConvertBtn"));
        assertTrue(!shown("playerSurface"));
        assertEquals("1:00", text("playerTotalLength"));
        phone.tap("audioVideoConvertBtn").waitMs(200);
        assertEquals("video", image("audioVideoConvertBtn"));
        assertTrue(shown("playerSurface"));
        assertEquals("0:02", text("playerTotalLength"));
        // On Night Drive the switch keeps video, the same song that fell back to video in
        // j42StreamChoiceByPlayingOption.
        phone.tap("playerNextBtn").tap("playerNextBtn").tap("audioVideoConvertBtn");
        assertEquals("Night Drive", text("playerTitle"));
        assertEquals("video", image("audioVideoConvertBtn"));
        assertTrue(shown("playerSurface"));
    }

    @Test
    public void j51FullScreen() {
        player("top100Card1").tap("playerFullScreenBtn");
        assertTrue(!shown("playerTitle") && !shown("playerInfoBtn"));
        assertTrue(shown("playerSurface"));
        // Full screen hides the title and info button and asks for landscape; back restores
        // portrait without leaving the player.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, phone.top().getRequestedOrientation());
        phone.back();
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertTrue(shown("playerTitle") && shown("playerInfoBtn"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.top().getRequestedOrientation());

        // For Rain Song, which plays without a surface, the full-screen tap leaves the normal
        // layout.
        playFromQueue("Rain Song").tap("playerFullScreenBtn");
        assertTrue(shown("playerTitle") && shown("playerInfoBtn"));
    }

    @Test
    public void j52Like() {
        // Sunset Jam starts with 2 likes; a like by demo makes 3 and puts demo in the likers list,
        // and an unlike undoes both.
        player("top100Card2").tap("playerPlayBtn").toasts();
        phone.tap("playerLikeBtn");
        assertEquals(Collections.singletonList("Added to favorites!"), phone.toasts());
        assertEquals("like", image("playerLikeBtn"));
        assertEquals("3", text("playerLikeCount"));
        // The likers list stays open, so after the unlike it is read again without another tap.
        phone.tap("playerLikeCount").waitMs(700);
        assertTrue(texts("artistListId").contains("demo"));
        phone.tap("playerLikeBtn");
        assertEquals(Collections.singletonList("Removed from favorites!"), phone.toasts());
        assertEquals("home_top_like", image("playerLikeBtn"));
        assertEquals("2", text("playerLikeCount"));
        assertTrue(!texts("artistListId").contains("demo"));
    }

    @Test
    public void j53SongDetails() {
        // Tab 4's first song is demo's own upload, so the follow button is hidden; the pattern
        // with 0 likes accepts any play count.
        loggedIn().tap("mainTabBtn4").waitMs(300).tap("songFragmentLayout").tap("warningButton").tap("playerPlayBtn");
        phone.tap("playerInfoBtn");
        assertEquals("First Upload", text("curSongTitle"));
        assertTrue(text("curSongDetails"), text("curSongDetails").matches("\\d+ plays \\| 0 likes"));
        assertEquals("demo", text("curSongUsername"));
        assertEquals("Hello from the demo account #hello #acoustic", text("songDescription"));
        assertTrue(!shown("curSongFollowBtn"));
        // The #hello tag in the description opens a tag search in MainActivity titled #hello.
        tapTag("songDescription", "#hello");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("#hello", title());
        assertTrue(texts("homeSongTitle").contains("First Upload"));
    }

    @Test
    public void j54FollowArtist() {
        player("top100Card2").tap("playerPlayBtn").tap("playerInfoBtn").toasts();
        // dave is not followed at first; once followed, it shows in the player and on dave's
        // profile.
        assertEquals("FOLLOW", text("curSongFollowBtn"));
        phone.tap("curSongFollowBtn");
        assertEquals(Collections.singletonList("Followed!"), phone.toasts());
        assertEquals("FOLLOWING", text("curSongFollowBtn"));
        phone.tap("curSongUsername").waitMs(300);
        assertEquals("dave", text("artistProfileUsername"));
        assertEquals("FOLLOWING", text("artistPageTopBtn"));
    }

    @Test
    public void j54FollowAndCommentErrors() throws Exception {
        player("top100Card2").tap("playerPlayBtn").toasts();
        // From here every backend call fails; the finally block restarts the sample data even if
        // an assertion breaks.
        Backend.stop();
        try {
            String follow = phone.tap("playerInfoBtn").text("curSongFollowBtn");
            phone.tap("curSongFollowBtn");
            assertEquals(Collections.singletonList("Sorry, something went wrong..."), phone.toasts());
            // A failed follow leaves the button text as it was.
            assertEquals(follow, text("curSongFollowBtn"));
            // the likers cannot load: no spinner is left turning over the empty list
            phone.back().tap("playerLikeCount").waitMs(700);
            assertEquals(1, LikedUserFragment.instance.listLayout.getChildCount());
            assertTrue(LikedUserFragment.instance.listView.isShown());
            phone.tap("playerCommentBtn").waitMs(700);
            assertTrue(!shown("commentBody"));
            // A failed send keeps the typed text in the input.
            phone.type("commentInput", "Hello").tap("commentSendBtn");
            assertEquals(Collections.singletonList("Sorry, something went wrong..."), phone.toasts());
            assertEquals("Hello", text("commentInput"));
        } finally {
            Backend.start(Backend.SAMPLE_SEED);
        }
        // Tapped twice so that the comment list, which is already open, is loaded again from the
        // restarted backend.
        phone.tap("playerCommentBtn").waitMs(700).tap("playerCommentBtn").waitMs(700);
        assertEquals(Collections.singletonList("Wish I had been there."), texts("commentBody"));
        phone.tap("playerLikeCount").waitMs(700);
        List<String> likers = texts("artistListId");
        Collections.sort(likers);
        // With the backend back, Sunset Jam's likers are alice and bob; the list is sorted because
        // its order is not fixed.
        assertEquals(Arrays.asList("alice", "bob"), likers);
    }

    @Test
    public void j55OpenArtistInMain() {
        // Tapping the profile photo opens alice's profile in MainActivity while the mini player
        // keeps showing Morning Coffee.
        player("top100Card1").tap("playerPlayBtn").tap("playerInfoBtn").tap("curSongProfilePhoto").waitMs(300);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("alice", text("artistProfileUsername"));
        assertEquals("Morning Coffee", text("playerMainActivityTitle"));
    }

    @Test
    public void j56TagSearchFromPlayer() {
        player("top100Card1");
        ViewGroup chips = (ViewGroup) phone.view("tagScrollLayout");
        // Child 1 is the second chip, #chill per j42PlayAList; its search must list both chill
        // songs.
        chips.getChildAt(1).performClick();
        phone.settle();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("#chill", title());
        assertTrue(texts("homeSongTitle").containsAll(Arrays.asList("Morning Coffee", "Night Drive")));
    }

    @Test
    public void j57Queue() {
        player("top100Card1").tap("playerListBtn").waitMs(700);
        // The title text includes a trailing space; opening the queue shows the third indicator
        // and hides the other two.
        assertEquals("Top 100 ", text("listFragmentTitle"));
        assertEquals("(1/8)", text("listFragmentPosition"));
        assertTrue(shown("bottomIndicator3") && !shown("bottomIndicator1") && !shown("bottomIndicator2"));
        assertEquals(CURRENT, color(row("Morning Coffee")));
        assertEquals(OTHER, color(row("Sunset Jam")));
        // Clicking a row plays it without closing the queue: the position becomes (3/8) and the
        // current color moves to Night Drive.
        row("Night Drive").performClick();
        phone.waitMs(300);
        assertEquals("(3/8)", text("listFragmentPosition"));
        assertEquals(CURRENT, color(row("Night Drive")));
        phone.tap("playerListBtn").waitMs(700);
        assertEquals("Night Drive", text("playerTitle"));
    }

    @Test
    public void j58LikeInQueue() {
        // Morning Coffee starts liked by demo at 4 likes, so the row's heart unlikes it to 3 and
        // the player's like button follows.
        player("top100Card1").tap("playerPlayBtn").tap("playerListBtn").waitMs(700).toasts();
        row("Morning Coffee").findViewById(R.id.homeSongLikeButton).performClick();
        phone.settle();
        assertEquals(Collections.singletonList("Removed from favorites!"), phone.toasts());
        assertEquals("like_empty", phone.drawableName(row("Morning Coffee").findViewById(R.id.homeSongLikeButton).getBackground()));
        assertEquals("home_top_like", image("playerLikeBtn"));
        assertEquals("3", text("playerLikeCount"));
        phone.tap("playerLikeCount").waitMs(700);
        assertTrue(!texts("artistListId").contains("demo"));
        phone.tap("playerListBtn").waitMs(300);
        row("Morning Coffee").findViewById(R.id.homeSongLikeButton).performClick();
        phone.settle();
        assertEquals(Collections.singletonList("Added to favorites!"), phone.toasts());
        assertEquals("like", image("playerLikeBtn"));
        assertEquals("4", text("playerLikeCount"));
    }

    @Test
    public void j59LikedUsers() {
        // The likers panel shows the first indicator; Night Drive's likers are alice and demo.
        player("top100Card3").tap("playerPlayBtn").tap("playerLikeCount").waitMs(700);
        assertTrue(shown("bottomIndicator1") && !shown("bottomIndicator3"));
        List<String> likers = texts("artistListId");
        Collections.sort(likers);
        assertEquals(Arrays.asList("alice", "demo"), likers);
        assertEquals("2", text("playerLikeCount"));
        // A liker's row is picked by the index of its name, which relies on texts and rows coming
        // back in the same order.
        View alice = phone.views("artistFragmentLayout").get(texts("artistListId").indexOf("alice"));
        alice.performClick();
        phone.waitMs(300);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("alice", text("artistProfileUsername"));
    }

    @Test
    public void j60Comments() {
        // The comment panel shows the second indicator.
        player("top100Card2").tap("playerCommentBtn").waitMs(700);
        assertTrue(shown("bottomIndicator2") && !shown("bottomIndicator3"));
        assertEquals(Collections.singletonList("erin"), texts("commentUsername"));
        assertEquals(Collections.singletonList("Wish I had been there."), texts("commentBody"));
        assertEquals("1", text("playerCommentCount"));
        // A sent comment is appended under demo, raises the count and empties the input.
        phone.type("commentInput", "Great jam").tap("commentSendBtn");
        assertEquals(Arrays.asList("Wish I had been there.", "Great jam"), texts("commentBody"));
        assertEquals("demo", texts("commentUsername").get(1));
        assertEquals("2", text("playerCommentCount"));
        assertEquals("", text("commentInput"));
        phone.waitMs(2000);
        assertTrue(!shown("commentBody"));
        assertEquals("0", text("playerCommentCount"));
    }

    @Test
    public void j61LeavePlayer() {
        // Leaving the player keeps PlayerService running and shows the song in MainActivity's mini
        // player.
        player("top100Card1").tap("playerBackBtn");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("Morning Coffee", text("playerMainActivityTitle"));
        assertTrue(phone.runningService(PlayerService.class) != null);
        // 2000 ms covers the 0:02 Morning Coffee, so the mini player moves on to Sunset Jam.
        phone.waitMs(2000);
        assertEquals("Sunset Jam", text("playerMainActivityTitle"));
        // Reopening from the tab goes through the warning again, and Sunset Jam is shown in audio
        // mode.
        phone.tap("playerMainActivityTab").tap("warningButton");
        assertEquals("Sunset Jam", text("playerTitle"));
        assertEquals("song", image("audioVideoConvertBtn"));
        // Back from the queue returns to the player; a second back goes to MainActivity, with the
        // notification still showing Sunset Jam.
        phone.tap("playerListBtn").waitMs(700).back().waitMs(700);
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertTrue(shown("playerTitle"));
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.show().contains("smallNotiTitle=\"Sunset Jam\""));
    }

}
