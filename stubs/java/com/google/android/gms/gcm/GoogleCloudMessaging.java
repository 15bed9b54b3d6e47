// Stand-in for Google Play services (GCM, GoogleCloudMessaging), a plain stand-in because the real library cannot be had here.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
