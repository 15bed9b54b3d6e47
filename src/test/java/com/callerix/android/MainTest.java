/*
 * Runs scenarios for the main screen, the home feed and its song lists through a Phone, which
 * plays the device around the app. Each test signs in through inherited helpers such as loggedIn
 * or loginPage, then drives taps, Back, scrolls, pulls and typing. It then checks the visible
 * views, the running PlayerService, the captured log, toasts and shared preferences. The helpers
 * at the top turn resource names and visible texts into views and row numbers. Tests that stop
 * Backend restart it with the sample seed in a finally block, so later tests find the server
 * answering.
 */
package com.callerix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 to J22: the main screen, the home feed and its song lists. */
public class MainTest extends JobTest {

    /**
     * Resolves a string resource through the app under test, so expected texts come from the same
     * resources the screens use.
     */
    String str(int id) {
        return phone.app.getString(id);
    }

    /** The view with that id, in sight or not. */
    View any(String id) {
        // Unlike phone.view, this searches only the top activity's window, not dialogs, and
        // ignores whether the view is scrolled out or hidden; the name is turned into an R.id
        // value at run time.
        return phone.top().findViewById(phone.app.getResources().getIdentifier(id, "id", phone.app.getPackageName()));
    }

    String textOf(View view) {
        // Casts unchecked: an id naming a view that is not a TextView throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    /** The n (from 1) of the visible view with that id that shows the text. */
    int row(String id, String text) {
        // phone.views lists only visible views in breadth-first order, so the number is a position
        // among the rows in sight, the same numbering that phone.view and phone.tap take; e.g.
        // visible titles [A, B, C] and text B give 2.
        List<String> texts = titles(id);
        // The failure message carries the phone.show() dump of the whole screen to help find what
        // was shown instead.
        if (!texts.contains(text)) throw new AssertionError("no " + id + " \"" + text + "\" in\n" + phone.show());
        return texts.indexOf(text) + 1;
    }

    List<String> titles(String id) {
        List<String> texts = new ArrayList<>();
        for (View view : phone.views(id)) texts.add(textOf(view));
        return texts;
    }

    String image(String id, int n) {
        View view = phone.view(id, n);
        // An ImageView is judged by its drawable and any other view by its background; the result
        // is the drawable's resource entry name, or null if it came from no resource.
        return phone.drawableName(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground());
    }

    /** Lets the phone's time pass until the condition holds (work on the app's threads may lag). */
    boolean until(BooleanSupplier condition) {
        // At most 100 rounds of 100 ms of the phone's time, about 10 s; the final check after the
        // loop lets a success on the last round count.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) phone.waitMs(100);
        return condition.getAsBoolean();
    }

    void assertToast(String text) {
        // phone.toasts returns only the toasts shown since its previous call, so each assertion
        // consumes them and the same toast cannot be asserted twice unless it is shown again.
        List<String> toasts = phone.toasts();
        assertTrue(toasts + " has no " + text, toasts.contains(text));
    }

    boolean logged(String tag, String message) {
        // Scans Robolectric's captured log; both the tag and the message must match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals(tag) && item.msg.equals(message)) return true;
        return false;
    }

    String actionBarTitle() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) phone.top()).getSupportActionBar().getTitle());
    }

    int page() {
        // Reads the pager of the static MainActivity instance; from the assertions in j08, Home is
        // 0, Search 1, My page 2 and settings 3.
        return MainActivity.mInstance.mainPager.getCurrentItem();
    }

    /** Taps the visible text (a view without an id), as a person taps what they read. */
    void tapText(String text) {
        // Only the top activity's window is searched, and Phone.visible skips views scrolled out
        // of sight; the first matching TextView in breadth-first order gets the click.
        for (View view : Phone.all(phone.top().getWindow().getDecorView()))
            if (view instanceof TextView && Phone.visible(view) && textOf(view).equals(text)) {
                view.performClick();
                // settle lets the click's follow-up work, such as a network retry, run before the
                // test checks the screen.
                phone.settle();
                return;
            }
        throw new AssertionError("no text " + text + " in\n" + phone.show());
    }

    /** From Main, the song plays in the player (the Android 6 note acknowledged), then Back to Main. */
    PlayerService playAndComeBack(String card) {
        // The card starts the player, warningButton dismisses the note shown over it, and Back
        // returns to Main.
        phone.tap(card).tap("warningButton").back();
        assertEquals(MainActivity.class, phone.top().getClass());
        // Null if the phone has no PlayerService running.
        return phone.runningService(PlayerService.class);
    }

    /** The Search tab's trending artist with that name opens. */
    void trendingArtist(String name) {
        phone.tap("mainTabBtn2");
        // Names are matched card by card: trendingArtistName1, 2 and on, with no upper bound, so a
        // name that no card carries ends in an exception once the numbered ids run out.
        int n = 1;
        while (!textOf(any("trendingArtistName" + n)).equals(name)) n++;
        // The card is scrolled into sight first because phone.tap only finds views that are
        // visible.
        phone.scroll("trendingArtistLayout" + n).tap("trendingArtistLayout" + n);
        assertEquals(name, phone.text("artistProfileUsername"));
    }

    @Test
    public void j08SwitchTabsAndRetapThem() {
        loggedIn();
        assertEquals(1f, phone.view("mainTabBtn1").getAlpha(), 0);
        assertEquals(str(R.string.app_name), actionBarTitle());

        // The test alternates between the tab buttons and their surrounding layouts, so both tap
        // targets are covered.
        phone.tap("mainTabBtn2");
        assertEquals(1, page());
        assertEquals(1f, phone.view("mainTabText2").getAlpha(), 0);
        assertEquals(0.4f, phone.view("mainTabText1").getAlpha(), 0);
        // The search box is visible only on the Search page.
        assertEquals(1, phone.views("mainTabSearch").size());

        phone.tap("mainTabBtnLayout4");
        assertEquals(2, page());
        assertEquals(1f, phone.view("mainTabBtn4").getAlpha(), 0);
        // On My page no action bar container is visible, so the bar is hidden there.
        assertTrue(phone.views("action_bar_container").isEmpty());

        phone.tap("mainTabBtn5");
        assertEquals(3, page());
        assertEquals(1f, phone.view("mainTabText5").getAlpha(), 0);
        assertEquals(str(R.string.setting), actionBarTitle());

        // Home again; a second tap scrolls the feed to the top, or closes the list opened over it
        phone.tap("mainTabBtnLayout1");
        assertEquals(0, page());
        assertEquals(str(R.string.app_name), actionBarTitle());
        phone.scroll("recentMore");
        assertTrue(phone.view("tab1ScrollView").getScrollY() > 0);
        // The 500 ms give the scroll back to the top time to finish before its position is read.
        phone.tap("mainTabBtn1").waitMs(500);
        assertEquals(0, phone.view("tab1ScrollView").getScrollY());
        phone.tap("top100More");
        assertEquals(str(R.string.home_top100), phone.text("songListTitle"));
        phone.tap("mainTabBtnLayout1");
        assertTrue(phone.views("songListTitle").isEmpty());

        // an artist opened on Search stays with that tab, even after My page opened one of its own
        trendingArtist("bob");
        assertTrue(phone.views("mainTabSearch").isEmpty());
        // The fourth page of the My page pager holds an artist list; the row is found by the name
        // it shows.
        phone.tap("mainTabBtn4").page("myPageViewPager", 4).tap("artistFragmentLayout", row("artistListId", "alice"));
        assertEquals("alice", phone.text("artistProfileUsername"));
        phone.tap("mainTabBtnLayout2");
        // Returning to Search shows the artist that was opened there, not the one opened on My
        // page.
        assertEquals("bob", phone.text("artistProfileUsername"));
        // a second tap on Search closes it and brings back the search box
        phone.tap("mainTabBtn2");
        assertTrue(phone.views("artistProfileUsername").isEmpty());
        assertEquals(1, phone.views("mainTabSearch").size());
        // and on My page likewise
        phone.tap("mainTabBtn4");
        assertEquals("alice", phone.text("artistProfileUsername"));
        phone.tap("mainTabBtnLayout4");
        assertEquals("demo", phone.text("myPageProfileUsername"));
    }

    @Test
    public void j09BackInsideMain() {
        loggedIn();
        // Back from settings, and from My page below, returns to Home instead of leaving the app.
        phone.tap("mainTabBtn5").back();
        assertEquals(0, page());
        assertEquals(str(R.string.app_name), actionBarTitle());
        phone.tap("mainTabBtn4").back();
        assertEquals(0, page());

        // Search: artist to artist, then back through them to the search box, then Home
        trendingArtist("alice");
        // The third page of the artist's pager holds another artist list, so one profile opens
        // from another.
        phone.page("artistPageViewPager", 3).tap("artistFragmentLayout", row("artistListId", "carol"));
        assertEquals("carol", phone.text("artistProfileUsername"));
        phone.back();
        assertEquals("alice", phone.text("artistProfileUsername"));
        phone.back();
        assertTrue(phone.views("artistProfileUsername").isEmpty());
        assertEquals(1, phone.views("mainTabSearch").size());
        // Focus plus empty text is enough to switch on searchMode; type requests focus before
        // setting the text.
        phone.type("mainTabSearch", "");
        assertTrue(MainActivity.mInstance.searchMode);
        // The first Back only leaves search mode and stays on Search; the second goes Home.
        phone.back();
        assertEquals(1, page());
        assertFalse(MainActivity.mInstance.searchMode);
        phone.back();
        assertEquals(0, page());

        // Home: Back closes an open list, then leaves the app
        phone.scroll("recentMore").tap("recentMore");
        assertEquals(str(R.string.recent_uploads), phone.text("songListTitle"));
        phone.back();
        assertTrue(phone.views("songListTitle").isEmpty());
        phone.back();
        // A null top means the stack is empty: Back on Home with no list open finished the app.
        assertNull(phone.top());
    }

    @Test
    public void j10MiniPlayerPlaysAndPauses() {
        loggedIn();
        // No mini-player bar exists before anything plays.
        assertTrue(phone.views("playerMainActivityTab").isEmpty());
        String title = phone.text("homeTopSongTitle"), artist = phone.text("homeTopSongArtist");
        PlayerService service = playAndComeBack("homeTopSongPlayBtn");
        assertEquals(title, phone.text("playerMainActivityTitle"));
        assertEquals(artist, phone.text("playerMainActivityArtist"));
        // The pause drawable shows while the song plays.
        assertEquals("main_tab_pause", image("playerMainActivityBtn", 0));

        phone.tap("playerMainActivityBtn");
        assertFalse(service.playing);
        assertEquals("main_tab_play", image("playerMainActivityBtn", 0));
        // Phone.texts writes image views as id=drawable name, so this means the widget's button
        // now shows the play drawable.
        assertTrue(phone.texts(phone.widgetView()).contains("widgetPlay=play"));
        phone.tap("playerMainActivityBtnLayout");
        assertTrue(service.playing);
        assertEquals("main_tab_pause", image("playerMainActivityBtn", 0));
        assertTrue(phone.texts(phone.widgetView()).contains("widgetPlay=pause"));

        // the player stopped from its notification: the bar goes
        phone.notification("smallNotiClose");
        assertTrue(phone.views("playerMainActivityTab").isEmpty());
    }

    @Test
    public void j11ReopenPlayerFromBar() {
        loggedIn();
        String title = phone.text("top100Title2");
        PlayerService service = playAndComeBack("top100Card2");
        // The player object is kept so the later check can prove the same MediaPlayer is still in
        // use.
        MediaPlayer player = service.mediaPlayer;
        // A position above 0 after a second of phone time shows playback advancing.
        int at = phone.waitMs(1000).runningService(PlayerService.class).mediaPlayer.getCurrentPosition();
        assertTrue(at > 0);

        phone.tap("playerMainActivityTab");
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertEquals(title, phone.text("playerTitle"));
        // Reopening from the bar reuses the running player instead of restarting the song, and the
        // position is not behind the earlier one.
        assertSame(player, service.mediaPlayer);
        assertTrue(service.playing && player.getCurrentPosition() >= at);
    }

    @Test
    public void j12RegisterForPush() {
        loggedIn();
        // The token is sent from a background thread, so the test waits up to about 10 s of phone
        // time for the log line.
        assertTrue(until(() -> logged("GCM Token", "Sent successfully")));
        // The default is false, so only a stored true passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));

        // Play services that the person can mend: their dialog over Main; none to be had: Main closes
        phone.close();
        try {
            System.setProperty("play.services.status", "2");
            phone.launch().waitMs(300);
            assertEquals(MainActivity.class, phone.top().getClass());
            assertTrue(phone.show().contains("needs Google Play services"));
            phone.close();
            System.setProperty("play.services.status", "9");
            phone.launch().waitMs(300);
            assertNull(phone.top());
        } finally {
            // Clearing the property in finally keeps later launches on the default behaviour even
            // if an assertion fails.
            System.clearProperty("play.services.status");
        }
    }

    @Test
    public void j13Analytics() {
        loggedIn();
        assertTrue(logged("Violet event", "Intro / Click / Login"));
        assertTrue(logged("AppEventsLogger", "activateApp"));
        // deactivateApp is logged only once Main leaves the foreground, which the Back below
        // causes.
        assertFalse(logged("AppEventsLogger", "deactivateApp"));
        phone.back();
        assertTrue(logged("AppEventsLogger", "deactivateApp"));
    }

    @Test
    public void j14HomeFeedAndRefresh() {
        // Signs in through the login page with a different account from loggedIn, whose feed has
        // other data.
        loginPage().type("loginEmail", "erin@songshare.example").type("loginPassword", "erin1234").tap("loginButton");
        assertFalse(phone.text("homeTopSongTitle").isEmpty());
        assertTrue(phone.text("homeTopSongInfo").contains(str(R.string.plays) + " | "));
        assertEquals("Morning Coffee", phone.text("top100Title1"));
        phone.scroll("top100Indicator1");
        // The top list is paged, and the selected indicator marks the current page.
        assertEquals("select_indicator", image("top100Indicator1", 0));
        phone.page("homeTop100Pager", 2);
        assertEquals("select_indicator", image("top100Indicator2", 0));
        // No sixth card is in sight on the second page.
        assertTrue(phone.views("top100Card6").isEmpty());
        phone.scroll("homeFollowingLikes");
        assertEquals(str(R.string.recent_uploads), phone.text("homeRecentSongs"));
        assertEquals(str(R.string.home_following_uploads), phone.text("homeFollowingUploads"));
        assertEquals(str(R.string.home_following_likes), phone.text("homeFollowingLikes"));
        assertEquals("Sunset Jam", phone.text("homeSongTitle5"));

        // erin stops following dave, her only artist: the refreshed feed has nothing from people she follows
        trendingArtist("dave");
        // Following is turned off, then Home is tapped twice: the second tap scrolls the feed to
        // the top, which pull needs, since it refreshes only when the child cannot scroll up; the
        // 500 ms let that scroll end.
        phone.tap("artistPageTopBtn").tap("mainTabBtn1").tap("mainTabBtn1").waitMs(500).pull("homeRefreshLayout1");
        // These rows, which held songs from the followed account, are no longer shown after the
        // refresh.
        assertFalse(any("songFragmentLayout5").isShown() || any("songFragmentLayout9").isShown());
        int empty = 0;
        // isShown ignores scrolling, so every empty-section message anywhere on the feed is
        // counted, not just the ones in sight.
        for (View view : Phone.all(phone.top().getWindow().getDecorView()))
            if (view instanceof TextView && view.isShown() && textOf(view).equals(str(R.string.no_song_yet))) empty++;
        assertEquals(2, empty);
    }

    @Test
    public void j12j14OfflineAndServerDown() throws Exception {
        loggedIn();
        phone.close();
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored below.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.launch().waitMs(300);
        // Tapping the no-internet text retries; while still offline it only toasts.
        tapText(str(R.string.no_internet));
        assertToast(str(R.string.no_internet_toast));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tapText(str(R.string.no_internet));
        // Once the network is back, the same tap loads the feed.
        assertFalse(phone.text("homeTopSongTitle").isEmpty());

        phone.close();
        // With Backend stopped, the server gives no answer at all.
        Backend.stop();
        try {
            phone.launch().waitMs(300);
            assertToast("Failed to load contents");
            assertTrue(phone.views("homeTopSongTitle").isEmpty());
            assertTrue(until(() -> logged("GCM Token", "Error while sending")));
            // The default here is true, so only a stored false passes: the failed send cleared the
            // flag.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true));
        } finally {
            // Restarting in finally keeps the server up for later tests even if an assertion
            // fails.
            Backend.start(Backend.SAMPLE_SEED);
        }
        // After the restart, the retry loads the content.
        tapText(str(R.string.no_internet));
        assertFalse(phone.text("homeTopSongTitle").isEmpty());
    }

    @Test
    public void j15PlayFromFeed() {
        loggedIn();
        String today = phone.text("homeTopSongTitle"), card = phone.text("top100Title3");
        phone.tap("homeTopSongImage").tap("warningButton");
        assertEquals(today, phone.text("playerTitle"));
        // The service's title carries the label of the section the song was started from.
        assertEquals(str(R.string.today_song), phone.runningService(PlayerService.class).title);
        phone.back();
        phone.tap("top100Card3").tap("warningButton");
        assertEquals(card, phone.text("playerTitle"));
        assertEquals(str(R.string.home_top100), phone.runningService(PlayerService.class).title);
        phone.back();
        // The row is scrolled into sight first, since tap finds only visible views.
        phone.scroll("songFragmentLayout6");
        String following = phone.text("homeSongTitle6");
        phone.tap("songFragmentLayout6").tap("warningButton");
        assertEquals(following, phone.text("playerTitle"));
        assertEquals(str(R.string.home_following_uploads), phone.runningService(PlayerService.class).title);
    }

    @Test
    public void j16LikeOnHomeCard() {
        loggedIn();
        // The card holding the wanted title is found by number; its like button carries the same
        // number suffix.
        int n = 1;
        while (!textOf(any("homeSongTitle" + n)).equals("Lo-fi Beats")) n++;
        phone.scroll("homeSongLikeButton" + n);
        assertEquals("like_empty", image("homeSongLikeButton" + n, 0));
        phone.tap("homeSongLikeButton" + n);
        assertToast(str(R.string.song_like_success));
        assertEquals("like", image("homeSongLikeButton" + n, 0));

        // the server keeps it: the refreshed feed shows it liked, and a second tap unlikes
        phone.tap("mainTabBtn1").waitMs(500).pull("homeRefreshLayout1").scroll("homeSongLikeButton" + n);
        assertEquals("like", image("homeSongLikeButton" + n, 0));
        phone.tap("homeSongLikeButton" + n);
        assertToast(str(R.string.song_unlike_success));
        assertEquals("like_empty", image("homeSongLikeButton" + n, 0));
    }

    @Test
    public void j17OpenFullListsBehindMore() throws Exception {
        loggedIn();
        phone.tap("top100More");
        assertEquals(str(R.string.home_top100), phone.text("songListTitle"));
        assertEquals("Morning Coffee", phone.text("homeSongTitle"));
        // Pull-to-refresh is off on the Top 100 list but on for the liked list checked below.
        assertFalse(phone.view("songListRefreshLayout").isEnabled());
        phone.back().scroll("recommendedMore").tap("recommendedMore");
        assertEquals(str(R.string.home_following_likes), phone.text("songListTitle"));
        assertTrue(titles("homeSongTitle").contains("Lo-fi Beats"));
        assertTrue(phone.view("songListRefreshLayout").isEnabled());
        phone.back().scroll("followingUploadTextLayout").tap("followingUploadTextLayout");
        assertEquals(str(R.string.home_following_uploads), phone.text("songListTitle"));
        phone.back();

        // no answer: the list shows the songs Home had
        Backend.stop();
        try {
            // The first title is read from Home before the list opens, to compare with the list
            // shown when loading fails.
            String first = textOf(any("homeSongTitle1"));
            phone.scroll("recentMore").tap("recentMore");
            assertToast("Failed to load contents");
            assertEquals(str(R.string.recent_uploads), phone.text("songListTitle"));
            // When the list cannot be loaded, it falls back to the songs Home already had,
            // starting with the same first song.
            assertEquals(first, phone.text("homeSongTitle"));
        } finally {
            Backend.start(Backend.SAMPLE_SEED);
        }
    }

    @Test
    public void j18PlayFromList() {
        // row gives the position of the wanted song among the visible rows of the recent-uploads
        // list.
        loggedIn().scroll("recentMore").tap("recentMore").tap("songFragmentLayout", row("homeSongTitle", "Night Drive")).tap("warningButton");
        assertEquals("Night Drive", phone.text("playerTitle"));
        assertEquals(str(R.string.recent_uploads), phone.runningService(PlayerService.class).title);
    }

    @Test
    public void j19LikeFromList() {
        loggedIn().scroll("recentMore").tap("recentMore");
        int n = row("homeSongTitle", "Rain Song");
        assertEquals("like_empty", image("homeSongLikeButton", n));
        phone.tap("homeSongLikeButton", n);
        assertToast(str(R.string.song_like_success));
        assertEquals("like", image("homeSongLikeButton", n));

        phone.pull("songListRefreshLayout");
        // The refresh rebuilds the rows, so the song's position is looked up again.
        n = row("homeSongTitle", "Rain Song");
        assertEquals("like", image("homeSongLikeButton", n));
        phone.tap("homeSongLikeButton", n);
        assertToast(str(R.string.song_unlike_success));
        assertEquals("like_empty", image("homeSongLikeButton", n));
    }

    /** A finger rests on the view past the long-press time, then lifts. */
    void hold(View view) {
        // Coordinates are taken in the window because the events go to the window's root view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = phone.top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // Unlike phone.longTap, which calls performLongClick, this goes through real touch
        // dispatch, so any click fired on release would also run.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The extra 100 ms past the long-press timeout let the pending long-press callback fire
        // during the phone's time.
        phone.waitMs(ViewConfiguration.getLongPressTimeout() + 100);
        // The up event reuses the down time, so it belongs to the same gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();
    }

    @Test
    public void j20ShareSong() {
        loggedIn().scroll("recentMore").tap("recentMore");
        // held, the row opens its options and does not also start the player
        hold(phone.view("songFragmentLayout", row("homeSongTitle", "Morning Coffee")));
        // The screen is still MainActivity, so the release did not also start the player.
        assertEquals(MainActivity.class, phone.top().getClass());
        // Only the share option is offered for this row; edit and delete are absent.
        assertTrue(phone.views("longClickEdit").isEmpty());
        assertTrue(phone.views("longClickDelete").isEmpty());
        phone.tap("longClickShare");
        assertEquals("android.intent.action.SEND text=\"" + str(R.string.song_share_message1) + "Morning Coffee"
                + str(R.string.song_share_message2) + "http://songshare.example/songs/sMQC4v4qP\"", phone.outside.get(phone.outside.size() - 1));
        // The options close after sharing.
        assertTrue(phone.views("longClickShare").isEmpty());
    }

    @Test
    public void j21EditOwnSong() {
        // A song on My page can be edited and deleted, so both options are offered.
        loggedIn().tap("mainTabBtn4").longTap("songFragmentLayout", row("homeSongTitle", "First Upload"));
        assertEquals(1, phone.views("longClickDelete").size());
        phone.tap("longClickEdit");
        assertEquals(EditSongActivity.class, phone.top().getClass());
        assertEquals("First Upload", phone.text("editSongTitle"));
        assertEquals("Hello from the demo account #hello #acoustic", phone.text("editSongDescription"));
        // The song's image loads asynchronously, so the test waits for the drawable.
        assertTrue(until(() -> ((ImageView) phone.view("editSongImage")).getDrawable() != null));

        // A title of only a space is rejected with a warning toast, and the editor stays open.
        phone.type("editSongTitle", " ").tap("editSongSave");
        assertToast(str(R.string.upload_title_warning));
        phone.type("editSongTitle", "First Upload, live").type("editSongDescription", "Recorded live #live").tap("editSongSave");
        assertToast(str(R.string.edit_song_success));
        // A successful save closes the editor and returns to Main.
        assertEquals(MainActivity.class, phone.top().getClass());

        phone.tap("mainTabBtn1").scroll("recentMore").tap("recentMore").longTap("songFragmentLayout", row("homeSongTitle", "First Upload, live")).tap("longClickEdit");
        // Reopening the editor from the recent list shows the saved description, so the server
        // kept the edit.
        assertEquals("Recorded live #live", phone.text("editSongDescription"));
    }

    @Test
    public void j22DeleteOwnSong() throws Exception {
        // Signs in as another account, whose own uploads include the songs deleted below.
        loginPage().type("loginEmail", "bob@songshare.example").type("loginPassword", "bob12345").tap("loginButton");
        phone.scroll("recentMore").tap("recentMore").longTap("songFragmentLayout", row("homeSongTitle", "Piano Loop")).tap("longClickDelete");
        assertToast(str(R.string.delete_success));
        // The row goes at once, and the pull below shows the server deleted it too.
        assertFalse(titles("homeSongTitle").contains("Piano Loop"));
        assertTrue(phone.views("longClickDelete").isEmpty());
        phone.pull("songListRefreshLayout");
        assertFalse(titles("homeSongTitle").contains("Piano Loop"));

        // no answer: the song stays
        Backend.stop();
        try {
            // With Backend stopped, the delete fails, a toast says so, and the row stays.
            phone.longTap("songFragmentLayout", row("homeSongTitle", "Night Drive")).tap("longClickDelete");
            assertToast(str(R.string.delete_fail));
            assertTrue(titles("homeSongTitle").contains("Night Drive"));
        } finally {
            Backend.start(Backend.SAMPLE_SEED);
        }
    }
}
