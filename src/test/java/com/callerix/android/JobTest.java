package com.callerix.android;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A phone with the app on it, talking to the stand-in backend started from the sample seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    static final String EMAIL = "demo@songshare.example", PASSWORD = "demo1234";
    protected Phone phone;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(Backend.SAMPLE_SEED);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Backend.stop();
    }

    @Before
    public void turnOn() {
        phone = new Phone();
    }

    @After
    public void turnOff() {
        phone.close();
    }

    /** From the launcher to the intro's login page. */
    protected Phone loginPage() {
        return phone.launch().waitMs(300).page("introPager", 6);
    }

    /** From the launcher through the login page to the main screen. */
    protected Phone loggedIn() {
        loginPage().type("loginEmail", EMAIL).type("loginPassword", PASSWORD).tap("loginButton");
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }
}
