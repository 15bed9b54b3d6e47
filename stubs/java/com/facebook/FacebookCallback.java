// Stand-in for the Facebook Android SDK 4.x (FacebookCallback), a plain stand-in because the real library cannot be had here.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
