package com.callerix.android;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1 to J7: launch, intro, login and sign-up. */
public class LoginTest extends JobTest {

    @Test
    public void j1LaunchRoutesBySavedLogin() {
        phone.launch().waitMs(300);
        assertEquals(IntroActivity.class, phone.top().getClass());
        phone.close();

        loggedIn();
        phone.close();
        phone.launch().waitMs(300);
        assertEquals(MainActivity.class, phone.top().getClass());
        boolean restored = false;
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create("http://songshare.example/api/home")))
            restored |= cookie.getName().equals("remember_me_token");
        assertTrue(restored);
    }
}
