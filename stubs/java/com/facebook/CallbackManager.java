// Stand-in for the Facebook Android SDK 4.x (CallbackManager), a plain stand-in because the real library cannot be had here.
package com.facebook;

import android.content.Intent;

/**
 * Sign-in results reach the callbacks directly (see LoginButton), so no activity result is ever
 * one of them.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
