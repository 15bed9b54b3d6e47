// Stand-in for the Facebook Android SDK 4.x (LoginManager), a plain stand-in because the real library cannot be had here.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
