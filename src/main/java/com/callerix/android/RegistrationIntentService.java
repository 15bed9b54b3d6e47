/*
 * Fetches a push registration token in the background and posts it to the devices endpoint.
 * onHandleIntent gets the token from InstanceID and calls sendRegistrationToServer. It records
 * whether the server accepted the token in the default shared preferences under
 * SENT_TOKEN_TO_SERVER. It then sends a local REGISTRATION_COMPLETE broadcast, even after a
 * failure, so a receiver can read that flag.
 */
package com.callerix.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets the push registration token and sends it to the backend. MainActivity's receiver reads
 * the result from SENT_TOKEN_TO_SERVER when REGISTRATION_COMPLETE arrives.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private static final String DEVICES_URL = "https://songshare.example/api/devices.json";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays false unless a non-empty token was sent and answered with a 2xx status; any
        // exception also leaves it false.
        boolean sent = false;

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.push_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            if (token != null && token.length() > 0)
                sent = sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Written before the broadcast below, so a receiver that reads the preference sees this
        // run's result.
        sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();

        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Runs on this service's worker thread, so a plain blocking connection is used. The
     * process-wide CookieHandler adds the login cookie as it does for Volley.
     */
    boolean sendRegistrationToServer(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DEVICES_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream out = connection.getOutputStream();
            // A form-encoded body with one field; URLEncoder escapes characters such as ':' or '+'
            // so the token arrives as a single value.
            out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            Log.d(TAG, "Token sent, status " + status);
            // Only 2xx counts as registered: 201 gives true and 401 gives false. A timeout or
            // broken connection throws instead, and onHandleIntent then records false.
            return status >= 200 && status < 300;
        } finally {
            // Runs even when writing or reading throws; the exception still propagates to
            // onHandleIntent.
            connection.disconnect();
        }
    }
}
