/*
 * Robolectric tests that drive the app's Discover and search screens through JobTest's shared
 * phone, then check view texts, toasts and action bar titles. Helpers read the screen as a text
 * dump, find views by id or by text, switch the shadowed connectivity between offline and online,
 * and send requests straight to the backend with demo's session. Tests that change backend state,
 * such as a follow, a song description or a stopped backend, undo it in a finally block so later
 * tests see the seed data again. offline must run before online, because online restores the
 * network info that offline saved.
 */
package com.callerix.android;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 to J29: Discover, search by keyword, a tag's songs, and play/like/follow from the results. */
public class SearchTest extends JobTest {

    /** Logged in, on the Search tab (Discover), with the toasts of the start read. */
    Phone discover() {
        loggedIn().tap("mainTabBtn2");
        phone.toasts();
        return phone;
    }

    /** What the screen shows, without reading its toasts. */
    String screen() {
        // Builds one text dump of the view tree under every root, starting at depth 0; shows and
        // the failure messages of row and tapText search this dump.
        StringBuilder out = new StringBuilder();
        for (View root : phone.roots()) phone.list(root, 0, out);
        return out.toString();
    }

    boolean shows(String text) {
        // The text is wrapped in double quotes, so a longer view text that merely contains it does
        // not match.
        return screen().contains('"' + text + '"');
    }

    /** The texts of the visible views with that id, top to bottom. */
    List<String> texts(String id) {
        List<String> texts = new ArrayList<>();
        // Every view with the id must be a TextView, or the cast throws a ClassCastException.
        for (View view : phone.views(id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    boolean shown(String id) {
        // True when phone.views finds at least one view with the id.
        return !phone.views(id).isEmpty();
    }

    String title() {
        // Assumes MainActivity is on top. String.valueOf turns a null title into the text "null"
        // instead of throwing.
        return String.valueOf(((MainActivity) phone.top()).getSupportActionBar().getTitle());
    }

    /** The person scrolls Discover back up to its top. */
    void scrollToTop() {
        // A rectangle one pixel high at the top of the tab layout, requested with immediate set to
        // true, makes the scrolling parents jump back to the top without animating; settle then
        // lets the layout catch up.
        View view = phone.view("discoverTabLayout");
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), 1), true);
        phone.settle();
    }

    /** The row (from 1) of the visible view with that id showing that text. */
    int row(String id, String text) {
        // Rows count from 1, the numbering phone.tap(id, n) and phone.view(id, n) take, so the
        // third matching view gives 3. Only views with this id are counted.
        int n = 1;
        for (View view : phone.views(id)) {
            if (((TextView) view).getText().toString().equals(text)) return n;
            n++;
        }
        // The failure message carries the whole screen dump, so a failing test shows what was
        // actually there.
        throw new AssertionError("no " + id + " \"" + text + "\" in\n" + screen());
    }

