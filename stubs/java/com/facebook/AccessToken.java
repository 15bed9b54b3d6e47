// Stand-in for the Facebook Android SDK 4.x (AccessToken), a plain stand-in because the real library cannot be had here.
package com.facebook;

/**
 * The token of a signed-in account. The account's id and email travel with it, for the me request.
 * The current token is the session; LoginManager.logOut clears it.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    final String userId;
    final String email;

    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
