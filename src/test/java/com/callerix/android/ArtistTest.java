/*
 * Robolectric tests for artist pages, the user's own page and the settings screen, driven through
 * the JobTest harness. The harness taps views by id name, reads texts and toasts, pages through
 * view pagers, and records intents that leave the app in phone.outside. Each test starts from
 * loggedIn or loginPage against the seeded Backend, whose users, songs and follow counts the
 * assertions check. The helpers find cards by their text, read tab titles and simulate finger
 * drags. The server-error and social-logout tests restore the Backend or clear system properties
 * in finally blocks.
 */
package com.callerix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30 to J41: artist pages, my page and the settings. */
public class ArtistTest extends JobTest {

    /** Logged in, the Search tab, then the trending artist's card (the first row: alice, bob). */
    Phone trending(String artist) {
        // Checks both trending cards and taps the one showing the name; if neither matches, the
        // assertion below fails with the profile name actually shown.
        loggedIn().tap("mainTabBtn2");
        for (int n = 1; n <= 2; n++) {
            // View ids are looked up by name at run time, e.g. n = 2 gives trendingArtistName2.
            int id = phone.app.getResources().getIdentifier("trendingArtistName" + n, "id", phone.app.getPackageName());
            if (((TextView) phone.top().findViewById(id)).getText().toString().equals(artist)) phone.tap("trendingArtistLayout" + n);
        }
        assertEquals(artist, phone.text("artistProfileUsername"));
        return phone;
    }

    /** The n (from 1) of the visible view with that id that shows the text. */
    int row(String id, String text) {
        List<View> views = phone.views(id);
        // Returns i + 1 so the result can be passed straight to phone.tap(id, n) and
        // phone.view(id, n), which count from 1.
        for (int i = 0; i < views.size(); i++)
            if (((TextView) views.get(i)).getText().toString().equals(text)) return i + 1;
        // The failure message includes the whole screen from phone.show(), so the missing card can
        // be located.
        throw new AssertionError("no " + id + " \"" + text + "\" in\n" + phone.show());
    }

    /** The label of the follow button on the card of that user. */
    String followLabel(String user) {
        // Finds the card's position by its user-id text, then reads the follow button at the same
        // position; both id lists must therefore be in card order.
        return ((TextView) phone.view("artistListFollow", row("artistListId", user))).getText().toString();
    }

