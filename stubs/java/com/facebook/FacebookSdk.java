// Stand-in for the Facebook Android SDK 4.x (FacebookSdk), a plain stand-in because the real library cannot be had here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
