package com.callerix.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's service manager: start, stop, bind and unbind requests are queued here, and the
 * Phone carries them out in order (Robolectric alone only records them).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneServices extends ShadowContextImpl {
    static final List<Object[]> requests = new ArrayList<>();

    @Implementation
    protected ComponentName startService(Intent intent) {
        requests.add(new Object[]{"start", new Intent(intent)});
        return intent.getComponent();
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        requests.add(new Object[]{"stop", intent});
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        requests.add(new Object[]{"bind", new Intent(intent), connection});
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        requests.add(new Object[]{"unbind", null, connection});
    }
}
