/*
 * Covers the way from launch to the main screen. That takes in routing by saved login, the intro
 * pager, the brochure and its video, the store link, email login and its failures, and sign-up by
 * Facebook or email. facebook() sets Facebook accounts as system properties, and they are cleared
 * after each test so no account leaks into the next. Helpers read the app's shared preferences and
 * window roots, and offline() and online() switch the shadow network off and back, in that order.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J7: launch, intro, login and sign-up. */
public class LoginTest extends JobTest {
    /**
     * The form phone.outside records for an intent leaving the app: its action, a space, then its
     * data URI.
     */
    static final String STORE = "android.intent.action.VIEW market://details?id=com.elevn.android";

    @After
    public void noFacebookAccount() {
        facebook(null, null, null);
    }

    @Test
    public void j1LaunchRoutesBySavedLogin() {
        // With no saved login the launcher routes to the intro; after logging in and closing, a
        // relaunch goes straight to the main screen.
        phone.launch().waitMs(300);
        assertEquals(IntroActivity.class, phone.top().getClass());
        phone.close();

        loggedIn();
        phone.close();
        phone.launch().waitMs(300);
        assertEquals(MainActivity.class, phone.top().getClass());
        boolean restored = false;
        // The remember-me cookie must be back in the JVM's default cookie store for the API
        // address after relaunch.
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create("http://songshare.example/api/home")))
            restored |= cookie.getName().equals("remember_me_token");
        assertTrue(restored);
        // the server takes the restored cookie: the home shows the uploads of the artists demo follows
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.songFragmentLayout5).getVisibility());
    }

    @Test
    public void j2IntroPagesMoveTheDots() {
        phone.launch().waitMs(300);
        // bg gives the background drawable's name: the current page's dot uses select_indicator,
        // the others page_indicator.
        assertEquals("select_indicator", bg("indicator1"));
        assertEquals("android_intro1", phone.drawableName(((ImageView) phone.view("image")).getDrawable()));
        phone.page("introPager", 3);
        assertEquals("android_intro3", phone.drawableName(((ImageView) phone.view("image")).getDrawable()));
        assertEquals("select_indicator", bg("indicator3"));
        assertEquals("page_indicator", bg("indicator1"));
        // Page 6 is the login page, where the dots hide and the login button shows; paging back to
        // 5 moves the selection again.
        phone.page("introPager", 6);
        assertFalse(shown("indicator6"));
        assertTrue(shown("loginButton"));
        phone.page("introPager", 5);
        assertEquals("select_indicator", bg("indicator5"));
        assertEquals("page_indicator", bg("indicator6"));
    }

    @Test
    public void j3ElevnBrochureAndVideo() {
        phone.launch().waitMs(300);
        // Launch shows exactly one toast, the service_done text.
        assertEquals(List.of(phone.app.getString(R.string.service_done)), phone.toasts());
        assertTrue(shown("elevnExplain"));
        assertFalse(shown("elevnButton"));
        // After 5.6 s the explanation has gone; the other brochure tests wait 5.9 s before
        // tapping.
        phone.waitMs(5600);
        assertFalse(shown("elevnExplain"));
        phone.view("elevnButton").performClick();
        // Progress shows while the video loads. 400 ms later it plays from VIDEO_LINK, and the
        // player view has replaced both the progress and the title.
        assertTrue(shown("elevnProgress"));
        phone.waitMs(400);
        ElevnFragment elevn = ((IntroActivity) phone.top()).elevnFragment;
        assertTrue(elevn.mediaPlayer.isPlaying());
        assertEquals(ElevnFragment.VIDEO_LINK, PhoneMedia.name(shadowOf(elevn.mediaPlayer).getDataSource()));
        assertFalse(shown("elevnProgress"));
        assertTrue(shown("elevnPlayer"));
        assertFalse(shown("elevnTitle"));
        // Waiting the whole duration plus 600 ms lets the video end, and the brochure title
        // returns.
        phone.waitMs(elevn.mediaPlayer.getDuration() + 600);
        assertTrue(shown("elevnTitle"));
        assertFalse(shown("elevnPlayer"));
    }

    @Test
    public void j3BackOrPlayerErrorReturnsToBrochure() {
        phone.launch().waitMs(5900).tap("elevnButton").waitMs(400);
        // Back during the video closes the player but keeps the intro.
        phone.back();
        assertEquals(IntroActivity.class, phone.top().getClass());
        assertTrue(shown("elevnTitle"));
        assertFalse(shown("elevnPlayer"));
        phone.close();

        phone.launch().waitMs(5900).tap("elevnButton").waitMs(400);
        ElevnFragment elevn = ((IntroActivity) phone.top()).elevnFragment;
        // An I/O error reported through the player's error listener also returns to the title
        // within 600 ms.
        shadowOf(elevn.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        phone.waitMs(600);
        assertTrue(shown("elevnTitle"));
        assertFalse(shown("elevnPlayer"));

        // the phone turns: the restored brochure is the only one, and the one Back asks
        phone.stack.get(phone.stack.size() - 1).recreate();
        IntroActivity turned = (IntroActivity) phone.top();
        phone.state.put(turned, Phone.RESUMED);
        phone.settle();
        List<Fragment> brochures = new ArrayList<>();
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments())
            if (fragment instanceof ElevnFragment) brochures.add(fragment);
        assertEquals(List.of(turned.elevnFragment), brochures);
    }

    @Test
    public void j4OpenStoreListing() {
        // Both the download button and the brochure's own layout send the same store intent, and
        // neither leaves the intro.
        phone.launch().waitMs(5900).tap("elevnDownloadButton");
        assertEquals(List.of(STORE), phone.outside);
        phone.tap("elevnBrochureLayout");
        assertEquals(List.of(STORE, STORE), phone.outside);
        assertEquals(IntroActivity.class, phone.top().getClass());
    }

    @Test
    public void j4WithoutStoreAppOpensWebListing() {
        String web = "https://play.google.com/store/apps/details?id=com.elevn.android";
        // A browser is registered only for the web URL, and checkActivities(true) makes starting
        // an unresolvable intent fail. The store intent therefore fails, and the web listing is
        // the only intent recorded.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.Browser";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(phone.app).checkActivities(true);
        phone.launch().waitMs(5900).tap("elevnDownloadButton");
        assertEquals(List.of("android.intent.action.VIEW " + web), phone.outside);
    }

    @Test
    public void j5LoginWithEmail() {
        // one trailing space, as a keyboard's suggestion leaves it, is dropped
        loginPage().type("loginEmail", EMAIL + " ").type("loginPassword", PASSWORD).tap("loginButton");
        assertEquals(MainActivity.class, phone.top().getClass());
        // With one activity left, the intro has finished behind the main screen.
        assertEquals(1, phone.stack.size());
        // Login saved its state to preferences: the logged-in flag, the remember-me cookie, the
        // email, the username and music option 2.
        CookieSaver saved = new CookieSaver(prefs());
        assertTrue(saved.logged_in);
        assertEquals("remember_me_token", saved.loginCookie.getName());
        assertEquals(EMAIL, prefs().getString("Singbro login email", null));
        assertEquals("demo", prefs().getString("Singbro login username", null));
        assertEquals(2, prefs().getInt("Singbro music option", 0));
    }

    @Test
    public void j5LoginFailuresStayOnIntro() throws Exception {
        // Reading toasts here drops the launch's toast, so each later check sees only what the
        // last tap showed.
        loginPage().toasts();
        phone.tap("loginButton");
        assertEquals(List.of(phone.app.getString(R.string.input_email)), phone.toasts());

        phone.type("loginEmail", EMAIL).type("loginPassword", "wrong").tap("loginButton");
        // A wrong password and an unknown email each give their own message.
        assertEquals(List.of("Invalid password"), phone.toasts());
        phone.type("loginEmail", "nobody@songshare.example").tap("loginButton");
        assertEquals(List.of("Email not found"), phone.toasts());
        assertFalse(dialogOpen());

        // With no active network the app shows no_internet_toast, and no dialog stays open.
        offline();
        phone.type("loginEmail", EMAIL).type("loginPassword", PASSWORD).tap("loginButton");
        assertEquals(List.of(phone.app.getString(R.string.no_internet_toast)), phone.toasts());
        assertFalse(dialogOpen());
        online();

        // the server cannot be reached: no answer, so no message; the dialog closes
        Backend.stop();
        try {
            phone.tap("loginButton").waitMs(500);
            assertEquals(List.of(), phone.toasts());
            assertFalse(dialogOpen());
        } finally {
            Backend.start(Backend.SAMPLE_SEED);
        }
        // After all the failures the intro remains and nothing marks the phone logged in.
        assertEquals(IntroActivity.class, phone.top().getClass());
        assertFalse(new CookieSaver(prefs()).logged_in);
    }

    @Test
    public void j6FacebookSignUp() {
        // Arguments are token, id and email, in that order.
        facebook("fb-token-6", "fb6", "fbsix@songshare.example");
        loginPage().tap("fbLoginButton");
        assertEquals(CheckEmailActivity.class, phone.top().getClass());
        assertEquals("fbsix@songshare.example", phone.text("emailSignUp"));
        phone.tap("emailSignUpNext");
        assertEquals(SignUpActivity.class, phone.top().getClass());
        assertEquals("fbsix@songshare.example", phone.text("signUpEmail"));
        phone.type("signUpUsername", "fbsix").type("signUpPassword", "six12345").tap("signUpButton");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(1, phone.stack.size());
        // The Facebook token is saved along with the username chosen at sign-up.
        assertEquals("fb-token-6", prefs().getString("Singbro login facebook token", null));
        assertEquals("fbsix", prefs().getString("Singbro login username", null));
    }

    @Test
    public void j6FacebookWithoutAccountOrEmail() {
        // no Facebook account on the phone: the error is only logged
        facebook(null, null, null);
        loginPage().toasts();
        phone.tap("fbLoginButton");
        assertEquals(IntroActivity.class, phone.top().getClass());
        assertEquals(List.of(), phone.toasts());

        // an account that gives no email: sign-up starts with an empty email
        facebook("fb-token-x", "fbx", null);
        phone.tap("fbLoginButton");
        assertEquals(CheckEmailActivity.class, phone.top().getClass());
        assertEquals("", phone.text("emailSignUp"));
        phone.back();

        // an answer with neither id nor email: error toast, and the intro closes
        facebook("fb-token-y", "", null);
        phone.tap("fbLoginButton");
        assertEquals(List.of(phone.app.getString(R.string.sorry_something_went_wrong)), phone.toasts());
        assertNull(phone.top());
    }

    @Test
    public void j7EmailSignUp() {
        loginPage().tap("signUpButton");
        assertEquals(CheckEmailActivity.class, phone.top().getClass());
        assertEquals("", phone.text("emailSignUp"));
        phone.type("emailSignUp", "seven@songshare.example").tap("emailSignUpNext");
        assertEquals(SignUpActivity.class, phone.top().getClass());
        assertEquals("seven@songshare.example", phone.text("signUpEmail"));
        phone.type("signUpUsername", "seven").type("signUpPassword", "seven123").tap("signUpButton");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(1, phone.stack.size());
        // The default "" makes a missing token and an empty one look the same: email sign-up
        // leaves no Facebook token.
        assertEquals("", prefs().getString("Singbro login facebook token", ""));
        // the account is on the server: my page loads it
        phone.tap("mainTabBtn4").waitMs(500);
        assertEquals("seven", phone.text("myPageProfileUsername"));
    }

    @Test
    public void j7SignUpChecks() {
        // Toasts are drained first so each check sees one tap's output.
        loginPage().tap("signUpButton").toasts();
        phone.tap("emailSignUpNext");
        assertEquals(List.of("Please input email"), phone.toasts());
        phone.type("emailSignUp", "alice@songshare.example").tap("emailSignUpNext");
        // An email already registered gives a message and stays on the same screen with the dialog
        // closed.
        assertEquals(List.of("Account already exists!"), phone.toasts());
        assertEquals(CheckEmailActivity.class, phone.top().getClass());
        assertFalse(dialogOpen());
        offline();
        phone.type("emailSignUp", "eight@songshare.example").tap("emailSignUpNext");
        assertEquals(List.of("No internet connection"), phone.toasts());
        online();

        // Back online, the same email passes.
        phone.tap("emailSignUpNext");
        assertEquals(SignUpActivity.class, phone.top().getClass());
        // A missing username gives screens_input_username.
        phone.type("signUpPassword", "eight123").tap("signUpButton");
        assertEquals(List.of(phone.app.getString(R.string.screens_input_username)), phone.toasts());
        // A taken username gives exactly one toast, whose text is not checked, and stays on
        // sign-up.
        phone.type("signUpUsername", "bob").tap("signUpButton");
        assertEquals(1, phone.toasts().size());
        assertEquals(SignUpActivity.class, phone.top().getClass());
        assertFalse(dialogOpen());
        offline();
        phone.type("signUpUsername", "eight").tap("signUpButton");
        assertEquals(List.of(phone.app.getString(R.string.no_internet_toast)), phone.toasts());
        assertEquals(SignUpActivity.class, phone.top().getClass());
    }

    // ---------------------------------------------------------------- helpers

    static void facebook(String token, String id, String email) {
        // A null value clears the property, so fields left out of a call do not keep an earlier
        // test's value.
        String[][] account = {{"facebook.token", token}, {"facebook.id", id}, {"facebook.email", email}};
        for (String[] entry : account) {
            if (entry[1] == null) System.clearProperty(entry[0]);
            else System.setProperty(entry[0], entry[1]);
        }
    }

    /**
     * All the app settings these tests check live in this one preferences file.
     */
    SharedPreferences prefs() {
        return phone.app.getSharedPreferences("Singbro preference", Context.MODE_PRIVATE);
    }

    String bg(String id) {
        return phone.drawableName(phone.view(id).getBackground());
    }

    boolean shown(String id) {
        return !phone.views(id).isEmpty();
    }

    boolean dialogOpen() {
        // A dialog adds its own window root, so more than one root means a dialog is open.
        return phone.roots().size() > 1;
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The network that offline() took away; online() puts it back, so it must follow offline().
     */
    android.net.NetworkInfo network;

    void offline() {
        network = connectivity().getActiveNetworkInfo();
        // A null active network is what the app sees as being offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }
}