    /** Taps the text view that has no id but that text. */
    void tapText(String text) {
        // Visits every view under every root and taps the first visible TextView whose text equals
        // the given one exactly; the match is on text alone.
        for (View root : phone.roots())
            for (View view : Phone.all(root))
                if (view instanceof TextView && Phone.visible(view) && ((TextView) view).getText().toString().equals(text)) {
                    view.performClick();
                    // Settling after the click lets the work the click starts finish before the
                    // test reads the screen.
                    phone.settle();
                    return;
                }
        throw new AssertionError("no \"" + text + "\" in\n" + screen());
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Active network info saved by offline for online to restore; it stays null until offline
     * runs.
     */
    NetworkInfo network;

    void offline() {
        // The info must be saved first, because after it is set to null the manager reports no
        // network at all.
        network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    void online() {
        // If offline never ran, this sets null again and the phone stays offline.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    /** What demo does elsewhere (another screen of the app), sent straight to the backend with demo's session. */
    void asDemo(String method, String path, String form) throws IOException {
        // Each call opens a new connection to the test backend; path must start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL("http://songshare.example" + path).openConnection();
        c.setRequestMethod(method);
        // A null form sends no body, as in follow and unfollow; otherwise the form goes out as a
        // UTF-8, form-encoded body.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test at once, so a setup step the backend refuses
        // never goes unnoticed.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void j23DiscoverShowsBannersAndTrendingArtists() throws IOException {
        discover();
        assertEquals("Tags", phone.text("typeText"));
        assertEquals(Arrays.asList("#chill", "#acoustic", "#guitar", "#live"), Arrays.asList(phone.text("bannerText1"),
                phone.text("bannerText2"), phone.text("bannerText3"), phone.text("bannerText4")));
        assertTrue(screen().contains("trendingIndicator1 View bg=select_indicator"));
        // Page 3 of the banner pager holds the artist banners, and its indicator takes the
        // selected background.
        phone.page("trendingKeywordPager", 3);
        assertEquals("Artists", phone.text("typeText"));
        assertEquals("alice", phone.text("bannerText1"));
        assertTrue(screen().contains("trendingIndicator3 View bg=select_indicator"));
        assertTrue(screen().contains("trendingIndicator1 View bg=page_indicator"));

        phone.scroll("trendingArtistInfo1");
        assertEquals("alice", phone.text("trendingArtistName1"));
        assertEquals("3 followers", phone.text("trendingArtistInfo1"));
        phone.scroll("trendingArtistInfo6");
        assertEquals("carol", phone.text("trendingArtistName4"));
        assertEquals("1 follower", phone.text("trendingArtistInfo4"));
        assertEquals("erin", phone.text("trendingArtistName5"));
        assertEquals("0 followers", phone.text("trendingArtistInfo5"));
        assertEquals("demo", phone.text("trendingArtistName6"));
        assertFalse(shown("trendingArtistLayoutFragment4"));   // six artists: the fourth row is hidden

        // a refresh shows what changed since: demo has followed erin meanwhile
        asDemo("POST", "/api/users/erin/follow", null);
        // Whatever the asserts do, the finally block unfollows erin so the seed's follower counts
        // hold for the other tests.
        try {
            scrollToTop();
            phone.pull("homeRefreshLayout2");
            phone.scroll("trendingArtistInfo6");
            // erin's count goes from 0 followers to 1 only after the pull, which shows the screen
            // reloads from the server.
            assertEquals("1 follower", phone.text("trendingArtistInfo5"));
        } finally {
            asDemo("DELETE", "/api/users/erin/follow", null);
        }
        // no refresh while the banners are being dragged
        scrollToTop();
        // A fake drag holds the banner pager as if a finger were on it; while it lasts the refresh
        // layout is disabled, and endFakeDrag enables it again.
        MainFragment2.mInstance2.trendingKeywordPager.beginFakeDrag();
        phone.settle();
        assertFalse(phone.view("homeRefreshLayout2").isEnabled());
        MainFragment2.mInstance2.trendingKeywordPager.endFakeDrag();
        phone.settle();
        assertTrue(phone.view("homeRefreshLayout2").isEnabled());
    }

    @Test
    public void j23DiscoverOfflineAndErrorViews() throws Exception {
        String noInternet = phone.app.getString(R.string.no_internet);
        // Logging in first keeps the session; the app is then closed and relaunched offline, so
        // Discover's first load runs with no network.
        loggedIn();
        phone.close();
        offline();
        phone.launch().waitMs(300).tap("mainTabBtn2");
        phone.toasts();
        // In the dump a newline inside a text appears as backslash-n, so the message's newline is
        // escaped before matching.
        assertTrue(shows(noInternet.replace("\n", "\\n")));
        assertFalse(shown("trendingKeywordPager"));
        // Tapping the message while still offline only shows the no-internet toast and loads
        // nothing.
        tapText(noInternet);
        assertEquals(Collections.singletonList(phone.app.getString(R.string.no_internet_toast)), phone.toasts());
        online();
        // Back online, the same tap retries the load and the banners appear.
        tapText(noInternet);
        assertEquals("#chill", phone.text("bannerText1"));

        // With the backend stopped, the refresh fails and shows the same message view as having no
        // network.
        Backend.stop();
        try {
            phone.pull("homeRefreshLayout2");
            assertTrue(shows(noInternet.replace("\n", "\\n")));
            assertFalse(shown("trendingKeywordPager"));
        } finally {
            // Restarting with the sample seed in finally gives the later tests the seed data even
            // when an assert fails.
            Backend.start(Backend.SAMPLE_SEED);
        }
        tapText(noInternet);
        assertEquals("#chill", phone.text("bannerText1"));
        assertFalse(shows(noInternet.replace("\n", "\\n")));
    }

    @Test
    public void j24SearchFromBanners() {
        // A tag banner opens that tag's songs under a title that is the tag itself.
        discover().tap("bannerText2");
        assertEquals("#acoustic", title());
        assertTrue(shown("tagSongList"));
        assertTrue(shows("Morning Coffee") && shows("First Upload") && shows("Campfire"));
        phone.back();
        assertFalse(shown("tagSongList"));

        // On the artists page, a banner puts the name in the search box and opens the Artists tab
        // with that single artist.
        phone.page("trendingKeywordPager", 3).tap("bannerText2");
        assertEquals("bob", phone.text("mainTabSearch"));
        assertTrue(shown("searchPagerTab"));
        assertTrue(screen().contains("\"Artists\" selected"));
        assertEquals("bob", phone.text("artistListId"));
        assertEquals(1, phone.views("artistListId").size());
    }

    @Test
    public void j25TypedSearchOnFourTabs() {
        // Typing a word swaps Discover for the search pager; tabs count from 1: Top, songs,
        // artists and tags.
        discover().type("mainTabSearch", "chill");
        assertTrue(shown("searchPagerTab"));
        assertFalse(shown("homeRefreshLayout2"));
        // Top: tags, then songs
        assertEquals("#chill", phone.text("tagText"));
        assertEquals(Arrays.asList("Morning Coffee", "Night Drive", "Lo-fi Beats", "Rain Song"), texts("homeSongTitle"));
        phone.tap("searchPagerTab", 2);
        assertEquals(Arrays.asList("Morning Coffee", "Night Drive", "Lo-fi Beats", "Rain Song"), texts("homeSongTitle"));
        assertFalse(shown("tagText"));
        phone.tap("searchPagerTab", 4);
        assertEquals(Collections.singletonList("#chill"), texts("tagText"));
        phone.tap("searchPagerTab", 3);
        // No artist matches "chill", so the Artists tab is empty until a new word is typed.
        assertFalse(shown("artistListId"));
        phone.type("mainTabSearch", "da");
        assertEquals(Collections.singletonList("dave"), texts("artistListId"));
        // an empty box sends nothing: the results stay
        phone.type("mainTabSearch", "");
        assertEquals(Collections.singletonList("dave"), texts("artistListId"));
        // back to the Top tab: it searches again for the current word
        phone.type("mainTabSearch", "bo");
        phone.tap("searchPagerTab", 1);
        assertEquals("bob", phone.text("artistListId"));
        // For "bo" the Top tab lists the artist bob and no songs.
        assertTrue(texts("homeSongTitle").isEmpty());

        // Back leaves the search and shows Discover again, still loaded.
        phone.back();
        assertTrue(shown("homeRefreshLayout2"));
        assertFalse(shown("searchPagerTab"));
        assertEquals("#chill", phone.text("bannerText1"));
    }

    @Test
    public void j25SearchOfflineOutdatedAndError() throws Exception {
        // Typing "x" first opens the search pager, so that tab 3 exists to tap.
        discover().type("mainTabSearch", "x");
        phone.tap("searchPagerTab", 3).type("mainTabSearch", "alice");
        assertEquals("alice", phone.text("artistListId"));

        // offline: a toast and no search; the answer for the word typed before is dropped
        EditText box = (EditText) phone.view("mainTabSearch");
        box.setText("erin");
        offline();
        phone.type("mainTabSearch", "bob");
        // Exactly one toast, and offline the search is never sent.
        assertEquals(Collections.singletonList("No Internet connection. Try again."), phone.toasts());
        assertFalse(shows("erin"));
        online();
        phone.type("mainTabSearch", "bob");
        // Once online, the same word searches again and only bob is listed.
        assertEquals(Collections.singletonList("bob"), texts("artistListId"));


        // backend error: an empty list
        Backend.stop();
        try {
            phone.type("mainTabSearch", "carol");
            // With the backend stopped, the list view still shows but holds no artist rows.
            assertTrue(shown("searchResultList"));
            assertFalse(shown("artistListId"));
        } finally {
            Backend.start(Backend.SAMPLE_SEED);
        }
    }

    @Test
    public void j26TagSongsTitleAsTyped() throws IOException {
        loggedIn();
        // Adds a third tag to the description of the song sFirstUp4 through the API; the finally
        // block at the end restores the two-tag description.
        asDemo("PUT", "/api/songs/sFirstUp4.json", "description=Hello+from+the+demo+account+%23hello+%23acoustic+%23caf%C3%A9");
        try {
            phone.tap("mainTabBtn2").type("mainTabSearch", "caf");
            // row locates the "#café" row among the tags that match "caf", and tap(id, n) taps
            // that row.
            phone.tap("searchPagerTab", 4).tap("tagText", row("tagText", "#café"));
            assertEquals("#café", title());
            assertEquals(Collections.singletonList("First Upload"), texts("homeSongTitle"));

            // back on the Search tab after Home: the title is the tag as typed
            phone.tap("mainTabBtn1").tap("mainTabBtn2");
            assertEquals("#café", title());
            assertTrue(shows("#café"));
            assertEquals(Collections.singletonList("First Upload"), texts("homeSongTitle"));

            phone.back();
            assertFalse(shown("tagSongList"));
            assertTrue(shown("mainTabSearch"));
        } finally {
            asDemo("PUT", "/api/songs/sFirstUp4.json", "description=Hello+from+the+demo+account+%23hello+%23acoustic");
        }
    }

    @Test
    public void j27PlayFromResults() {
        discover().type("mainTabSearch", "sunset");
        // Taps the song layout at the same row as the title "Sunset Jam"; this assumes the layouts
        // and titles are listed in the same order.
        phone.tap("songFragmentLayout", row("homeSongTitle", "Sunset Jam"));
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertEquals("Sunset Jam", phone.text("playerTitle"));
        assertEquals("dave", phone.text("playerAdditionalText"));
        // Back twice leaves the player and returns to MainActivity.
        phone.back().back();
        assertEquals(MainActivity.class, phone.top().getClass());

        phone.tap("searchPagerTab", 2).type("mainTabSearch", "rain");
        phone.tap("songFragmentLayout", row("homeSongTitle", "Rain Song"));
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertEquals("Rain Song", phone.text("playerTitle"));
        assertEquals("carol", phone.text("playerAdditionalText"));
    }

    @Test
    public void j28LikeFromResults() {
        // Typing "x" first opens the search pager so the songs tab can be tapped.
        discover().type("mainTabSearch", "x");
        phone.tap("searchPagerTab", 2).type("mainTabSearch", "piano");
        int n = row("homeSongTitle", "Piano Loop");
        // drawableName gives the background's resource name: like_empty before the like, like
        // after it.
        assertEquals("like_empty", phone.drawableName(phone.view("homeSongLikeButton", n).getBackground()));
        phone.tap("homeSongLikeButton", n);
        assertEquals(Collections.singletonList("Added to favorites!"), phone.toasts());
        assertEquals("like", phone.drawableName(phone.view("homeSongLikeButton", n).getBackground()));

        // the Top tab asks the server again: liked; unlike it there
        phone.tap("searchPagerTab", 1);
        // The row is found again because the Top tab lists its songs in its own order.
        n = row("homeSongTitle", "Piano Loop");
        assertEquals("like", phone.drawableName(phone.view("homeSongLikeButton", n).getBackground()));
        phone.tap("homeSongLikeButton", n);
        assertEquals(Collections.singletonList("Removed from favorites!"), phone.toasts());
        assertEquals("like_empty", phone.drawableName(phone.view("homeSongLikeButton", n).getBackground()));
        // A new word makes a fresh search, so the empty heart shows the server kept the unlike.
        phone.type("mainTabSearch", "pian");
        n = row("homeSongTitle", "Piano Loop");
        assertEquals("like_empty", phone.drawableName(phone.view("homeSongLikeButton", n).getBackground()));
    }

    @Test
    public void j29FollowFromResults() {
        discover().type("mainTabSearch", "x");
        phone.tap("searchPagerTab", 3).type("mainTabSearch", "erin");
        // erin is not followed in the seed, so the button starts as FOLLOW.
        assertEquals("FOLLOW", phone.text("artistListFollow"));
        phone.tap("artistListFollow");
        assertEquals(Collections.singletonList(phone.app.getString(R.string.follow_success)), phone.toasts());
        assertEquals("FOLLOWING", phone.text("artistListFollow"));

        // the Top tab asks the server again: followed; unfollow it there
        phone.tap("searchPagerTab", 1);
        // The Top tab's fresh search shows the follow was stored on the server.
        assertEquals("FOLLOWING", phone.text("artistListFollow"));
        phone.tap("artistListFollow");
        assertEquals(Collections.singletonList(phone.app.getString(R.string.unfollow_success)), phone.toasts());
        assertEquals("FOLLOW", phone.text("artistListFollow"));

        // my own card: a blank label, and a tap the server refuses
        phone.type("mainTabSearch", "demo");
        // On the account's own card the follow label is blank, yet it still takes taps.
        assertEquals("", phone.text("artistListFollow"));
        phone.tap("artistListFollow");
        // The server refuses following oneself with code 422, shown as an error toast.
        assertEquals(Collections.singletonList("Error (code: 422)"), phone.toasts());
    }
}
