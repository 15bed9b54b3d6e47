/*
 * Shows a splash screen briefly, then opens the main screen when a saved login exists and the
 * intro otherwise. onCreate installs a CookieManager as the process-wide default cookie handler.
 * The delayed task puts the saved login cookie into that manager before opening the main screen,
 * so later HTTP calls that use the default handler carry the session.
 */
package com.callerix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.ImageView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;

public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_TIMEOUT = 250;
    private static final String LOGIN_URL = "https://songshare.example/api/session.json";

    ImageView splashImage;

    CookieSaver cookieSaver;
    CookieManager cookieManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set; the action bar is requested
        // here and then hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);

        splashImage = (ImageView) findViewById(R.id.splashImage);           
        cookieSaver = new CookieSaver(this.getSharedPreferences("Singbro preference", Context.MODE_PRIVATE));


        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        // Runs on the main thread after SPLASH_TIMEOUT milliseconds, a quarter of a second.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(cookieSaver.logged_in)
                {
                    // put the saved login cookie back into the cookie store
                    try {
                        cookieManager.getCookieStore().add(new URI(LOGIN_URL), cookieSaver.loginCookie);
                        Intent goMain = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(goMain);
                        finish();
                    }
                    catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent introIntent = new Intent(getApplicationContext(), IntroActivity.class);
                    startActivity(introIntent);
                    finish();
                }
            }
        }, SPLASH_TIMEOUT);
    }
}
