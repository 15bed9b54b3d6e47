package com.callerix.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application. The flags tell whether MainActivity and PlayerActivity are alive: they are
 * set in onResume and cleared in onDestroy of those activities.
 */
public class Violet extends Application {

    private static Violet instance;
    private RequestQueue requestQueue;

    private static boolean mainAlive = false;
    private static boolean playerAlive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Violet getInstance() {
        return instance;
    }

    /** The app's one request queue: its dispatcher threads start once and serve every screen. */
    public static RequestQueue getRequestQueue(Context context) {
        Violet app = (Violet) context.getApplicationContext();
        if (app.requestQueue == null) app.requestQueue = Volley.newRequestQueue(app);
        return app.requestQueue;
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("Violet event", category + " / " + action + " / " + label);
    }

    public static boolean isMainTop() {
        return mainAlive;
    }

    public static boolean isPlayerTop() {
        return playerAlive;
    }

    public static void mainResumed() {
        mainAlive = true;
    }

    public static void mainPaused() {
        mainAlive = false;
    }

    public static void playerResumed() {
        playerAlive = true;
    }

    public static void playerPaused() {
        playerAlive = false;
    }
}
