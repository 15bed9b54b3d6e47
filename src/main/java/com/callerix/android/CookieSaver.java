/*
 * Stores a login session in a SharedPreferences file and restores it when an instance is built.
 * The constructor rebuilds loginCookie from the stored fields, and sets logged_in only when both
 * the logged-in flag and a cookie name are present. saveCookie writes every cookie field and sets
 * both public members. deleteCookie removes the session and the stored profile values and clears
 * the members. The remaining save methods each write one key through saveString.
 */
package com.callerix.android;

import android.content.SharedPreferences;

import java.net.HttpCookie;

/**
 * Keeps the login cookie and the logged-in user in the preference file it is given
 * ("Singbro preference"). HttpCookie is not Serializable, so its fields are stored one by one
 * and the cookie is rebuilt when a CookieSaver is created.
 */
public class CookieSaver {
    private static final String LOGGED_IN = "Singbro logged in";
    private static final String COOKIE_NAME = "Singbro login cookie name";
    private static final String COOKIE_VALUE = "Singbro login cookie value";
    private static final String COOKIE_DOMAIN = "Singbro login cookie domain";
    private static final String COOKIE_PATH = "Singbro login cookie path";
    private static final String COOKIE_MAX_AGE = "Singbro login cookie max age";
    private static final String COOKIE_SECURE = "Singbro login cookie secure";
    private static final String COOKIE_VERSION = "Singbro login cookie version";
    private static final String EMAIL = "Singbro login email";
    private static final String USER_CODE = "Singbro login user code";
    // MainFragment3 reads the username under this key
    private static final String USERNAME = "Singbro login username";
    private static final String IMAGE_URL = "Singbro login image url";
    // Read by MainFragment4.logoutSession after deleteCookie, so deleteCookie keeps it
    private static final String FACEBOOK_TOKEN = "Singbro login facebook token";

    private SharedPreferences sharedPreferences;

    /**
     * logged_in and loginCookie are snapshots taken by this object. Another CookieSaver's
     * saveCookie or deleteCookie on the same file does not change them.
     */
    public boolean logged_in;
    public HttpCookie loginCookie;

    public CookieSaver(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;

        String name = sharedPreferences.getString(COOKIE_NAME, null);
        // Both the flag and a stored name are required; a flag without a name leaves logged_in
        // false and loginCookie null.
        logged_in = sharedPreferences.getBoolean(LOGGED_IN, false) && name != null;
        if (logged_in) {
            loginCookie = new HttpCookie(name, sharedPreferences.getString(COOKIE_VALUE, ""));
            loginCookie.setDomain(sharedPreferences.getString(COOKIE_DOMAIN, null));
            loginCookie.setPath(sharedPreferences.getString(COOKIE_PATH, null));
            // Numbers and booleans are stored as strings and parsed back, with -1, false and 0
            // used when a key is missing. HttpCookie never reports a cookie with a negative max
            // age as expired.
            loginCookie.setMaxAge(Long.parseLong(sharedPreferences.getString(COOKIE_MAX_AGE, "-1")));
            loginCookie.setSecure(Boolean.parseBoolean(sharedPreferences.getString(COOKIE_SECURE, "false")));
            loginCookie.setVersion(Integer.parseInt(sharedPreferences.getString(COOKIE_VERSION, "0")));
        }
    }

    public void saveCookie(HttpCookie cookie) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(LOGGED_IN, true);
        editor.putString(COOKIE_NAME, cookie.getName());
        editor.putString(COOKIE_VALUE, cookie.getValue());
        editor.putString(COOKIE_DOMAIN, cookie.getDomain());
        editor.putString(COOKIE_PATH, cookie.getPath());
        editor.putString(COOKIE_MAX_AGE, String.valueOf(cookie.getMaxAge()));
        editor.putString(COOKIE_SECURE, String.valueOf(cookie.getSecure()));
        editor.putString(COOKIE_VERSION, String.valueOf(cookie.getVersion()));
        // commit writes to disk synchronously, so the session is saved before the in-memory fields
        // change.
        editor.commit();

        // Keeps the passed object itself, not a rebuilt copy.
        loginCookie = cookie;
        logged_in = true;
    }

    public void deleteCookie() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(LOGGED_IN);
        editor.remove(COOKIE_NAME);
        editor.remove(COOKIE_VALUE);
        editor.remove(COOKIE_DOMAIN);
        editor.remove(COOKIE_PATH);
        editor.remove(COOKIE_MAX_AGE);
        editor.remove(COOKIE_SECURE);
        editor.remove(COOKIE_VERSION);
        editor.remove(EMAIL);
        editor.remove(USER_CODE);
        editor.remove(USERNAME);
        editor.remove(IMAGE_URL);
        // After this commit, a new CookieSaver built on the same file starts logged out.
        editor.commit();

        loginCookie = null;
        logged_in = false;
    }

    public void saveEmail(String email) {
        saveString(EMAIL, email);
    }

    public void saveUserCode(String code) {
        saveString(USER_CODE, code);
    }

    public void saveUsername(String username) {
        saveString(USERNAME, username);
    }

    public void saveImageURL(String imageURL) {
        saveString(IMAGE_URL, imageURL);
    }

    public void saveFacebookToken(String token) {
        saveString(FACEBOOK_TOKEN, token);
    }

    /**
     * Each helper commits on its own, so every call costs one synchronous disk write.
     */
    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