    List<String> tabs(String id) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = (TabLayout) phone.view(id);
        // Titles may wrap onto two lines, so newlines become spaces: "Upload\n2" reads "Upload 2".
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()).replace('\n', ' '));
        return titles;
    }

    void assertToast(String text) {
        List<String> toasts = phone.toasts();
        // Passes if any entry of phone.toasts() matches; on failure the message lists every entry.
        assertTrue(toasts + " has no " + text, toasts.contains(text));
    }

    /** A finger drags up (dy > 0) or down over the middle of the view. */
    void dragUp(String id, int dy) {
        View view = phone.view(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The gesture starts at the centre of the view, in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = phone.top().getWindow().getDecorView();
        // Event times derive from one uptime: ten MOVE events 16 ms apart (down + 16 to down +
        // 160), then UP at down + 176.
        long down = SystemClock.uptimeMillis();
        // Events go to the decor view, as a real finger's would, so every parent of the view can
        // intercept the gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x, y - dy, 0));
        phone.settle();
    }

    String lastOutside() {
        // Removes the newest outgoing intent as it reads it, so two calls never return the same
        // intent.
        assertFalse(phone.outside.isEmpty());
        return phone.outside.remove(phone.outside.size() - 1);
    }

    @Test
    public void j30ArtistPage() {
        trending("alice");
        assertEquals("Acoustic songs, mostly mornings.", phone.text("artistProfileDescription"));
        assertEquals("FOLLOWING", phone.text("artistPageTopBtn"));
        // Tab order is Upload, Liked, Follower, Following; later tests use get(2) for followers
        // and get(3) for following.
        assertEquals(Arrays.asList("Upload 2", "Liked 2", "Follower 3", "Following 1"), tabs("artistPagePagerTab"));
        assertEquals(1, row("homeSongTitle", "Morning Coffee"));
        assertEquals(2, row("homeSongTitle", "Campfire"));

        // the header scrolls away under the tabs, and comes back
        dragUp("artistPageViewPager", 400);
        // After a 400 px upward drag the profile header has scrolled out of view while the single
        // tab strip stays; the downward drag brings the header back.
        assertTrue(phone.views("artistProfileUsername").isEmpty());
        assertEquals(1, phone.views("artistPagePagerTab").size());
        dragUp("artistPageViewPager", -400);
        assertEquals("alice", phone.text("artistProfileUsername"));

        // an artist-list card opens that artist's page; a missing description is blank
        phone.page("artistPageViewPager", 3);
        // Page 3 is the follower list, matching "Follower 3", so three cards appear.
        assertEquals(3, phone.views("artistListId").size());
        phone.tap("artistFragmentLayout", row("artistListId", "carol"));
        assertEquals("carol", phone.text("artistProfileUsername"));
        // carol has no description, and the field shows an empty string rather than a placeholder.
        assertEquals("", phone.text("artistProfileDescription"));
        assertEquals("FOLLOW", phone.text("artistPageTopBtn"));
        assertEquals("Rain Song", phone.text("homeSongTitle"));

        // my own page offers EDIT
        phone.back().page("artistPageViewPager", 3).tap("artistFragmentLayout", row("artistListId", "demo"));
        // demo is the logged-in user and one of alice's followers; opening demo's own page shows
        // EDIT instead of a follow label.
        assertEquals("EDIT", phone.text("artistPageTopBtn"));
        phone.tap("artistPageTopBtn");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
    }

    @Test
    public void j31FollowOnArtistPage() {
        // Page 4 of bob's profile is his following list, which includes carol.
        trending("bob").page("artistPageViewPager", 4).tap("artistFragmentLayout", row("artistListId", "carol"));
        assertEquals("FOLLOW", phone.text("artistPageTopBtn"));
        phone.tap("artistPageTopBtn");
        assertEquals("FOLLOWING", phone.text("artistPageTopBtn"));
        assertToast("Followed!");
        // The follower count changes only after a pull-to-refresh: carol's one follower plus demo
        // gives 2.
        phone.pull("artistRefreshLayout");
        assertEquals("Follower 2", tabs("artistPagePagerTab").get(2));

        phone.tap("artistPageTopBtn");
        assertEquals("FOLLOW", phone.text("artistPageTopBtn"));
        assertToast("Unfollowed");
        phone.pull("artistRefreshLayout");
        assertEquals("Follower 1", tabs("artistPagePagerTab").get(2));
        assertEquals("FOLLOW", phone.text("artistPageTopBtn"));
    }

    @Test
    public void j32FollowFromArtistCard() {
        trending("alice").page("artistPageViewPager", 3);
        // dave follows alice, but demo does not follow dave yet.
        assertEquals("FOLLOW", followLabel("dave"));
        phone.tap("artistListFollow", row("artistListId", "dave"));
        assertEquals("FOLLOWING", followLabel("dave"));
        assertToast("Followed!");

        // my page shows the new following after a pull; its card unfollows
        phone.tap("mainTabBtn4").pull("homeRefreshLayout3");
        // demo already follows alice and bob (Following 2 in j34MyPage); dave makes 3.
        assertEquals("Following 3", tabs("myPagePagerTab").get(3));
        phone.page("myPageViewPager", 4);
        assertEquals("FOLLOWING", followLabel("dave"));
        phone.tap("artistListFollow", row("artistListId", "dave"));
        assertEquals("FOLLOW", followLabel("dave"));
        assertToast("Unfollowed");
        phone.pull("homeRefreshLayout3");
        assertEquals("Following 2", tabs("myPagePagerTab").get(3));
    }

    @Test
    public void j30j31j32ServerErrors() throws Exception {
        trending("bob");
        try {
            // the server restarted: the session is gone
            Backend.start(Backend.SAMPLE_SEED);
            // Restarting the Backend with the same seed drops the session, so follow requests get
            // 401 and the buttons keep their earlier label.
            phone.tap("artistPageTopBtn");
            assertToast("Error (code: 401)");
            assertEquals("FOLLOWING", phone.text("artistPageTopBtn"));
            phone.page("artistPageViewPager", 3).tap("artistListFollow", row("artistListId", "alice"));
            assertToast("Error (code: 401)");
            assertEquals("FOLLOWING", followLabel("alice"));

            // the server is down: the page cannot find the user
            Backend.stop();
            // With the Backend stopped the refresh fails, and the page shows its not-found state
            // with no top button, no tabs and no list.
            phone.pull("artistRefreshLayout");
            assertEquals("NOT FOUND", phone.text("artistProfileUsername"));
            assertEquals("Cannot find the user.", phone.text("artistProfileDescription"));
            assertTrue(phone.views("artistPageTopBtn").isEmpty());
            assertTrue(tabs("artistPagePagerTab").isEmpty());
            assertTrue(phone.views("artistListId").isEmpty());
        } finally {
            // Restarted in finally so later tests get a live, seeded backend even when an
            // assertion above fails.
            Backend.start(Backend.SAMPLE_SEED);
        }
    }

    @Test
    public void j33ShareArtistPage() {
        trending("bob").tap("artistMoreBtn").tap("artistPageMoreShare");
        // Share sends a SEND intent with the profile link, and the menu closes afterwards.
        assertEquals("android.intent.action.SEND text=\"Check out bob's page: http://songshare.example/users/bob\"", lastOutside());
        assertTrue(phone.views("artistPageMoreShare").isEmpty());

        phone.tap("mainTabBtn4").tap("myPageMoreBtnLayout").tap("artistPageMoreShare");
        assertEquals("android.intent.action.SEND text=\"Check out demo's page: http://songshare.example/users/demo\"", lastOutside());
    }

    @Test
    public void j34MyPage() {
        loggedIn().tap("mainTabBtn4");
        assertEquals("demo", phone.text("myPageProfileUsername"));
        assertEquals("The sample account of the stand-in server.", phone.text("myPageProfileDescription"));
        assertEquals(Arrays.asList("Upload 1", "Liked 2", "Follower 0", "Following 2"), tabs("myPagePagerTab"));
        assertEquals("First Upload", phone.text("homeSongTitle"));
        phone.page("myPageViewPager", 4);
        assertEquals("FOLLOWING", followLabel("alice"));
        assertEquals("FOLLOWING", followLabel("bob"));

        // an artist opens in this tab
        phone.tap("artistFragmentLayout", row("artistListId", "bob"));
        assertEquals("bob", phone.text("artistProfileUsername"));
        assertEquals("Synths and piano loops.", phone.text("artistProfileDescription"));
    }

    @Test
    public void j34MyPageOffline() {
        loggedIn();
        phone.close();
        // With no active network the relaunched app cannot load my page, so it shows the not-found
        // state and hides the edit button.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.launch().waitMs(300).tap("mainTabBtn4");
        assertEquals("NOT FOUND", phone.text("myPageProfileUsername"));
        assertEquals("Cannot find the user.", phone.text("myPageProfileDescription"));
        assertTrue(phone.views("myPageTopBtn").isEmpty());
    }

    @Test
    public void j35EditProfile() {
        loggedIn().tap("mainTabBtn4").tap("myPageTopBtn");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
        assertEquals("demo", phone.text("editProfileUsername"));
        assertEquals("The sample account of the stand-in server.", phone.text("editProfileDescription"));
        // Saving returns to MainActivity, and my page shows the new name and description without a
        // pull.
        phone.type("editProfileUsername", "demo_new").type("editProfileDescription", "Songs from the attic.").tap("editProfileSave");
        assertToast("Profile updated");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("demo_new", phone.text("myPageProfileUsername"));
        assertEquals("Songs from the attic.", phone.text("myPageProfileDescription"));
        // The song count on the first tab is unchanged by the rename.
        assertEquals("Upload 1", tabs("myPagePagerTab").get(0));

        // from the settings, back to the old name
        phone.tap("mainTabBtn5").tap("settingEditProfile");
        // The second half restores the original name and description so later tests find demo as
        // seeded.
        assertEquals("demo_new", phone.text("editProfileUsername"));
        phone.type("editProfileUsername", "demo").type("editProfileDescription", "The sample account of the stand-in server.").tap("editProfileSave");
        assertToast("Profile updated");
        phone.tap("mainTabBtn4");
        assertEquals("demo", phone.text("myPageProfileUsername"));
    }

    @Test
    public void j35j40FormErrors() {
        loggedIn().tap("mainTabBtn5").tap("settingEditProfile");
        // A username of one space is rejected before any request is made.
        phone.type("editProfileUsername", " ").tap("editProfileSave");
        assertToast("Please input a username");
        // alice is already taken, so the server's message is shown and the edit screen stays open.
        phone.type("editProfileUsername", "alice").tap("editProfileSave");
        assertToast("This username is already taken.");
        assertEquals(EditProfileActivity.class, phone.top().getClass());
        phone.up().tap("settingChangePassword");
        assertEquals(ChangePasswordActivity.class, phone.top().getClass());
        // Checks run in order: missing new password, mismatched repeat, then a wrong current
        // password reported by the server.
        phone.type("changePasswordCurrent", PASSWORD).tap("changePasswordSave");
        assertToast("Please input a password");
        phone.type("changePasswordNew", "newpass99").type("changePasswordRepeat", "newpass98").tap("changePasswordSave");
        assertToast("The new passwords do not match");
        phone.type("changePasswordCurrent", "wrong-one").type("changePasswordRepeat", "newpass99").tap("changePasswordSave");
        assertToast("The current password is wrong.");
        assertEquals(ChangePasswordActivity.class, phone.top().getClass());
    }

    @Test
    public void j36PlayingOption() {
        loggedIn().tap("mainTabBtn5");
        // The option chosen in the dialog is shown at once, and the dialog closes.
        assertEquals("Video, audio in background", phone.text("currentPlayingOption"));
        phone.tap("settingPlayingOption").tap("playingOptionMusic");
        assertEquals("Always audio", phone.text("currentPlayingOption"));
        assertTrue(phone.views("playingOptionVideo").isEmpty());
        phone.tap("settingPlayingOption").tap("playingOptionVideo");
        assertEquals("Always video", phone.text("currentPlayingOption"));
        phone.close();
        // After close and launch the option is read back, so the choice is stored rather than held
        // in memory.
        phone.launch().waitMs(300).tap("mainTabBtn5");
        assertEquals("Always video", phone.text("currentPlayingOption"));
    }

    @Test
    public void j37VersionAndStorePage() {
        loggedIn().tap("mainTabBtn5");
        assertEquals("1.0", phone.text("currentVersion"));
        phone.tap("settingVersion");
        // Tapping the version opens the app's store listing as a VIEW intent.
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.callerix.android", lastOutside());
    }

    @Test
    public void j38TermsPrivacyFaq() {
        loggedIn().tap("mainTabBtn5").tap("settingTermsConditions");
        assertEquals("android.intent.action.VIEW http://songshare.example/policies/terms", lastOutside());
        phone.tap("settingPrivacy");
        assertEquals("android.intent.action.VIEW http://songshare.example/policies/privacy", lastOutside());
        phone.tap("settingFAQ");
        assertEquals("android.intent.action.VIEW http://songshare.example/mobile_webviews/faq", lastOutside());
    }

    @Test
    public void j39SupportMail() {
        loggedIn().tap("mainTabBtn5").tap("settingSupport");
        // The support mail has the version and OS filled into its body; the report-problem entry
        // is checked only by its subject.
        assertEquals("android.intent.action.SENDTO mailto: text=\"Version: 1.0, OS: Android\n\" to=contacts@service.example subject=\"Support: \"", lastOutside());
        phone.tap("settingReportProblem");
        assertTrue(lastOutside().endsWith("subject=\"Report a problem: \""));
    }

    @Test
    public void j40ChangePassword() {
        // Uses erin rather than demo, so the changed password does not affect tests that log in as
        // demo.
        loginPage().type("loginEmail", "erin@songshare.example").type("loginPassword", "erin1234").tap("loginButton");
        phone.tap("mainTabBtn5").tap("settingChangePassword");
        phone.type("changePasswordCurrent", "erin1234").type("changePasswordNew", "erin5678").type("changePasswordRepeat", "erin5678").tap("changePasswordSave");
        assertToast("Password changed");
        assertEquals(MainActivity.class, phone.top().getClass());

        // Logging out returns to the intro pager; page 6 is the login form, where the new password
        // must work.
        phone.tap("settingLogout").waitMs(300).page("introPager", 6);
        phone.type("loginEmail", "erin@songshare.example").type("loginPassword", "erin5678").tap("loginButton");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void j41Logout() {
        // while a song plays
        loggedIn().tap("homeTopSongPlayBtn").tap("warningButton").back();
        // A song was started, the warning accepted and the player left, so the song keeps playing
        // behind MainActivity.
        assertEquals("Rain Song", phone.text("playerMainActivityTitle"));
        phone.tap("mainTabBtn5").scroll("settingLogout").tap("settingLogout").waitMs(300);
        assertEquals(IntroActivity.class, phone.top().getClass());
        // Logout stops PlayerService and removes its notification, and a relaunch stays on
        // IntroActivity.
        assertNull(phone.runningService(PlayerService.class));
        assertFalse(phone.show().contains("notification:"));
        phone.close();
        phone.launch().waitMs(300);
        assertEquals(IntroActivity.class, phone.top().getClass());
    }

    @Test
    public void j41LogoutEndsFacebookSession() {
        // The three properties are set before the login tap and cleared in finally, so no other
        // test sees them.
        System.setProperty("facebook.id", "1000123");
        System.setProperty("facebook.email", "fan@songshare.example");
        System.setProperty("facebook.token", "fb-token-123");
        try {
            // The social login leads to the email step and then to SignUpActivity, which is passed
            // the token.
            loginPage().tap("fbLoginButton").tap("emailSignUpNext");
            phone.type("signUpUsername", "fan").type("signUpPassword", "fan12345").tap("signUpButton");
            assertEquals(MainActivity.class, phone.top().getClass());
            // The current access token is the one set by the properties; logout must clear it.
            assertEquals("fb-token-123", AccessToken.getCurrentAccessToken().getToken());
            phone.tap("mainTabBtn5").tap("settingLogout").waitMs(300);
            assertEquals(IntroActivity.class, phone.top().getClass());
            assertNull(AccessToken.getCurrentAccessToken());
        } finally {
            System.clearProperty("facebook.id");
            System.clearProperty("facebook.email");
            System.clearProperty("facebook.token");
        }
    }
}
