// Stand-in for the Facebook Android SDK 4.x (LoginButton), a plain stand-in because the real library cannot be had here.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * The signed-in Facebook account comes from the system properties facebook.token, facebook.id and
 * facebook.email, read on each click. With a token, a click signs in and reports onSuccess to the
 * registered callback; without one it reports onError.
 */
public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    // The account from the settings grants every permission
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback == null)
            return;
        String token = System.getProperty("facebook.token");
        if (token == null || token.isEmpty()) {
            callback.onError(new FacebookException("No Facebook account is set (system property facebook.token)"));
            return;
        }
        AccessToken accessToken = new AccessToken(token, System.getProperty("facebook.id", ""), System.getProperty("facebook.email"));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
