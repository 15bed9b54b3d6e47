// Stand-in for the Facebook Android SDK 4.x (GraphRequest), a plain stand-in because the real library cannot be had here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The me request answers, on the main thread, with "id" and (when known) "email" of the account
 * the token belongs to. After LoginManager.logOut the token is no session any more, and the answer
 * is an empty object.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    // The answer always holds the fields the app asks for (id, email)
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final JSONObject object = new JSONObject();
        if (accessToken != null && accessToken == AccessToken.getCurrentAccessToken()) {
            try {
                object.put("id", accessToken.userId == null ? "" : accessToken.userId);
                if (accessToken.email != null && !accessToken.email.isEmpty())
                    object.put("email", accessToken.email);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}
