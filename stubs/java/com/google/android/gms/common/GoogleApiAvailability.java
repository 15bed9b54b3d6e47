// Stand-in for Google Play services (GoogleApiAvailability), a plain stand-in because the real library cannot be had here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * The services are there (SUCCESS), unless the system property "play.services.status" names
 * another status code of the real library: 1 missing, 2 update required, 3 disabled (the person
 * can mend these), 9 invalid (this phone cannot have them).
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Integer.getInteger("play.services.status", ConnectionResult.SUCCESS);
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are missing, out of date or turned off on this phone.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
