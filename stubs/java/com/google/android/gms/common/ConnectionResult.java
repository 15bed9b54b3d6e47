// Stand-in for Google Play services (ConnectionResult), a plain stand-in because the real library cannot be had here.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
